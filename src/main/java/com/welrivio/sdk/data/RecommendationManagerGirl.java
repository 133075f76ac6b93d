/*
 * Keeps one process-wide list of recommendation subject classes for one category. The list is
 * filled first from a cached JSON file and later, on request, from an asynchronous server call.
 * The first instance() call builds the object, which reads the cache at once.
 * loadSubjectFromServer sends the stored timestamp, and its callback parses the reply into a fresh
 * list. If parsing fails, the previous list and timestamp are restored. On success, the registered
 * OnDownloader is told, cached images and .xml files are cleared, and the cache file is rewritten.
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

public class RecommendationManagerGirl {
	private static final String TAG = "RecommendationManagerGirl";
	/**
	 * Cleared when a server reply arrives while the list already holds classes. Being static, it
	 * outlives destroy().
	 */
	private static boolean loadSubjectFromServerAgain = true;
	private static RecommendationManagerGirl _instance = null;

	private List<SubjectClass> subjectClasses;
	/**
	 * Version string set by parseSubjectResult from the "timestmap" key and sent back in the next
	 * request path. It stays null until a parse reaches that key.
	 */
	private String timestamp = null;
	/**
	 * Becomes true when a server callback delivers any non-null body, including an empty one that
	 * onSubjectHttpResult then rejects.
	 */
	private boolean loadSubjectResult;
	private OnDownloader onDownloader = null;

	/**
	 * initSubject must run first because loadSubjectFromLocal parses by appending to
	 * subjectClasses. The file is read on whichever thread first calls instance().
	 */
	private RecommendationManagerGirl() {
		initSubject();
		loadSubjectFromLocal();
	}

	public static RecommendationManagerGirl instance() {
		if (_instance == null) {
			_instance = new RecommendationManagerGirl();
		}
		return _instance;
	}

	/**
	 * Drops the shared reference, so the next instance() builds a new object and rereads the
	 * cache. The static re-load flag keeps its value.
	 */
	public static void destroy() {
		if (_instance != null) {
			_instance = null;
		}
	}

	private void initSubject() {
		subjectClasses = new LinkedList<SubjectClass>();
	}

	/**
	 * Returns the live list, not a copy. A successful server reload swaps in a different list
	 * object, so a caller holding the old reference keeps the previous content.
	 */
	public List<SubjectClass> getSubject() {
		return subjectClasses;
	}

	/**
	 * Reads the cached JSON line by line, adding a newline back after each line, and parses it
	 * into subjectClasses. If the file is missing or unreadable, it returns false before parsing.
	 * That leaves the list empty and the timestamp null, so the first server request sends 0.
	 */
	private boolean loadSubjectFromLocal() {
		Log.i(TAG, "loadSubjectFromLocal()");

		boolean res = false;

		String subjectFilename = Configure.getRootdir() + File.separator + "recommendation" + File.separator + "subject_girl.json";
		BufferedReader in = null;
		String result = "";
		String str;
		try {
			in = new BufferedReader(new FileReader(subjectFilename));
			while ((str = in.readLine()) != null) {
				result += str + "\n";
			}
			in.close();
		} catch (Exception e) {
			return res;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		res = parseSubjectResult(result);

		res = true;

		return res;
	}

	/**
	 * Overwrites the cache file under the recommendation directory with the raw server text. Only
	 * empty input yields false; an exception while writing is printed, not returned. mkdir creates
	 * just the last directory level, so the root directory must already exist.
	 */
	private boolean WriteSubjectToLocal(String result) {
		Log.i(TAG, "WriteSubjectToLocal()");

		if (TextUtils.isEmpty(result)) {
			return false;
		}

		String recommendationDir = Configure.getRootdir() + File.separator + "recommendation";
		OutputStream os = null;
		OutputStreamWriter osw = null;
		try {
			File file = new File(recommendationDir);
			if (!file.exists()) {
				file.mkdir();
			}

			os = new FileOutputStream(recommendationDir + File.separator + "subject_girl.json");

			osw = new OutputStreamWriter(os);
			osw.write(result);

			// Each stream is set to null right after a normal close, so the finally block closes
			// only what an exception left open.
			osw.close();
			osw = null;

			os.close();
			os = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (osw != null) {
					osw.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Appends one SubjectClass per entry of client_subject_classes, each holding its
	 * client_subjects, to the current list instead of replacing it. Every field except
	 * client_subject_class_id is read with get*, so a missing key throws and the catch returns
	 * false. Classes completed before that failure stay in the list. Returns true only if the list
	 * ends non-empty: a reply with two classes gives true, while an empty array on an empty list
	 * gives false.
	 */
	public boolean parseSubjectResult(String result) {
		boolean res = false;

		try {
			JSONObject root = new JSONObject(result);

			// The timestamp is stored before the arrays are read, so a later failure in this parse
			// has still changed it.
			setTimestamp(root.getString("timestmap"));

			JSONArray subjectClassesArray = root.getJSONArray("client_subject_classes");
			for (int i = 0; i < subjectClassesArray.length(); ++i) {
				JSONObject subjectClassObject = (JSONObject) subjectClassesArray.opt(i);
				SubjectClass subjectClass = new SubjectClass();

				subjectClass.setName(subjectClassObject.getString("name"));
				subjectClass.setIdentification(subjectClassObject.getString("identification"));

				JSONArray subjectsArray = subjectClassObject.getJSONArray("client_subjects");
				for (int j = 0; j < subjectsArray.length(); ++j) {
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
					// Both dates use a day-only year-month-day pattern; a value in another form
					// fails or yields whatever DateFormatUtil returns.
					Date begin = DateFormatUtil.parse("yyyy-MM-dd", subjectObject.getString("begin"));
					subject.setBegin(begin);

					Date end = DateFormatUtil.parse("yyyy-MM-dd", subjectObject.getString("end"));
					subject.setEnd(end);
					
					// optInt yields 0 when the key is absent or not numeric, so this field alone
					// cannot make the parse fail.
					subject.setClientSubjectClassId(subjectObject.optInt("client_subject_class_id"));

					subjectClass.addSubject(subject);
				}

				subjectClasses.add(subjectClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return res;
		}

		return subjectClasses.size() > 0;
	}

	/**
	 * Runs from the HTTP callback. If classes are already present, the static re-load flag is
	 * cleared before the reply is even checked. A null or empty reply reports failure and changes
	 * nothing else. Otherwise the reply is parsed into a fresh list. On failure, the earlier list
	 * and timestamp come back. On success, the listener hears true before the old images and .xml
	 * files are removed and the new text is cached.
	 */
	private void onSubjectHttpResult(String result) {
		boolean res;

		if (subjectClasses.size() > 0) {
			setLoadSubjectFromServerAgain(false);
		}

		if ((result != null) && (result.length() != 0)) {

		} else {
			Log.i(TAG, "onSubjectHttpResult() result is null");
			notifyOnDownloader(false);
			return;
		}

		// Both are saved because parseSubjectResult writes the timestamp and can leave a partly
		// filled list when it fails.
		List<SubjectClass> oldSubjectClasses = subjectClasses;
		String oldTimestamp = timestamp;
		initSubject();

		res = parseSubjectResult(result);

		if (!res) {
			subjectClasses = oldSubjectClasses;
			timestamp = oldTimestamp;
			notifyOnDownloader(false);
		} else {
			notifyOnDownloader(true);

			DeleteSubjectFromLocal();

			WriteSubjectToLocal(result);
		}

	}

	/**
	 * Deletes the subject_class_image and new_subject_image trees and each .xml file directly
	 * inside the recommendation directory. The .json cache is not touched here;
	 * WriteSubjectToLocal overwrites it next.
	 */
	private void DeleteSubjectFromLocal() {
		String recommendationDir = Configure.getRootdir() + File.separator + "recommendation";
		String subjectClassImageDir = recommendationDir + File.separator + "subject_class_image";
		delDir(new File(subjectClassImageDir));
		
		String subjectImageDir = recommendationDir + File.separator + "new_subject_image";
		delDir(new File(subjectImageDir));

		File rd = new File(recommendationDir);
		if (rd.exists()) {
			for (final File f : rd.listFiles()) {
				if (f.isFile() && isXml(f.getName())) {
					f.delete();
				}
			}
		}
	}

	private boolean isXml(String file) {
		if (file == null) {
			return false;
		}

		return file.endsWith(".xml");
	}

	/**
	 * Returns false without deleting anything when given null, a missing path or a plain file.
	 * Otherwise it removes the contents depth-first, because File.delete only removes empty
	 * directories, then deletes the directory itself. It returns true whatever the single
	 * deletions did.
	 */
	private boolean delDir(File dir) {
		boolean res = false;

		if (dir == null || !dir.exists() || dir.isFile()) {
			return res;
		}

		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				delDir(file); // 递规的方式删除文件夹
			}
		}

		dir.delete();

		return true;
	}

	/**
	 * The path is built from a base chosen by third-party id, then the stored timestamp or 0 when
	 * none is known, then a fixed category segment. For the "smallfash" id, that id is appended
	 * once more. The list changes later, when the callback runs.
	 */
	public void loadSubjectFromServer() {
		String url = "";
		if ("smallfash".equals(Configure.getThirdId())) {
			url = "http://wap.bookserver.example/third_client/client_subject_classes/get_all_new_subject";
		} else {
			url = "http://wap.bookserver.example/ebook/client_subject_classes/get_all_new_subject";
		}
		if (!TextUtils.isEmpty(timestamp)) {
			url += "/" + timestamp;
		} else {
			url += "/0";
		}
		url += "/女生";
		if ("smallfash".equals(Configure.getThirdId())) {
			url += "/"+Configure.getThirdId();
		}
		Http.httpRequestAsyn(url, new OnHttpRequestResult() {

			@Override
			public void onHttpRequestResult(String result) {
				// Set before parsing, so doesLoadSubjectSuccess reports that a body arrived, not
				// that the list was replaced.
				loadSubjectResult = (result != null);
				onSubjectHttpResult(result);
			}

		});
	}

	public boolean doesLoadSubjectSuccess() {
		return loadSubjectResult;
	}

	/**
	 * With no listener set, the outcome can only be seen through getSubject and
	 * doesLoadSubjectSuccess.
	 */
	private void notifyOnDownloader(boolean res) {
		if (onDownloader != null) {
			onDownloader.onDownload(res);
		}
	}

	public OnDownloader getOnDownloader() {
		return onDownloader;
	}

	public void setOnDownloader(OnDownloader onDownloader) {
		this.onDownloader = onDownloader;
	}

	public static boolean isLoadSubjectFromServerAgain() {
		return loadSubjectFromServerAgain;
	}

	public static void setLoadSubjectFromServerAgain(boolean loadAgain) {
		loadSubjectFromServerAgain = loadAgain;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Changing this alters which version the next loadSubjectFromServer asks for; null or empty
	 * sends 0.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
