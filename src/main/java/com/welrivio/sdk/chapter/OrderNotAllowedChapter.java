package com.welrivio.sdk.chapter;

import org.json.JSONObject;

public class OrderNotAllowedChapter extends Chapter {
	@Override
	public boolean parseWap(String html) {
		return false;
	}

	@Override
	public boolean valid() {
		return (errorMsg != null && !errorMsg.isEmpty());
	}

	@Override
	public boolean parseData(String json) {
		boolean succ = false;

		try {
			JSONObject jsonObj = new JSONObject(json);
			errorMsg = jsonObj.optString("ErrorMsg");
			succ = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return succ;
	}
	
	public String getErrorMsg(){
		return errorMsg;
	}

	private String errorMsg;
}
