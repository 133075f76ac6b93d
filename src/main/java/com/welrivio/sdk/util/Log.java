package com.welrivio.sdk.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * SDK 日志：转发给 android.util.Log；save2file 为 true 时同时追加到 <root>/iqiyoolog2file.txt
 */
public class Log {
	public static final String LOG_FILE = "iqiyoolog2file.txt";

	public static boolean save2file = false;

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
		write("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
		write("W", tag, msg);
	}

	private static synchronized void write(String level, String tag, String msg) {
		if (!save2file || Configure.getRootdir() == null)
			return;
		File dir = new File(Configure.getRootdir());
		dir.mkdirs();
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(dir, LOG_FILE), true);
			writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			android.util.Log.w("Log", "save2file failed: " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
