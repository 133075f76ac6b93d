package com.welrivio.sdk.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evtetro.novel.MainLooper;
import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.data.ClassificationManager;
import com.welrivio.sdk.data.ImageRecommendationManager;
import com.welrivio.sdk.data.NewRankingListManager;
import com.welrivio.sdk.data.RecommendationManager;
import com.welrivio.sdk.data.RecommendationManagerBoy;
import com.welrivio.sdk.data.RecommendationManagerGirl;
import com.welrivio.sdk.data.RecommendationManagerPublish;
import com.welrivio.sdk.data.ResourceExchange;
import com.welrivio.sdk.data.search.SearchwordManager;
import com.welrivio.sdk.demo.Bookshelf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/** Test helper: the book city as the SDK shelf opens it, and waiting on its background loads. */
class BookcityTabs {
	static BookcityActivity open() {
		server.BookServer.start();
		// A fresh process: the SDK's data managers are singletons with static state.
		RecommendationManager.destroy();
		RecommendationManagerBoy.destroy();
		RecommendationManagerGirl.destroy();
		RecommendationManagerPublish.destroy();
		RecommendationManager.setLoadSubjectFromServerAgain(true);
		RecommendationManagerBoy.setLoadSubjectFromServerAgain(true);
		RecommendationManagerGirl.setLoadSubjectFromServerAgain(true);
		RecommendationManagerPublish.setLoadSubjectFromServerAgain(true);
		ImageRecommendationManager.destroy();
		NewRankingListManager.destroy();
		ClassificationManager.destroy();
		SearchwordManager.destroy();
		Iqiyoo.init(RuntimeEnvironment.getApplication(), "YOUR_FORM_ID", "YOUR_CHANNEL_ID", Bookshelf.instance());
		return Robolectric.buildActivity(BookcityActivity.class).setup().get();
	}

	/**
	 * Checks the tab's radio button and starts the activity of the intent the tab then holds
	 * (Robolectric's tab host keeps tab intents without starting them).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(BookcityActivity city, String radio) {
		city.findViewById(id(radio)).performClick();
		ShadowTabHost host = shadowOf(city.getTabHost());
		Intent intent = shadowOf(host.getCurrentTabSpec()).getContentAsIntent();
		return (T) start(intent);
	}

	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Shown and focused, as the window manager leaves a started activity.
			return Robolectric.buildActivity(c, intent).setup().windowFocusChanged(true).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one last started. */
	static Activity next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** The texts of the views with the given id name under the given view, in order. */
	static String texts(View root, String name) {
		StringBuilder sb = new StringBuilder();
		collect(root, id(name), sb);
		return sb.toString();
	}

	private static void collect(View v, int id, StringBuilder sb) {
		if (v.getId() == id && v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, sb);
	}

	/** The row the list's adapter makes for the position. */
	static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The names shown in all rows of the list. */
	static String names(AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(row(list, i), "name"));
		return sb.toString();
	}

	/** Taps a list row (the list hands the tap to its item-click listener). */
	static void click(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	static int id(String name) {
		return ResourceExchange.instance(RuntimeEnvironment.getApplication()).getid(name);
	}

	static View view(Activity a, String name) {
		return a.findViewById(id(name));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** MainLooper.waitFor with the clock moving on as idle() moves it (the screens post some work delayed), then idle() once more. */
	static void waitFor(BooleanSupplier done) {
		MainLooper.waitFor(Duration.ofMillis(300), done);
		idle();
	}
}
