/*
 * Downloads one WAP page of comments and pulls out the comment area and the next-page link through
 * named rules of the "comment_page" parser. Each two-line block becomes a CommentItem, and
 * getNextUrl exposes the link to the following page.
 */
package com.welrivio.sdk.data;

import android.text.TextUtils;

import com.welrivio.sdk.util.DateFormatUtil;
import com.welrivio.sdk.util.HtmlParser;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comment{
	private static final String TAG = "Comment";

	private String url;
	private String content;
	private String nextUrl;

	public Comment(String url) {
		this.url = url;
		list = new ArrayList<CommentItem>();
		// The parser goes into a static field, so every Comment shares whichever parser the latest
		// constructor fetched.
		htmlParser = ParserManager.instance(null).getParser("comment_page");
	}

	/**
	 * Returns true only when the page yields at least one complete comment. The list is cleared
	 * just before parsing, so an empty or failed response keeps the previous page's items while
	 * still returning false.
	 */
	public boolean loadFromServerViaWap() {
		boolean result = false;
		if (null != url) {
			content = Http.httpRequest(url);
			if (!TextUtils.isEmpty(content)) {
				list.clear();
				parse();
				result = validity();
			}
		}

		return result;
	}

	public String getNextUrl() {
		return this.nextUrl;
	}

	public List<CommentItem> getList() {
		return list;
	}

	/**
	 * Positions at or past the end give null; a negative position still throws from list.get.
	 */
	public CommentItem getComment(int position) {
		return (position >= list.size()) ? null : list.get(position);
	}

	public int getCommentSize() {
		return (null == list) ? 0 : list.size();
	}

	private void parse() {
		parseCommentsForWml();
		parseNextUrlForWml();
	}

	private void parseNextUrlForWml() {
		nextUrl = htmlParser.parse("next url for wml", content);
		Log.i(TAG, "parseNextUrlForWml(): " + nextUrl);
	}

	private void parseCommentsForWml() {
		String commentLines = htmlParser.parse("comments for wml", content);
		if (null != commentLines) {
			// Example: "a<br/>b<br/>c<br/>d" yields (a,b) and (c,d); a trailing unpaired line is
			// dropped, and an empty first line ends the scan.
			String strCommentLine[] = commentLines.split("<br/>");
			// each comment spans two lines: content line, then author/date line
			for (int i = 0; i < strCommentLine.length; i++) {
				if (strCommentLine[i].length() == 0)
					break;

				String firstLine = strCommentLine[i];
				if (i + 1 < strCommentLine.length) {
					i++;
					String secondLine = strCommentLine[i];
					CommentItem item = parseComment(firstLine, secondLine);
					if (item != null)
						list.add(item);
				}
			}
		}
	}
	
	/**
	 * Returns null, so the block is skipped, unless all five rules match; both links are then made
	 * absolute with the site host.
	 */
	private CommentItem parseComment(String firstLineOfBlock, String secondlineOfBlock) {
		CommentItem result = null;
		String author = htmlParser.parse("author for wml", secondlineOfBlock);
		String authorUrl = htmlParser.parse("author url for wml", secondlineOfBlock);
		String dateString = htmlParser.parse("date for wml", secondlineOfBlock);
		String content = htmlParser.parse("content for wml", firstLineOfBlock);
		String contentUrl = htmlParser.parse("content url for wml", firstLineOfBlock);
		if (null == author
				|| null == authorUrl
				|| null == dateString
				|| null == content
				|| null == contentUrl)
			return result;
		
		Date date = DateFormatUtil.parse("yyyy-MM-dd kk:mm", dateString);
		
		if (authorUrl != null) {
			// Links come HTML-escaped and site-relative, so "&amp;" is unescaped before the host
			// is prefixed.
			authorUrl = authorUrl.replaceAll("&amp;", "&");
			authorUrl = "http://wap.cmread.com" + authorUrl;
		}
		if (contentUrl != null) {
			contentUrl = contentUrl.replaceAll("&amp;", "&");
			contentUrl = "http://wap.cmread.com" + contentUrl;
		}
		
		result = new CommentItem(author, authorUrl, content, contentUrl, date);
		
		return result;
	}

	protected boolean validity() {
		return (null != list && list.size() > 0);
	}

	public class CommentItem {
		public String detailContent;

		public CommentItem(String author, String authorUrl, String content, String contentUrl, Date date) {
			this.author = author;
			this.authorUrl = authorUrl;
			this.content = content;
			this.contentUrl = contentUrl;
			this.date = date;
		}

		public String author;
		public String authorUrl;
		public String content;
		public String contentUrl;
		public Date date;
	}

	private static HtmlParser htmlParser;
	private List<CommentItem> list;
}
