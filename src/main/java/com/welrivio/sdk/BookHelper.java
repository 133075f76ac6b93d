/*
 * Static entry points for fetching book data, each checking its identifiers before any network
 * work. Book detail and the paged directory load through their data objects. Comments load over
 * WAP. A chapter is fetched as HTML from a URL built from the bid, the cid and the configured
 * channel, then parsed by ChapterFactory. Local chapter files live under the configured root as
 * root/bid/cid.iqi, and one static slot tracks the chapter currently being processed.
 */
package com.welrivio.sdk;

import android.text.TextUtils;

import com.welrivio.sdk.chapter.Chapter;
import com.welrivio.sdk.chapter.ChapterFactory;
import com.welrivio.sdk.data.Comment;
import com.welrivio.sdk.data.Detail;
import com.welrivio.sdk.data.Directory;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.File;
import java.security.InvalidParameterException;

public class BookHelper {

	private static final String TAG = "Book";

	/**
	 * One shared slot for the whole process, with no locking; it stays null until
	 * setProcessingChapter is called.
	 */
	private static Chapter processingChapter = null;

	public static Chapter getProcessingChapter() {
		return processingChapter;
	}

	public static void setProcessingChapter(Chapter chapter) {
		processingChapter = chapter;
	}

	public static boolean doesLocalChapterExist(String bid, String cid) {
		// Example: bid "12" and cid "3" resolve to root/12/3.iqi, so a chapter counts as local
		// only if that exact file exists.
		File f = new File(Configure.getRootdir() + File.separator + bid + File.separator + cid + ".iqi");
		return f.exists();
	}

	public static void makeBookDir(String bid) {
		String path = Configure.getRootdir() + File.separator + bid;
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/*
	 * api for sdk
	 */
	public static Detail loadDetail(String bid) throws InvalidParameterException {
		Log.i(TAG, "loadDetail(): " + bid);

		if (TextUtils.isEmpty(bid)) {
			throw new InvalidParameterException("Invalid bid: " + bid);
		}

		return loadDetailViaData(bid);
	}

	private static Detail loadDetailViaData(String bid) {
		Detail detail = new Detail(bid);
		// Returns null when loadFromServerViaData reports false, so callers of loadDetail must
		// check for null.
		return detail.loadFromServerViaData() ? detail : null;
	}

	/*
	 * api for sdk
	 */
	public static Directory loadDir(String bid, int page, int pageSize, boolean order) throws InvalidParameterException {
		if (TextUtils.isEmpty(bid)) {
			throw new InvalidParameterException("Invalid bid");
		}
		if (page <= 0) {
			throw new InvalidParameterException("page must >0");
		}
		// Bounds are inclusive: 10 and 100 pass, while 9 or 101 throw.
		if (pageSize < 10 || pageSize > 100) {
			throw new InvalidParameterException("pageSize must between 10,100");
		}

		return loadDirViaData(bid, page, pageSize, order);
	}

	private static Directory loadDirViaData(String bid, int page, int pageSize, boolean order)
			throws InvalidParameterException {
		Directory dir = new Directory(bid, page, pageSize, order);
		// The Directory is returned whatever this load did, so callers get an object rather than
		// null.
		dir.loadFromServerViaData();
		return dir;
	}

	/*
	 * api for sdk
	 */
	public static Comment loadComment(String url) throws InvalidParameterException {
		if (TextUtils.isEmpty(url)) {
			throw new InvalidParameterException("Invalid bid");
		}
		Comment c = new Comment(url);
		c.loadFromServerViaWap();
		return c;
	}

	/*
	 * api for sdk
	 */
	public static Chapter loadChapter(String bid, String cid) {
		if (TextUtils.isEmpty(bid)) {
			throw new InvalidParameterException("Invalid bid");
		}
		if (TextUtils.isEmpty(cid)) {
			throw new InvalidParameterException("Invalid cid");
		}
		return loadChapterData(bid, cid);
	}

	private static Chapter loadChapterData(String bid, String cid) {
		// The channel comes from Configure, so init must have set it before a chapter is
		// requested.
		String url = "http://wap.cmread.com/r/" + bid + "/" + cid + "/index.htm?vt=9&cm=" + Configure.getChannel();
		String html = Http.httpRequest(url);
		// A null response from the request yields a null chapter; otherwise parsing decides the
		// result.
		if (html == null) {
			return null;
		}
		return ChapterFactory.parseData(bid, cid, html);
	}

}
