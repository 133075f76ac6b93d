package com.welrivio.sdk.chapter;

import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginChapter extends Chapter {
	private static final String LOGIN_VIA_SMS_URL = "http://wap.cmread.com/sso/smsautoLogin?rm=%s&redirect_uri=%s";
	public static final int TYPE_CM = 0;
	public static final int TYPE_TELCOM = 1;
	public static final int TYPE_CU = 2;

	public String getLoginViaSmsNumber(int type) {
		String result = null;
		switch (type) {
		case TYPE_CM:
			result = loginViaSmsCmNumber;
			break;
		case TYPE_TELCOM:
			result = loginViaSmsTelcomNumber;
			break;
		case TYPE_CU:
			result = loginViaSmsCuNumber;
			break;
		}
		return result;
	}

	public String getLoginViaSmsContent(int type) {
		String result = null;
		switch (type) {
		case TYPE_CM:
			result = loginViaSmsCmContent;
			break;
		case TYPE_TELCOM:
			result = loginViaSmsTelcomContent;
			break;
		case TYPE_CU:
			result = loginViaSmsCuContent;
			break;
		}
		return result;
	}

	public String getLoginViaSmsUrl(int type) {
		String result = null;
		switch (type) {
		case TYPE_CM:
			result = String.format(LOGIN_VIA_SMS_URL, loginViaSmsCmRandomCode, URLEncoder.encode(purl));
			break;
		case TYPE_TELCOM:
			result = String.format(LOGIN_VIA_SMS_URL, loginViaSmsTelcomRandomCode, URLEncoder.encode(purl));
			break;
		case TYPE_CU:
			result = String.format(LOGIN_VIA_SMS_URL, loginViaSmsCuRandomCode, URLEncoder.encode(purl));
			break;
		}
		return result;
	}

	public boolean isLoginViaSmsEnabled(int type) {
		boolean enabled = false;
		switch (type) {
		case TYPE_CM:
			enabled = isLoginViaSmsCmEnabled();
			break;
		case TYPE_TELCOM:
			enabled = isLoginViaSmsTelcomEnabled();
			break;
		case TYPE_CU:
			enabled = isLoginViaSmsCuEnabled();
			break;
		}
		return enabled;
	}

	private String purl;

	/**
	 * @return the purl
	 */
	public String getPurl() {
		return purl;
	}

	/**
	 * @param purl the purl to set
	 */
	public void setPurl(String purl) {
		this.purl = purl;
	}

	// Values for login via sms
	private String loginViaSmsCmNumber;
	private String loginViaSmsTelcomNumber;
	private String loginViaSmsCuNumber;

	/**
	 * @return the loginViaSmsCmNumber
	 */
	public String getLoginViaSmsCmNumber() {
		return loginViaSmsCmNumber;
	}

	/**
	 * @param loginViaSmsCmNumber the loginViaSmsCmNumber to set
	 */
	public void setLoginViaSmsCmNumber(String loginViaSmsCmNumber) {
		this.loginViaSmsCmNumber = loginViaSmsCmNumber;
	}

	/**
	 * @return the loginViaSmsTelcomNumber
	 */
	public String getLoginViaSmsTelcomNumber() {
		return loginViaSmsTelcomNumber;
	}

	/**
	 * @param loginViaSmsTelcomNumber the loginViaSmsTelcomNumber to set
	 */
	public void setLoginViaSmsTelcomNumber(String loginViaSmsTelcomNumber) {
		this.loginViaSmsTelcomNumber = loginViaSmsTelcomNumber;
	}

	/**
	 * @return the loginViaSmsCuNumber
	 */
	public String getLoginViaSmsCuNumber() {
		return loginViaSmsCuNumber;
	}

	/**
	 * @param loginViaSmsCuNumber the loginViaSmsCuNumber to set
	 */
	public void setLoginViaSmsCuNumber(String loginViaSmsCuNumber) {
		this.loginViaSmsCuNumber = loginViaSmsCuNumber;
	}

	/**
	 * @return the loginViaSmsCmContent
	 */
	public String getLoginViaSmsCmContent() {
		return loginViaSmsCmContent;
	}

	/**
	 * @param loginViaSmsCmContent the loginViaSmsCmContent to set
	 */
	public void setLoginViaSmsCmContent(String loginViaSmsCmContent) {
		this.loginViaSmsCmContent = loginViaSmsCmContent;
	}

	/**
	 * @return the loginViaSmsTelcomContent
	 */
	public String getLoginViaSmsTelcomContent() {
		return loginViaSmsTelcomContent;
	}

	/**
	 * @param loginViaSmsTelcomContent the loginViaSmsTelcomContent to set
	 */
	public void setLoginViaSmsTelcomContent(String loginViaSmsTelcomContent) {
		this.loginViaSmsTelcomContent = loginViaSmsTelcomContent;
	}

	/**
	 * @return the loginViaSmsCuContent
	 */
	public String getLoginViaSmsCuContent() {
		return loginViaSmsCuContent;
	}

	/**
	 * @param loginViaSmsCuContent the loginViaSmsCuContent to set
	 */
	public void setLoginViaSmsCuContent(String loginViaSmsCuContent) {
		this.loginViaSmsCuContent = loginViaSmsCuContent;
	}

	private String loginViaSmsCmContent;
	private String loginViaSmsTelcomContent;
	private String loginViaSmsCuContent;

	private String loginViaSmsCmRandomCode;
	private String loginViaSmsTelcomRandomCode;
	private String loginViaSmsCuRandomCode;

	public String getLoginViaSmsCmRandomCode() {
		return loginViaSmsCmRandomCode;
	}

	public void setLoginViaSmsCmRandomCode(String loginViaSmsCmRandomCode) {
		this.loginViaSmsCmRandomCode = loginViaSmsCmRandomCode;
	}

	public String getLoginViaSmsTelcomRandomCode() {
		return loginViaSmsTelcomRandomCode;
	}

	public void setLoginViaSmsTelcomRandomCode(String loginViaSmsTelcomRandomCode) {
		this.loginViaSmsTelcomRandomCode = loginViaSmsTelcomRandomCode;
	}

	public String getLoginViaSmsCuRandomCode() {
		return loginViaSmsCuRandomCode;
	}

	public void setLoginViaSmsCuRandomCode(String loginViaSmsCuRandomCode) {
		this.loginViaSmsCuRandomCode = loginViaSmsCuRandomCode;
	}

	public boolean isLoginViaSmsCmEnabled() {
		return (loginViaSmsCmNumber != null && !loginViaSmsCmNumber.isEmpty())
				&& (loginViaSmsCmContent != null && !loginViaSmsCmContent.isEmpty())
				&& (loginViaSmsCmRandomCode != null && !loginViaSmsCmRandomCode.isEmpty());
	}

	public boolean isLoginViaSmsTelcomEnabled() {
		return (loginViaSmsTelcomNumber != null)
				&& (loginViaSmsTelcomRandomCode != null)
				&& (loginViaSmsTelcomContent != null)
				&& (!loginViaSmsTelcomNumber.isEmpty())
				&& (!loginViaSmsTelcomRandomCode.isEmpty())
				&& (!loginViaSmsTelcomContent.isEmpty());
	}

	public boolean isLoginViaSmsCuEnabled() {
		return (loginViaSmsCuNumber != null)
				&& (loginViaSmsCuRandomCode != null)
				&& (loginViaSmsCuContent != null)
				&& (!loginViaSmsCuNumber.isEmpty()) && (!loginViaSmsCuRandomCode.isEmpty())
				&& (!loginViaSmsCuContent.isEmpty());
	}

	// Login form field name values
	private String usernameField;
	private String passwordField;
	private String rememberUname;
	// Login url
	private String loginUrl;
	// Error message
	private String errorMsg;
	
	private String processSmsContent(String text) {
		if (text == null) {
			return null;
		}
		int iWeizhi = text.indexOf("[");
		if (iWeizhi != -1) {
			text = text.substring(0, iWeizhi) + "[本短信免费]";
		}
		
		return text;
	}

	@Override
	public boolean parseWap(String html) {
		purl = "http://wap.cmread.com/r/" + bid + "/" + cid + "/index.htm?vt=9&cm=" + Configure.getChannel();
		String wmlInput;

		htmlParser = ParserManager.instance(null).getParser("login");

		wmlInput = htmlParser.parse("login via sms cm for wml", html);
		this.loginViaSmsCmNumber = htmlParser.parse(
				"login via sms number for wml", wmlInput);
		this.loginViaSmsCmContent = htmlParser.parse(
				"login via sms content for wml", wmlInput);
		loginViaSmsCmContent = processSmsContent(loginViaSmsCmContent);

		wmlInput = htmlParser.parse("login via sms telcom for wml", html);
		this.loginViaSmsTelcomNumber = htmlParser.parse(
				"login via sms number for wml", wmlInput);
		this.loginViaSmsTelcomContent = htmlParser.parse(
				"login via sms content for wml", wmlInput);
		loginViaSmsTelcomContent = processSmsContent(loginViaSmsTelcomContent);

		wmlInput = htmlParser.parse("login via sms cu for wml", html);
		this.loginViaSmsCuNumber = htmlParser.parse(
				"login via sms number for wml", wmlInput);
		this.loginViaSmsCuContent = htmlParser.parse(
				"login via sms content for wml", wmlInput);
		loginViaSmsCuContent = processSmsContent(loginViaSmsCuContent);
		
		this.loginViaSmsCmRandomCode = null;
		if (null != loginViaSmsCmContent && loginViaSmsCmContent.length() > 0) {
			int iWeizhi = loginViaSmsCmContent.indexOf("本");
			if (iWeizhi != -1) {
				loginViaSmsCmRandomCode = loginViaSmsCmContent.substring(0, iWeizhi);
			}
		}
		this.loginViaSmsTelcomRandomCode = null;
		if (null != loginViaSmsTelcomContent && loginViaSmsTelcomContent.length() > 0) {
			int iWeizhi = loginViaSmsTelcomContent.indexOf("本");
			if (iWeizhi != -1) {
				loginViaSmsTelcomRandomCode = loginViaSmsTelcomContent.substring(0, iWeizhi);
			}
		}
		this.loginViaSmsCuRandomCode = null;
		if (null != loginViaSmsCuContent && loginViaSmsCuContent.length() > 0) {
			int iWeizhi = loginViaSmsCuContent.indexOf("本");
			if (iWeizhi != -1) {
				loginViaSmsCuRandomCode = loginViaSmsCuContent.substring(0, iWeizhi);
			}
		}
		
		loginUrl = htmlParser.parse("new login url for wml", html);
		if (loginUrl == null) {
			loginUrl = htmlParser.parse("login url for wml", html);
		}
		
		if (loginUrl != null) {
			loginUrl = loginUrl.replaceAll("&amp;", "&");
			if (loginUrl.startsWith("/")) {
				loginUrl = "http://wap.cmread.com" + loginUrl; 
			}
		}
		
		usernameField = "uname";
		passwordField = "passwd";
		rememberUname = "rememberUname";
		
		Log.i("LoginChapter", "parseLogin(): " + loginUrl);

		return true;
	}

	@Override
	public boolean valid() {
		return false;
	}

	@Override
	public boolean parseData(String json) {
		boolean succ = false;
		purl = "http://wap.cmread.com/r/" + bid + "/" + cid + "/index.htm?vt=9&cm=" + Configure.getChannel();
		
		try {
			JSONObject jsonObj = new JSONObject(json);

			errorMsg = jsonObj.optString("errorMsg");
			loginUrl = jsonObj.optString("loginSubmitUrl");
			usernameField = jsonObj.optString("usernameField");
			passwordField = jsonObj.optString("passwordField");
			rememberUname = jsonObj.optString("rememberUname");
			loginViaSmsCmNumber = jsonObj.optString("smsTo");
			loginViaSmsTelcomNumber = jsonObj.optString("dxSmsto");
			loginViaSmsCuNumber = jsonObj.optString("ltSmsto");
			loginViaSmsCmContent = jsonObj.optString("cmccContent", "");
			loginViaSmsCuContent = loginViaSmsTelcomContent = jsonObj.optString("noCmccContent", "");
			loginViaSmsCuContent = processSmsContent(loginViaSmsCuContent);
			loginViaSmsTelcomContent = processSmsContent(loginViaSmsTelcomContent);
			loginViaSmsCmContent = processSmsContent(loginViaSmsCmContent);
			loginViaSmsCmRandomCode = jsonObj.optString("cmccRm");
			loginViaSmsCuRandomCode = loginViaSmsTelcomRandomCode = jsonObj.optString("noCmccRm");
			succ = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return succ;
	}
	
	/**
	 * @return the loginUrl
	 */
	public String getLoginUrl() {
		return loginUrl;
	}

	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	public List<NameValuePair> getLoginParams(String user, String passwd) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(usernameField, user));
		nvps.add(new BasicNameValuePair(passwordField, passwd));
		nvps.add(new BasicNameValuePair(rememberUname, "on"));

		return nvps;
	}
}
