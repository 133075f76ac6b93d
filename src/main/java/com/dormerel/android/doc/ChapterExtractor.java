/*
 * Base for per-site chapter extractors: subclasses turn fetched chapter HTML into content and
 * adjust cookies. The shared code picks an HTTP client, tracks an auto-payment window against the
 * preload count, stores chapter text as a one-entry zip in the book's cache folder, and adds
 * cookies with a shared expiry.
 */
package com.dormerel.android.doc;

import com.dormerel.android.net.NetService;
import com.dormerel.android.utils.Encoding;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public abstract class ChapterExtractor {
	
	public static final String JSESSIONID_NAME = "JSESSIONID";
	/**
	 * 章节抽取完成并成功的状态标识;
	 */
	public static final String EXTRACT_STATE_SUCCESSFUL = "success";
	
	/**
	 * 预加载章节的数量;<p>
	 * 表示本次章节抽取需要获取的后续章节列表,如果是-1表示无限制;</p>
	 */
	private int preloadQuantify;
	/**
	 * 网络通讯服务;
	 */ 
	protected NetService mNetService;
	/**
	 * 自动购买章节数量;
	 * <p>如果值小于0标识不进行自动购买;</p>
	 */
	protected int paidAmount;
	
	private Calendar calendar;
	
	public ChapterExtractor() {
		mNetService = NetService.get();
		paidAmount = -1;
	}
	
	public int getPreloadQuantify() {
		return preloadQuantify;
	}

	public void updatePreloadQuantify(int preloadQuantify) {
		this.preloadQuantify = preloadQuantify;
	}
	
	protected HttpClient getHttpClient() {
		return mNetService.shouldUseProxy() ? mNetService.getHttpClientProxy() : mNetService.getHttpClientPort80();
	}
	
	public void startAutoPayment() {
		this.paidAmount = 0;
	}
	
	public boolean isNeedAutoPayment() {
		// True only while paidAmount is in [0, preloadQuantify): after startAutoPayment with a
		// preload of 5, 0 < 5 gives true, while the default of -1 or an unlimited preload of -1
		// gives false.
		return paidAmount > -1 && paidAmount < preloadQuantify ? true : false;
	}
	
	public abstract String extractChapterHtmlContent(String chapterHtml) throws Exception;
	/**
	 * 保存章节真正的文本内容;
	 */
	protected void persistChapterRealContent(int bookId, int chapterIndex, String htmlContent) throws Exception {
		String chapterIndexName = StringUtil.intToLessthanLength(chapterIndex, 3);
		File realContentFile = new File(Paths.getCacheDirectorySubFolder(bookId), chapterIndexName);
		FileOutputStream outputStream = new FileOutputStream(realContentFile);
		ZipOutputStream zops = new ZipOutputStream(outputStream);
		boolean written = false;
		try {
			ZipEntry zEntry = new ZipEntry(chapterIndexName);
			zops.putNextEntry(zEntry);
			zops.write(htmlContent.getBytes(Encoding.GBK.getName()));
			// Closing the zip stream finishes the entry and writes it out to the file, so the
			// write only counts as done after this.
			zops.close();
			written = true;
		} finally {
			outputStream.close();
			// A failure before that point deletes the partial file, so no broken zip is left under
			// the chapter's name.
			if (!written) {
				realContentFile.delete();
			}
		}
	}
	
	protected abstract BasicClientCookie handleCookie(BasicClientCookie cookie);
	
	/**
	 * 给Client Cookie添加cookie;
	 */
	protected void addCookie(final CookieStore cookieStore, String name, String value) {
		// 首次添加时确定过期时间,为30天后
		if (calendar == null) {
			calendar = Calendar.getInstance(Locale.CHINA);
			calendar.add(Calendar.DAY_OF_YEAR, 30);
		}
		// Every cookie shares the expiry fixed on the first call, so a call made 10 days later
		// still expires 20 days from then.
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setExpiryDate(calendar.getTime());
		// The subclass hook gets the cookie first, and the object it returns is what the store
		// receives.
		cookieStore.addCookie(handleCookie(cookie));
	}
	
}
