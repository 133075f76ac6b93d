package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.BookcityTabs.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BookServer;

/** With the server stopped each tab shows its retry panel; retry works once the server is back. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRetryTest {
	private static void failsThenRetries(android.app.Activity tab, String panel, Runnable back) {
		waitFor(() -> view(tab, panel).getVisibility() == View.VISIBLE);
		BookServer.start();
		view(tab, "retry").performClick();
		back.run();
		assertEquals(View.GONE, view(tab, panel).getVisibility());
	}

	@Test
	public void eachTabShowsRetryWhileTheServerIsDown() {
		BookcityActivity city = open();
		BookServer.stop();
		try {
			RecommendationActivity rec = tab(city, "radio_btn_choice");
			failsThenRetries(rec, "retry_layout", () -> waitFor(() -> ((ViewGroup) view(rec, "subjects")).getChildCount() == 5));

			BookServer.stop();
			RankingActivity rank = tab(city, "radio_btn_ranking");
			view(rank, "quanben").performClick();
			ListView quanben = (ListView) view(rank, "listview4");
			failsThenRetries(rank, "retry_layout", () -> waitFor(() -> quanben.getCount() == 5));

			// Neither the server nor a saved copy has the categories: retry, not an endless loop.
			BookServer.stop();
			ClassificationEntryActivity cls = tab(city, "radio_btn_class");
			failsThenRetries(cls, "ll_retry", () -> waitFor(() -> ((ViewGroup) view(cls, "content1")).getChildCount() == 8));

			BookServer.stop();
			SearchActivity search = tab(city, "radio_btn_search");
			((android.widget.EditText) view(search, "word")).setText("青锋问道");
			view(search, "btn_search").performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals("没有搜索到相关书籍", ShadowToast.getTextOfLatestToast());
			BookServer.start();
			view(search, "btn_search").performClick();
			waitFor(() -> view(search, "search_result").getVisibility() == View.VISIBLE);
			assertEquals("1.青锋问道|", names((ListView) view(search, "listview")));
		} finally {
			BookServer.start();
		}
	}
}
