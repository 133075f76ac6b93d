/*
 * Fetches the user's space data over HTTP and extracts the nickname, ticket balance and charge
 * URL, or hands a login page to CmLoginHelper. One shared instance is created by instance and
 * dropped by destroy. loadFromHttp starts an asynchronous request, and the reply comes back
 * through onHttpRequestResult. That method stores the text in the inherited content field, reads
 * it as JSON through parseData or passes it to the login helper, and then reports success to the
 * registered OnDownloader. The parse override instead reads WML and HTML pages with the shared
 * HtmlParser rules, and also records links back to the space page.
 */
package com.welrivio.sdk.data.cmread;

import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.util.HtmlParser;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MySpacePage extends Page {
	private static final String TAG = "MySpacePage";
	private String nickname;
	private String ticket;
	private OnDownloader onDownloader;
	private String chargeUrl;
	private CmLoginHelper cmLoginHelper;
	/**
	 * Static and replaced on every construction; the "my_space" rule set supplies the extraction
	 * rules that parse uses for WML and HTML pages.
	 */
	private static HtmlParser htmlParser = null;
	private String returnToMySpaceUrl;
	private String mySpaceUrl;
	private static MySpacePage _instance = null;
	/**
	 * After the first call the same object is returned and later channel values are ignored; the
	 * constructor does not use channel either.
	 */
	public static MySpacePage instance(String channel) {
		if(_instance == null) {
			_instance= new MySpacePage(channel);
		}
		return _instance;
	}
	/**
	 * Clearing the reference makes the next instance call build a fresh page and fetch the parser
	 * again.
	 */
	public static void destroy() {
		if(_instance != null) {
			_instance = null;
		}
	}
	private MySpacePage(String channel) {
		super("http://wap.cmread.com/r/p/myspacedata.jsp?vt=9", 0);
		htmlParser = ParserManager.instance(null).getParser("my_space");
	}
	public void login(String name, String pwd){
		// Needs cmLoginHelper, which exists only after a login page has been received; before
		// that, this throws NullPointerException. The reply arrives through onHttpRequestResult
		// like any other request.
		List<NameValuePair> params = this.cmLoginHelper.getLoginParams(name, pwd);
		Http.httpPostAsyn(this, this.cmLoginHelper.getLoginUrl(), params);
	}
	public boolean isLoginNotAllowed() {
		return Configure.isLoginNotAllowed(content);
	}

	@Override
	public boolean isLogin() {
		// A login page is recognised by this literal in the text, not by a configurable marker in
		// Configure as isLoginNotAllowed is.
		return (content != null && content.contains("loginSubmitUrl"));
	}
	public boolean isReturnToMySpace() {
		if(content != null) {
			int index = content.indexOf("<anchor>返回我的个人空间");
			if(-1 != index) {
				return true;
			}
		}
		return false;
	}
	public boolean isCmreadIndex(){
		if(content != null) {
			int index = content.indexOf(">空间</a>");
			if(-1 != index) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true at once. The result arrives later on onHttpRequestResult, and loading is set to
	 * mark the request as pending.
	 */
	public boolean  loadFromHttp(String url) {
		Http.httpRequestAsyn(url, this);
		loading = true;
		return true;
	}
	/**
	 * Used for replies in onHttpRequestResult. optString gives an empty string for a missing key,
	 * so a parsed object always leaves nickname and ticket non-null. On a parse error both become
	 * null, which fails validity, while chargeUrl keeps its earlier value.
	 */
	private void parseData() {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(content);
			nickname = jsonObj.optString("nickName");
			ticket = jsonObj.optString("ticketBalance");
			chargeUrl = jsonObj.optString("transferUrl");
		} catch (Exception e) {
			nickname = null;
			ticket = null;
			e.printStackTrace();
		}

	}
	@Override
	protected void parse() {
		// Order matters: the index page is tested first, then a login page, then the return-link
		// page, and only other content is read as the space page itself.
		if(isCmreadIndex()) {
			mySpaceUrl = htmlParser.parse("my space url for wml", content);
			if(mySpaceUrl != null) {
				// The suffix is added after "&amp;" is unescaped.
				mySpaceUrl = mySpaceUrl.replaceAll("&amp;", "&");
				if(!mySpaceUrl.contains("&vt=1")) {
					// Example: "/s?a=1&amp;b=2" becomes "/s?a=1&b=2", then "/s?a=1&b=2&vt=1", and
					// then gets the site host prefixed.
					mySpaceUrl = mySpaceUrl + "&vt=1";
				}
				if(mySpaceUrl.startsWith("/")) {
					mySpaceUrl = "http://wap.cmread.com" + mySpaceUrl;
				}
			}
		} else if(isLogin()) {
			if(cmLoginHelper == null) {
				// Built once with the current URL; later login pages parsed here reuse it without
				// changing its URL.
				cmLoginHelper = new CmLoginHelper(url);
			}
			cmLoginHelper.setContent(content);
			cmLoginHelper.parse();
			
		} else if (isReturnToMySpace()) {
			returnToMySpaceUrl = htmlParser.parse("return to my space url for wml", content);
			if(returnToMySpaceUrl != null) {
				// Unescaped and made absolute like the space URL, but no vt parameter is added.
				returnToMySpaceUrl = returnToMySpaceUrl.replaceAll("&amp;", "&");
				if(returnToMySpaceUrl.startsWith("/")) {
					returnToMySpaceUrl = "http://wap.cmread.com" + returnToMySpaceUrl;
				}
			}
			
		} else {

			// Content must be non-null here, since indexOf is called on it directly. The doctype
			// decides which rule set reads the page, and content with neither doctype leaves the
			// fields unchanged.
			String find = "<!DOCTYPE wml";
			int index = content.indexOf(find);
			if(index != -1) {
				nickname = htmlParser.parse("nickname for wml", content);
				ticket = htmlParser.parse("ticket for wml", content);
				chargeUrl = htmlParser.parse("charge url for wml", content);
				// Unescaping comes before the "&vt=" check, so an escaped "&amp;vt=" already in
				// the URL counts and no second vt is added.
				if(chargeUrl != null) {
					if(chargeUrl.startsWith("/")) {
						chargeUrl = "http://wap.cmread.com" + chargeUrl;
					}
					chargeUrl = chargeUrl.replaceAll("&amp;", "&");
					// Example: "/c?x=1" gets the site host prefixed, has nothing to unescape, and
					// ends with "&vt=1" appended.
					if(!chargeUrl.contains("&vt=")) {
						chargeUrl += "&vt=1";
					}
				}
				Log.i(TAG, "parseContent() wml: nickname: " + nickname
						+ " ticket: " + ticket + " rechargeurl: " + chargeUrl);
			} else {
				find = "<!DOCTYPE html";
				index = content.indexOf(find);
				if(index != -1) {
					nickname = htmlParser.parse("nickname for html", content);
					ticket = htmlParser.parse("ticket for html", content);
					chargeUrl = htmlParser.parse("charge url for html", content);
					// For HTML pages the charge URL is only made absolute; it is neither unescaped
					// nor given a vt parameter.
					if(chargeUrl != null) {
						if(chargeUrl.startsWith("/")) {
							chargeUrl = "http://wap.cmread.com" + chargeUrl;
						}
					}
					Log.i(TAG, "parseContent() html: nickname: " + nickname
							+ " ticket: " + ticket + " rechargeurl: " + chargeUrl);
				}
			}

		}
	}
	@Override
	protected boolean validity() {
		// A login page counts as valid even though no user data was read from it.
		return (isLogin() || (nickname != null && ticket != null));
	}
	@Override
	public void onHttpRequestResult(final String content) {
		Log.i(TAG, "onHttpRequestResult(): " + (content != null));
		// Null content reports false and leaves the previous content in place. A login page
		// reports true without calling validity.
		boolean result = false;
		if(content != null) {
			result = true;
		}
		if(content != null) {
			this.content = content;
			// A login page goes to the helper; onDownloader is notified and asks isLogin().
			if(isLogin() ) {
				if(null == cmLoginHelper) {
					cmLoginHelper = new CmLoginHelper(url);
				}
				else {
					// An existing helper is pointed at the current URL before it parses the new
					// page.
					cmLoginHelper.setPurl(url);
				}
				cmLoginHelper.setContent(content);
				cmLoginHelper.parse();
			} else {
				// This path reads the reply as JSON rather than through parse, so a WML or HTML
				// reply here fails validity and reports false.
				parseData();
				result = validity();
			}
			
		}
		if(onDownloader != null) {
			onDownloader.onDownload(result);
		}

	}



	@Override
	public void writeToFile() {

	}
	/**
	 * Returns false: nothing is cached, and writeToFile stores nothing.
	 */
	@Override
	protected boolean LoadFromLocal() {
		return false;
	}
	public String getLoginInfo() {
		// Same precondition as login: this throws NullPointerException until a login page has
		// created the helper.
		return this.cmLoginHelper.getLoginInfo();		
	}

	public void setOnDownloader(OnDownloader onDownloader) {
		this.onDownloader = onDownloader;
	}
	public OnDownloader getOndownloader() {
		return onDownloader;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getTicket() {
		return ticket;
	}
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
	public String getChargeUrl() {
		return chargeUrl;
	}
	public void setChargeUrl(String rechargeUrl) {
		this.chargeUrl = rechargeUrl;
	}
	/**
	 * Also relies on the helper having been created by a login page.
	 */
	public String getLoginNotAllowedSmsPort() {
		return cmLoginHelper.getLoginNotAllowedSmsPort();
	}
	public String getLoginNotAllowedSmsContent() {
		return cmLoginHelper.getLoginNotAllowedSmsContent();
	}
	public CmLoginHelper getLoginHelper(){
		// Null until the first login page is received.
		return cmLoginHelper;
	}
	

}
