package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.BookcityTabs.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.welrivio.sdk.data.NewRankingListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ranking tab's lists open their rankings in the server's order; each tab keeps its scroll position. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h200dp")
public class RankingActivityTest {
	private static String ranking(RankingActivity tab, String list, int row, String name, String books) {
		click((ListView) view(tab, list), row);
		Intent intent = started(tab);
		assertEquals(name, intent.getStringExtra("name"));
		RankingDetailActivity detail = (RankingDetailActivity) start(intent);
		ListView rows = (ListView) view(detail, "listview");
		waitFor(() -> rows.getCount() > 0);
		assertEquals(books, names(rows));
		click(rows, 1);
		return started(detail).getStringExtra("bid");
	}

	@Test
	public void listsOpenRankingsInServerOrderAndTabsKeepTheirPositions() {
		RankingActivity tab = tab(open(), "radio_btn_ranking");
		assertEquals("1001", ranking(tab, "listview", 0, "男生总榜", "1.青锋问道|2.星河旅人|3.长夜诡事|4.都市夜行|"));
		view(tab, "girl").performClick();
		assertEquals("2002", ranking(tab, "listview2", 0, "女生总榜", "1.长安月下|2.青春不散场|"));
		view(tab, "traditional").performClick();
		assertEquals("3001", ranking(tab, "listview3", 0, "出版总榜", "1.少年科学课|2.山居笔记|"));

		// Scrolled boy and girl lists; the quanben list arrives while the girl tab is back.
		ListView boys = (ListView) view(tab, "listview"), girls = (ListView) view(tab, "listview2");
		view(tab, "boy").performClick();
		boys.setSelection(4);
		idle();
		view(tab, "girl").performClick();
		girls.setSelection(1);
		idle();
		view(tab, "quanben").performClick();
		view(tab, "girl").performClick();
		ListView quanben = (ListView) view(tab, "listview4");
		waitFor(() -> quanben.getCount() == 5);
		idle();
		assertEquals(1, girls.getFirstVisiblePosition());

		view(tab, "quanben").performClick();
		assertEquals("1.青锋问道|2.长安月下|3.长夜诡事|4.少年科学课|5.山居笔记|", names(quanben));
		click(quanben, 3);
		assertEquals("3002", started(tab).getStringExtra("bid"));
	}

	@Test
	public void twoRankingsRequestedTogetherAreKeptUnderTheirOwnNames() {
		String prefix = open().getString(com.evtetro.novel.R.string.new_rankings);
		NewRankingListManager manager = NewRankingListManager.instance();
		final int[] answers = { 0 };
		manager.setOnDownloader(result -> answers[0]++);
		manager.loadFromHttp("boys", prefix + "boys");
		manager.loadFromHttp("quanben", prefix + "quanben");
		waitFor(() -> answers[0] == 2);
		assertEquals(4, manager.getRankingList("boys", false).size());
		assertEquals(5, manager.getRankingList("quanben", false).size());
	}
}
