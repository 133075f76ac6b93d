/*
 * Represents a readable chapter: its position, name, neighbouring chapter ids and text. It is
 * filled from a WML page through the "chapter_page" parser or from JSON, and each path turns
 * markup into plain text with CRLF breaks. save writes the fields as JSON to
 * <root>/<bid>/<cid>.iqi, and load reads that file back through parseData, so the cache uses the
 * same keys as the server data. A chapter is valid once it has content.
 */
package com.welrivio.sdk.chapter;

import android.text.TextUtils;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.util.ByteUrl;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ContentChapter extends Chapter
{
    private final static String TAG = "ContentChapter";

    private int index;

    private String name;

    private String prevCid, nextCid;

    private String content;

    public ContentChapter()
    {
        super();
        setIndex(0);
        setName(null);
        content = null;
        prevCid = null;
        nextCid = null;
    }

    /**
     * Uses the keys that parseData reads, so a saved file loads back unchanged; null fields are
     * left out, and a JSON failure gives null.
     */
    private String toJsonString()
    {
        String writeString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chapterSort", index);
            if (name != null) {
                jsonObject.put("name", name);
            }
            if (prevCid != null) {
                jsonObject.put("preChapterId", prevCid);
            }
            if (nextCid != null) {
                jsonObject.put("nextChapterId", nextCid);
            }
            if (content != null) {
                jsonObject.put("content", content);
            }
            writeString = jsonObject.toString();
        } catch (Exception e1) {
            e1.printStackTrace();

            Log.i(TAG, "save() JSONException");
        }
        return writeString;
    }

    /**
     * Writes nothing when content is null or empty; bid and cid must already be set because they
     * form the path.
     */
    public boolean save()
    {
        boolean result = false;
        if (!TextUtils.isEmpty(content)) {
            String writeString = toJsonString();
            if (writeString != null) {
                BookHelper.makeBookDir(bid);
                OutputStream os = null;
                try {
                    os = new FileOutputStream(Configure.getRootdir() + File.separator + bid + File.separator + cid
                            + ".iqi");
                    // Uses the platform default charset, the same one FileReader uses in load.
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    osw.write(writeString);
                    // Closing the writer flushes its buffered characters; closing only the stream
                    // could lose them.
                    osw.close();
                    os.close();
                    result = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (os != null) {
                        try {
                            os.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false when the file is missing, unreadable or empty; otherwise the result of
     * parseData.
     */
    public boolean load()
    {
        boolean result = false;
        String filename = Configure.getRootdir() + File.separator + bid + File.separator + cid + ".iqi";
        String s, res = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filename));
            while ((s = in.readLine()) != null) {
                // Each line gets a newline back; the extra trailing newline does not affect JSON
                // parsing.
                res += s + "\n";
            }
            in.close();
        } catch (Exception e) {
            Log.i(TAG, "load(): IOException");
            return result;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        if (TextUtils.isEmpty(res)) {
            Log.i(TAG, "load(): file is empty");
        }
        else {
            result = parseData(res);
        }
        return result;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getPrevCid()
    {
        return prevCid;
    }

    public void setPrevCid(String prevCid)
    {
        this.prevCid = prevCid;
    }

    public String getNextCid()
    {
        return nextCid;
    }

    public void setNextCid(String nextCid)
    {
        this.nextCid = nextCid;
    }

    public boolean parseWap(String wapContent)
    {
        // Content, previous id and next id are all extracted; success depends only on whether
        // content was found.
        htmlParser = ParserManager.instance(null).getParser("chapter_page");
        parseContent(wapContent);
        parsePrevCid(wapContent);
        parseNextCid(wapContent);
        return valid();
    }

    private void parseNextCid(String wapContent)
    {
        String url = htmlParser.parse("next url", wapContent);
        if (url != null) {
            // Unescapes &amp; so the query splits into its parameters before cid is read.
            url = url.replaceAll("&amp;", "&");
            // Site-relative links get a fixed host prefix before ByteUrl.parseValue reads the cid
            // parameter.
            if (url.startsWith("/")) {
                url = "http://wap.cmread.com" + url;
            }
            nextCid = ByteUrl.parseValue(url, "cid");
            Log.i(TAG, "parseNextCid(): " + nextCid);
        }
    }

    public boolean valid()
    {
        return content != null;
    }

    private void parsePrevCid(String wapContent)
    {
        String url = htmlParser.parse("prev url", wapContent);
        if (url != null) {
            url = url.replaceAll("&amp;", "&");
            if (url.startsWith("/")) {
                url = "http://wap.cmread.com" + url;
            }
            prevCid = ByteUrl.parseValue(url, "cid");
            Log.i(TAG, "parsePrevCid(): " + prevCid);
        }
    }

    /**
     * For example, "<br/>a&nbsp;b<br>c" loses its leading 5-character break, and "a&nbsp;b<br>c"
     * then becomes "a b\r\nc" before the space replacement.
     */
    private void parseContent(String wapContent)
    {
        content = htmlParser.parse("content for wml", wapContent);
        if (content != null) {
            if (content.startsWith("<br/>")) {
                content = content.substring(5);
            }
            content = content.replaceAll("&nbsp;", " ");
            content = content.replaceAll("&quot;", "\"");
            content = content.replaceAll("&lt;", "<");
            content = content.replaceAll("&gt;", ">");
            byte[] blank = new byte[] { -29, -128, -128 }; // U+3000 ideographic space
            String blankStr = null;
            try {
                blankStr = new String(blank, "utf8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Breaks become CRLF before the space replacement. Spaces, including those from
            // &nbsp;, are then replaced.
            content = content.replaceAll("<br/>", "\r\n");
            content = content.replaceAll("<br>", "\r\n");
            content = content.replaceAll(" ", blankStr);
        }
    }

    /**
     * Data that is empty or contains an XML declaration skips JSON parsing and leaves the fields
     * as they were; the method returns false only when parsing throws.
     */
    public boolean parseData(String data)
    {
        boolean result = false;
        JSONObject jsonObj;

        try {
            if (!TextUtils.isEmpty(data) && !data.contains("<?xml")) {
                jsonObj = new JSONObject(data);
                String chapterSort = jsonObj.optString("chapterSort");
                if (TextUtils.isEmpty(chapterSort)) {
                    setIndex(0);
                }
                else {
                    // Whitespace and thousands commas are removed, so " 1,024" becomes 1024;
                    // non-numeric text throws and the method returns false.
                    int cs = Integer.parseInt(chapterSort.trim().replaceAll(",", ""));
                    setIndex(cs);
                }
                setName(jsonObj.optString("name"));
                // optString gives "" for missing keys, so after JSON parsing these fields are
                // never null.
                content = jsonObj.optString("content");
                prevCid = jsonObj.optString("preChapterId");
                nextCid = jsonObj.optString("nextChapterId");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        if (content != null) {
            byte[] blank2 = new byte[] { -29, -128, -128, -29, -128, -128 };
            String blankStr2 = null;
            try {
                blankStr2 = new String(blank2, "utf8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The four-entity run must be replaced before single &nbsp;, which would otherwise
            // consume it.
            content = content.replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;", blankStr2);
            content = content.replaceAll("&nbsp;", " ");
            // Opening p and span tags are removed with any attributes, and each closing p becomes
            // CRLF followed by blankStr2. For example, "<p class=x>Hi&nbsp;there</p>" becomes "Hi
            // there\r\n" followed by blankStr2.
            content = content.replaceAll("<p[^>]*>", "");
            content = content.replaceAll("</p>", "\r\n" + blankStr2);
            content = content.replaceAll("<span[^>]*>", "");
            content = content.replaceAll("</span>", "");
            content = content.replaceAll("<br/>", "\r\n");
            content = content.replaceAll("<br>", "\r\n");
        }
        return true;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }
}
