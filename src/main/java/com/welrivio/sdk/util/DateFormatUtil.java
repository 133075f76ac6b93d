/*
 * Wraps SimpleDateFormat so that callers get a value instead of an exception, with a new formatter
 * on each call.
 */
package com.welrivio.sdk.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具类
 */
public class DateFormatUtil
{
	/**
	 * 根据格式化模式将指定的时间格式化
	 */
	public static String format(String sDateFormat, Date date)
	{
		String formatdate = "";
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(sDateFormat);
			formatdate = dateFormat.format(date);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// An invalid pattern or a null date yields the empty string.
		return formatdate;
	}

	/**
	 * 解析时间字符数据到Date
	 */
	public static Date parse(String sDateFormat, String date)
	{
		Date parseDate = null;
		try
		{
			if(!TextUtils.isEmpty(date))
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat(sDateFormat);
				parseDate = dateFormat.parse(date);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Null comes back for an empty date string, a bad pattern or text that does not match the
		// pattern.
		return parseDate;
	}
}
