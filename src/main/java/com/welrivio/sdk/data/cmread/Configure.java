/*
 * Classifies downloaded page text by searching it for configurable marker strings held in static
 * fields shared across the process. Each is* method passes its own marker to judge. judge reads a
 * marker as newline-separated alternatives, any one of which is enough. Each alternative is split
 * on "[<and>]" into pieces that must all be present. The setters let callers replace a marker at
 * runtime, but only with a non-empty value; otherwise the built-in defaults stay in force.
 */
package com.welrivio.sdk.data.cmread;

import android.text.TextUtils;

public class Configure {
	/**
	 * The login and login-not-allowed markers start out identical, so isLogin and
	 * isLoginNotAllowed give the same answer until one of them is replaced by its setter.
	 */
	private static String cmLoginJudge = ">忘记密码";
	private static String cmChargeJudge = "请充值后再订购";
	private static String cmMonthlyChargeJudge = "立即充值";
	private static String cmLoginNotAllowedJudge = ">忘记密码";
	private static String cmOrderNotAllowedJudge = "当前不允许消费";
	private static String cmContentNotCheckedJudge = "本书正在审核中";
	/**
	 * Three alternatives: content containing any one of these lines counts as an order page.
	 */
	private static String cmOrderJudge = "确认并订购\n确认订购\n订购本书";
	private static String cmNotWholeChapterJudge = "下一页<\n余下全文<";

	public static boolean isLogin(String content) {
		return judge (content, cmLoginJudge);
	}
	public static boolean isLoginNotAllowed(String content) {
		return judge (content, cmLoginNotAllowedJudge);
	}
	public static boolean isOrder(String content) {
		return judge (content, cmOrderJudge);
	}
	public static boolean isOrderNotAllowed(String content) {
		return judge (content, cmOrderNotAllowedJudge);
	}
	public static boolean isCharge(String content) {
		return judge (content, cmChargeJudge);
	}
	public static boolean isNotWholeChapter(String content) {
		return judge(content, cmNotWholeChapterJudge);
	}
	public static boolean isMonthlyCharge(String content) {
		return judge(content, cmMonthlyChargeJudge);
	}
	/**
	 * Example: with judgeString "A[<and>]B\nC", content "xAyB" satisfies the first alternative and
	 * returns true. Content "xA" fails it, then fails "C", and returns false. Null content is
	 * always false, and judgeString must be non-null or split throws.
	 */
	public static boolean judge (final String content, final String judgeString) {
		boolean result = false;
		if(content != null) {
			// String.split drops trailing empty pieces, so a marker ending in a newline gains no
			// extra alternative.
			String[] ands = judgeString.split("\n");
			for(int i = 0; i < ands.length; ++i) {
				boolean and_result = true;
				// The brackets are escaped because split takes a regular expression, in which they
				// would form a character class.
				String[] andjudge = ands[i].split("\\[<and>\\]");
				for(int j = 0; j < andjudge.length; ++j) {
					if(!content.contains(andjudge[j])) {
						and_result = false;
						break;
					}
				}
				if(and_result == true) {
					// Returns on the first alternative whose pieces all occur, so later
					// alternatives are not checked.
					return true;
				}
			}
		}
		return result;
	}
	public static void setCmLoginJudge(String cmLoginJudge) {
		// Null or empty input is ignored rather than clearing the marker, which keeps judge from
		// ever receiving a null pattern through a setter.
		if(!TextUtils.isEmpty(cmLoginJudge)) {
			Configure.cmLoginJudge = cmLoginJudge;
		}
	}
	public static void setCmOrderJudge(String cmOrderJudge) {
		if(!TextUtils.isEmpty(cmOrderJudge)) {
			Configure.cmOrderJudge = cmOrderJudge;
		}
	}
	public static void setCmChargeJudge(String cmChargeJudge) {
		if(!TextUtils.isEmpty(cmChargeJudge)) {
			Configure.cmChargeJudge = cmChargeJudge;
		}
	}
	public static void setCmLoginNotAllowedJudge(String cmLoginNotAllowedJudge) {
		if(!TextUtils.isEmpty(cmLoginNotAllowedJudge)) {
			Configure.cmLoginNotAllowedJudge = cmLoginNotAllowedJudge;
		}
	}
	public static void setCmOrderNotAllowedJudge(String cmOrderNotAllowedJudge) {
		if(!TextUtils.isEmpty(cmOrderNotAllowedJudge)) {
			Configure.cmOrderNotAllowedJudge = cmOrderNotAllowedJudge;
		}
	}
	public static void setCmMonthlyChargeJudge(String cmMonthlyChargeJudge) {
		if(!TextUtils.isEmpty(cmMonthlyChargeJudge)) {
			Configure.cmMonthlyChargeJudge = cmMonthlyChargeJudge;
		}
	}
	/**
	 * Only this marker has a getter.
	 */
	public static String getCmNotWholeChapterJudge() {
		return cmNotWholeChapterJudge;
	}
	public static void setCmNotWholeChapterJudge(String cmNotWholeChapter) {
		if(!TextUtils.isEmpty(cmNotWholeChapter)) {
			Configure.cmNotWholeChapterJudge = cmNotWholeChapter;
		}
	}
	public static boolean isCmContentNotChecked(String content) {
		return judge (content, cmContentNotCheckedJudge);
	}
	public static void setCmContentNotCheckedJudge(
			String cmContentNotCheckedJudge) {
		if (!TextUtils.isEmpty(cmContentNotCheckedJudge)) {
			Configure.cmContentNotCheckedJudge = cmContentNotCheckedJudge;
		}

	}
}
