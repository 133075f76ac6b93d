package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.SdkScreens.click;
import static com.welrivio.sdk.activity.SdkScreens.follow;
import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtetro.novel.R;
import com.welrivio.sdk.Iqiyoo;

/** Chapter directory: on the detail page, the paged directory, and for the reader. */
public class DirectoryActivityTest extends ShelfScreenBase {

	private static ListView loadedList(Activity d) {
		final ListView list = (ListView) d.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void detailListsChaptersAndMoreOpensThePagedDirectory() {
		Iqiyoo.startDetailActivity(shelf.get(), "1001");
		final DetailActivity a = follow(shelf.get(), DetailActivity.class);
		waitFor(() -> a.findViewById(R.id.btn_directory) != null);
		click(a, R.id.btn_directory);
		final LinearLayout dir = (LinearLayout) a.findViewById(R.id.ll_directory);
		waitFor(() -> dir.getChildCount() > 1);
		// the first ten chapters, each with its divider, then "more"
		assertEquals(21, dir.getChildCount());
		assertEquals("第二章 改变航线", ((TextView) dir.getChildAt(2)).getText().toString());
		assertEquals("第10章 航行日志", ((TextView) dir.getChildAt(18)).getText().toString());
		dir.getChildAt(2).performClick();
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("100102", read.getStringExtra("cid"));

		dir.getChildAt(20).performClick();
		DirectoryActivity d = follow(a, DirectoryActivity.class);
		final ListView list = loadedList(d);
		assertEquals(10, list.getAdapter().getCount());
		Spinner pages = (Spinner) d.findViewById(R.id.spinner_jump_to);
		assertEquals(2, pages.getCount());
		click(d, R.id.btn_prev_page);
		assertEquals(d.getString(R.string.already_first_page), ShadowToast.getTextOfLatestToast());
		click(d, R.id.btn_next_page); // page 2: the last two chapters
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(1, pages.getSelectedItemPosition());
		click(d, R.id.btn_next_page);
		assertEquals(d.getString(R.string.already_last_page), ShadowToast.getTextOfLatestToast());
		click(d, R.id.btn_prev_page);
		waitFor(() -> list.getAdapter().getCount() == 10);
		assertEquals(0, pages.getSelectedItemPosition());
		pages.setSelection(1); // the page spinner
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		read = shadowOf(d).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("1001", read.getStringExtra("bid"));
		assertEquals("100112", read.getStringExtra("cid"));
		assertTrue(d.isFinishing());
	}

	@Test
	public void fromTheReaderItReturnsTheChosenChapterAndOnlyBackCloses() {
		Intent intent = new Intent(shelf.get(), DirectoryActivity.class);
		intent.putExtra("bid", "1002");
		intent.putExtra("cid", "100201");
		DirectoryActivity d = Robolectric.buildActivity(DirectoryActivity.class, intent).setup().get();
		ListView list = loadedList(d);

		d.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(d.isFinishing());

		shadowOf(list).performItemClick(2);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals("100203", shadowOf(d).getResultIntent().getStringExtra("cid"));
		assertEquals("第三章 外门弟子", shadowOf(d).getResultIntent().getStringExtra("name"));
		assertTrue(d.isFinishing());
	}
}
