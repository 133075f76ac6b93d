/*
 * Holds the shared list of subject classes for a second recommendation category, cached in its own
 * JSON file. The constructor loads that file synchronously. loadSubjectFromServer then asks for
 * changes since the stored timestamp and, in its callback, swaps in a freshly parsed list or
 * restores the old one. A successful swap notifies the OnDownloader and refreshes the disk cache.
 * It uses the same recommendation directory and image subdirectories as RecommendationManagerGirl,
 * so a successful reload here also deletes image files that manager may rely on.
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

public class RecommendationManagerPublish {
	private static final String TAG = "RecommendationManagerPublish";
	/**
	 * Static, so it survives destroy(). It is cleared when a reply arrives while classes are
	 * already loaded.
	 */
	private static boolean loadSubjectFromServerAgain = true;
	private static RecommendationManagerPublish _instance = null;

	private List<SubjectClass> subjectClasses;
	/**
	 * Records only whether the last callback got a non-null body; an empty body counts as true
	 * even though nothing is replaced.
	 */
	private boolean loadSubjectResult;
	/**
	 * Filled from the "timestmap" key on each parse and placed in the next request path. While it
	 * is null or empty, the request uses 0.
	 */
	private String timestamp = null;
	private OnDownloader onDownloader = null;

	/**
	 * The list must exist before loadSubjectFromLocal, because parsing appends to it. The cache is
	 * read on the thread that first calls instance().
	 */
	private RecommendationManagerPublish() {
		initSubject();
		loadSubjectFromLocal();
	}

	public static RecommendationManagerPublish instance() {
		if (_instance == null) {
			_instance = new RecommendationManagerPublish();
		}
		return _instance;
	}

	/**
	 * Only forgets the instance. The next instance() call rereads the cache, and the static flag
	 * stays as it is.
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
	 * Hands out the internal list itself. A successful reload replaces the field with a new list,
	 * so references taken earlier keep the old entries.
	 */
	public List<SubjectClass> getSubject() {
		return subjectClasses;
	}

	/**
	 * Concatenates the cache file's lines, each followed by a newline, and parses the text. A
	 * missing or unreadable file returns false before any parsing, so the list stays empty and the
	 * next request sends 0 as the timestamp.
	 */
	private boolean loadSubjectFromLocal() {
		Log.i(TAG, "loadSubjectFromLocal()");

		boolean res = false;

		String subjectFilename = Configure.getRootdir() + File.separator + "recommendation" + File.separator
				+ "subject_publish.json";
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
	 * Replaces subject_publish.json with the raw reply. It returns false only for empty text;
	 * exceptions during the write are printed and the method still returns true. mkdir makes only
	 * the final directory, so the root must already exist.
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

			os = new FileOutputStream(recommendationDir + File.separator + "subject_publish.json");

			osw = new OutputStreamWriter(os);
			osw.write(result);

			// Closing and nulling here keeps the finally block from closing a stream twice on the
			// normal path.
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
	 * Adds the parsed classes and subjects to the existing list rather than clearing it first.
	 * Every field except client_subject_class_id is mandatory via get*. A missing one throws, the
	 * method returns false, and classes finished before the throw remain. The result is true only
	 * if the list ends non-empty: one class with no subjects already gives true.
	 */
	public boolean parseSubjectResult(String result) {
		boolean res = false;

		try {
			JSONObject root = new JSONObject(result);

			// Set before the arrays are walked, so even a parse that later fails replaces the
			// timestamp.
			timestamp = root.getString("timestmap");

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
					// Both dates are read with a day-only year-month-day pattern before either is
					// stored on the subject.
					Date begin = DateFormatUtil.parse("yyyy-MM-dd", subjectObject.getString("begin"));

					Date end = DateFormatUtil.parse("yyyy-MM-dd", subjectObject.getString("end"));
					subject.setBegin(begin);
					subject.setEnd(end);

					// optInt returns 0 for a missing or non-numeric value, so this key never
					// aborts the parse.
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
	 * Called from the HTTP callback. If classes are already present, the static flag is cleared
	 * first, whatever the reply holds. An empty or null reply only reports failure. Otherwise the
	 * current list and timestamp are set aside and a new list is parsed. A failed parse puts both
	 * back and reports false. A successful one reports true, then clears cached images and .xml
	 * files and writes the reply to disk.
	 */
	private void onSubjectHttpResult(String result) {

		if (subjectClasses.size() > 0) {
			setLoadSubjectFromServerAgain(false);
		}

		if (TextUtils.isEmpty(result)) {
			Log.i(TAG, "onSubjectHttpResult() result is null");
			notifyOnDownloader(false);
			return;
		}

		// The previous values are kept because parseSubjectResult overwrites the timestamp and may
		// leave a partly filled list when it fails.
		List<SubjectClass> oldSubjectClasses = subjectClasses;
		String oldTimestamp = timestamp;
		initSubject();

		boolean res = parseSubjectResult(result);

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
	 * Removes both image directory trees and the .xml files directly under the recommendation
	 * directory. Subdirectories other than these two are left in place, and so is the .json cache.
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
	 * For null, missing or plain-file input, it returns false and deletes nothing. Directories are
	 * emptied depth-first, since File.delete cannot remove a non-empty directory, and the result
	 * is true regardless of individual failures.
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
	 * Appends the stored timestamp, or 0 when none is known, then a fixed category segment to a
	 * base path picked by the third-party id. For "smallfash", that id is appended once more. The
	 * call returns at once, and the result arrives in the callback.
	 */
	public void loadSubjectFromServer() {
		String url = "";
		if ("smallfash".equals(Configure.getThirdId())) {
			url = "http://wap.bookserver.example/third_client/client_subject_classes/get_all_new_subject";
		} else {
			url = "http://wap.bookserver.example/ebook/client_subject_classes/get_all_new_subject";
		}
		if (timestamp != null && timestamp.length() > 0) {
			url += "/" + timestamp;
		} else {
			url += "/0";
		}
		url += "/出版";
		if ("smallfash".equals(Configure.getThirdId())) {
			url += "/" + Configure.getThirdId();
		}
		Http.httpRequestAsyn(url, new OnHttpRequestResult() {

			@Override
			public void onHttpRequestResult(String result) {
				// Set before onSubjectHttpResult runs, so a listener called from there already
				// sees the new value.
				loadSubjectResult = (result != null);
				onSubjectHttpResult(result);
			}

		});
	}

	public boolean doesLoadSubjectSuccess() {
		return loadSubjectResult;
	}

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
	 * The value set here is what the next server request asks changes from.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
