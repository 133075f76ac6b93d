/*
 * Stand-in for the speech engine SDK's SpeechUtility (the vendor SDK is not available here):
 * keeps the application id that the app registers.
 */
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;

	private String appid;

	public static synchronized SpeechUtility getUtility(Context context) {
		if (utility == null)
			utility = new SpeechUtility();
		return utility;
	}

	public boolean setAppid(String appid) {
		this.appid = appid;
		return true;
	}

	public String getAppid() {
		return appid;
	}
}
