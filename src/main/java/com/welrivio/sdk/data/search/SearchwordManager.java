/*
 * Keeps one shared set of search suggestions, sorted into book-name, author and keyword lists of
 * SearchWords. loadFromServer fetches the data over HTTP and, on success, caches the raw response
 * as keywords.json under the configured root directory. loadFromLocal reads that cache back. Both
 * go through parse, which clears all three lists before filling them and stores the response's
 * "time" value. That value is appended to the next server request.
 */
package com.welrivio.sdk.data.search;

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

public class SearchwordManager {
    private static final String TAG = "SearchwordManager";
    /**
     * Set from the last parsed response; an empty or null value leaves the request URL unchanged.
     */
    private String time = null;
    private List<SearchWords> listBookname = new ArrayList<SearchWords>();
    private List<SearchWords> listAuthor = new ArrayList<SearchWords>();
    private List<SearchWords> listKeyword = new ArrayList<SearchWords>();
    private static SearchwordManager _instance = null;


    public static SearchwordManager instance() {
        if (_instance == null) {
            _instance = new SearchwordManager();
        }
        return _instance;
    }

    /**
     * The next instance() call builds a fresh manager with empty lists and no time, so the next
     * server request has no suffix.
     */
    public static void destroy() {
        if (_instance != null) {
            _instance = null;
        }
    }

    private SearchwordManager() {
    }

    public List<SearchWords> getBooknameList() {
        return listBookname;
    }

    public List<SearchWords> getAuthorList() {
        return listAuthor;
    }

    public List<SearchWords> getKeywordList() {
        return listKeyword;
    }

    /**
     * With time "123", the URL ends in "book_search/123". An exception or a false parse result
     * returns false.
     */
    public boolean loadFromServer() {
        String url = "http://wap.books.example/book_searches/book_search/";
        if (time != null && time.length() > 0) {
            url += time;
        }
        String res = Http.httpRequest(url);
        Log.i(TAG, "loadFromServer(): " + res);
        boolean ret = false;
        try {
            ret = parse(res);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        // The cache is overwritten only after the response parsed, so a bad response keeps the
        // previous file.
        if (ret) {
            write2Local(res);
        }
        return ret;
    }

    /**
     * A missing or unreadable file returns false without touching the lists. Every line read gets
     * a newline appended, so only an empty file leaves result empty and returns false.
     */
    public boolean loadFromLocal() {
        boolean loaded = false;
        String filename = Configure.getRootdir() + File.separator + "keywords.json";
        String result = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filename));
            String s;
            while ((s = in.readLine()) != null) {
                result += s + "\n";
            }
            in.close();
        } catch (Exception e) {
            // ignore
            return loaded;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (!TextUtils.isEmpty(result)) {
            loaded = false;
            try {
                loaded = parse(result);
            } catch (Exception e) {
                e.printStackTrace();
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * Replaces the whole cache file; write errors are only printed and do not change the caller's
     * result.
     */
    private void write2Local(String res) {
        String package_dir = Configure.getRootdir();
        String filename = package_dir + File.separator + "keywords.json";

        OutputStream os = null;
        try {
            os = new FileOutputStream(filename);
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(res);
            osw.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Empty input returns false and keeps the current lists. Any other input clears them first, so
     * a JSON error partway through, such as a missing "search" array, leaves them empty or partly
     * filled. A missing "time" becomes an empty string.
     */
    private boolean parse(String res) throws JSONException {
        boolean ret = false;

        if (TextUtils.isEmpty(res)) {
            ret = false;
        } else {
            listBookname.clear();
            listAuthor.clear();
            listKeyword.clear();
            JSONObject rootJSONObject = new JSONObject(res);
            time = rootJSONObject.optString("time");
            JSONArray searchArray = rootJSONObject.getJSONArray("search");
            for (int i = 0; i < searchArray.length(); i++) {
                JSONObject classJsonObject = searchArray.getJSONObject(i);
                // The return value is ignored, so classes with an unmatched name are dropped
                // silently.
                parseClass(classJsonObject);
            }
            ret = true;
        }

        return ret;
    }

    private boolean parseClass(JSONObject classJsonObject) throws JSONException {
        String name = classJsonObject.optString("name");
        List<SearchWords> list = null;
        // Each class goes to a list by a substring of its name. The checks run in order, so a name
        // matching more than one goes to the first; a class that matches none is skipped.
        if (name.contains("书名")) {
            list = listBookname;
        } else if (name.contains("作者")) {
            list = listAuthor;
        } else if (name.contains("关键")) {
            list = listKeyword;
        } else {
            return false;
        }
        JSONArray childs = classJsonObject.optJSONArray("childs");
        for (int i = 0; i < childs.length(); i++) {
            JSONObject child = childs.getJSONObject(i);
            SearchWords searchWords = SearchWords.parse(child);
            list.add(searchWords);
        }
        return true;
    }
}
