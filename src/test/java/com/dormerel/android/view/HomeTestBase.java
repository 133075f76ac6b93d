package com.dormerel.android.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderApplication;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the app the way its launcher does and drives it through its own views. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {
	static MbookReaderApplication app() {
		return (MbookReaderApplication) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences();
	}

	/** Turns off the welcome and the guide, which the other jobs don't need. */
	static void quietStart() {
		prefs().edit().putBoolean("welcome_animation", false).putBoolean("enchiridion", false).commit();
	}

	/** The last launch, so a test can take it to its end. */
	static ActivityController<HomeScreenActivity> launched;

	static HomeScreenActivity launch() {
		Context app = app();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launched = Robolectric.buildActivity(HomeScreenActivity.class, launch).setup();
		HomeScreenActivity home = launched.get();
		settle(home);
		return home;
	}

	/** Lets the looper run while frames are drawn, as the display would. */
	static void settle(Activity a) {
		View root = a.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 40; i++) {
			root.draw(new Canvas(frame));
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}

	static int addBook(String name, int bookNo) {
		return MbookAppDAO.getInstance().addBookcase(new Bookcase("/sdcard/" + name + ".txt", bookNo, name, "佚名", 0));
	}

	/** Presses a key the way the window delivers it. */
	static void key(Activity a, int code) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	static PopupWindow latestPopup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	/** Clicks (or long-presses) the row of a list or grid that shows the text. */
	static void clickRow(AbsListView list, String text, boolean longPress) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (find(row, text) != null) {
				int pos = list.getFirstVisiblePosition() + i;
				if (longPress) {
					row.performLongClick();
				} else {
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				}
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The view under v that shows the text. */
	public static TextView find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Taps the text: the tap reaches the nearest clickable view that holds it. */
	static void click(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			throw new AssertionError("no view " + text);
		}
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
