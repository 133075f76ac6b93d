/*
 * Stand-in for the speech engine SDK's SpeechUtility (the vendor SDK is not available here):
 * accepts the application id that the app registers.
 */
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;

	public static synchronized SpeechUtility getUtility(Context context) {
		if (utility == null)
			utility = new SpeechUtility();
		return utility;
	}

	public boolean setAppid(String appid) {
		return true;
	}
}
