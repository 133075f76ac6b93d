package com.welrivio.sdk.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.evtetro.novel.R;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.welrivio.sdk.demo.BookshelfActivity;

/** The bookcase's book-city button opens the SDK shelf, then the book city with its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class BookcityFromBookcaseTest {

	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void bookcityButtonOpensShelfThenBookcityTabs() throws Exception {
		server.BookServer.start();
		MbookReaderApplication app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences().edit().putBoolean("welcome_animation", false).putBoolean("enchiridion", false).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, launch).setup();
		home.get().findViewById(R.id.bookcity_btn).performClick();
		Intent toShelf = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(BookshelfActivity.class.getName(), toShelf.getComponent().getClassName());
		ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class, toShelf).setup();
		assertNull(shadowOf(shelf.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent toCity = shadowOf(shelf.get()).getNextStartedActivity();
		assertEquals(BookcityActivity.class.getName(), toCity.getComponent().getClassName());

		ActivityController<BookcityActivity> city = Robolectric.buildActivity(BookcityActivity.class, toCity).setup();
		BookcityActivity c = city.get();
		TabHost tabs = c.getTabHost();
		ShadowTabHost shadowTabs = Shadow.extract(tabs);
		int[] radios = { R.id.radio_btn_choice, R.id.radio_btn_ranking, R.id.radio_btn_class, R.id.radio_btn_search };
		int[] labels = { R.string.choice, R.string.ranking, R.string.classification, R.string.search };
		Class<?>[] screens = { RecommendationActivity.class, RankingActivity.class,
				ClassificationEntryActivity.class, SearchActivity.class };
		assertEquals(c.getString(labels[0]), tabs.getCurrentTabTag());
		for (int i = 3; i >= 0; i--) {
			c.findViewById(radios[i]).performClick();
			assertEquals(c.getString(labels[i]), tabs.getCurrentTabTag());
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowTabs.getSpecByTag(tabs.getCurrentTabTag()));
			Intent screen = spec.getContentAsIntent();
			assertEquals(screens[i].getName(), screen.getComponent().getClassName());
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(
					screens[i].asSubclass(Activity.class), screen).setup();
			assertFalse(tab.get().isFinishing());
			tab.pause().stop().destroy();
		}

		back(c);
		assertTrue(c.isFinishing());
		back(shelf.get());
		assertTrue(shelf.get().isFinishing());
		assertFalse(home.get().isFinishing());
		city.pause().stop().destroy();
		shelf.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
