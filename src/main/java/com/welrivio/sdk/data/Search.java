/*
 * Runs a paged keyword book search over HTTP and turns the JSON reply into SearchItem objects held
 * in one reused list. search() stores the word, type and page, resets the count and list, and
 * calls searchViaData. searchViaData sends the request and passes the body to parseData, which
 * sets totalCount, pageCount and the list for the getters and isLastPage to read. Http.httpRequest
 * returns the body directly, so search returns only after the reply has been parsed.
 */
package com.welrivio.sdk.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search{
	private static final String TAG = "Search";
	private static final int pageSize = 10;
	private List<SearchItem> list;
	private String word;
	private int type;
	private int page;
	private int pageCount;
	private int totalCount;
	
	public Search(){
		list = new ArrayList<SearchItem>();
	}
	
	public int getTotalCount(){
		return totalCount;
	}
	
	/**
	 * Compares the requested page with the count derived from the last reply. With 0 results,
	 * pageCount is 0, so any page of 1 or more counts as last.
	 */
	public boolean isLastPage(){
		return page >= pageCount;
	}
	
	
	/**
	 * Types outside 1 to 3 fall back to 1. If the first request succeeds but reports 0 results,
	 * the same request is sent once more, and its outcome is returned.
	 */
	public boolean search(String word,int type,int page){
		this.word = word;
		if (type>=1 && type<=3) this.type = type;
		else this.type = 1;
		this.page = page;
		totalCount = 0;
		list.clear();
		
		boolean res = searchViaData();
		if (!res) return false;
		else if (totalCount == 0) res = searchViaData();
		return res;
	}
	
	/**
	 * Returns false, without a request, for a null or empty word or a page of 0 or less. Any
	 * non-empty body returns true even when parseData fails. The word is URI-encoded before it
	 * goes into the query.
	 */
	public boolean searchViaData(){
		boolean res = false;
		if (word == null || word.length() == 0 || page <= 0) return res;
		String url = "http://wap.cmread.com/r/p/SearchInterface.jsp?vt=9&kw="+Uri.encode(word)+"&ot=1&it=1&st=" + type + "&vt=9&page="+page; 
		String dirRes = Http.httpRequest(url);
		if (!TextUtils.isEmpty(dirRes)){
			parseData(dirRes);
			res = true;
		}
		return res;
	}
	
	/**
	 * Items parsed before an exception stay in the list, and a missing result array makes the
	 * method return false.
	 */
	private boolean parseData(String content){
		try {
			JSONObject jsonObj = new JSONObject(content);
			totalCount = jsonObj.optInt("SearchResultTotalSize");
			// Ceiling division by the page size of 10: 25 results give (25 + 9) / 10 = 3 pages, 10
			// give 1, and 0 give 0.
			pageCount = (totalCount + pageSize - 1) / pageSize;
			JSONArray array = jsonObj.optJSONArray("SearchResultList");
			
			for (int i=0;i<array.length();++i){
				SearchItem dirItem = new SearchItem();
				jsonObj = array.getJSONObject(i);
				
				dirItem.bid = jsonObj.optString("BookId");
				dirItem.name = jsonObj.optString("BookName");
				dirItem.coverUrl = jsonObj.optString("BookCoverLogo");
				// Only relative cover paths are changed: escaped ampersands are restored and the
				// host is put in front.
				if ((dirItem.coverUrl != null) && (dirItem.coverUrl.startsWith("/"))){
					dirItem.coverUrl = dirItem.coverUrl.replaceAll("&amp;", "&");
					dirItem.coverUrl = "http://wap.cmread.com"+dirItem.coverUrl;
				}
				dirItem.author = jsonObj.optString("BookAuthor");
				// 0 only when the status text equals the fixed literal; any other value, including
				// a missing field read as "", gives 1.
				dirItem.status = (jsonObj.optString("BookStatus").equals("连载")) ? 0 : 1;
				dirItem.classification = jsonObj.optString("BookCategory");
				dirItem.introduction = jsonObj.optString("BookBrief");
				dirItem.totalChapterCount = jsonObj.optInt("BookChapterTotalSize");
				dirItem.updateTime = jsonObj.optString("BookUpdateTime");
				
				dirItem.cover = null;
				
				list.add(dirItem);
				
			}
		} catch (Exception e){
			return false;
		}
		
		Log.i(TAG, "parseData(): dir size:"+list.size());
		
		return true;
	}
	
	public int getPageCount(){
		return pageCount;
	}
	
	public List<SearchItem> getList(){
		return list;
	}
	
	/**
	 * A non-static inner class, so each SearchItem is tied to the Search instance that created it.
	 */
	public class SearchItem{
		public String bid;
		public String name;
		public String coverUrl;
		public Bitmap cover;
		public String author;
		public int status;
		public String classification;
		public String introduction;
		public String updateTime;		
		public int totalChapterCount;
	}
	
	/**
	 * True only when the list exists and holds no items.
	 */
	public boolean isEmpty(){
		return  list != null && list.isEmpty();
	}
}
