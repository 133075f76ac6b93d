/*
 * Checks, in the background, whether a book has new chapters after a given chapter. Both
 * loadUpdateInfo overloads start an AsyncTask that requests the status for a bid and cid.
 * onPostExecute reads the JSON reply on the main thread. It records the next chapter id in the
 * singleton, keyed by "bid/cid", and passes a positive remaining-chapter count with the status to
 * the bookshelf.
 */
package com.welrivio.sdk.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;

import org.json.JSONObject;

public class LoadUpdateInfoManager {
	public static final String CHECK_UPDATE_STATUS_URL = "http://wap.bookhost.example/ebook/cmbooks/update_status/";
	private static LoadUpdateInfoManager manager;
	
	private String nextCid;
	private String nextCidFor;
	
	public static LoadUpdateInfoManager instance() {
		if (manager == null) {
			manager = new LoadUpdateInfoManager();
		}
		return manager;
	}
	
	private LoadUpdateInfoManager() {}
	
	public void loadUpdateInfo(String bid) {
		// The book is loaded by bid only to learn its current chapter id for the request.
		Book book = new Book();
		book.setBid(bid);
		book.load();	
		LoadShelfBookUpdateStatusTask task = new LoadShelfBookUpdateStatusTask();
		task.execute(new String[]{book.getBid(), book.getCurrentCid()});
	}
	
	/**
	 * The task has only just started, so this returns the next chapter id that an earlier check
	 * of this same book and chapter reported, or null if none has.
	 */
	public String loadUpdateInfo(String bid,String cid) {
        LoadShelfBookUpdateStatusTask task = new LoadShelfBookUpdateStatusTask();
        task.execute(new String[]{bid, cid});
        return (bid + "/" + cid).equals(nextCidFor) ? nextCid : null;
    }
	
	public class LoadShelfBookUpdateStatusTask extends AsyncTask<String, Void, String> {
		private String bid;
		private String cid;
		private int status;
		private String nextChapterId;
		private String updateChapterCount;
		@Override
		protected String doInBackground(String... params) {
			bid = params[0];
			cid = params[1];
			// The request path is bid, cid and the configured third-party id, separated by
			// slashes.
			return Http.httpRequest(CHECK_UPDATE_STATUS_URL + bid + "/" + cid + "/" + Configure.getThirdId());
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject != null) {
						status = jsonObject.optInt("status"); // 是否更新
						nextChapterId = jsonObject.optString("nextChapterId", ""); // 下一章节id
						nextCid=nextChapterId;
						// The key ties nextCid to the exact book and chapter that was checked; a
						// later check of another pair overwrites both fields.
						nextCidFor = bid + "/" + cid;
						updateChapterCount = jsonObject.optString("remainChapterNum", "0"); // 缺章节个数
						// A non-numeric count throws here and is caught below, after nextCid has
						// already been stored.
						int count = Integer.parseInt(updateChapterCount);
						// A count of 0 leaves the bookshelf unchanged.
						if (count > 0) {
							Iqiyoo.getBookshelf().setUpdteInfo(bid, count, status);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
