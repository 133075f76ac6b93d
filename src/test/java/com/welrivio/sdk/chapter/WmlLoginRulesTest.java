package com.welrivio.sdk.chapter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.demo.Bookshelf;

/**
 * A chapter request answered by the WML login page: Iqiyoo.init loads the rule files of
 * assets/parser, and LoginChapter reads the page with the "login" rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WmlLoginRulesTest {
	private static final String PAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
			+ "<wml><card id=\"login\" title=\"登录\">\n"
			+ "<p>移动用户短信登录：编辑短信<b>K3F9本次登录[资费0元]</b>发送到<b>10658000</b></p>\n"
			+ "<p>电信用户短信登录：编辑短信<b>T7Q2本次登录</b>发送到<b>10659000</b></p>\n"
			+ "<p>手机号<input name=\"uname\"/>密码<input type=\"password\" name=\"passwd\"/>\n"
			+ "<anchor>登录<go method=\"post\" href=\"/sso/oauth2/login?e=1&amp;vt=1\"></go></anchor></p>\n"
			+ "<p><a href=\"/sso/old.jsp?a=1&amp;vt=1\">登录</a> <a href=\"/sso/forget.jsp\">忘记密码</a></p>\n"
			+ "</card></wml>";

	@Test
	public void loginPageRulesGiveSmsCodesAndLoginUrl() {
		Iqiyoo.init(RuntimeEnvironment.getApplication(), "", "", Bookshelf.instance());
		LoginChapter c = (LoginChapter) ChapterFactory.parseData("1001", "3", PAGE);
		assertEquals("10658000", c.getLoginViaSmsCmNumber());
		assertEquals("K3F9本次登录[本短信免费]", c.getLoginViaSmsCmContent());
		assertEquals("K3F9", c.getLoginViaSmsCmRandomCode());
		assertEquals("10659000", c.getLoginViaSmsTelcomNumber());
		assertEquals("T7Q2", c.getLoginViaSmsTelcomRandomCode());
		assertNull(c.getLoginViaSmsCuNumber());
		assertEquals("http://wap.cmread.com/sso/oauth2/login?e=1&vt=1", c.getLoginUrl());

		// without the form the older login link is used
		String old = PAGE.replaceFirst("<go method=\"post\" href=\"[^\"]*\">", "<go>");
		c = (LoginChapter) ChapterFactory.parseData("1001", "3", old);
		assertEquals("http://wap.cmread.com/sso/old.jsp?a=1&vt=1", c.getLoginUrl());
		Iqiyoo.destroy();
	}
}
