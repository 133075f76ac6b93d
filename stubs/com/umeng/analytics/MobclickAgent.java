/*
 * Stand-in for the usage-analytics SDK's MobclickAgent (an outside service that can't be had
 * here): the calls the app makes are accepted and only written to the log; nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void setSessionContinueMillis(long millis) {
		Log.d(TAG, "setSessionContinueMillis " + millis);
	}

	public static void onEventBegin(Context context, String eventId) {
		Log.d(TAG, "onEventBegin " + eventId);
	}
}
