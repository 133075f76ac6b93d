package com.welrivio.sdk.demo;

import static com.welrivio.sdk.demo.ShelfSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtetro.novel.R;
import com.welrivio.sdk.activity.BookcityActivity;
import com.welrivio.sdk.activity.ReadRecordActivity;

/** The shelf's option menu (MENU key): night mode for every SDK screen, read record. */
@RunWith(RobolectricTestRunner.class)
public class ShelfOptionMenuTest {

	private static boolean dimmed(Activity a) {
		WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.getContext() == a && v.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) v.getBackground()).getColor() == 0x80000000)
				return true;
		}
		return false;
	}

	private static View menu(BookshelfActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void nightModeDimsSdkScreensAndBack() throws Exception {
		ActivityController<BookshelfActivity> c = Robolectric.buildActivity(BookshelfActivity.class).setup();
		BookshelfActivity a = c.get();
		assertFalse(dimmed(a));
		View pop = menu(a);
		TextView label = (TextView) pop.findViewById(R.id.tv_night_mode);
		assertEquals(a.getString(R.string.reader_option_night), label.getText().toString());
		pop.findViewById(R.id.night_mode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dimmed(a));
		assertEquals(a.getString(R.string.reader_option_normal), label.getText().toString());

		ActivityController<BookcityActivity> city = Robolectric.buildActivity(BookcityActivity.class).setup();
		assertTrue(dimmed(city.get()));
		city.pause().stop().destroy();

		menu(a).findViewById(R.id.night_mode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dimmed(a));
		city = Robolectric.buildActivity(BookcityActivity.class).setup();
		assertFalse(dimmed(city.get()));
		city.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	@Test
	public void readRecordNeedsABookOnTheShelf() throws Exception {
		ActivityController<BookshelfActivity> c = Robolectric.buildActivity(BookshelfActivity.class).setup();
		BookshelfActivity a = c.get();
		menu(a).findViewById(R.id.read_record).performClick();
		assertEquals(a.getString(R.string.read_record_no_book), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		c.pause().stop().destroy();

		shelf("[{bid:'1001',name:'山河',status:0}]");
		c = Robolectric.buildActivity(BookshelfActivity.class).setup();
		a = c.get();
		menu(a).findViewById(R.id.read_record).performClick();
		Intent record = shadowOf(a).getNextStartedActivity();
		assertEquals(ReadRecordActivity.class.getName(), record.getComponent().getClassName());
		ActivityController<ReadRecordActivity> r = Robolectric.buildActivity(ReadRecordActivity.class, record).setup();
		assertFalse(r.get().isFinishing());
		r.pause().stop().destroy();
		c.pause().stop().destroy();
	}
}
