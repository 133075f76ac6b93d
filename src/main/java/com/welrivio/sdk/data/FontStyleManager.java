/*
 * Keeps a list of downloadable font styles as process-wide static state, built by merging a cached
 * server JSON list with the .ttf files already present in the font folder. The constructor,
 * reached through instance(), creates the folder, scans it for downloaded font ids and then parses
 * the saved list, so cached data can be shown before any network reply. As a ServerParam it hands
 * the last update time to the request code through getClientParam, and parseResult saves each
 * non-empty reply to disk and reparses it, rebuilding the list. Static lookups read the list by
 * index or id, and each inner FontStyle loads its cover or preview bitmap from the local covers
 * folder or, failing that, from its URL on a background task.
 */
package com.welrivio.sdk.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.interf.ServerParam;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontStyleManager implements ServerParam {

	private static final String FONT_STYLE_LIST_FILENAME = "fontstyle.json";
	public static final String FONT_STYLE_FILE_PREVIEW_SUFFIX = ".preiqijpg";
	public static final String FONT_STYLE_FILE_COVER_SUFFIX = ".iqijpg";
	public static final String FONT_STYLE_FILE_DETAIL_SUFFIX = ".ttftxt";
	public static final String FONT_STYLE_FILE_SUFFIX = ".ttf";
	/**
	 * Must equal the length of the .ttf suffix, because loadLocalFile strips this many characters
	 * from each file name to get the font id.
	 */
	public static final int FONT_STYLE_FILE_SUFFIX_LEN = 4;
	public static final String FONT_STYLE_LIST_FOLDER = Configure.getRootdir() + File.separator + "fontstyle";
	public static final String FONT_STYLE_COVER_FOLDER = "covers";
	private static List<FontStyle> onlineFontStyleList = null;							// 保存从服务器取下来的字体样式列表
	private static List<Integer> localFontStyleList = null;	// 保存已下载了的字体样式列表
	private static FontStyleManager _instance = null;
	private int updateTime;																// 从服务端获取的fontstyle升级日期
	
	/**
	 * Creates the manager on the first call and returns that same one afterwards; the constructor
	 * does not use the context.
	 */
	public static FontStyleManager instance(Context context) {
		if (null == _instance) {
			_instance = new FontStyleManager(context);
		}
		return _instance;
	}
	
	/**
	 * Drops both static lists and the instance, so the next instance() call rescans the folder and
	 * reloads the cached JSON.
	 */
	public static void destroy() {
		onlineFontStyleList = null;
		localFontStyleList = null;
		_instance = null;
	}
	
	/**
	 * Integer.valueOf makes remove match the id by value instead of treating it as a list index.
	 */
	public static void removeFontStyleListItem(FontStyle fst) {
		onlineFontStyleList.remove(fst);
		
		if (localFontStyleList.contains(fst.getId()))
			localFontStyleList.remove(Integer.valueOf(fst.getId()));
	}
		
	public static List<FontStyle> getFontStyleList() {
		return onlineFontStyleList;
	}
	
	public static int getFontStyleListSize() {
		return onlineFontStyleList == null ? 0 : onlineFontStyleList.size();
	}
	
	public static FontStyle getFontStyleItem(int idx) {
		// Returns null when there is no list or the index is out of range.
		return (onlineFontStyleList != null && idx < onlineFontStyleList.size() && idx >= 0 ? onlineFontStyleList.get(idx) : null);
	}

	/**
	 * Linear search by id; returns null when there is no list or no entry has that id.
	 */
	public static FontStyle findFontStyleById(int id) {
		if (onlineFontStyleList == null || onlineFontStyleList.isEmpty())
			return null;
		else {
			final int size = onlineFontStyleList.size();
			FontStyle fs = null;
			for (int i = 0; i < size; i++) {
				fs = onlineFontStyleList.get(i);
				if (fs.getId() == id)
					return fs;
			}
		}
		return null;
	}
	
	/**
	 * -1 signals a missing list or an out-of-range index.
	 */
	public static int getFontStyleItemId(int idx) {
		return (onlineFontStyleList != null && idx < onlineFontStyleList.size() && idx >= 0 ? onlineFontStyleList.get(idx).getId() : -1);
	}
	
	private FontStyleManager(Context context) {
		updateTime = 0;
		
		// mkdir creates only the last path element, so the root directory from Configure must
		// already exist.
		File dir = new File(FONT_STYLE_LIST_FOLDER);
		if (!dir.exists()) {
			dir.mkdir();
		}

		// Must run before parseJSONData, which copies localFontStyleList to find downloaded fonts
		// that are absent from the server list.
		loadLocalFile();
		
		// 先展现本地文件数据
		final String jsonData = loadJSONFile(FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_LIST_FILENAME);
		if (null != jsonData)
			parseJSONData(jsonData);
	}
	
	/**
	 * Rebuilds onlineFontStyleList from scratch. Each server entry becomes a FontStyle that is
	 * marked local only when its .ttf file has exactly the listed size. Then every downloaded id
	 * the server did not name is added at the front, described from its saved detail file if there
	 * is one. Returns false only for empty input.
	 */
	private boolean parseJSONData(String jsonData) {
		if (TextUtils.isEmpty(jsonData))
			return false;
		
		if (onlineFontStyleList == null) {
			onlineFontStyleList = new ArrayList<FontStyle>();
		} else {
			onlineFontStyleList.clear(); // 每次都重新加载
		}

		List<Integer> onlineHasFontStsyleList = new ArrayList<Integer>(localFontStyleList);		// 本地已下载但服务端列表中没有的字体
		int idx;																				// 线上存在,本地也存在
		
		if (!TextUtils.isEmpty(jsonData)) {
			try {
				final JSONObject jsonObj = new JSONObject(jsonData);
				// Missing keys fall back to 0 or an empty string through the opt getters.
				updateTime = jsonObj.optInt("updatetime");
				final JSONArray fonts = jsonObj.optJSONArray("Fonts");
				
				for (int i = 0; i < fonts.length(); i++) {
					JSONObject fontObj = fonts.optJSONObject(i);
					if (null == fontObj)
						continue;
					// Each array element wraps the real record under a Font key; elements without
					// that key are skipped.
					fontObj = fontObj.optJSONObject("Font");
					if (null == fontObj)
						continue;
					
					int id = fontObj.optInt("id");
					// indexOf boxes the int and matches by value, while remove(idx) takes the int
					// position, so one matching entry is struck out; the ids left over are
					// downloads the server no longer lists.
					if ((idx = onlineHasFontStsyleList.indexOf(id)) >= 0) {
						onlineHasFontStsyleList.remove(idx);
					}
					
					long size = fontObj.optInt("size");
					boolean local = false;
					// A .ttf whose length differs from the listed size, e.g. 81920 bytes on disk
					// against 204800 listed, counts as a partial download and is deleted, so the
					// style shows as not local.
					File font = new File(FONT_STYLE_LIST_FOLDER + File.separator + id + FONT_STYLE_FILE_SUFFIX);
					if (font.exists()) {
						if (font.length() == size) {
							local = true;
						} else {
							font.delete();
						}
					}
					
					FontStyle fontStyle = new FontStyle(fontObj.optString("name"), fontObj.optString("src_url"),
														fontObj.optString("cover_url"), fontObj.optString("preview_url"),
														size, id, fontObj.optInt("download_count"), local);
					
					onlineFontStyleList.add(fontStyle);
				}
			} catch (Exception e) {}
		}
		
		final int size = onlineHasFontStsyleList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				final int id = onlineHasFontStsyleList.get(i);
				final File ftxt = new File(FONT_STYLE_LIST_FOLDER + File.separator + id + FONT_STYLE_FILE_DETAIL_SUFFIX);
				if (ftxt.exists()) {
					// A detail file that fails to parse as JSON is skipped.
					try {
						final String ftxtStr = loadJSONFile(FONT_STYLE_LIST_FOLDER + File.separator + id + FONT_STYLE_FILE_DETAIL_SUFFIX);
						final JSONObject jo = new JSONObject(ftxtStr);
						final FontStyle fontStyle = new FontStyle(jo.optString("name"), jo.optString("src_url"), jo.optString("cover_url"),
								jo.optString("preview_url"), jo.optInt("size"), jo.optInt("id"), jo.optInt("download_count"), true);
						// Inserting at index 0 puts downloaded-only fonts ahead of the server
						// entries, with later leftovers ahead of earlier ones.
						onlineFontStyleList.add(0, fontStyle);
					} catch (JSONException e) {}
				} else {
					// Without a detail file only the id and the local flag are known, so the name
					// and the URLs stay empty.
					final FontStyle fontStyle = new FontStyle("", "", "", "", ftxt.length(), id, 0, true);
					onlineFontStyleList.add(0, fontStyle);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Writes the text with the platform default charset, replacing any earlier content; any I/O
	 * error is swallowed.
	 */
	private void save(String filename, String jsonData) {
		try {
			OutputStream os = new FileOutputStream(filename);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			try {
				osw.write(jsonData);
			} finally {
				osw.close();
				os.close();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Collects the ids of downloaded fonts by listing the *.ttf files in the folder and parsing
	 * the name before the suffix, e.g. 12.ttf gives 12.
	 */
	private void loadLocalFile() {
		if (localFontStyleList == null) {
			localFontStyleList = new ArrayList<Integer>();
		} else {
			localFontStyleList.clear(); // 每次都重新加载
		}
		
		File fileDir = new File(FONT_STYLE_LIST_FOLDER);
		if (fileDir.exists()) {
			String[] files = fileDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(FONT_STYLE_FILE_SUFFIX);
				}
			});
			
			for (String file : files) {
				String fidStr = file.substring(0, file.length() - FONT_STYLE_FILE_SUFFIX_LEN);
				localFontStyleList.add(Integer.parseInt(fidStr));
			}
		}
	}

	/**
	 * Reads the whole file line by line, appending a newline to each line, and returns null if the
	 * file cannot be opened or read, which the constructor treats as no cached list.
	 */
	private String loadJSONFile(String filename) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			String line, result = "";
			
			try {
				while ((line = reader.readLine()) != null)
					result += (line + "\n");
			} finally {
				reader.close();
			}
			
			return result;
		} catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * Sends the last seen update time as a decimal string; it is 0 until a parsed list supplies
	 * one.
	 */
	@Override
	public String getClientParam() {
		return "" + updateTime;
	}

	/**
	 * Saves the raw reply first, so the next construction can show it from cache, then rebuilds
	 * the list from it; an empty reply changes nothing.
	 */
	@Override
	public void parseResult(String result) {
		if (!TextUtils.isEmpty(result)) {
			save(FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_LIST_FILENAME, result);
			parseJSONData(result);
		}
	}

	/**
	 * Describes one font. loadingCover blocks a second cover load while a task is running, and the
	 * listener given to loadCover is kept for that task to call back.
	 */
	public class FontStyle {
		private Bitmap cover;
		private Bitmap previewCover;
		private long curDownloadSize;
		private long totalSize;
		private String srcUrl;
		private String name;
		private String coverUrl;
		private String previewUrl;
		private int id;
		private int downloadCount;
		private boolean local;
		
		private boolean loadingCover = false;
		private OnHttpImageRequestResult onHttpImageRequestResult = null;

		public FontStyle(String name, String url, String coverUrl, String previewUrl, long size, int id, int downloadCount, boolean islocal) {
			this.name = name;
			this.srcUrl = url;
			this.coverUrl = coverUrl;
			this.previewUrl = previewUrl;
			this.totalSize = size;
			this.id = id;
			this.downloadCount = downloadCount;
			this.curDownloadSize = 0;
			this.local = islocal;
		}

		public long getTotalSize() {
			return totalSize;
		}

		public long getCurDownloadSize() {
			return curDownloadSize;
		}

		public void setCurDownloadSize(long size) {
			this.curDownloadSize = size;
		}
		
		public Bitmap getCover() {
			return cover;
		}
		
		public Bitmap getPreviewCover() {
			return previewCover;
		}
		
		public boolean isLocal() {
			return local;
		}
		
		public void setIsLocal(boolean flag) {
			this.local = flag;
		}
		
		public long getDownloadCount() {
			return this.downloadCount;
		}
		
		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return srcUrl;
		}
		
		public String getCoverUrl() {
			return coverUrl;
		}
		
		public String getPreviewUrl() {
			return previewUrl;
		}
		
		/**
		 * Writes this style's fields as JSON to the id's .ttftxt file, which parseJSONData reads
		 * back once the server list stops including this id, so the keys must match the ones read
		 * there.
		 */
		public void saveFontStyleDetailInfo() {
        	String jsonView = null;
        	
            JSONObject jsonObject = new JSONObject();
            try {
				jsonObject.put("id", getId());
				jsonObject.put("name", getName());
				jsonObject.put("download_count", getDownloadCount());
				jsonObject.put("size", getTotalSize());
				jsonObject.put("cover_url", getCoverUrl());
				jsonObject.put("preview_url", getPreviewUrl());
				jsonObject.put("src_url", getUrl());
				jsonView = jsonObject.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            if (null == jsonView || jsonView.length() == 0)
            	return;
            
            String txtFile = FONT_STYLE_LIST_FOLDER + File.separator + this.getId() + FONT_STYLE_FILE_DETAIL_SUFFIX;
            try {
                OutputStream os = new FileOutputStream(txtFile);
                OutputStreamWriter osw = new OutputStreamWriter(os);            
				try {
					osw.write(jsonView);
				} finally {
					osw.close();
					os.close();
				}
			} catch (Exception e) {}

        }
		
		/**
		 * Ignored while an earlier load is running, so that load's listener is not replaced.
		 * Otherwise it picks the cover or preview file by preView, loads it from disk if the file
		 * exists and from the network if not, and the task later calls the listener on the UI
		 * thread.
		 */
		public void loadCover(OnHttpImageRequestResult onResult, boolean preView) {
			if (loadingCover == false) {
				onHttpImageRequestResult = onResult;
				final String normalCoverFilePath = FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_COVER_FOLDER + File.separator + getId() + FONT_STYLE_FILE_COVER_SUFFIX;
				final String prevCoverFilePath = FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_COVER_FOLDER + File.separator + getId() + FONT_STYLE_FILE_PREVIEW_SUFFIX;
				final File f = new File(!preView ? normalCoverFilePath : prevCoverFilePath);
				if (!f.exists()) {	
					loadingCover = true;
					new LoadFromServerAsyncTask().execute(preView);
				} else {
					loadingCover = true;
					new LoadFromLocalAsyncTask().execute(preView);
				}
			}
		}
		
		/**
		 * Caches the bitmap as a JPEG at quality 100 under covers, named by id with the suffix for
		 * the preView choice; it is skipped when the download gave null.
		 */
		private void writeBitmap2Local(boolean preView) {
			Bitmap bm = preView == true ? previewCover : cover;
			if (null == bm)
				return;

			final String coverLocatePath = FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_COVER_FOLDER;
			try {
				final File coverDir = new File(coverLocatePath);
				if (!coverDir.exists()) {
					coverDir.mkdirs();
				}
				
				final OutputStream os = new FileOutputStream(coverLocatePath + File.separator + getId() + (preView == true ? FONT_STYLE_FILE_PREVIEW_SUFFIX : FONT_STYLE_FILE_COVER_SUFFIX));
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.flush();
				} finally {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Decodes the cached file into previewCover or cover; a missing file leaves that field
		 * unchanged.
		 */
		private void loadBitmapFromLocal(boolean preView) {
			final String normalCoverFilePath = FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_COVER_FOLDER + File.separator + getId() + FONT_STYLE_FILE_COVER_SUFFIX;
			final String prevCoverFilePath = FONT_STYLE_LIST_FOLDER + File.separator + FONT_STYLE_COVER_FOLDER + File.separator + getId() + FONT_STYLE_FILE_PREVIEW_SUFFIX;
			
			final String Filename = preView == true ? prevCoverFilePath : normalCoverFilePath;
			
			File file = new File(Filename);
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(Filename);
					if (preView)
						previewCover = BitmapFactory.decodeStream(fis);
					else
						cover = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * doInBackground runs off the UI thread and returns the preView flag, so that
		 * onPostExecute knows which bitmap to hand over.
		 */
		private class LoadFromServerAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {
	    	@Override
			protected Boolean doInBackground(Boolean... params) {
	    		if (!params[0]) {
	    			cover = Http.httpRequestImage(getCoverUrl());
					writeBitmap2Local(false);
	    		} else {
	    			previewCover = Http.httpRequestImage(getPreviewUrl());
					writeBitmap2Local(true);
	    		}
	    		
	    		return params[0];
	    	}

	    	@Override
	        protected void onPostExecute(Boolean result) {
	    		loadingCover = false;
	    		onHttpImageRequestResult.onHttpRequestResult(result == true ? previewCover : cover);
	    	}
	    }
		
		/**
		 * Same flow as the server task, except that it reads the cached file instead of
		 * downloading.
		 */
		private class LoadFromLocalAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {
	    	@Override
			protected Boolean doInBackground(Boolean... params) {
				loadBitmapFromLocal(params[0]);
	    		
	    		return params[0];
	    	}

	    	@Override
	        protected void onPostExecute(Boolean result) {
	    		loadingCover = false;
	    		if (onHttpImageRequestResult != null)
	    			onHttpImageRequestResult.onHttpRequestResult(result == true ? previewCover : cover);
	    	}
	    }
	}
}
