/*
 * Holds one search entry: a name, its child keywords, and the screen rectangles used to map a
 * touch point back to a keyword. parse builds the entry from JSON and adds one empty RectF per
 * keyword, so the two lists line up by index. Drawing code fills in the rectangles, either through
 * the setters or by changing the RectF objects in place. clickKeyword then reads them.
 */
package com.welrivio.sdk.data.search;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchWords {

	private String name = null;
	private List<String> keyword = null;
	private RectF nameRect = null;	// rect of drawing name
	private RectF totalRect = null; // rect of whole item
	private List<RectF> keywordRect = null;	// size of keyword list has to be same as keyword
	private RectF nameLineRect = null;	// rect of the line under name

	/**
	 * Returns the keyword whose rectangle, at the same index, is the first to contain the point;
	 * for example, a hit on keywordRect index 2 returns keyword index 2. A null totalRect skips
	 * the outer bounds check. Returns null when nothing matches.
	 */
	public String clickKeyword(float x, float y) {
		String v = null;
		if (keywordRect != null && (totalRect == null || totalRect.contains(x, y))) {
			for (int i = 0; i < keywordRect.size(); i++) {
				RectF rect = keywordRect.get(i);
				if (rect.contains(x, y)) {
					return keyword.get(i);
				}
			}
		}
		return v;
	}

	public String getName() {
		return name;
	}

	public List<String> getKeyword() {
		return keyword;
	}

	/**
	 * A missing "name" becomes an empty string, and a missing "childs" array leaves both lists
	 * empty rather than null. If any child is not a JSON object, the whole result is null.
	 */
	public static SearchWords parse(JSONObject obj) {
		SearchWords searchWords = new SearchWords();
		searchWords.name = obj.optString("name");

		JSONArray childs = obj.optJSONArray("childs");
		if (searchWords.keyword == null) {
			searchWords.keyword = new ArrayList<String>();
		}
		if (searchWords.keywordRect == null) {
			searchWords.keywordRect = new ArrayList<RectF>();
		}
		if (childs != null) {
			for (int i = 0; i < childs.length(); i++) {
				try {
					JSONObject child = childs.getJSONObject(i);
					searchWords.keyword.add(child.optString("name"));	// add keyword - string
					// The zero-sized RectF contains no point, so clicks miss this keyword until
					// its rectangle is laid out.
					searchWords.keywordRect.add(new RectF());	// add rect for drawing
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return searchWords;
	}

	public RectF getNameRect() {
		return nameRect;
	}

	public void setNameRect(RectF nameRect) {
		this.nameRect = nameRect;
	}

	public RectF getNameLineRect() {
		return nameLineRect;
	}

	public void setNameLineRect(RectF nameLineRect) {
		this.nameLineRect = nameLineRect;
	}

	public RectF getTotalRect() {
		return totalRect;
	}

	public void setTotalRect(RectF totalRect) {
		this.totalRect = totalRect;
	}

	public List<RectF> getKeywordRect() {
		return keywordRect;
	}

	public void setKeywordRect(List<RectF> keywordRect) {
		this.keywordRect = keywordRect;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKeyword(List<String> k) {
		this.keyword = k;
	}

}
