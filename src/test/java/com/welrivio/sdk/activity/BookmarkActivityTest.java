package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.SdkScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetro.novel.R;
import com.welrivio.sdk.BookHelper;

/** Bookmarks, opened with the extras ReaderActivity.showBookmark sends. */
public class BookmarkActivityTest extends ShelfScreenBase {

	@Before
	public void setUp() {
		BookHelper.makeBookDir("1001");
	}

	private BookmarkActivity open(String cid, int position, String chapterName) {
		Intent intent = new Intent(shelf.get(), BookmarkActivity.class);
		intent.putExtra("bookName", "星河旅人");
		intent.putExtra("bid", "1001");
		intent.putExtra("cid", cid);
		intent.putExtra("position", position);
		intent.putExtra("chapterName", chapterName);
		return Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
	}

	private static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listview_bookmark);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void addListJumpAndDeleteForGood() {
		click(open("100101", 120, "第一章 求救信号"), R.id.add_bookmark);
		BookmarkActivity a = open("100102", 35, "第二章 改变航线");
		click(a, R.id.add_bookmark);
		ListView list = list(a);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("第二章 改变航线", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

		click(a, R.id.btn_bookcity); // edit mode shows the delete marks
		list = list(a);
		View delete = list.getChildAt(1).findViewById(R.id.delete_bookmark);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(1, list.getAdapter().getCount());

		BookmarkActivity again = open("100103", 0, "第三章 废弃空间站");
		list = list(again);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("100102", shadowOf(again).getResultIntent().getStringExtra("cid"));
		assertEquals(35, shadowOf(again).getResultIntent().getIntExtra("position", -1));
		assertTrue(again.isFinishing());
	}
}
