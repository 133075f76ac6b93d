/*
 * Loads one page of a book's chapter list into DirectoryItem entries. loadFromServerViaData reads
 * JSON; loadFromServerViaWap scrapes a WML page with the "directory" HtmlParser rules. Both append
 * to the same list and set pageCount and lastPage, so calling a load again adds the same chapters
 * once more. Book, page (counted from 1) and sort order come from the constructor.
 */
package com.welrivio.sdk.data;

import android.text.TextUtils;

import com.welrivio.sdk.util.ByteUrl;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.HtmlParser;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Directory {

	private static final String TAG = "Directory";

	/**
	 * index and free are filled only by the JSON path. Scraped items keep index 0 and free false.
	 */
	public class DirectoryItem {
		public int index;
		public String cid;
		public String name;
		public boolean free;
	}

	private String bid;
	private boolean lastPage;
	// 书本序
	private boolean order;
	// 当前页的页码
	private int page;
	// 一共多少页
	private int pageCount;
	private int pageSize;
	private List<DirectoryItem> list;

	/**
	 * Defaults to 10 per page. pageSize feeds only the JSON URL and the index arithmetic; the WAP
	 * request has no page size.
	 */
	public Directory(String bid, int page, boolean order) {
		this.bid = bid;
		this.order = order;
		this.page = page;
		this.pageSize = 10;
		list = new ArrayList<DirectoryItem>();
	}

	public Directory(String bid, int page, int pageSize, boolean order) {
		this.bid = bid;
		this.page = page;
		this.pageSize = pageSize;
		this.order = order;
		list = new ArrayList<DirectoryItem>();
	}

	/**
	 * Rejects an empty bid or a page below 1 without making a request.
	 */
	public boolean loadFromServerViaData() {
		if (TextUtils.isEmpty(bid) || page <= 0) {
			return false;
		}
		String url = "http://wap.cmread.com/r/p/catalogdata.jsp?" + "bid="
				+ bid + "&orderType=" + (order ? "asc" : "desc") + "&page="
				+ page + "&pageSize=" + pageSize + "&vt=9&cm="
				+ Configure.getChannel();

		String res = Http.httpRequest(url);
		if (TextUtils.isEmpty(res)) {
			return false;
		}
		return parseData(res);
	}

	public boolean loadFromServerViaWap() {
		if (TextUtils.isEmpty(bid) || page <= 0) {
			return false;
		}
		String url = "http://wap.cmread.com/iread/wml/p/chapList.jsp?"
				+ "orderType=" + (order ? "asc" : "desc")
				+ "&nid=380372063&bid=" + bid + "&page=" + page
				+ "&vt=1&cm=" + Configure.getChannel();
		String res = Http.httpRequest(url);
		if (TextUtils.isEmpty(res)) {
			return false;
		}
		// Returns true once any page arrives, even if no chapters were parsed from it.
		parseWap(res);
		return true;
	}

	private void parseIndexPageDirectoryList(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"directory");

		if (parser == null) {
			return;
		}

		String dirs = parser.parse("index page directory list", res);
		if (!TextUtils.isEmpty(dirs)) {
			parseDirs(dirs);
		}
	}

	/**
	 * A response holding all four index-page labels is treated as a single-page index, which
	 * forces pageCount 1 and lastPage. Otherwise the page count and links are scraped, and
	 * lastPage is false only when a next-page link is present.
	 */
	private void parseWap(String res) {
		if (isIndexPage(res)) {
			pageCount = 1;
			lastPage = true;
			parseIndexPageDirectoryList(res);
		} else {
			parsePageCount(res);
			parseDirectoryList(res);
			if (res == null || !res.contains("下一页</a>")) {
				lastPage = true;
			} else {
				lastPage = false;
			}
			Log.i(TAG, "parseWap(): " + "lastPage: " + lastPage + ", dir size:"
					+ list.size());
		}
	}

	private boolean parseData(String res) {
		boolean success = false;
		try {
			JSONObject jsonObj = new JSONObject(res);
			int totalSize = jsonObj.optInt("totalSize");
			if (this.pageSize > 0) {
				// Ceiling division: totalSize 25 with pageSize 10 gives 3 pages. With pageSize 0,
				// pageCount keeps its earlier value.
				this.pageCount = (totalSize + pageSize - 1) / pageSize;
			}
			this.lastPage = page >= pageCount;

			JSONArray array = jsonObj.optJSONArray("chapterList");
			for (int i = 0; i < array.length(); ++i) {
				DirectoryItem dirItem = new DirectoryItem();
				// Zero-based position across all pages, so page 3 with size 10 starts at 20.
				dirItem.index = (page - 1) * pageSize + i;
				jsonObj = array.getJSONObject(i);
				dirItem.cid = jsonObj.optString("cid");
				dirItem.name = jsonObj.optString("chapterName");
				int feeType = jsonObj.optInt("feeType");
				// A feeType of 0, or a missing one, marks the chapter free.
				dirItem.free = (feeType == 0);
				list.add(dirItem);
			}
			success = true;
		} catch (Exception e) {
			// A missing chapterList also ends here. Items added before the error stay in the list.
			return false;
		}
		Log.i(TAG, "parseData(): " + "lastPage: " + lastPage + ", dir size:"
				+ list.size());
		return success;
	}

	private void parseDirectoryList(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"directory");
		String dirs = parser.parse("directory list", res);
		if (!TextUtils.isEmpty(dirs)) {
			parseDirs(dirs);
		}
	}

	private void parsePageCount(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"directory");
		// Prefers the last-page count and falls back to the plain page count. With neither it
		// assumes one page; non-numeric text leaves pageCount unchanged.
		String tmp = parser.parse("last page count", res);
		if (tmp == null || tmp.trim().length() == 0) {
			tmp = parser.parse("page count", res);
		}

		if (TextUtils.isEmpty(tmp)) {
			pageCount = 1;
		} else {
			try {
				pageCount = Integer.parseInt(tmp);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
	}

	private boolean isIndexPage(String res) {
		return (res != null && res.contains("作者") && res.contains("状态")
				&& res.contains("简介") && res.contains("目录"));
	}

	private void parseDirs(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"directory");
		// Applies the link rule to the remaining text, then drops everything through the first
		// </a> so the next search starts after that link.
		while (true) {
			String linkStr = parser.parse("link", res);
			if (TextUtils.isEmpty(linkStr)) {
				break;
			} else {
				processLink(linkStr);
				String str = "</a>";
				int index = res.indexOf(str);
				if (index != -1) {
					res = res.substring(index + str.length());
				}
			}
		}
	}

	/**
	 * Decodes &quot; in names and &amp; in URLs, and prefixes the host to root-relative URLs.
	 * Links with no url or name, with a URL that ByteUrl.isChapter rejects, or with no cid are
	 * skipped.
	 */
	private void processLink(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"directory");
		String url = parser.parse("url", res);
		if (TextUtils.isEmpty(url)) {
			return;
		}

		String name = parser.parse("name", res);
		if (TextUtils.isEmpty(name)) {
			return;
		}

		name = name.replaceAll("&quot;", "\"");
		url = url.replaceAll("&amp;", "&");

		if (url.startsWith("/")) {
			url = "http://wap.cmread.com" + url;
		}

		if (ByteUrl.isChapter(url)) {
			String cid = ByteUrl.parseValue(url, "cid");
			if (cid == null || cid.length() <= 0) {
				return;
			}
			DirectoryItem item = new DirectoryItem();
			item.cid = cid;
			item.name = name;
			list.add(item);
		}
	}

	public boolean isLastPage() {
		return lastPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public List<DirectoryItem> getList() {
		return list;
	}

	public boolean isEmpty() {
		// Both constructors create list, so this is true exactly when no chapters have been
		// loaded.
		return list != null && list.isEmpty();
	}
}
