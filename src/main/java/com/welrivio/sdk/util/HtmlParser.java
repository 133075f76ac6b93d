/*
 * Extracts values from HTML text through named chains of cut operations loaded from a rule file.
 * The rules come from the file under the configured root directory if it can be read, or else from
 * the asset of the same name; an asset with a higher version number replaces the file's rules.
 * parse runs the operations for one label in order, each cutting the previous result before or
 * after a marker.
 */
package com.welrivio.sdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HtmlParser {
	/**
	 * One rule line, with the flags before the first colon and the marker after it.
	 */
	private class Operate
	{
		private String attribute;
		private String find;
		private List<String> findList = null;
		private boolean l;
		private boolean b;
		private boolean o;

		public Operate(String item)
		{
			int index = item.indexOf(":");
			if (index == -1)
			{
				attribute = null;
				find = null;
			}
			else
			{
				attribute = item.substring(0, index);
				find = item.substring(index+1);
				parseAttribute();
				parseFind();
			}
		}
		
		private void parseFind()
		{
			// Alternatives are separated by the literal text [<or>], so "a[<or>]b" gives the list
			// a, b; with a single part, findList stays null and find is used as it is.
			String[] splits = find.split("\\[<or>\\]");
			if (splits.length == 0 || splits.length == 1)
				return;
			
			findList = new LinkedList<String>();
			for (int i=0; i<splits.length; ++i)
			{
				findList.add(splits[i]);
			}
		}
		
		// l: search last occurrence, b: keep text after the match, o: keep input when nothing is found
		private void parseAttribute()
		{
			l = attribute.contains("l");
			b = attribute.contains("b");
			o = attribute.contains("o");
		}
		
		// return null if failed.
		public String parse(String orig)
		{
			int index = -1;
			int findLen = 0;
			if (findList != null)
			{
				Iterator<String> ite = findList.iterator();
				while (ite.hasNext())
				{
					String tmp = ite.next();
					
					if (l)
						index = orig.lastIndexOf(tmp);
					else
						index = orig.indexOf(tmp);
					
					if (index == -1)
						continue;
					
					findLen = tmp.length();
					break;
				}
			}
			else
			{
				if (l)
					index = orig.lastIndexOf(find);
				else
					index = orig.indexOf(find);
				findLen = find.length();
			}
			
			// With flag b and the marker "<p>", "x<p>y" becomes "y", and without b it becomes "x";
			// when the marker is missing, the result is null unless o keeps the input. When there
			// are alternatives, the first one found in list order sets index and findLen.
			if (index == -1)
			{
				if (!o)
					orig = null;
			}
			else
			{
				if (b)
					orig = orig.substring(index+findLen);
				else
					orig = orig.substring(0, index);
			}
			
			return orig;
		}
	}
	
	private String filename;
	private Map<String, List<Operate>> parser;
	private int version = 0;
	
	public HtmlParser(String filename)
	{
		this.filename = filename;
		parser = new HashMap<String, List<Operate>>();
		load();
	}
	
	public String parse(String label, String original)
	{
		List<Operate> list = parser.get(label);
		if (list == null)
			return null;
		
		String ans = original;
		String tmp = null;
		Iterator<Operate> ite = list.iterator();
		// A null or empty result ends the chain and is returned; an unknown label gives null.
		while (ite.hasNext() && ans != null && ans.length() > 0)
		{
			Operate opt = ite.next();
			tmp = opt.parse(ans);
			ans = tmp;
		}
		
		return ans;
	}
	
	private void load()
	{
		if (!loadFromFile())
			loadFromAssets();
		else
		{
			int assetVersion = getAssetsParserVersion();
			// The asset version is read without changing version, so the file's rules stay unless
			// the asset is strictly newer.
			if (assetVersion > version)
			{
				parser.clear();
				loadFromAssets();
			}
		}
	}
	
	private boolean parseVersion(String line)
	{
		boolean good = false;
		int index = line.indexOf(":");
		if (index != -1)
		{
			String verStr = line.substring(index+1);
			verStr = verStr.trim();
			try
			{
				version = Integer.parseInt(verStr);
				good = true;
			}
			catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
		}
		return good;
	}
	
	private void loadFromList(List<String> content)
	{
		String tmp = null;
		List<Operate> operList = null;
		boolean waitConfigLabel = true;
		String label = null;
		Iterator<String> ite = content.iterator();
		if (!ite.hasNext())
			return;
		
		tmp = ite.next();
		// The first line carries the version after a colon; if it cannot be parsed, the previous
		// version is kept.
		parseVersion(tmp); 
		while (ite.hasNext())
		{
			tmp = ite.next();
			if (tmp.startsWith("#end"))
				return;
			
			if (waitConfigLabel)
			{
				waitConfigLabel = false;
				label = tmp.trim();
				operList = new LinkedList<Operate>();
			}
			else
			{
				// A blank line stores the current label's list; a label still open when the
				// content ends or reaches #end is not stored.
				if (tmp.length() == 0)
				{
					parser.put(label, operList);
					waitConfigLabel = true;
				}
				else
				{
					Operate opt = new Operate(tmp);
					operList.add(opt);
				}
			}
		}
	}
	
	private int getAssetsParserVersion()
	{
		// Returns the current version when the asset is absent, 1 when it is empty, and otherwise
		// the number on its first line.
		int ans = 1;
		String assetFile = "parser"  + File.separator + filename;
		List<String> content = AssetParserContentManager.instance(null).getAssetContent(assetFile);
		if (content == null)
			return version;
		Iterator<String> ite = content.iterator();
		if (!ite.hasNext())
			return ans;
		
		String tmp = ite.next();
		int oldVersion = version;
		parseVersion(tmp); 
		ans = version;
		version = oldVersion;
		return ans;
	}
	
	private void loadFromAssets()
	{
		String assetFile = "parser"  + File.separator + filename;
		List<String> content = AssetParserContentManager.instance(null).getAssetContent(assetFile);
		if (content != null)
			loadFromList(content);
	}
	
	private boolean loadFromFile()
    {
		BufferedReader reader = null;
    	List<String> content = new LinkedList<String>();
    	try
    	{
    		String filepath = Configure.getRootdir() + File.separator + "parser" + File.separator + filename;
    		reader = new BufferedReader(new FileReader(filepath));
    		String tmp = null;
    		while ((tmp = reader.readLine()) != null)
    		{
    			content.add(tmp);
    		}
    		reader.close();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		if (reader != null)
    			try { reader.close(); } catch (Exception ex) { }
    		// False on any read error, such as a missing file or an unset root directory, makes
    		// load fall back to the assets.
    		return false;
    	}
    	
    	loadFromList(content);
    	return true;
    }
	
	public int getVersion()
	{
		return version;
	}
}
