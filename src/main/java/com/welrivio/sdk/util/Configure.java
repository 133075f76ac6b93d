/*
 * Holds process-wide settings in static fields: the root directory that parser files are read from
 * and written under, a channel code with a default, and a third-party id.
 */
package com.welrivio.sdk.util;

import android.text.TextUtils;

public class Configure {
	private static String rootDir = null;
	private static String channel = "M2040002";
	private static String thirdId = "unknown";
	
	public static String getRootdir() {
		return rootDir;
	}

	public static String getChannel() {
		return channel;
	}

	public static void setRootDir(String rootDir) {
		Configure.rootDir = rootDir;
	}

	public static void setChannel(String channel) {
		// Empty or null input keeps the current channel.
		if (!TextUtils.isEmpty(channel))
			Configure.channel = channel;
	}

	public static String getThirdId() {
		return thirdId;
	}

	public static void setThirdId(String thirdId) {
		Configure.thirdId = thirdId;
	}
}
