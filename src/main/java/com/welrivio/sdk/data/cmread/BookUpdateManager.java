/*
 * Checks queued books one at a time for new chapters. update drops books that need no automatic
 * update or have no current chapter ID, then starts an AsyncTask for the first one that qualifies.
 * The task asks a server for the update status of that book and chapter and parses the JSON reply.
 * On the main thread, onDownload stores the next chapter ID, writes the remaining chapter count
 * and status to the bookshelf, broadcasts a shelf refresh, removes the head and calls update
 * again, so the queue drains as a chain. The field book and the non-null task link update to these
 * callbacks.
 */
package com.welrivio.sdk.data.cmread;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.interf.OnBookshelf;
import com.welrivio.sdk.util.Http;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class BookUpdateManager  {
	/**
	 * The book most recently loaded by update; the callbacks and updateBookChapterNumber read it.
	 */
	private Book book;
	private static BookUpdateManager _instance = null;
	private List<String> list = new LinkedList<String>();
	private UpdateTask task = null;
	private String currentBid , currentCid;
	private ContentChapter currentChapter;
	
	public static BookUpdateManager instance() {
		if(_instance == null) {
			_instance = new BookUpdateManager();
		}
		
		return _instance;
	}
	
	public static void destroy() {
		_instance = null;
	}
	
	private BookUpdateManager() {
		
	}

	
	/**
	 * Rejects duplicates; the book is loaded but only its ID is queued.
	 */
	public boolean addBook(String bid) {
		if(list.contains(bid)) {
			return false;
		}
		
		Book book = new Book();
		book.setBid(bid);
		book.load();
		
		list.add(bid);
		return true;
	}
	
	/**
	 * Returns true only when a request was started. It returns false when the queue is empty, a
	 * request is already in flight, or no queued book qualified, in which case those books have
	 * been removed.
	 */
	public boolean update() {
		boolean result = true;
		if(list.isEmpty() || task != null) {
			result = false;
		}  else {
			while(!list.isEmpty()) {
				String bid = list.get(0);
				book = new Book();
				book.setBid(bid);
				book.load();
				
				if(book.needUpdateForAuto() == false) {
					list.remove(bid);
				} else{
					String cid = book.getCurrentCid();
					if(!TextUtils.isEmpty(cid)) {
						task = new UpdateTask();
						task.execute(book.getBid(), cid);
						return result;
					} else {
						list.remove(bid);
					}
				}
			}
			
			// 没有需要更新的书籍
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The two IDs are copied into outer fields on the background thread and read later by
	 * onUpdated on the main thread.
	 */
	private class UpdateTask extends AsyncTask<String, Void, UpdateResponse> {
		@Override
		protected UpdateResponse doInBackground(String... params) {
			UpdateResponse response = null;
			// Anything but exactly two non-empty parameters yields a null response, which
			// onDownload treats as nothing to record.
			if(params.length == 2) {
				currentBid = params[0];
				currentCid = params[1];
				if(!TextUtils.isEmpty(currentBid) && !TextUtils.isEmpty(currentCid)) {
					String url = "http://api.reader-sdk.example/ebook/cmbooks/update_status/"  + currentBid + "/" + currentCid + "/" + com.welrivio.sdk.util.Configure.getThirdId();
					response = parse(Http.httpRequest(url));
				}
			}
			return response;
		}
		
		private UpdateResponse parse(String res) {
			UpdateResponse response = null;
			
			if(!TextUtils.isEmpty(res)) {
				// A body containing "res" anywhere is not parsed as a status reply. The remaining
				// count is stripped of commas and spaces, so "1, 234" becomes 1234. Any parse
				// error leaves the response null.
				if(!res.contains("res")) {
					try {
						JSONObject jsonObj = new JSONObject(res);
						int status = jsonObj.optInt("status");
						String nextCid = jsonObj.optString("nextChapterId");
						int remainChapterNum = 0;
						String temp = jsonObj.optString("remainChapterNum");
						if(!TextUtils.isEmpty(temp)) {
							remainChapterNum = Integer.parseInt(temp.replaceAll(",", "").replaceAll(" ", ""));
						}
						response = new UpdateResponse(status, nextCid, remainChapterNum);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(UpdateResponse res) {
			// Cleared before onDownload so the update call inside it can start the next request.
			task = null;

			onDownload(res);
		}
	}
	

	/**
	 * Records only when the book still matches the ID the request used and a next chapter ID
	 * arrived. In that case the chapter at the book's current ID is loaded, linked to the next one
	 * and saved.
	 */
	private boolean onUpdated(UpdateResponse res) {
		boolean result = false;
	
		if(book != null) {
			String bid = book.getBid();
			if(bid.equals(currentBid) && !TextUtils.isEmpty(res.nextCid)) {
				currentChapter = new ContentChapter();
				currentChapter.setBid(bid);
				currentChapter.setCid(book.getCurrentCid());
				currentChapter.load();
				
				currentChapter.setNextCid(res.nextCid);
				currentChapter.save();
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * If the head is no longer the checked book, the head is dropped and checking restarts without
	 * recording anything. With no response the head is simply removed; otherwise the bookshelf
	 * gets the remaining count, or 0 when nothing was recorded.
	 */
	private void onDownload(UpdateResponse res) {
		if(res != null) {
			if(list != null && list.size() > 0) {
				String bid = list.get(0);
				if(!book.getBid().equals(bid)) {
					list.remove(0);
					update();
					return;
				}
			}
	
			boolean updated = onUpdated(res);
			if(updated) {
				updateBookChapterNumber(res.remainChapterNum, res.status);
				
				Intent intent = new Intent();
				intent.setAction("refresh_book_shelf");
				Context context = Iqiyoo.getContext();
				context.sendBroadcast(intent);
			} else {
				updateBookChapterNumber(0, res.status);
			}
		}
		
		list.remove(0);

		update();
	}
	
    /**
     * Writes for the field book, so it is only meaningful after update has loaded one.
     */
    public void updateBookChapterNumber(int updateChapterNumber,int status) {
    	OnBookshelf bookshelf = Iqiyoo.getBookshelf();
    	bookshelf.setUpdteInfo(book.getBid(),updateChapterNumber,status);
    	bookshelf.save();
	}
    
    private class UpdateResponse {
    	public UpdateResponse(int status, String nextCid, int remainChapterNum) {
    		this.status = status;
    		this.nextCid = nextCid;
    		this.remainChapterNum = remainChapterNum;
    	}
    	public int status;
    	public String nextCid;
    	public int remainChapterNum;
    }
    
    public int getCount() {
    	return list == null ? 0 : list.size();
    }

}
