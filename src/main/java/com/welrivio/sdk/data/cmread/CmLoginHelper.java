/*
 * Reads a login page response, given through setContent, into login form details and SMS-login
 * parameters for three carrier types selected by the TYPE_ constants. parse uses the JSON path
 * when the text contains "loginSubmitUrl", otherwise it runs named rules from a markup parser.
 * Both paths fill the same fields, which the getters read by type. getLoginParams builds the form
 * fields with default names, and getLoginViaSmsUrl puts a type's random code and the encoded purl
 * into the SMS login URL. setContent and parse must run first; until then the getters return null
 * or defaults.
 */
package com.welrivio.sdk.data.cmread;

import android.text.TextUtils;

import com.welrivio.sdk.util.HtmlParser;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CmLoginHelper {
	public static final int TYPE_CM = 0;
	public static final int TYPE_TELCOM = 1;
	public static final int TYPE_CU = 2;

	private HtmlParser htmlParser;
	private String content;
	/**
	 * Stays null when no URL was found, in which case getLoginUrl substitutes a fixed default.
	 */
	private String loginUrl;
	private String usernameField;
	private String passwordField;
	private String rememberUname;
	private String loginViaSmsCmNumber;
	private String loginViaSmsCmContent;
	private String loginViaSmsTelcomNumber;
	private String loginViaSmsTelcomContent;
	private String loginViaSmsCuNumber;
	private String loginViaSmsCuContent;
	/**
	 * Random codes, one per carrier type, that end up as the first argument of the SMS login URL.
	 */
	private String loginViaSmsCmRandomCode;
	private String loginViaSmsTelcomRandomCode;
	private String loginViaSmsCuRandomCode;
	/**
	 * SMS text and destination number for unlocking a locked account, taken from the page text.
	 */
	private String loginNotAllowedSmsContent;
	private String loginNotAllowedSmsPort;
	private String loginInfo;
	/**
	 * Redirect target, URL-encoded into the SMS login URL.
	 */
	private String purl;
	
	/**
	 * The first %s is the random code and the second is the encoded redirect.
	 */
	private final static String LOGIN_VIA_SMS_URL = "http://wap.cmread.com/sso/smsautoLogin?rm=%s&redirect_uri=%s";
	private final static String TAG = "CmLoginHelper";
	
	public CmLoginHelper(String purl) {
		this.purl = purl;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * With no content nothing is parsed and every field keeps its previous value.
	 */
	public void parse() {
		if(content != null) {
			if(content.contains("loginSubmitUrl")) {
				parseData(content);
			} else {// fall back to the old page format
				parseOld();
			}
		}
	}
	
	/**
	 * SMS keys use optString with a null default, so an absent key leaves the field null and
	 * disables that SMS type. The other keys default to an empty string. The second and third
	 * types share one content and one random code. A JSON error returns false before the
	 * locked-account text is examined.
	 */
	public boolean parseData(String content) {
		try {
			JSONObject json = new JSONObject(content);
			
			loginInfo = json.optString("errorMsg");
			
			loginUrl = json.optString("loginSubmitUrl");
			usernameField = json.optString("usernameField");
			passwordField = json.optString("passwordField");
			rememberUname = json.optString("rememberUname");
			
			loginViaSmsCmNumber = json.optString("smsTo", null);
			loginViaSmsTelcomNumber = json.optString("dxSmsto", null);
			loginViaSmsCuNumber = json.optString("ltSmsto", null);
			
			loginViaSmsCmContent = json.optString("cmccContent", null);
			loginViaSmsTelcomContent = json.optString("noCmccContent", null);
			loginViaSmsCuContent = loginViaSmsTelcomContent;
			
			loginViaSmsCmRandomCode = json.optString("cmccRm", null);
			loginViaSmsTelcomRandomCode = json.optString("noCmccRm", null);
			loginViaSmsCuRandomCode = loginViaSmsTelcomRandomCode;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
			
		parseLoginNotAllowedData(loginInfo);
		
		return true;
	}
	
	/**
	 * All three marker words must appear. The text between the first "发送" and the next "到" becomes
	 * the SMS content, and the text from there to "解锁" becomes the port. For example,
	 * "…发送ABC到123解锁" gives content "ABC" and port "123".
	 */
	private void parseLoginNotAllowedData(String loginInfo) {
		if(loginInfo == null) {
			return;
		}

		if(loginInfo.contains("账号已被锁定")
				&& loginInfo.contains("发送")
				&& loginInfo.contains("解锁")) {
			String finder = "发送";
			int index = loginInfo.indexOf(finder);

			if(index != -1) {
				String temp = loginInfo.substring(index + finder.length());
				finder = "到";
				index = temp.indexOf(finder);

				if(index != -1) {
					loginNotAllowedSmsContent = temp.substring(0, index);
					temp = temp.substring(index + finder.length());
					finder = "解锁";
					index = temp.indexOf(finder);

					if(index != -1) {
						loginNotAllowedSmsPort = temp.substring(0, index);
					}

				}
			}
		}
	}
	
	/**
	 * Nothing is parsed when ParserManager has no "login" parser. Locked-account fields are read
	 * only when Configure.isLoginNotAllowed matches the content.
	 */
	public void parseOld() {
		htmlParser = ParserManager.instance(null).getParser("login");
		
		if (htmlParser != null) {
			parseLogin();
			
			if(Configure.isLoginNotAllowed(content)) {
				parseLoginNotAlowed();
			}
		}
	}
	
	/**
	 * Empty field names are replaced by defaults and kept, so later calls reuse them. The pairs
	 * are username, password, then the remember flag set to "on".
	 */
	public List<NameValuePair> getLoginParams(String number, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if(TextUtils.isEmpty(usernameField)) {
			usernameField = "uname";
		}
		
		if(TextUtils.isEmpty(passwordField)) {
			passwordField = "passwd";
		}
		
		if(TextUtils.isEmpty(rememberUname)) {
			rememberUname = "rememberUname";
		}

		params.add(new BasicNameValuePair(usernameField, number));
		params.add(new BasicNameValuePair(passwordField, password));
		params.add(new BasicNameValuePair(rememberUname, "on"));
		return params;
	}
	
	/**
	 * Cuts at the first "[" and appends a fixed suffix; text without "[" is unchanged and null
	 * becomes "". Because of this, the content fields set by parseLogin are never null.
	 */
	public String processSmsContent(String content) {
		
		if(content != null) {
			int index = content.indexOf("[");
			if(index != -1) {
				content = content.substring(0, index) + "[本短信免费]";
			}
		} else {
			content = "";
		}
		return content;
	}
	
	private void parseLogin() {
		String temp;
		// parse login via sms
		temp = htmlParser.parse("login via sms cm for wml", content);
		loginViaSmsCmNumber = htmlParser.parse("login via sms number for wml", temp);
		loginViaSmsCmContent = htmlParser.parse("login via sms content for wml", temp);
		loginViaSmsCmContent = processSmsContent(loginViaSmsCmContent);
		
		temp = htmlParser.parse("login via sms telcom for wml", content);
		loginViaSmsTelcomNumber = htmlParser.parse("login via sms number for wml", temp);
		loginViaSmsTelcomContent = htmlParser.parse("login via sms content for wml", temp);
		loginViaSmsTelcomContent = processSmsContent(loginViaSmsTelcomContent);
		
		temp = htmlParser.parse("login via sms cu for wml", content);
		loginViaSmsCuNumber = htmlParser.parse("login via sms number for wml", temp);
		loginViaSmsCuContent = htmlParser.parse("login via sms content for wml", temp);
		loginViaSmsCuContent = processSmsContent(loginViaSmsCuContent);
		
		// Each random code is reset first, then set to the text before the first "本" of the
		// processed content. For example, "K7Q[x]" becomes "K7Q[本短信免费]", and the suffix's own "本"
		// yields the code "K7Q". The code stays null when the content is empty or has no "本".
		int index;
		String keyword = "本";

		loginViaSmsCmRandomCode = null;
		if(!TextUtils.isEmpty(loginViaSmsCmContent)) {
			index = loginViaSmsCmContent.indexOf(keyword);
			if(index != -1) {
				loginViaSmsCmRandomCode = loginViaSmsCmContent.substring(0, index);
			}
		}

		loginViaSmsTelcomRandomCode = null;
		if(!TextUtils.isEmpty(loginViaSmsTelcomContent)) {
			index = loginViaSmsTelcomContent.indexOf(keyword);
			if(index != -1) {
				loginViaSmsTelcomRandomCode = loginViaSmsTelcomContent.substring(0, index);
			}
		}

		loginViaSmsCuRandomCode = null;
		if(!TextUtils.isEmpty(loginViaSmsCuContent)) {
			index = loginViaSmsCuContent.indexOf(keyword);
			if(index != -1) {
				loginViaSmsCuRandomCode = loginViaSmsCuContent.substring(0, index);
			}
		}

		Log.i(TAG, "parseLogin(): cm number: " + loginViaSmsCmNumber + ", cm content: " + loginViaSmsCmContent
				+ ",telcom number: " + loginViaSmsTelcomNumber + ", telcom content: " + loginViaSmsTelcomContent
				+ ",cu number: " + loginViaSmsCuNumber + ", cu content: " + loginViaSmsCuContent
				+ ", cm random code: " + loginViaSmsCmRandomCode + ", telcom random code: " + loginViaSmsTelcomRandomCode
				+ ", cu random code: " + loginViaSmsCuRandomCode);

		// parse login url
		// new login url
		loginUrl = htmlParser.parse("new login url for wml", content);
		// The newer rule is tried first, then the older one.
		if(loginUrl == null) {
			loginUrl = htmlParser.parse("login url for wml", content);
			if(loginUrl != null) {
			}
		}
		
		// Entity-escaped ampersands are restored, and a path starting with "/" gets the host
		// prefixed.
		if(loginUrl != null) {
			loginUrl = loginUrl.replaceAll("&amp;", "&");
			
			if(loginUrl.startsWith("/")) {
				loginUrl = "http://wap.cmread.com" + loginUrl;
			}
		}

		Log.i(TAG, "parseLogin(): " + loginUrl);
		
		// 密码错误
		String find = "密码有误";
		// The password-error message is the text between the nearest ">" before the match and the
		// next "<" after it. If neither password-error phrase is found, a generic message is used
		// when the input-error phrase appears.
		int indexFind = content.indexOf(find);
		if(indexFind == -1) {
			indexFind = content.indexOf("密码错误");
		}
		if(indexFind != -1) {
			int indexBegin = content.lastIndexOf(">", indexFind);
			if(indexBegin != -1) {
				int indexEnd = content.indexOf("<", indexFind);
				if(indexEnd != -1) {
					loginInfo = content.substring(indexBegin + 1, indexEnd);
				}
			}
		}else {
			if(content.contains("输入有误")) {
				loginInfo ="输入有误，请重新输入";
			}
		}

	}
	
	private void parseLoginNotAlowed() {
		setLoginNotAllowedSmsPort(htmlParser.parse("login not allowed port for wml", content));
		setLoginNotAllowedSmsContent(htmlParser.parse("login not allowed content for wml", content));
		
		Log.i(TAG, "parseLoginNotAlowed(): " + loginNotAllowedSmsPort + ":" + loginNotAllowedSmsContent);
	}
	
	public String getLoginNotAllowedSmsPort() {
		return loginNotAllowedSmsPort;
	}

	public void setLoginNotAllowedSmsPort(String loginNotAllowedSmsPort) {
		this.loginNotAllowedSmsPort = loginNotAllowedSmsPort;
	}

	public String getLoginNotAllowedSmsContent() {
		return loginNotAllowedSmsContent;
	}

	public void setLoginNotAllowedSmsContent(String loginNotAllowedSmsContent) {
		this.loginNotAllowedSmsContent = loginNotAllowedSmsContent;
	}
	
	public String getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(String loginInfo) {
		this.loginInfo = loginInfo;
	}

	public String getLoginUrl() {
		// Only null falls back to the default, so an empty string from the JSON path is returned
		// as it is.
		return loginUrl == null ? "http://wap.cmread.com/sso/oauth2/login" : loginUrl;
	}
	
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	
	/**
	 * An unknown type returns null. A null random code is formatted as "null". The single-argument
	 * URLEncoder.encode uses the platform default charset.
	 */
	public String getLoginViaSmsUrl(int type) {
		String url = null;
		
		switch (type) {
		case TYPE_CM:{
			url = String.format(LOGIN_VIA_SMS_URL, loginViaSmsCmRandomCode, URLEncoder.encode(purl));
				break;
		}
		case TYPE_TELCOM:{
			url = String.format(LOGIN_VIA_SMS_URL, loginViaSmsTelcomRandomCode, URLEncoder.encode(purl));
				break;
		}
		case TYPE_CU:{
			url = String.format(LOGIN_VIA_SMS_URL, loginViaSmsCuRandomCode, URLEncoder.encode(purl));
			break;
		}
		default:
			break;
		}
		
		return url;
	}
	
	public boolean isLoginViaSmsCmEnabled() {
		// All three values must be non-null; the non-short-circuit & evaluates every operand but
		// gives the same result as &&.
		return loginViaSmsCmNumber != null 
				& loginViaSmsCmContent != null
				& loginViaSmsCmRandomCode != null;
	}
	
	public boolean isLoginViaSmsTelcomEnabled() {
		return loginViaSmsTelcomNumber != null 
				& loginViaSmsTelcomRandomCode != null
				& loginViaSmsTelcomContent != null;
	}
	
	public boolean isLoginViaSmsCuEnabled() {
		return loginViaSmsCuNumber != null
				& loginViaSmsCuRandomCode !=null
				& loginViaSmsCuContent !=null;
	}
	
	public String getLoginViaSmsNumber(int type) {
		String number = null;

		switch (type) {
		case TYPE_CM:
			number =  loginViaSmsCmNumber;
			break;
		case TYPE_TELCOM:
			number =  loginViaSmsTelcomNumber;
			break;
		case TYPE_CU:
			number =  loginViaSmsCuNumber;
			break;
		default:
			break;
		}
		
		return number;
	}
	
	/**
	 * Sets the number for the given type; an unknown type is ignored.
	 */
	public void setLoginViaSmsNumber(int type,String loginViaSmsNumber) {
		
		switch (type) {
		case TYPE_CM:
			loginViaSmsCmNumber = loginViaSmsNumber;
			break;
		case TYPE_TELCOM:
			loginViaSmsTelcomNumber = loginViaSmsNumber;
			break;
		case TYPE_CU:
			loginViaSmsCuNumber = loginViaSmsNumber;
			break;
		default:
			break;
		}

	}
	
	public String getLoginViaSmsContent(int type) {
		String smsContent = null;

		switch (type) {
		case TYPE_CM:
			smsContent =  loginViaSmsCmContent;
			break;
		case TYPE_TELCOM:
			smsContent =  loginViaSmsTelcomContent;
			break;
		case TYPE_CU:
			smsContent =  loginViaSmsCuContent;
			break;
		default:
			break;
		}
		
		return smsContent;
	}
	
	/**
	 * Sets the content for whichever type is given, not only the first; an unknown type is
	 * ignored.
	 */
	public void setLoginViaSmsCmContent(int type,String loginViaSmsContent) {
		
		switch (type) {
		case TYPE_CM:
			loginViaSmsCmContent = loginViaSmsContent;
			break;
		case TYPE_TELCOM:
			loginViaSmsTelcomContent = loginViaSmsContent;
			break;
		case TYPE_CU:
			loginViaSmsCuContent = loginViaSmsContent;
			break;
		default:
			break;
		}
	}
	
	public String getLoginViaSmsRandomCode(int type) {
		String randomCode = null;

		switch (type) {
		case TYPE_CM:
			randomCode =  loginViaSmsCmRandomCode;
			break;
		case TYPE_TELCOM:
			randomCode =  loginViaSmsTelcomRandomCode;
			break;
		case TYPE_CU:
			randomCode =  loginViaSmsCuRandomCode;
			break;
		default:
			break;
		}
		
		return randomCode;
	}
	
	public void setPurl(String purl) {
		this.purl = purl;
	}
	
	/**
	 * Dispatches to the per-type check; an unknown type gives false.
	 */
	public boolean isLoginViaSmsEnabled(int type) {
		boolean isLoginViaSmsEnabled = false;

		switch (type) {
		case TYPE_CM:
			isLoginViaSmsEnabled =  isLoginViaSmsCmEnabled();
			break;
		case TYPE_TELCOM:
			isLoginViaSmsEnabled =  isLoginViaSmsTelcomEnabled();
			break;
		case TYPE_CU:
			isLoginViaSmsEnabled =  isLoginViaSmsCuEnabled();
			break;
		default:
			break;
		}
		
		
		return isLoginViaSmsEnabled;
	}
}
