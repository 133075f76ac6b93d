/*
 * Owns one HtmlParser per known page type and keeps their rule files current through the
 * ParamManager exchange, acting as a ServerParam. getClientParam reports name:version pairs to the
 * server; parseResult takes the reply, writes each rule file in it under the root directory's
 * parser folder, and rebuilds the matching parser from that file. The parser map is static and
 * shared and is filled when the singleton is built with a non-null context; destroy empties it and
 * drops the instance.
 */
package com.welrivio.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.welrivio.sdk.interf.ServerParam;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

public class ParserManager implements ServerParam
{
	private static final String TAG = "ParserManager";
	
	public static final String INDEX_PAGE_PARSER = "index_page"; //目录页	
	public static final String COMMENT_PAGE_PARSER = "comment_page";
	public static final String CHAPTER_PAGE_PARSER = "chapter_page"; //章节内容
	public static final String REGISTER_PARSER = "register";
	public static final String MY_SPACE_PARSER = "my_space";
	public static final String YUEDUHUI_PARSER = "yueduhui";//约读会
	public static final String MONTHLY_PARSER = "monthly";//包月
	public static final String DIRECTORY_PARSER = "directory";
	public static final String LOGIN_PARSER = "login"; // 登录
	
	public static final String READ_RECORD_PARSER = "order_record";//读物记录
	
	
	private static ParserManager _instance = null;
	
	private String[] parserNames = {
		INDEX_PAGE_PARSER,COMMENT_PAGE_PARSER,
		CHAPTER_PAGE_PARSER, REGISTER_PARSER, MY_SPACE_PARSER, YUEDUHUI_PARSER,
		MONTHLY_PARSER,DIRECTORY_PARSER,LOGIN_PARSER,READ_RECORD_PARSER
	};
	/**
	 * Keyed by the names in parserNames; each parser reads the file with that name plus .txt.
	 */
	private static Map<String, HtmlParser> parsers = null;
	
	public static ParserManager instance(Context context)
	{
		if (_instance == null)
		{
			_instance = new ParserManager(context);
		}
		
		return _instance;
	}
	
	public static void destroy()
	{
		if (_instance != null)
		{
			if (parsers != null)
				parsers.clear();
			
			_instance = null;
		}
	}
	
	private ParserManager(Context context)
	{
		Log.i(TAG, "ParserManager" + context);
		if (context != null)
			load(context);
	}
	
	/**
	 * The context is not used; the rules come from the root directory or from the assets through
	 * HtmlParser.
	 */
	public void load(Context context)
	{
		loadFromLocal();
	}
	
	private void processParserFromServer(String result)
	{
		makeLocalParserDir();
		
		int index = 0;
		while (true)
		{
			// The reply is cut after each line that contains #end of file, so each chunk is one
			// file: its first line is the name and the rest is its rules. Text after the last
			// marker line is dropped, while a final marker with no trailing newline is handled
			// after the loop.
			index = result.indexOf("#end of file");
			if (index == -1)
				return;
			
			index = result.indexOf("\n", index);
			if (index == -1)
				break;
			
			processSingleParser(result.substring(0, index));
			result = result.substring(index+1);
		}
		
		processSingleParser(result);
	}
	
	private void processSingleParser(String result)
	{
		int index = result.indexOf("\n");
		if (index != -1)
		{
			String filename = result.substring(0, index);
			writeToLocal(filename, result.substring(index+1));
			Log.i(TAG, "processSingleParser(): " + filename);
			// The part before the first dot names the parser, so index_page.txt reloads
			// index_page; names not already in the map are written to disk but not loaded.
			index = filename.indexOf(".");
			if (index != -1)
			{
				String parserName = filename.substring(0, index);
				reloadFromFile(parserName);
			}
		}
	}
	
	private void reloadFromFile(String filename)
	{
		Log.i(TAG, "reloadFromFile(): " + filename);
		if (!parsers.containsKey(filename))
		{
			Log.i(TAG, "reloadFromFile(): no parser exists!");
			return;
		}
		
		parsers.remove(filename);
		// The new HtmlParser reads the file just written, or the assets when they hold a higher
		// version.
		parsers.put(filename, new HtmlParser(filename + ".txt"));
	}
	
	//建parser目录
	private void makeLocalParserDir()
	{
		File file = new File(Configure.getRootdir() + File.separator + "parser");
		if (!file.exists())
			file.mkdir();
	}
	
	private void writeToLocal(String filename, String content)
	{
		Log.i(TAG, "writeToLocal(): " + filename);
		String dir = Configure.getRootdir() + File.separator + "parser";
		File f = new File(dir);
		if (!f.exists())
			f.mkdirs();
		
		try
		{
			// keep only the last path element so the file stays inside the parser directory
			String filename2 = new File(filename.replaceAll(":", "")).getName();
			String filepath = dir + File.separator + filename2;
			BufferedWriter writer = new BufferedWriter(new FileWriter(filepath));
			try
			{
				writer.write(content);
			}
			finally
			{
				writer.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadFromLocal()
	{
		parsers = new HashMap<String, HtmlParser>();
		
		for (int i=0; i<parserNames.length; ++i)
		{
			parsers.put(parserNames[i], new HtmlParser(parserNames[i]+".txt"));
		}
	}
	
	public HtmlParser getParser(String tag)
	{
		return parsers.get(tag);
	}

	@Override
	public String getClientParam() {
		Log.i(TAG, "getClientParam()");
		String ans = "";
		for (int i=0; i<parserNames.length; ++i)
		{
			HtmlParser parser = parsers.get(parserNames[i]);
			if (parser == null)
				continue;
			
			int version = parser.getVersion();
			// The output is name:version pairs joined by commas, for example
			// index_page:2,comment_page:1; a name with no parser is skipped.
			if (i>0)
				ans += ",";
			ans += parserNames[i] + ":" + String.valueOf(version);
		}
		
		return ans;
	}

	@Override
	public void parseResult(String result) {
		Log.i(TAG, "parseResult(): " + result);
		if (!TextUtils.isEmpty(result))
			processParserFromServer(result);
	}
}
