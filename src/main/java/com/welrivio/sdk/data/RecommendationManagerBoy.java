/*
 * Same flow as the general manager, but for a separate subject set: the cache file is
 * subject_boy.json and the request carries a different fixed category segment. Construction loads
 * the cache into subjectClasses, and loadSubjectFromServer fetches updates keyed by the stored
 * timestamp. A successful parse replaces the list, notifies the OnDownloader, clears cached images
 * and XML files under the recommendation directory and rewrites the cache. Both managers clear the
 * same image directories and XML files, so an update in either one removes files the other may
 * have cached.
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

public class RecommendationManagerBoy {
	
	private final static String TAG = "RecommendationManagerBoy";
	
	private List<SubjectClass> subjectClasses;
	
	private OnDownloader onDownloader;
	
	private String timestamp;
	
	private static RecommendationManagerBoy _instance;
	/**
	 * Creates the instance on first use, reading subject_boy.json during construction; calls are
	 * not synchronized.
	 */
	public static RecommendationManagerBoy instance() {
		if (_instance == null) {
			_instance = new RecommendationManagerBoy();
		}
		return _instance;
	}
	/**
	 * Clears the reference only; the static re-fetch flag keeps its value across destroy().
	 */
	public static void destroy() {
		if (_instance != null) {
			_instance = null;
		}
	}
	/**
	 * The list is created before the cache is parsed, since parsing appends into it.
	 */
	private RecommendationManagerBoy() {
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
	 * Any exception while opening or reading returns false. After a successful read it returns
	 * true even if the JSON does not parse, leaving whatever classes were added before the
	 * failure.
	 */
	private boolean loadSubjectFromLocal() {
		Log.i(TAG, "loadSubjectFromLocal()");
		boolean ok = false;
		String subjectFilename = Configure.getRootdir() + File.separator + "recommendation" + File.separator + "subject_boy.json";
		String result = "";
        String line = "";
        BufferedReader in = null;
    	try {
    		in = new BufferedReader(new FileReader(subjectFilename));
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
	 * The return value is true for every non-empty string and is set before writing; write errors
	 * are printed and swallowed.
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
		try {
			File dir =new File(recommendationDir);
	        //如果文件夹不存在，则建立新的文件夹
	        if(!dir.exists()){
	             // Only one directory level is created, so this relies on the root directory
	             // existing.
	             dir.mkdir(); 
	        }
	        os = new FileOutputStream(recommendationDir + File.separator + "subject_boy.json");
			// The writer is closed inside the try; on an exception only the underlying stream is
			// closed in finally.
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(result);
			osw.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}
	
	public boolean parseSubjectResult(String result) {
		try {
			JSONObject root = new JSONObject(result);
			// Assigned directly, before any class is read, so a parse that fails midway has
			// already replaced the timestamp.
			timestamp = root.getString("timestmap");
			
			JSONArray subjectClassesArray = root.getJSONArray("client_subject_classes");
			for (int i = 0; i < subjectClassesArray.length(); i++) { // 扫描1级分类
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
					// Missing or non-numeric values become 0 through optInt. Every other field is
					// mandatory, and a missing one aborts the parse.
					subject.setClientSubjectClassId(subjectObject.optInt("client_subject_class_id"));
					subjectClass.addSubject(subject);
				}
				subjectClasses.add(subjectClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// True only when the list holds at least one class after appending. With the fresh list
		// set by onSubjectHttpResult, a response with no classes counts as failure.
		return subjectClasses.size() > 0;
	}
	private void onSubjectHttpResult(String result) {
		
		// Evaluated before the response is applied, so the flag is cleared only if classes were
		// already loaded from cache or an earlier download.
		if (subjectClasses.size() > 0) // 表示已经至少成功加载一次了
			RecommendationManagerBoy.setLoadSubjectFromServerAgain(false);
		if(TextUtils.isEmpty(result)) {
			Log.i(TAG, "onSubjectHttpResult() result is null");
			notifyOnDownloader(false);
		}else {
			// The current list and timestamp are kept aside and a new empty list installed, so
			// parsing replaces rather than appends. Both are put back if parsing throws or yields
			// no classes.
			List<SubjectClass> previousClasses = subjectClasses;
			String previousTimestamp = timestamp;
			initSubject();
			boolean res =  parseSubjectResult(result);
			if (!res) {
				subjectClasses = previousClasses;
				timestamp = previousTimestamp;
				notifyOnDownloader(false);
			} else {
				// The listener hears of success before the old files are deleted and the new JSON
				// is written.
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
		RecommendationManagerBoy.loadSubjectFromServerAgain = is;
	}
	/**
	 * Static and initialized true; only the public setter changes it, called with false by
	 * onSubjectHttpResult.
	 */
	private static boolean loadSubjectFromServerAgain = true; // 表示应该再重新拉取
	
	/**
	 * Records result != null for the latest callback, so an empty response reads true here while
	 * the listener is told false.
	 */
	private boolean loadSubjectResult;
	
	/**
	 * Clears the subject image directories and loose .xml files of the recommendation directory,
	 * leaving the JSON cache files in place.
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
	 * Depth-first delete. It reports true for any existing directory regardless of individual
	 * delete results, and false for null, missing or plain-file input.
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
	
	public void loadSubjectFromServer() {
		// The tail is "/" plus the timestamp or "/0", then "/男生", then "/" plus the third id only
		// for the id that also selects the third_client base path. With timestamp "t1" and any
		// other id the path ends "t1/男生".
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
		
		url += "/男生";
		if("smallfash".equals(Configure.getThirdId())){
			url += "/"+Configure.getThirdId();
		}
		
		Http.httpRequestAsyn(url, new OnHttpRequestResult() {
			@Override
			public void onHttpRequestResult(String result) {
				Log.i(TAG, "result: " + result);
				// Stored before the result is handled, so doesLoadSubjectSuccess matches when the
				// listener fires.
				loadSubjectResult = (result != null);
				onSubjectHttpResult(result);
			}
		});
	}
	public boolean doesLoadSubjectSuccess() {
		return loadSubjectResult;
	}
	
	/**
	 * Without a registered listener the outcome is dropped and not delivered later.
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
