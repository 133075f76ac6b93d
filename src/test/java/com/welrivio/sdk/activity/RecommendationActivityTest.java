package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.BookcityTabs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recommendation tab lists each kind's subjects, flips its banner and opens books and subjects. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationActivityTest {
	private static String subjects(RecommendationActivity rec, String kind) {
		LinearLayout subjects = (LinearLayout) view(rec, "subjects");
		if (kind != null)
			view(rec, kind).performClick();
		waitFor(() -> subjects.getChildCount() > 0);
		return texts(subjects, "name");
	}

	private static void flip() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void kindsListSubjectsBannerFlipsAndRowsOpenBooksOrSubjects() {
		RecommendationActivity rec = tab(open(), "radio_btn_choice");
		assertEquals("热门推荐|本周精选|青锋问道|新书速递|都市夜行|", subjects(rec, null));
		assertEquals("男生精选|热血幻想|", subjects(rec, "rl_recommdation_class_boy"));
		assertEquals("女生精选|古风与青春|", subjects(rec, "rl_recommdation_class_girl"));
		assertEquals("出版精选|好书推荐|", subjects(rec, "rl_recommdation_class_publish"));
		assertEquals("热门推荐|本周精选|青锋问道|新书速递|都市夜行|", subjects(rec, "rl_recommdation_class_normal"));

		// The banner: one image and one dot per banner of the server, flipping every 5 s.
		ViewFlipper flipper = (ViewFlipper) view(rec, "viewflipper");
		waitFor(() -> flipper.getChildCount() == 3);
		assertEquals(View.VISIBLE, view(rec, "recommendation_releativelayout").getVisibility());
		assertEquals(3, ((LinearLayout) view(rec, "recommendation_banner")).getChildCount());
		int shown = flipper.getDisplayedChild();
		flip();
		assertEquals((shown + 1) % 3, flipper.getDisplayedChild());
		while (flipper.getDisplayedChild() != 1)
			flip();
		// A tap on the second banner (a book) opens that book.
		long t = SystemClock.uptimeMillis();
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
		Intent detail = started(rec);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2001", detail.getStringExtra("bid"));

		// A subject with one book opens the book; one with several opens its book list.
		LinearLayout rows = (LinearLayout) view(rec, "subjects");
		rows.getChildAt(2).findViewById(id("name")).performClick();
		assertEquals("1002", started(rec).getStringExtra("bid"));
		rows.getChildAt(1).performClick();
		SubjectActivity subject = (SubjectActivity) next(rec);
		ListView books = (ListView) view(subject, "listview");
		waitFor(() -> books.getCount() == 3);
		assertEquals("1.星河旅人|", texts(row(books, 0), "name"));
		assertEquals("3.山居笔记|", texts(row(books, 2), "name"));
		click(books, 1);
		assertEquals("2001", started(subject).getStringExtra("bid"));
	}
}
