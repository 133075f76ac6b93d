package com.welrivio.sdk.chapter;

import android.util.Pair;

import com.welrivio.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderChapter extends Chapter {
	private List<Pair<String, String>> answerList = null;
	
	public List<Pair<String, String>> getAnswerList() {
		return answerList;
	}

	@Override
	public boolean parseWap(String html) {
		return false;
	}

	@Override
	public boolean valid() {
		return (orderUrl != null);
	}
	
	@Override
	public boolean parseData(String json) {
		Log.i("OrderChapter", "parseData()");
		try {
			JSONObject jsonObj = new JSONObject(json);
			userName = jsonObj.optString("showName");
			orderInfo  = jsonObj.optString("orderMsg");
			orderUrl = jsonObj.optString("orderUrl");
			setVerifyCodePicUrl(jsonObj.optString("verifyCodePicUrl"));
			
			JSONArray answers = jsonObj.optJSONArray("answerList");
			if (answers != null) {
				if (answerList == null) {
					answerList = new ArrayList<Pair<String, String>>();
				}
				for (int i = 0; i < answers.length(); i++) {
					jsonObj = answers.getJSONObject(i);
					answerList.add(new Pair<String, String>(jsonObj.optString("submitUrl1"), jsonObj.optString("PicUrl1")));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		if (orderInfo != null) {
			orderInfo = orderInfo.replaceAll("&quot;", "\"");
		}
		
		if (orderUrl != null) {
			orderUrl = orderUrl.replaceAll("&amp;", "&");
			if (orderUrl.startsWith("/")) {
				orderUrl = "http://wap.cmread.com" + orderUrl; 
			}
		}

		Log.i("OrderChapter", "parseData(): orderUrl: " + orderUrl);

		return true;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the orderInfo
	 */
	public String getOrderInfo() {
		return orderInfo;
	}

	/**
	 * @param orderInfo the orderInfo to set
	 */
	public void setOrderInfo(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	/**
	 * @return the orderUrl
	 */
	public String getOrderUrl() {
		return orderUrl;
	}

	/**
	 * @param orderUrl the orderUrl to set
	 */
	public void setOrderUrl(String orderUrl) {
		this.orderUrl = orderUrl;
	}

	private String userName;
	private String orderInfo;
	private String orderUrl;

	public String getVerifyCodePicUrl() {
		return verifyCodePicUrl;
	}

	public void setVerifyCodePicUrl(String verifyCodePicUrl) {
		this.verifyCodePicUrl = verifyCodePicUrl;
	}

	private String verifyCodePicUrl;
}
