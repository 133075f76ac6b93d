package com.welrivio.sdk.util;

import java.io.File;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 杂项工具：字号换算、网络与 SIM 卡信息、版本号、删除目录
 */
public class ByteUtil {
	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_CMWAP = 2;
	public static final int NET_CMNET = 3;

	/** sp 换算成像素 */
	public static float getSpTextSize(Context context, int sp) {
		return sp * context.getResources().getDisplayMetrics().scaledDensity;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** "china_mobile"、"china_telcom"、"china_unicom"，其它为 null */
	public static String getOperator(Context context) {
		String op = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			op = tm == null ? null : tm.getSimOperator();
		} catch (SecurityException e) {
			Log.w("ByteUtil", "getOperator: " + e);
		}
		if (op == null)
			return null;
		if (op.equals("46000") || op.equals("46002") || op.equals("46007"))
			return "china_mobile";
		if (op.equals("46003") || op.equals("46005") || op.equals("46011"))
			return "china_telcom";
		if (op.equals("46001") || op.equals("46006"))
			return "china_unicom";
		return null;
	}

	/** 本机号码，取不到时为 null */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			Log.w("ByteUtil", "getPhoneNumber: " + e);
			return null;
		}
	}

	/** 应用版本名，从不返回 null */
	public static String getClientVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (version != null)
				return version;
		} catch (NameNotFoundException e) {
			Log.w("ByteUtil", "getClientVersion: " + e);
		}
		return "";
	}

	/** 网络类型：0 无网络，1 wifi，2 cmwap，3 cmnet 及其它移动网络 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null)
			return NET_NONE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NET_WIFI;
		String extra = info.getExtraInfo();
		if (extra != null && extra.toLowerCase().equals("cmwap"))
			return NET_CMWAP;
		return NET_CMNET;
	}

	/** 递归删除目录（或文件） */
	public static boolean delDir(File dir) {
		if (dir == null || !dir.exists())
			return false;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files)
				delDir(f);
		}
		return dir.delete();
	}
}
