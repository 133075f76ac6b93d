package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.SdkScreens.click;
import static com.welrivio.sdk.activity.SdkScreens.follow;
import static com.welrivio.sdk.activity.SdkScreens.text;
import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtetro.novel.R;
import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.demo.Bookshelf;

/** Book detail, opened from the SDK shelf as Iqiyoo.startDetailActivity does. */
public class DetailActivityTest extends ShelfScreenBase {

	private DetailActivity openDetail(String bid) {
		Iqiyoo.startDetailActivity(shelf.get(), bid);
		final DetailActivity a = follow(shelf.get(), DetailActivity.class);
		waitFor(() -> a.isFinishing() || a.findViewById(R.id.viewflipper) != null);
		return a;
	}

	@Test
	public void showsTheBookFromTheServerAndLinksItsRelatedBooksAndAuthor() {
		final DetailActivity a = openDetail("1001");
		assertEquals("星河旅人", text(a, R.id.name));
		assertEquals("林远舟", text(a, R.id.author));
		assertEquals("352000 共12章", text(a, R.id.word));
		assertTrue(text(a, R.id.introduction).startsWith("货运飞船的驾驶员"));
		ImageView status = (ImageView) a.findViewById(R.id.status);
		assertEquals(R.drawable.iqiyoo_status_lianzai, shadowOf(status.getDrawable()).getCreatedFromResId());
		waitFor(() -> ((ImageView) a.findViewById(R.id.cover)).getDrawable() != null);

		final LinearLayout intro = (LinearLayout) a.findViewById(R.id.ll_introduction);
		waitFor(() -> intro.getChildCount() > 3);
		intro.getChildAt(3).performClick();
		Intent related = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DetailActivity.class.getName(), related.getComponent().getClassName());
		assertTrue(related.getStringExtra("bid").matches("1\\d\\d\\d") && !"1001".equals(related.getStringExtra("bid")));

		click(a, R.id.author);
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("林远舟", search.getStringExtra("author"));
	}

	@Test
	public void aBookThatFailsToLoadSaysSoAndCloses() {
		DetailActivity a = openDetail("9999");
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addsToTheShelfOnceAndReadsFromTheFirstChapter() {
		DetailActivity a = openDetail("1002"), b = openDetail("1002");
		click(a, R.id.btn_read);
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("1002", read.getStringExtra("bid"));
		assertEquals("100201", read.getStringExtra("cid"));

		click(a, R.id.btn_add_bookshelf);
		assertEquals(a.getString(R.string.cmbook_add_to_bookself), ShadowToast.getTextOfLatestToast());
		assertTrue(Bookshelf.instance().contains("1002"));
		assertEquals(View.GONE, a.findViewById(R.id.addShelf).getVisibility());
		assertEquals(a.getString(R.string.view_book), text(a, R.id.btn_read));

		click(b, R.id.btn_add_bookshelf);
		assertEquals(b.getString(R.string.cmbook_is_exits), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Bookshelf.instance().size());
		assertNotNull(Bookshelf.instance().getItem(0));
	}
}
