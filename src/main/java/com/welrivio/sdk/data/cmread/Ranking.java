/*
 * Holds one ranked book entry and loads its cover image in the background, reporting it to an
 * OnHttpImageRequestResult listener. loadCover looks for a cached file named after bid under the
 * covers directory, first renaming a file with the older ".jpg" name to ".iqijpg". It then decodes
 * that file on a background task. If the file is missing, or, when a listener is set, it decodes
 * to null, a second task downloads the image and saves it for later loads. The loadingCover flag
 * stops a second load while one runs. The listener field is read only when a task finishes, so the
 * most recently passed listener gets the result.
 */
package com.welrivio.sdk.data.cmread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Ranking {
	private static final String TAG = "Ranking";
	private int index;
	private String name;
	private String words;
	private int status;
	private int classification;
	private String bid;
	private String author;
	private String coverUrl;
	private String introduction;
	private Bitmap cover;
	private OnHttpImageRequestResult onHttpImageRequestResult;
	/**
	 * Set in loadCover and cleared in the tasks' onPostExecute, so it spans a whole load,
	 * including a local-then-server fallback.
	 */
	private boolean loadingCover = false;
	
	public Ranking() {
		// -1 marks an unset index, status and classification; the strings start null.
		setIndex(-1);
		setName(null);
		setBid(null);
		setWords(null);
		setStatus(-1);
		setClassification(-1);
		setAuthor(null);
		setCoverUrl(null);
		setIntroduction(null);
	}
	
	public Ranking(int index, String name, String bid,  int status, int classification, String words, String author, 
			String coverUrl, String introduction) {
		setIndex(index);
		setName(name);
		setStatus(status);
		setClassification(classification);
		setWords(words);
		setBid(bid);
		setAuthor(author);
		setCoverUrl(coverUrl);
		setIntroduction(introduction);
	}
	public Ranking(int index, String name, String bid,  int status, String words, String author, 
			String coverUrl, String introduction) {
		setIndex(index);
		setName(name);
		setStatus(status);
		setWords(words);
		// This overload takes no classification and marks it unset with -1.
		setClassification(-1);
		setBid(bid);
		setAuthor(author);
		setCoverUrl(coverUrl);
		setIntroduction(introduction);
	}
	public void  loadCover(OnHttpImageRequestResult onHttpImageRequestResult) {
		this.onHttpImageRequestResult = onHttpImageRequestResult;
		// A call during a load only swaps the listener; the running task reads the field when it
		// finishes, so this listener receives the cover.
		if(loadingCover) {
			Log.i(TAG, "loadCover() is loading");
		} else {
			String oldcoverFilename = com.welrivio.sdk.util.Configure.getRootdir() + File.separator + "covers" 
			+ File.separator + bid + ".jpg";
			String newcoverFilename = com.welrivio.sdk.util.Configure.getRootdir() + File.separator + "covers" 
			+ File.separator + bid + ".iqijpg";
			// The legacy file is renamed before the existence check, so covers cached under the
			// old extension are found under the new one.
			File dir = new File(oldcoverFilename);
			if(dir.exists()) {
				dir.renameTo(new File(newcoverFilename));
			}
			File file = new File(newcoverFilename);
			if(file.exists()) {
				loadingCover  = true;
				new LoadFromLocalAsyncTask().execute();
			} else {
				loadingCover = true;
				new LoadFromServerAsyncTask().execute();
			}
		}
	}
	private void writeCover2Local() {
		// A null cover, such as one left by a failed download, writes nothing.
		if(cover != null) {
			// Saved at JPEG quality 100 under the ".iqijpg" name that loadCover and
			// loadCoverFromLocal look for; the covers directory is created first if absent.
			String imageType = ".iqijpg";
			String coverDir = com.welrivio.sdk.util.Configure.getRootdir() + File.separator + "covers";
			try {
				File dir = new File(coverDir);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				OutputStream os = new FileOutputStream(coverDir +
						File.separator + bid + imageType);
				try {
					cover.compress(Bitmap.CompressFormat.JPEG, 
							100, os);
					os.flush();
				} finally {
					os.close();
				}
			} catch (Exception e) {
				// Write failures are printed and swallowed, and the bitmap stays in memory either
				// way.
				e.printStackTrace();
			}

		}
	}
	private void loadCoverFromLocal() {
		String oldcoverFilename = com.welrivio.sdk.util.Configure.getRootdir() + File.separator + "covers" 
		+ File.separator + bid + ".jpg";
		String newcoverFilename = com.welrivio.sdk.util.Configure.getRootdir() + File.separator + "covers" 
		+ File.separator + bid + ".iqijpg";
		File dir = new File(oldcoverFilename);
		if(dir.exists()) {
			dir.renameTo(new File(newcoverFilename));
		}

		try {
			FileInputStream fis = new FileInputStream(newcoverFilename);
			try {
				// decodeStream returns null for data it cannot decode, leaving cover null so
				// onPostExecute falls back to the server. A missing file throws instead, is
				// printed, and leaves cover as it was.
				cover = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private class LoadFromLocalAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			loadCoverFromLocal();
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. The flag is cleared, then set again if the cover is still
			// null and a download starts. With no listener set, a null cover does not trigger a
			// download.
			loadingCover = false;
			if(onHttpImageRequestResult != null) {
				if(cover == null) {
					loadingCover = true;
					new LoadFromServerAsyncTask().execute();
				} else
				onHttpImageRequestResult.onHttpRequestResult(cover);
			}
		}
	}
	private class LoadFromServerAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Runs off the main thread; the file is written right after the download so later
			// loads find it locally.
			cover = Http.httpRequestImage(getCoverUrl());
			writeCover2Local();
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The listener is called even when cover is null, so it must handle a null bitmap.
			loadingCover = false;
			if(onHttpImageRequestResult != null)
				onHttpImageRequestResult.onHttpRequestResult(cover);
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCoverUrl() {
		// Relative paths get the site host prefixed. coverUrl must be non-null, which the
		// no-argument constructor does not ensure, or startsWith throws.
		if(coverUrl.startsWith("/")) {
			return "http://wap.cmread.com" + coverUrl;
		}
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public Bitmap getCover() {
		return cover;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public int getClassification() {
		return classification;
	}

	public void setClassification(int classification) {
		this.classification = classification;
	}

}
