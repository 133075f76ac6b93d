/*
 * Holds one book's metadata, reading progress and download bookkeeping, and persists the metadata
 * as JSON in root/bid/book.json. save and load mirror each other field by field and both find the
 * file through bid, so bid must be set before either is called. Download state, listeners, batch
 * range and path live only in memory. The two update checks combine that in-memory state with the
 * saved read flag or with the stored chapter's next id.
 */
package com.welrivio.sdk.data;

import android.text.TextUtils;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.util.Configure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class Book {
	/**
	 * Download state codes. Only COMPLETED and NOT_DOWNLOAD count as idle for the update checks,
	 * and a new Book starts as NOT_DOWNLOAD.
	 */
	public static final int BOOK_DOWNLOAD_COMPLETED = 0;
	public static final int BOOK_DOWNLOADING = 1;
	public static final int BOOK_WAITING_DOWNLOAD = 2;
	public static final int BOOK_DOWNLOAD_PAUSE = 3;
	public static final int BOOK_DOWNLOAD_FAILED = 4;
	public static final int BOOK_NOT_DOWNLOAD = 5;

	private static final String BOOK_FILE = "book.json";
	
	private String bid;
	private String name;
	private boolean isSerial;
	private String currentCid;
	private int currentReadPosition;
	private String chapterName;
	private String path;
	private int downloadState = BOOK_NOT_DOWNLOAD;	//下载状态
	private OnDownloader OnDownloadBookComplete; //Book下载完成后的回调
	private boolean haveReadedLastChapter = false;
	private String author;
	private String classification;
	
	public Book(){
		setBid(null);
		setCurrentCid(null);
		setCurrentReadPosition(0);
	}
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public boolean isSerial() {
		return isSerial;
	}

	public void setSerial(boolean isSerial) {
		this.isSerial = isSerial;
	}

	/**
	 * Creates the book folder, builds the JSON, then writes it in one piece; returns true only
	 * when the write finished. A JSON error returns false before touching disk. Download state,
	 * listeners, path and chapterName are not saved.
	 */
	public boolean save(){
		boolean result = false;
		BookHelper.makeBookDir(this.bid);
		
		JSONObject jsonObject = new JSONObject();
		String str;
		try {
			// put with a null value removes the key, so a null id, name, author, classification or
			// currentCid is left out and reads back through optString as an empty string.
			jsonObject.put("bid", bid);
			jsonObject.put("name", name);
			jsonObject.put("author", author);
			jsonObject.put("isSerial", isSerial);
			jsonObject.put("classification", classification);
			jsonObject.put("currentCid", currentCid);
			jsonObject.put("currentReadPosition", currentReadPosition);
			jsonObject.put("orderCount", orderCount);
			jsonObject.put("haveReadedLastChapter", haveReadedLastChapter);
			
			str = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		if(!TextUtils.isEmpty(str)){
			String root = Configure.getRootdir();
			String file = root + File.separator + bid + File.separator + BOOK_FILE;
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(out);
				osw.write(str);
				// Closing the writer flushes its buffer into the file; the finally block closes
				// out again so the stream is released when write throws.
				osw.close();
				out.close();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(out != null){
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
		
		return result;
	}
	/**
	 * Reads book.json into one string and copies every stored field back, including bid. A missing
	 * file returns false with nothing changed. Malformed JSON throws in the constructor before any
	 * assignment, so the fields again stay as they were. Keys absent from the file fall back to
	 * "", false or 0.
	 */
	public boolean load(){
		boolean result = false;
		String str = "";
		String root = Configure.getRootdir();
		String file = root + File.separator + bid + File.separator + BOOK_FILE;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String n;
			while((n = reader.readLine()) != null){
				str += n + "\n";
			}
			reader.close();
		} catch (Exception e) {
			return result;
		} finally {
			if(reader != null){
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		if(!TextUtils.isEmpty(str)){
			JSONObject json;
			try {
				json = new JSONObject(str);
				bid = json.optString("bid");
				name = json.optString("name");
				author = json.optString("author");
				classification = json.optString("classification");
				isSerial = json.optBoolean("isSerial");
				currentCid = json.optString("currentCid");
				currentReadPosition = json.optInt("currentReadPosition");
				orderCount = json.optInt("orderCount", 0);
				haveReadedLastChapter = json.optBoolean("haveReadedLastChapter", false);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	private int orderCount;
	
	/**
	 * Points path at root/bId and, if that folder has no index.xml yet, creates the root and book
	 * folders; bid itself is not set here.
	 */
	public void prepareDownload(String bId){			
		String localPath = Configure.getRootdir() +File.separator+bId;			
		setPath(localPath);			
		//创建待下载数据的路径
		File file = new File(getPath()+File.separator+"index.xml");
		if(!file.exists()){
			makeDirectory(bId);
		}
	}

	public int getDownloadBatchCount() {
		return downloadBatchCount;
	}

	public void setDownloadBatchCount(int downloadBatchCount) {
		this.downloadBatchCount = downloadBatchCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	/**
	 * Each mkdir creates one level only, so the root's parent must already exist; an empty or null
	 * bid does nothing.
	 */
	private void makeDirectory(String bid){
		if(!TextUtils.isEmpty(bid)){
			String rootdir = Configure.getRootdir();
			File file = new File(rootdir);
			if(!file.exists()){
				file.mkdir();
			}
			File file2 = new File(rootdir+File.separator+bid);
			if(!file2.exists()){
				file2.mkdir();
			}
		}
	}
	
	/**
	 * load runs first and replaces every persisted field with the file's values, so unsaved
	 * changes to name, progress or the read flag are lost; with no file the in-memory count is
	 * returned.
	 */
	public int getOrderCount() {
		load();
		return orderCount;
	}		

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	
	public void setDownloadBookComplete(OnDownloader onDownloadBookComplete) {
		OnDownloadBookComplete = onDownloadBookComplete;
	}

	public OnDownloader getDownloadBookComplete() {
		return OnDownloadBookComplete;
	}
	
	private OnDownloader onDownloader=null;//书籍下载的监听接口
	private boolean downloadBatch = false;//书籍是否批量下载的标志
	private int downloadBatchCount;
	
	
	public boolean isDownloadBatch() {
		return downloadBatch;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getCurrentCid() {
		return currentCid;
	}

	public void setCurrentCid(String currentCid) {
		this.currentCid = currentCid;
	}

	public int getCurrentReadPosition() {
		return currentReadPosition;
	}

	public void setCurrentReadPosition(int currentReadPosition) {
		this.currentReadPosition = currentReadPosition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	public void setOnDownloader(OnDownloader onDownloader) {
		this.onDownloader = onDownloader;
	}

	public OnDownloader getOnDownloader() {
		return onDownloader;
	}

	public DownLoadBatchModel getDownloadBatchBegin() {
		return downLoadBatchBegin;
	}
	
	public OnDownloader getBatchOnDownloader() {
		return batchOnDownloader;
	}

	public void setBatchOnDownloader(OnDownloader batchOnDownloader) {
		this.batchOnDownloader = batchOnDownloader;
	}

	/**
	 * Each call replaces the start marker with a new DownLoadBatchModel; setDownloadBatchEnd does
	 * the same for the end marker, and both stay null until set.
	 */
	public void setDownloadBatchBegin(String id,String name,int index) {
		this.downLoadBatchBegin = new DownLoadBatchModel(id,name,index);
	}

	public DownLoadBatchModel getDownloadBatchEnd() {
		return downLoadBatchEnd;
	}

	public void setDownloadBatchEnd(String id,String name,int index) {
		this.downLoadBatchEnd = new DownLoadBatchModel(id,name,index);
	}

	public void setDownloadBatch(boolean downloadBatch) {
		this.downloadBatch = downloadBatch;
	}

	private DownLoadBatchModel downLoadBatchBegin;//批量下载大章ID
	private DownLoadBatchModel downLoadBatchEnd;
	private OnDownloader batchOnDownloader; //批量下载事件监听
	
	/**
	 * True only for an idle serial book whose chapter cid, loaded from local storage under the bid
	 * argument, has no next chapter id. Example: a serial book in BOOK_DOWNLOAD_COMPLETED whose
	 * chapter c9 has an empty next id gives true. The same book while BOOK_DOWNLOADING, or any
	 * non-serial book, gives false.
	 */
	public boolean needUpdateForRead(String bid, String cid) {
		if((downloadState == BOOK_NOT_DOWNLOAD || downloadState == BOOK_DOWNLOAD_COMPLETED)){
			ContentChapter chapter = new ContentChapter();
			chapter.setBid(bid);
			chapter.setCid(cid);
			chapter.load();
			if(isSerial()){
				String oldNextCid = chapter.getNextCid();
				if(TextUtils.isEmpty(oldNextCid))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike needUpdateForRead, this ignores isSerial and relies only on the saved flag that the
	 * last chapter was read.
	 */
	public boolean needUpdateForAuto(){
		if((downloadState == BOOK_NOT_DOWNLOAD || downloadState == BOOK_DOWNLOAD_COMPLETED)){
			if(haveReadedLastChapter)
				return true;
		}
		return false;
	}

	public boolean isHaveReadedLastChapter() {
		return haveReadedLastChapter;
	}

	public void setHaveReadedLastChapter(boolean haveReadedLastChapter) {
		this.haveReadedLastChapter = haveReadedLastChapter;
	}
	
	
}
