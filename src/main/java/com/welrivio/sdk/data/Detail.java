/*
 * Holds one book's metadata, keyed by the bid passed to the constructor, and fills it from the
 * remote server in one of two ways. loadFromServerViaData fetches JSON and maps it in parseData,
 * while loadFromServerViaWap fetches a WML page and pulls each field out with named rules of the
 * "index_page" HtmlParser. loadCoverFromServer and loadRelatedBooks build their requests from
 * fields that an earlier load set (coverUrl, classification). Each parse writes straight into the
 * shared instance fields, so the last load to run decides what the getters return.
 */
package com.welrivio.sdk.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.welrivio.sdk.util.ByteUrl;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.HtmlParser;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Detail {

	private static final String TAG = "Detail";

	/**
	 * Returns false only when no cover URL is known. Otherwise it returns true even if no bitmap
	 * came back, so callers should check getCover. The image is saved in a directory named by bid
	 * under Configure.getRootdir(). If that directory still doesn't exist after mkdirs, the image
	 * is fetched into memory only.
	 */
	public boolean loadCoverFromServer() {
		if (TextUtils.isEmpty(coverUrl))
			return false;

		String saveDir = Configure.getRootdir() + File.separator + this.bid;
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (dir.exists()) {
			String savePath = saveDir + File.separator + "cover.iqi";
			cover = Http.downloadImage(coverUrl, savePath);
		} else {
			cover = Http.httpRequestImage(coverUrl);
		}
		return true;
	}

	/**
	 * Set only by parseData, to an empty string when the key is absent. The WAP path leaves it as
	 * it was.
	 */
	private String updateDate;

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getBigCoverUrl() {
		return bigCoverUrl;
	}

	public void setBigCoverUrl(String bigCoverUrl) {
		this.bigCoverUrl = bigCoverUrl;
	}

	public int getFreeChapterCount() {
		return freeChapterCount;
	}

	public void setFreeChapterCount(int freeChapterCount) {
		this.freeChapterCount = freeChapterCount;
	}

	public int getTotalChapterCount() {
		return totalChapterCount;
	}

	public void setTotalChapterCount(int totalChapterCount) {
		this.totalChapterCount = totalChapterCount;
	}

	/**
	 * Book id, used in every request URL and as the name of the cover directory.
	 */
	private String bid;
	private String name;
	private String firstCid;
	private String classification;
	private String author;
	/**
	 * parseWap sets 1 or 2. parseData stores whatever integer the JSON holds, or 0 when the key is
	 * missing.
	 */
	private int status;
	private String click;
	private String word;
	private String introduction;
	private String desc;
	private String coverUrl;
	private String bigCoverUrl;
	private String commentUrl;
	/**
	 * Set only on the WAP path; parseData leaves it unchanged.
	 */
	private int freeChapterCount;
	private int totalChapterCount;
	private Bitmap cover;
	/**
	 * Stays null until parseRelatedBooks finds at least one complete entry. Later calls append to
	 * it rather than replace it.
	 */
	private List<RelatedBook> relatedBooks;

	public Detail(String bid) {
		this.bid = bid;
	}

	/**
	 * Returns false without any request when bid is empty. A failed request is logged and leaves
	 * res empty, which parseData turns into false. A response that isn't JSON also gives false.
	 */
	public boolean loadFromServerViaData() {
		if (TextUtils.isEmpty(bid))
			return false;
		String url = "http://wap.cmread.com/r/p/viewdata.jsp?" + "bid=" + bid
				+ "&vt=9&cm=" + Configure.getChannel();
		String res = "";
		try {
			res = Http.httpRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return parseData(res);
	}

	/**
	 * Success needs a non-empty page and, after parsing, non-null bid, name and firstCid. Fields
	 * parsed before that check stay set even when the method returns false.
	 */
	public boolean loadFromServerViaWap() {
		boolean success = false;
		String url = "http://wap.cmread.com/iread/wml/l/viewbook.jsp?bid="
				+ bid + "&vt=1&nid=380372063&cm=" + Configure.getChannel();
		String res = Http.httpRequest(url);
		Log.i(TAG, "loadFromServerViaWap(): " + res);
		if (!TextUtils.isEmpty(res)) {
			parseWap(res, url);
			if (valid()) {
				success = true;
			}
		}
		return success;
	}

	/**
	 * The URL includes classification, so it depends on an earlier load having set it. Returns the
	 * accumulated list, which may be null.
	 */
	public List<RelatedBook> loadRelatedBooks() {
		String url = "http://wap.iqiyoo.com/cmbooks/twenty_book/" + bid + "/"
				+ classification;
		String res = Http.httpRequest(url);
		if (res != null && res.length() > 0) {
			parseRelatedBooks(res);
		}
		return relatedBooks;
	}

	/**
	 * Expects a JSON array whose elements each wrap a "Cmbook" object. Entries missing name, bid
	 * or author are skipped. A malformed element ends the loop with false, but books added before
	 * it stay in the list.
	 */
	private boolean parseRelatedBooks(String res) {
		boolean result = true;
		try {
			JSONArray booksArray = new JSONArray(res);

			for (int i = 0; i < booksArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) booksArray.get(i);
				JSONObject bookJsonObject = jsonObject
						.getJSONObject("Cmbook");
				String name = bookJsonObject.optString("name");
				// These locals shadow the fields of the same names, so the Detail's own bid, name
				// and author are not changed here.
				String bid = bookJsonObject.optString("bid");
				String author = bookJsonObject.optString("author");

				if ((!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(bid))
						&& (!TextUtils.isEmpty(author))) {
					RelatedBook book = new RelatedBook();
					book.name = name;
					book.bid = bid;
					book.author = author;
					if (relatedBooks == null) {
						relatedBooks = new ArrayList<Detail.RelatedBook>();
					}

					relatedBooks.add(book);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Checks only for null, so empty strings pass.
	 */
	private boolean valid() {
		return bid != null && name != null && firstCid != null;
	}

	/**
	 * Each field takes the result of its parser rule, so a rule that yields null overwrites any
	 * earlier value with null. url is the page address, used to resolve cover links that start
	 * with ./.
	 */
	private void parseWap(String res, String url) {

		HtmlParser parser = ParserManager.instance(null).getParser(
				"index_page");

		name = parser.parse("name for wml", res);
		Log.i(TAG, "parse(): name: " + name);

		classification = parser.parse("class for wml", res);
		Log.i(TAG, "parse(): cetegory: " + classification);

		author = parser.parse("author", res);
		Log.i(TAG, "parse(): author: " + author);

		// The chapter id comes from the first-chapter link, or from the next link when that is
		// absent. ByteUrl.parseValue extracts its cid value.
		String linkUrl = parser.parse("first chapter url", res);
		if (linkUrl == null) {
			linkUrl = parser.parse("next url", res);
		}

		if (linkUrl != null) {
			firstCid = ByteUrl.parseValue(linkUrl, "cid");
		}

		Log.i(TAG, "parse() first cid: " + firstCid);

		String statusWml = parser.parse("status", res);
		if (statusWml != null) {
			// Markup breaks, newlines and tabs are stripped before the comparison. Only an exact
			// match with the marker text gives 1; any other text, or no status at all, gives 2.
			statusWml = statusWml.replaceAll("<br>", "");
			statusWml = statusWml.replaceAll("<br/>", "");
			statusWml = statusWml.replaceAll("\r\n", "");
			statusWml = statusWml.replaceAll("\n", "");
			statusWml = statusWml.replaceAll("\t", "");
			statusWml = statusWml.trim();
			status = statusWml.equals("连载") ? 1 : 2;
		} else {
			status = 2;
		}

		Log.i(TAG, "parse(): status: " + status);

		click = parser.parse("click for wml", res);
		Log.i(TAG, "parse(): click: " + click);

		word = parser.parse("word for wml", res);
		Log.i(TAG, "parse(): wordSize" + word);

		introduction = parser.parse("introduction for wml", res);
		if (introduction != null) {
			// Only the &quot; entity is decoded.
			introduction = introduction.replaceAll("&quot;", "\"");
		}
		Log.i(TAG, "parse(): introduction: " + introduction);

		parseCoverUrlForWml(res, url);
		if (coverUrl != null) {
			// The big cover URL is the small one with the first occurrence of one size token
			// replaced by another. If the token is absent, the two URLs are equal.
			bigCoverUrl = coverUrl.replaceFirst("75100", "180240");
		}
		// Order matters: parseTotalChapterCount runs first so the free-count fallback reads the
		// total from this parse.
		parseTotalChapterCount(res);
		parseFreeChapterCount(res);

		// &amp; is unescaped, then the host prefix is added to make the link absolute.
		commentUrl = parser.parse("comment url for wml", res);
		if (commentUrl != null) {
			commentUrl = commentUrl.replaceAll("&amp;", "&");
			commentUrl = "http://wap.cmread.com" + commentUrl;
		}
		Log.i(TAG, "parse(): commentUrl: " + commentUrl);
	}

	/**
	 * When there is no free-count text, every chapter counts as free: the total parsed just before
	 * is copied. Text that isn't a number leaves the previous value.
	 */
	private void parseFreeChapterCount(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"index_page");
		if (parser == null) {
			return;
		}

		String tmp = parser.parse("free chapter count", res);
		if (tmp == null) {
			freeChapterCount = totalChapterCount;
		} else {
			try {
				freeChapterCount = Integer.parseInt(tmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "parseFreeChapterCount(): " + freeChapterCount);
		}
	}

	/**
	 * Missing or non-numeric text leaves totalChapterCount unchanged.
	 */
	private void parseTotalChapterCount(String res) {
		HtmlParser parser = ParserManager.instance(null).getParser(
				"index_page");

		String tmp = parser.parse("total chapter count", res);
		if (tmp != null) {
			try {
				totalChapterCount = Integer.parseInt(tmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "parseTotalChapterCount(): " + totalChapterCount);
		}
	}

	private void parseCoverUrlForWml(String res, String baseUrl) {
		parseCoverUrlCommon(res, baseUrl);
		if (coverUrl != null) {
			return;
		}
		
		HtmlParser parser = ParserManager.instance(null).getParser(
				"index_page");
		coverUrl = parser.parse("cover url for wml", res);

		if (coverUrl != null) {
			if (coverUrl.startsWith("./")) {
				int index = baseUrl.lastIndexOf("/");
				if (index == -1) {
					// A base with no slash leaves the relative value unresolved.
					return;
				}
				String tmp = baseUrl.substring(0, index);
				coverUrl = tmp + coverUrl.substring(1);
			} else if (coverUrl.startsWith("/")) {
				coverUrl = "http://wap.cmread.com" + coverUrl;
			}
			Log.i(TAG, "parseCoverUrlForWml(): " + coverUrl);
		}
	}

	/**
	 * Takes the double-quoted string around the first "cover_file", from the quote before it to
	 * the quote after it. For src="/img/cover_file/1.jpg" that yields /img/cover_file/1.jpg, which
	 * is then prefixed with the host. If the marker or either quote is missing, coverUrl is left
	 * untouched.
	 */
	private void parseCoverUrlCommon(String res, String baseUrl) {
		int index = res.indexOf("cover_file");
		if (index == -1)
			return;
		int begin = res.lastIndexOf("\"", index);
		if (begin == -1)
			return;

		int end = res.indexOf("\"", index);
		if (end == -1)
			return;

		String urlString = res.substring(begin + 1, end);
		// Assigned before resolution, so a ./ value with a slash-less base stays relative.
		coverUrl = urlString;
		// INFO: 注意这里的coverUrl是如下三种形式中的任意一种:
		// 1.http://www.iread.com.cn/aaaa/bbb.jpg
		// 2../mmm/nnn.jpg 形式
		// 3./vvv/www.jpg 形式
		if (urlString.startsWith("./")) {
			int index1 = baseUrl.lastIndexOf("/");
			if (index1 == -1) {
				return;
			}
			String tmp = baseUrl.substring(0, index1);
			coverUrl = tmp + urlString.substring(1);
		} else if (urlString.startsWith("/")) {
			coverUrl = "http://wap.cmread.com" + urlString;
		}
		Log.i(TAG, "parseCoverUrlCommon(): " + coverUrl);
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getFirstCid() {
		return firstCid;
	}

	public void setFirstCid(String firstCid) {
		this.firstCid = firstCid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	/**
	 * Reads the same word field as getWord.
	 */
	public String getWordSize() {
		return word;
	}

	public void setWordSize(String wordSize) {
		this.word = wordSize;
	}

	/**
	 * Reads the same introduction field as getIntroduction.
	 */
	public String getBref() {
		return introduction;
	}

	public void setBref(String bref) {
		this.introduction = bref;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Empty input returns false without touching any field. A JSON error returns false, possibly
	 * after some fields were already set. Missing string keys become empty strings and missing
	 * ints become 0. Cover paths get the host prefix only when non-empty. freeChapterCount and
	 * commentUrl are not set here.
	 */
	public boolean parseData(String res) {
		boolean success = false;
		try {
			// 处理出错的情况
			if (!TextUtils.isEmpty(res)) {
				JSONObject jsonObj = new JSONObject(res);
				name = jsonObj.optString("showName");
				classification = jsonObj.optString("category");
				author = jsonObj.optString("author");
				firstCid = jsonObj.optString("firstChpaterCid");
				status = jsonObj.optInt("status");
				updateDate = jsonObj.optString("lastChapterUpdateTime", "");
				click = jsonObj.optString("clickValue");
				word = jsonObj.optString("wordSize");
				totalChapterCount = jsonObj.optInt("chapterSize");
				desc = jsonObj.optString("desc");
				introduction = jsonObj.optString("brief");
				bigCoverUrl = jsonObj.optString("bigCoverLogo");
				if (!TextUtils.isEmpty(bigCoverUrl)) {
					bigCoverUrl = "http://wap.cmread.com" + bigCoverUrl;
				}
				coverUrl = jsonObj.optString("smallCoverLogo");
				if (!TextUtils.isEmpty(coverUrl)) {
					coverUrl = "http://wap.cmread.com" + coverUrl;
				}
				word = jsonObj.optString("wordSize");
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("bid: " + bid + "\r\n");
		buff.append("name: " + name + "\r\n");
		buff.append("firstCid: " + firstCid + "\r\n");
		buff.append("classification: " + classification + "\r\n");
		buff.append("author: " + author + "\r\n");
		buff.append("status: " + status + "\r\n");
		buff.append("click: " + click + "\r\n");
		buff.append("word: " + word + "\r\n");
		buff.append("introduction: " + introduction + "\r\n");
		buff.append("desc: " + desc + "\r\n");
		buff.append("coverUrl: " + coverUrl + "\r\n");
		buff.append("bigCoverUrl: " + bigCoverUrl + "\r\n");
		buff.append("freeChapterCount: " + freeChapterCount + "\r\n");
		buff.append("totalChapterCount" + totalChapterCount);
		return buff.toString();
	}

	public Bitmap getCover() {
		return cover;
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}

	/**
	 * Inner non-static class, so each instance holds a reference to its enclosing Detail. Filled
	 * only by parseRelatedBooks.
	 */
	public class RelatedBook {
		public String name;
		public String bid;
		public String author;
	}

	public List<RelatedBook> getRelatedBooks() {
		return relatedBooks;
	}

	public String getCommentUrl() {
		return commentUrl;
	}

	public void setCommentUrl(String commentUrl) {
		this.commentUrl = commentUrl;
	}
}
