/*
 * Keeps a three-level category tree, split at the top into boy, girl and traditional groups, in a
 * lazily created singleton. The lists come either from the server or from a cache. A successful
 * server parse also saves the raw JSON as classification.json in the root directory, and that file
 * is the cache. The "time" value from the last parse is appended to the next server request, and
 * loadTimeStampFromLocal can seed it from the cache without building the lists.
 */
package com.welrivio.sdk.data;

import android.text.TextUtils;

import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassificationManager {
	private static final String TAG = "ClassificationManager";
	public static final int TYPE_BOY = 0;
	public static final int TYPE_GIRL = 1;
	public static final int TYPE_TRADITIONAL = 2;
	
	/**
	 * Set whenever the request returned a body, even one that later fails to parse, so it reflects
	 * the network call rather than the data.
	 */
	private boolean loadSuccess;
	private String timeStamp = null;
	
	private List<SecondClassification> boyClassifications;
	private List<SecondClassification> girlClassifications;
	private List<SecondClassification> traditionalClassifications;

	/**
	 * Any code other than the three TYPE_ constants, or a group not yet parsed, gives null.
	 */
	public List<SecondClassification> getSecondList(int type) {
		List<SecondClassification> list = null;
		switch(type){
		case TYPE_BOY:
			list = boyClassifications;
			break;
		case TYPE_GIRL:
			list = girlClassifications;
			break;
		case TYPE_TRADITIONAL:
			list = traditionalClassifications;
			break;
		}
		return list;
	}

	/**
	 * destroy drops the reference, so the next call starts with empty lists and no timestamp.
	 */
	public static ClassificationManager instance(){
		if(null == _instance)
			_instance = new ClassificationManager();
		return _instance;
	}

	public static void destroy(){
		if(_instance != null)
			_instance = null;
	}

	/**
	 * True only when all three groups are present and non-empty.
	 */
	public boolean isDataValid(){
		return !((boyClassifications == null || boyClassifications.size() <= 0) ||
			    (girlClassifications == null || girlClassifications.size() <= 0) ||
			    (traditionalClassifications == null || traditionalClassifications.size() <= 0));
	}
	
	/**
	 * Example: with timeStamp t1 the request URL is the base URL followed by t1. Returns true only
	 * when the body parsed, and only then is the cache overwritten, so a bad response keeps the
	 * old file. Parse exceptions are caught and give false.
	 */
	public boolean loadFromServer() {
		Log.i(TAG, "loadFromServer()");
		String url = "http://wap.bookservice.example/ebook/classes/book_class/";
		if (timeStamp != null && timeStamp.length() > 0)
			url += timeStamp;

		boolean result = false;
		loadSuccess = false;
		String json = Http.httpRequest(url);
		loadSuccess = (json != null) ? true : false;
		try {
			if (json != null && json.length() > 0) {
				result = parseJson(json);
				if (result)
					save2Local(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads the same cache as loadFromLocal but takes only "time", leaving the lists untouched;
	 * returns false when the file is unreadable, empty or lacks that key.
	 */
	public boolean loadTimeStampFromLocal(){		
		boolean result = false;
		Log.i(TAG, "loadFromTimeStampLocal()");
		String json = "";
		String root = Configure.getRootdir();
		String file = root + File.separator + "classification.json";
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String n;
			while ((n = reader.readLine()) != null) {
				json += n + "\n";
			}
			reader.close();
		} catch (Exception e) {
			Log.i(TAG, "loadTimeStampFromLocal(): IOException");
			return result;
		} finally {
			if(reader != null){
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		
		if (TextUtils.isEmpty(json)) {
			Log.i(TAG, "loadTimeStampFromLocal(): cmbook.json is empty");
		} else {
			try {
				JSONObject json2 = new JSONObject(json);
				timeStamp = json2.getString("time");
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public boolean loadFromLocal(){
		Log.i(TAG, "loadFromLocal()");
		boolean result = false;
		String json = "";
		String root = Configure.getRootdir();
		String file = root + File.separator + "classification.json";
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String n;
			while ((n = reader.readLine()) != null) {
				json += n + "\n";
			}
			reader.close();
		} catch (Exception e) {
			Log.i(TAG, "loadFromLocal(): IOException");
			return result;
		} finally {
			if(reader != null){
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		
		if (TextUtils.isEmpty(json)) {
			Log.i(TAG, "loadFromLocal(): cmbook.json is empty");
		} else {
			try {
				result = parseJson(json);
				if (!result)
					Log.i(TAG, "loadFromLocal(): parseJson() return false");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * timeStamp is set before the groups are walked, so a failure later still leaves the new
	 * value. Each top group goes by a substring of its name to the boy, girl or traditional list.
	 * An unmatched group is skipped, a repeated match replaces the earlier list, and absent groups
	 * keep their old lists. Missing required keys throw instead of returning false.
	 */
	private boolean parseJson(String json) throws JSONException{
		JSONObject rootJSONObject = new JSONObject(json);
		timeStamp = rootJSONObject.getString("time");
		JSONArray rootArray = rootJSONObject.getJSONArray("class");
		for(int i = 0; i < rootArray.length(); i++){
			JSONObject first = rootArray.getJSONObject(i);
			String name = first.getString("name");
			JSONArray array = first.getJSONArray("childs");
			if(name.contains("男生")) boyClassifications = parseSecondClassification(array);
			else if(name.contains("女生")) girlClassifications = parseSecondClassification(array);
			else if(name.contains("出版")) traditionalClassifications = parseSecondClassification(array);
		}
		
		return true;
	}
	
	/**
	 * Second-level entries without a "childs" array are skipped; for the rest, id and name are
	 * required on both levels.
	 */
	private List<SecondClassification> parseSecondClassification(JSONArray array) throws JSONException{
		List<SecondClassification> list = new ArrayList<SecondClassification>();
		for(int i = 0; i < array.length();i++){
			JSONObject json = array.getJSONObject(i);
			JSONArray jsonArray = json.optJSONArray("childs");
			if(jsonArray != null){
				SecondClassification second = new SecondClassification(json.getString("id"), json.getString("name"));
				for(int j = 0; j < jsonArray.length(); j++){
					JSONObject object = jsonArray.getJSONObject(j);
					ThirdClassification third = new ThirdClassification(object.getString("id"), object.getString("name"));
					second.add(third);
				}
				list.add(second);
			}
		}
		return list;
	}
	
	/**
	 * Writes only if the root directory already exists, without creating it; write errors are
	 * swallowed and give false.
	 */
	private boolean save2Local(String result) {
		boolean filewrite = false;
		if (null != result && 0 != result.length()) {
			String file = Configure.getRootdir();
			File isAlived = new File(file);

			if (isAlived.exists()) {
				file = file + File.separator + "classification.json";
				OutputStream out = null;
				try {
					out = new FileOutputStream(file);
					OutputStreamWriter osw = new OutputStreamWriter(out);
					osw.write(result);
					osw.close();
					out.close();
					filewrite = true;
				} catch (Exception e) {

				} finally {
					if(out != null){
						try {
							out.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return filewrite;
	}

	public String getTimeStamp() {
		return timeStamp;
	}
	
	public boolean doesLoadSuccess() {
		return loadSuccess;
	}
	
	private ClassificationManager(){}
	private static ClassificationManager _instance;
}
