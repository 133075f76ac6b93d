package org.htmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HtmlSelectorTest {

	private static final String HTML = "<html><body>"
			+ "<div class=\"list\"><ul>"
			+ "<li><a href=\"/r/1/index.htm\">第一章 起点</a></li>"
			+ "<li><a href=\"/r/2/index.htm\">第二章 风雨</a></li>"
			+ "<li><a href=\"/p/3.htm\">番外</a></li>"
			+ "</ul></div>"
			+ "<p id=\"intro\">简介</p>"
			+ "</body></html>";

	private static Parser parser() {
		return Parser.createParser(HTML, "UTF-8");
	}

	@Test
	public void selectsByTagAttributeTextAndPosition() throws Exception {
		assertEquals(3, HtmlSelector.getNodeList(parser(), ".class li").size());
		assertEquals("第二章 风雨", HtmlSelector.getText(parser(), "li:1 a"));
		assertEquals("/r/2/index.htm", HtmlSelector.getAttr(parser(), "a:1", "href"));
		assertEquals("简介", HtmlSelector.getText(parser(), "p #简介"));
	}

	@Test
	public void likeOperatorsMatchPartsOfValues() throws Exception {
		assertEquals(2, HtmlSelector.getNodeList(parser(), "a href='/r/*'").size());
		assertEquals("番外", HtmlSelector.getText(parser(), "a href='*3.htm'"));
		assertEquals(2, HtmlSelector.getNodeList(parser(), "a #*章*").size());
		assertNull(HtmlSelector.getNode(parser(), "table"));
	}
}
