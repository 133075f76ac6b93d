/*
 * Keeps one in-memory list of subject classes, each holding its subjects, built from a JSON
 * document with a timestamp and nested "client_subject_classes" and "client_subjects" arrays. The
 * singleton constructor fills the list from a cached subject.json under the configured root
 * directory. loadSubjectFromServer then requests an update asynchronously, passing the stored
 * timestamp. onSubjectHttpResult swaps in the parsed response, notifies the registered
 * OnDownloader, clears cached images and XML files and rewrites the cache file. A static flag
 * records whether another server fetch is wanted.
 */
package com.welrivio.sdk.data;

import android.text.TextUtils;

import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.DateFormatUtil;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendationManager {
	
	private final static String TAG = "RecommendationManager";
	
	private List<SubjectClass> subjectClasses;
	
	private OnDownloader onDownloader;
	
	private String timestamp;
	
	private static RecommendationManager _instance;
	/**
	 * Lazily creates the shared instance on first call. The constructor reads the local cache
	 * synchronously, so the first call does file I/O, and no synchronization is applied.
	 */
	public static RecommendationManager instance() {
		if (_instance == null) {
			_instance = new RecommendationManager();
		}
		return _instance;
	}
	/**
	 * Only drops the reference, so the next instance() builds a new manager and re-reads the
	 * cache. The static loadSubjectFromServerAgain flag is not reset here.
	 */
	public static void destroy() {
		if (_instance != null) {
			_instance = null;
		}
	}
	/**
	 * initSubject must run first because parseSubjectResult appends to subjectClasses and would
	 * otherwise meet a null list.
	 */
	private RecommendationManager() {
		initSubject();
		loadSubjectFromLocal();
	}
	private void initSubject() {
		subjectClasses = new LinkedList<SubjectClass>();
	}
	
	public List<SubjectClass> getSubject() {
		return subjectClasses;
	}
	
	/**
	 * 从本地加载专题
	 * @return 是否读取到本地文件
	 */
	private boolean loadSubjectFromLocal() {
		// Returns false only when opening or reading the file throws, for example when it does not
		// exist. Once read, it returns true whatever parseSubjectResult reports, so a malformed
		// cache still counts as loaded while the list stays empty or partly filled.
		Log.i(TAG, "loadSubjectFromLocal()");
		boolean ok = false;
		String subjectFilename = Configure.getRootdir() + File.separator + "recommendation" + File.separator + "subject.json";
		String result = "";
        String line = "";
        BufferedReader in = null;
    	try {
    		in = new BufferedReader(new FileReader(subjectFilename));
            // Each line gets a "\n" back, so a two-line file "a" and "b" becomes "a\nb\n" before
            // parsing.
            while ((line = in.readLine()) != null)
            	result = result + line + "\n";
            in.close();
		} catch (Exception e) {
			return ok;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		parseSubjectResult(result);
		ok = true;
		return ok;
	}
	
	/**
	 * The result is decided before the write is attempted: true for any non-empty input even if
	 * writing fails, false for empty or null input, which touches nothing.
	 */
	private boolean WriteSubjectToLocal(String result) {
		Log.i(TAG, "WriteSubjectToLocal()");
		boolean success = false;
		if (TextUtils.isEmpty(result)) 
			return success;
		else 
			success = true;
		
		String recommendationDir = Configure.getRootdir() + File.separator + "recommendation";
		OutputStream os = null;
		OutputStreamWriter osw = null;
		try {
			File dir =new File(recommendationDir);
	        //如果文件夹不存在，则建立新的文件夹
	        if(!dir.exists()){
	             // mkdir creates only the last directory level, so the configured root directory
	             // must already exist for the write to succeed.
	             dir.mkdir(); 
	        }
	        os = new FileOutputStream(recommendationDir + File.separator + "subject.json");
			osw = new OutputStreamWriter(os);
			osw.write(result);
			osw.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (osw != null) osw.close();
			} catch (Exception e) {
			}
			try {
				if (os != null) os.close();
			} catch (Exception e) {
			}
		}
		return success;
	}
	
	/**
	 * 将json格式的字符串转换为subject ，
	 * @param result 需要转换为subject的json格式的字符串
	 * @return 是否已有专题分类
	 */
	public boolean parseSubjectResult(String result) {
		try {
			JSONObject root = new JSONObject(result);
			
			// The key is read as spelled, and a missing key throws, making the whole parse return
			// false. The timestamp is stored before any class is read, so a later failure leaves
			// the new timestamp in place unless the caller restores it.
			String timestamp = root.getString("timestmap");
			setTimestamp(timestamp);
			
			JSONArray subjectClassesArray = root.getJSONArray("client_subject_classes");
			for (int i = 0; i < subjectClassesArray.length(); i++) { // 扫描1级分类
				// Each entry is cast directly to JSONObject; a non-object entry throws
				// ClassCastException, which the outer catch turns into a false return.
				JSONObject subjectClassObject = (JSONObject) subjectClassesArray.opt(i);
				SubjectClass subjectClass = new SubjectClass();
				subjectClass.setName(subjectClassObject.getString("name"));
				subjectClass.setIdentification(subjectClassObject.getString("identification"));
				
				JSONArray subjectsArray = subjectClassObject.getJSONArray("client_subjects");
				for (int j = 0; j < subjectsArray.length(); j++) { // 扫描分类中的专题
					JSONObject subjectObject = (JSONObject) subjectsArray.opt(j);
					Subject subject = new Subject();
					subject.setClassification(subjectObject.getString("classification"));
					subject.setBrefName(subjectObject.getString("bref_name"));
					subject.setName(subjectObject.getString("name"));
					subject.setIdentification(subjectObject.getString("identification"));
					subject.setBrefIntroduction(subjectObject.getString("bref_introduction"));
					subject.setIntroduction(subjectObject.getString("introduction"));
					subject.setBid(subjectObject.getString("bid"));
					subject.setBids(subjectObject.getString("bids"));
					subject.setHasCover(subjectObject.getBoolean("has_cover"));
					Date begin = DateFormatUtil.parse("yyyy-MM-dd", subjectObject.getString("begin"));
					subject.setBegin(begin);
					Date end = DateFormatUtil.parse("yyyy-MM-dd", subjectObject.getString("end"));
					subject.setEnd(end);
					// optInt yields 0 when the key is absent or not numeric, so this field is
					// optional while every getString and getBoolean field above is required.
					subject.setClientSubjectClassId(subjectObject.optInt("client_subject_class_id"));
					subjectClass.addSubject(subject);
				}
				subjectClasses.add(subjectClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Classes are appended to the existing list, so this reflects the list's total size, not
		// just this document. With the fresh list installed by onSubjectHttpResult, a valid
		// response with an empty class array returns false and the previous data is kept.
		return subjectClasses.size() > 0;
	}
	
	/**
	 * The check runs before the response is handled, so the re-fetch flag is cleared only if
	 * earlier data from the cache or a previous download was already present.
	 */
	private void onSubjectHttpResult(String result) {
		if (subjectClasses.size() > 0) // 表示已经至少成功加载一次了
			RecommendationManager.setLoadSubjectFromServerAgain(false);
		if(TextUtils.isEmpty(result)) {
			Log.i(TAG, "onSubjectHttpResult() result is null");
			// Covers both a null result and an empty string; the current list and cache stay
			// untouched.
			notifyOnDownloader(false);
		}else {
			// Reset first so the new response replaces the old classes instead of adding to them;
			// the old classes and timestamp are restored if parsing fails.
			List<SubjectClass> oldSubjectClasses = subjectClasses;
			String oldTimestamp = timestamp;
			initSubject();
			
			boolean res =  parseSubjectResult(result);
			if (!res) {
				subjectClasses = oldSubjectClasses;
				setTimestamp(oldTimestamp);
				notifyOnDownloader(false);
			} else {
				// Listeners hear of success before the cached images, XML files and JSON are
				// replaced on disk, so they run while old files may still exist.
				notifyOnDownloader(true);
				
				DeleteSubjectFromLocal();
				WriteSubjectToLocal(result);
			}
		}
	}
	
	public static boolean isLoadSubjectFromServerAgain() {
		return loadSubjectFromServerAgain;
	}
	public static void setLoadSubjectFromServerAgain( boolean is) {
		RecommendationManager.loadSubjectFromServerAgain = is;
	}
	/**
	 * Static, so it outlives destroy() and is shared by all instances. It starts true and is
	 * changed only through the setter, which onSubjectHttpResult calls with false.
	 */
	private static boolean loadSubjectFromServerAgain = true; // 表示应该再重新拉取
	
	/**
	 * Set from each HTTP callback as result != null, so an empty-string response counts as true
	 * here even though the listener is told false for it.
	 */
	private boolean loadSubjectResult;
	
	/**
	 * Removes the two image directories recursively and the top-level .xml files of the
	 * recommendation directory; subject.json is left for WriteSubjectToLocal to overwrite.
	 */
	private void DeleteSubjectFromLocal() {
		String recommendationDir = Configure.getRootdir() + File.separator + "recommendation";
		// 删除专题图片目录及recommendation目录中所有的xml文件
		String subjectClassImageDir = recommendationDir + File.separator + "subject_class_image";
		delDir(new File(subjectClassImageDir));
		String subjectImageDir = recommendationDir + File.separator + "new_subject_image";
		delDir(new File(subjectImageDir));
		File dir = new File(recommendationDir);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && isXml(file.getName())) {
					file.delete();
				}
			}
		}
	}
	private boolean isXml(String file) {
		if (file == null) {
			return false;
		} else {
			return file.endsWith(".xml");
		}
	}
	/**
	 * Deletes files and recursed subdirectories, then the directory itself. It returns true
	 * whenever dir is an existing directory, whether or not each delete succeeded.
	 */
	private boolean delDir(File dir)
	  {
	    boolean r = false;
	    if ((dir != null) && (dir.exists()) && (!dir.isFile())) {
	      File[] files = dir.listFiles();
	      for (File file : files) {
	        if (file.isFile())
	        {
	          file.delete();
	        }
	        else if (file.isDirectory())
	        {
	          delDir(file);
	        }
	      }
	      dir.delete();
	      r = true;
	    }
	    return r;
	  }
	
	/**
	 * 从服务器异步加载专题，并触发OnDownloader接口
	 */
	public void loadSubjectFromServer() {
		// The URL is the base path, then "/" plus the timestamp or "/0" when none is stored, then
		// "/综合". The third id is added only for the one id that also switches the base path. With
		// timestamp "abc" and another id the tail is "get_all_new_subject/abc/综合".
		String url = "";
		if ("smallfash".equals(Configure.getThirdId())) {
			url = "http://wap.bookstore.example/third_client/client_subject_classes/get_all_new_subject";
		} else{
			url = "http://wap.bookstore.example/ebook/client_subject_classes/get_all_new_subject";
		}
		
		if (timestamp != null && timestamp.length() > 0)
			url += ("/" + timestamp);
		else 
			url += "/" + "0";
		// 只获取“综合”专区的专题
		url += "/综合";
		if("smallfash".equals(Configure.getThirdId())){
			url += "/"+Configure.getThirdId();
		}
		Http.httpRequestAsyn(url, new OnHttpRequestResult() {
			@Override
			public void onHttpRequestResult(String result) {
				// Written before onSubjectHttpResult runs, so doesLoadSubjectSuccess already
				// reflects this response when the listener is called.
				loadSubjectResult = (result != null);
				onSubjectHttpResult(result);
			}
		});
	}
	public boolean doesLoadSubjectSuccess() {
		return loadSubjectResult;
	}
	
	/**
	 * Nothing happens when no listener is set, and results that arrive before setOnDownloader are
	 * not replayed.
	 */
	private void notifyOnDownloader(boolean result) {
		if (onDownloader != null)
			onDownloader.onDownload(result);
	}
	
	public OnDownloader getOnDownloader() {
		return onDownloader;
	}
	public void setOnDownloader(OnDownloader onDownloader) {
		this.onDownloader = onDownloader;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
