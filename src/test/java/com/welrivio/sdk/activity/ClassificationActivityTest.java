package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.BookcityTabs.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ExtraBooks;

/** Three pages of categories; a category opens its book list, paged as the server pages it. */
@RunWith(RobolectricTestRunner.class)
public class ClassificationActivityTest {
	/** Second-level names, each followed by its grid of third-level names. */
	private static String page(ClassificationEntryActivity a, String content) {
		ViewGroup g = (ViewGroup) view(a, content);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof GridView)
				sb.append('[').append(names((GridView) c)).append(']');
			else
				sb.append(texts(c, "name"));
		}
		return sb.toString();
	}

	private static GridView grid(ClassificationEntryActivity a, String content, int index) {
		return (GridView) ((ViewGroup) view(a, content)).getChildAt(2 * index + 1);
	}

	private static void page(ClassificationDetailActivity list, String button, String toast) {
		ShadowToast.reset();
		view(list, button).performClick();
		idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoriesOpenTheirBookListsPagedLikeTheServer() {
		List<String> extra = ExtraBooks.add("322", "科普读物", "测试作者", 25);
		try {
			ClassificationEntryActivity tab = tab(open(), "radio_btn_class");
			waitFor(() -> ((ViewGroup) view(tab, "content3")).getChildCount() > 0);
			assertEquals("都市|[都市生活|官场职场|]玄幻仙侠|[仙侠修真|灵异悬疑|]科幻游戏|[科幻未来|网游竞技|]历史军事|[架空历史|]", page(tab, "content1"));
			assertEquals("古代言情|[古代言情|玄幻言情|]现代言情|[都市情感|青春校园|幻想奇缘|]", page(tab, "content2"));
			assertEquals("文学|[影视剧本|名著经典|悬疑推理|短篇小说|]生活|[生活休闲|励志成功|]科教|[教育|科普|]", page(tab, "content3"));
			view(tab, "traditional").performClick();
			assertEquals(2, ((ViewFlipper) view(tab, "viewflipper")).getDisplayedChild());

			GridView science = grid(tab, "content3", 2);
			science.performItemClick(row(science, 1), 1, 1);
			Intent intent = started(tab);
			assertEquals("322", intent.getStringExtra("id"));
			ClassificationDetailActivity list = (ClassificationDetailActivity) start(intent);
			ListView books = (ListView) view(list, "listview");
			waitFor(() -> books.getCount() == 20);
			assertEquals(View.VISIBLE, view(list, "bottom").getVisibility());
			Spinner spinner = (Spinner) view(list, "spinner_jump_to");
			assertEquals(2, spinner.getCount());
			assertEquals("1.少年科学课|", texts(row(books, 0), "name"));
			assertEquals("20.科普读物19|", texts(row(books, 19), "name"));
			page(list, "btn_prev_page", "已经是第一页了");

			view(list, "btn_next_page").performClick();
			waitFor(() -> books.getCount() == 6);
			assertEquals("1.科普读物20|2.科普读物21|3.科普读物22|4.科普读物23|5.科普读物24|6.科普读物25|", names(books));
			assertEquals(1, spinner.getSelectedItemPosition());
			page(list, "btn_next_page", "已经是最后一页了");
			view(list, "btn_prev_page").performClick();
			waitFor(() -> books.getCount() == 20);
			spinner.setSelection(1);
			waitFor(() -> books.getCount() == 6);
			click(books, 2);
			assertEquals("932222", started(list).getStringExtra("bid"));
		} finally {
			ExtraBooks.remove(extra);
		}
	}
}
