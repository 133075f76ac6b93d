package com.dormerel.android.utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具。
 */
public class StringUtil {
	/** 状态栏的时间格式 */
	public static final DateFormat dfTime = new SimpleDateFormat("HH:mm");
	/** 两位小数，如 12.50 */
	public static final DecimalFormat TWO_DECIMAL_POINT_DF = new DecimalFormat("0.00");

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** 不为null且含有非空白字符 */
	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * 解析整数，null 或不是整数时返回0。
	 */
	public static int getIntValue(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		if (s == null || suffix == null || s.length() < suffix.length()) {
			return false;
		}
		return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/**
	 * 左补0到指定长度，如 (5, 3) 得到 "005"；已够长的数字原样返回。
	 */
	public static String intToLessthanLength(int value, int length) {
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		while (sb.length() < length) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 格式化毫秒时间，如 "2014-07-08 17:36"。
	 */
	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
}
