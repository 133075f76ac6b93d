/*
 * Reads every asset in the parser folder once into memory as lines, keyed by asset path, behind
 * one shared instance. The first instance call needs a non-null AssetManager, since later callers
 * such as HtmlParser pass null and get the stored object; with no instance yet, null yields null.
 * Loading runs in the constructor, and destroy only drops the reference, so the next instance call
 * reloads.
 */
package com.welrivio.sdk.util;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AssetParserContentManager
{
	private AssetManager assetManager;
	private Map<String, List<String>> content;
	private  static AssetParserContentManager _instance = null; 
	
	public static AssetParserContentManager instance(AssetManager am)
	{
		if ((am == null) && (_instance == null))
			return null;
		
		if (_instance == null)
			_instance = new AssetParserContentManager(am);
		return _instance;
	}
	public static void destroy()
	{
		_instance = null;
	}
	
	private AssetParserContentManager(AssetManager amMgt)
	{
		assetManager = amMgt;
		content = new HashMap<String, List<String>>();
		loadAll();
	}
	
	public List<String> getAssetContent(String filename)
	{
		// The key is the full asset path, parser plus separator plus file name; the result is null
		// when that file was absent or failed to read.
		return content.get(filename);
	}
	
	public void loadAll()
	{
		try
		{
			String[] flist = assetManager.list("parser");
			if (flist == null)
				return;
			
			for (int i=0; i<flist.length; ++i)
			{
				load("parser" + File.separator + flist[i], "UTF-8");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void load(String filename, String encoding)
	{
		List<String> ans = new LinkedList<String>();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		try
		{
			inputStream = assetManager.open(filename);
			inputStreamReader = new InputStreamReader(inputStream, encoding);
			reader = new BufferedReader(inputStreamReader);
			String temp = null;
			while ((temp = reader.readLine()) != null)
			{
				ans.add(temp);
			}
			reader.close();
			inputStream.close();
			// Stored only after the last line is read, so a failed read leaves no partial entry.
			content.put(filename, ans);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
				else if (inputStream != null)
					inputStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
