package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.BookcityTabs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.sdk.data.search.SearchWords;
import com.welrivio.sdk.data.search.SearchwordManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.ExtraBooks;

/** The keyword cloud from the server, searches by name, author and keyword paged by ten, no match, empty word. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp-mdpi")
public class SearchActivityTest {
	private static void touch(View v, float x, float y, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	private static String search(SearchActivity s, String radio, String word) {
		view(s, radio).performClick();
		((EditText) view(s, "word")).setText(word);
		ShadowToast.reset();
		view(s, "btn_search").performClick();
		ListView list = (ListView) view(s, "listview");
		waitFor(() -> ShadowToast.getLatestToast() != null || view(s, "search_result").getVisibility() == View.VISIBLE);
		return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : names(list);
	}

	@Test
	public void cloudAndSearchesByNameAuthorKeywordPagedByTen() {
		List<String> extra = ExtraBooks.add("322", "测试读物", "测试作者", 12);
		try {
			SearchActivity s = tab(open(), "radio_btn_search");
			View cloud = view(s, "search_words");
			waitFor(() -> SearchwordManager.instance().getBooknameList() != null && cloud.getHeight() > 0);
			SearchWords names = SearchwordManager.instance().getBooknameList().get(0);
			assertEquals("青锋问道", names.getKeyword().get(0));
			RectF r = names.getKeywordRect().get(0);
			touch(cloud, r.centerX(), r.centerY(), r.centerX(), r.centerY());
			ListView list = (ListView) view(s, "listview");
			waitFor(() -> view(s, "search_result").getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, view(s, "scroll").getVisibility());
			assertEquals("1.青锋问道|", names(list));
			assertEquals("共1条结果", ((TextView) view(s, "search_count")).getText().toString());
			click(list, 0);
			assertEquals("1002", started(s).getStringExtra("bid"));

			assertEquals("1.青锋问道|", search(s, "radiobtn_author", "白石"));
			assertEquals("1.长夜诡事|", search(s, "radiobtn_keyword", "悬疑"));
			assertEquals("没有搜索到相关书籍", search(s, "radiobtn_name", "不存在的书"));
			assertEquals("请输入搜索关键字", search(s, "radiobtn_name", ""));

			// Ten a page, with the footer while more pages follow; tapping the footer opens nothing.
			search(s, "radiobtn_author", "测试作者");
			assertEquals(11, list.getCount());
			assertEquals("共12条结果", ((TextView) view(s, "search_count")).getText().toString());
			assertEquals("共1章|", texts(row(list, 0), "words")); // finished, no update time
			list.setSelection(9);
			idle();
			View footer = list.getChildAt(10 - list.getFirstVisiblePosition());
			touch(list, 50, footer.getTop() + footer.getHeight() / 2f, 50, footer.getTop() + footer.getHeight() / 2f);
			assertNull(started(s));
			touch(list, 50, 300, 50, 100);
			waitFor(() -> list.getCount() == 12);
			assertEquals("11.测试读物11|", texts(row(list, 10), "name"));
			assertEquals(0, list.getFooterViewsCount());
		} finally {
			ExtraBooks.remove(extra);
		}
	}

	@Test
	public void aCachedWordClassOfAnotherNameIsSkipped() throws Exception {
		open();
		java.io.File root = new java.io.File(com.welrivio.sdk.util.Configure.getRootdir());
		root.mkdirs();
		java.io.FileWriter cached = new java.io.FileWriter(new java.io.File(root, "keywords.json"));
		cached.write("{\"time\":\"1\",\"search\":["
				+ "{\"name\":\"书名\",\"childs\":[{\"name\":\"热门书名\",\"childs\":[{\"name\":\"甲书\"}]}]},"
				+ "{\"name\":\"热门\",\"childs\":[{\"name\":\"热门\",\"childs\":[{\"name\":\"乙书\"}]}]},"
				+ "{\"name\":\"作者\",\"childs\":[{\"name\":\"热门作者\",\"childs\":[{\"name\":\"丙\"}]}]}]}");
		cached.close();
		assertTrue(SearchwordManager.instance().loadFromLocal());
		assertEquals("丙", SearchwordManager.instance().getAuthorList().get(0).getKeyword().get(0));
	}
}
