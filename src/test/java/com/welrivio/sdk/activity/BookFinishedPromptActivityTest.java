package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.BookcityTabs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.sdk.util.Http;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.BillingSwitch;

/** Reading past a book's last chapter opens the end-of-book prompt (recommendations, or the serial note). */
@RunWith(RobolectricTestRunner.class)
public class BookFinishedPromptActivityTest {
	/** Buys the book's last (paid) chapter with the billing stand-in set to paid for a moment. */
	private static void buy(String bid, String cid) {
		assertNotNull(Http.httpPost("http://wap.cmread.com/sso/oauth2/login", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("uname", "13800000000"), new BasicNameValuePair("passwd", "secret"))));
		BillingSwitch.setPaid(true);
		try {
			Http.httpRequest("http://wap.cmread.com/r/p/order.jsp?bid=" + bid + "&cid=" + cid + "&vt=9");
		} finally {
			BillingSwitch.setPaid(false);
		}
	}

	/** Opens the book's detail page, reads from its first chapter on, and returns the screen the reader ends with. */
	private static Activity readToEnd(String bid, String lastCid) throws Exception {
		buy(bid, lastCid);
		Activity detail = start(new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("bid", bid));
		waitFor(() -> view(detail, "btn_read") != null);
		view(detail, "btn_read").performClick();
		Activity reader = next(detail);
		for (int k = 0; k < 40 && !reader.isFinishing(); k++) {
			long t = SystemClock.uptimeMillis();
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 200, 0));
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 200, 0));
			waitFor(() -> true);
			Thread.sleep(100);
		}
		assertTrue(reader.isFinishing());
		return next(reader);
	}

	@Test
	public void finishedBookRecommendsOthersAndSerialBookShowsItsNote() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		Activity end = readToEnd("1004", "100403");
		assertEquals("全本完结", ((TextView) view(end, "title")).getText().toString());
		assertEquals("本书已完结，您已读到最后一章。", ((TextView) view(end, "prompt")).getText().toString());
		assertEquals("搜索本书作者其他作品：秦川", ((TextView) view(end, "author")).getText().toString());
		ListView list = (ListView) view(end, "listview");
		waitFor(() -> list.getCount() > 0);
		assertTrue(names(list), names(list).startsWith("《青锋问道》|《星河旅人》|"));
		click(list, 1);
		assertEquals("1001", started(end).getStringExtra("bid"));

		Activity serial = readToEnd("2002", "200202");
		assertEquals("连载提示", ((TextView) view(serial, "title")).getText().toString());
		assertEquals(View.VISIBLE, view(serial, "serial_prompt").getVisibility());
		view(serial, "serial_prompt").performClick();
		assertEquals("连载作品追更说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
