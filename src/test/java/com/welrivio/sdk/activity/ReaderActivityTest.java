package com.welrivio.sdk.activity;

import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrivio.sdk.data.DownloadTaskModel;
import com.welrivio.sdk.data.ResourceExchange;
import com.welrivio.sdk.demo.BookshelfActivity;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.SpeechManager;
import com.welrivio.sdk.view.PageFactory;
import com.welrivio.sdk.view.PageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

/** The online reader's jobs, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderActivityTest.FullWidthText.class)
public class ReaderActivityTest {
	/**
	 * Robolectric's default graphics measure a character 1 pixel wide, so a whole paragraph would fit one line;
	 * this measures it as wide as the text size (as a CJK font does), so the page factory breaks pages as on a device.
	 */
	@Implements(Paint.class)
	public static class FullWidthText extends ShadowPaint {
		@Implementation
		protected float measureText(String text) {
			return text.length() * getTextSize();
		}

		@Implementation
		protected float measureText(String text, int start, int end) {
			return (end - start) * getTextSize();
		}
	}

	private Context app;
	private ResourceExchange res;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		// a reader that another test class left open keeps the factory, whose Paint has the default shadow
		PageFactory.destroy();
		server.BookServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// the SDK's own shelf screen initialises the SDK (root folder, channel, shelf)
		Robolectric.buildActivity(BookshelfActivity.class).setup();
		res = ResourceExchange.instance(app);
	}

	@After
	public void tearDown() {
		// the reader drops its page factory and speech engine when it is destroyed
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives background tasks (server requests) a moment and runs what they post. */
	private static void settle() {
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
		idle();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("iqiyoo_demo", Context.MODE_PRIVATE);
	}

	private static PageFactory factory() {
		return PageFactory.instance(null, 0, 0, 0, 0, 0, 0, 0, 0, null);
	}

	/** The text PageFactory draws for the current page. */
	private static String page() {
		final StringBuilder sb = new StringBuilder();
		factory().onDrawPage(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String t, float x, float y, Paint p) {
				sb.append(t).append('\n');
			}

			@Override
			public void drawText(String t, int s, int e, float x, float y, Paint p) {
				sb.append(t, s, e).append('\n');
			}
		});
		return sb.toString();
	}

	private static boolean cached(String bid, String cid) {
		return new File(Configure.getRootdir() + "/" + bid + "/" + cid + ".iqi").exists();
	}

	private ReaderActivity open(String bid, String cid) {
		Intent i = new Intent(app, ReaderActivity.class).putExtra("bid", bid).putExtra("cid", cid);
		ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, i).setup();
		opened.add(c);
		return c.get();
	}

	private static MotionEvent ev(long t, int action, float x, float y) {
		return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	private static void tap(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x, y));
		a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, x, y));
		idle();
	}

	private static void swipe(Activity a, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x0, 200));
		for (int k = 1; k <= 4; k++)
			a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 4, 200));
		a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, x1, 200));
		idle();
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private View click(View root, String id) {
		root.findViewById(res.getid(id)).performClick();
		idle();
		return popup();
	}

	/** Opens the option menu with a tap in the middle and picks an item. */
	private View menu(Activity a, String item) {
		tap(a, 160, 235);
		return click(popup(), item);
	}

	private void press(View root, String id) {
		View v = root.findViewById(res.getid(id));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, 1, 1));
		idle();
		v.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, 1, 1));
		idle();
	}

	private static PageView pageView(Activity a) {
		return (PageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Intent started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(c.getSimpleName(), i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Runs the screen the activity started, lets 'act' work it, and hands its result back. */
	private <A extends Activity> void answer(Activity parent, Class<A> screen, java.util.function.Consumer<A> act) {
		Intent i = started(parent, screen);
		A child = Robolectric.buildActivity(screen, i).setup().get();
		act.accept(child);
		idle();
		shadowOf(parent).receiveResult(i, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	private void pick(Activity a, int position) {
		final android.widget.ListView list = (android.widget.ListView) a.findViewById(res.getid(a instanceof DirectoryActivity ? "listview" : "listview_bookmark"));
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		list.performItemClick(null, position, position);
	}

	private ReaderActivity openFromDetail(String bid) {
		final Activity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("bid", bid)).setup().get();
		waitFor(() -> {
			View read = detail.findViewById(res.getid("btn_read"));
			if (read != null)
				read.performClick();
			return shadowOf(detail).peekNextStartedActivity() != null;
		});
		ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, started(detail, ReaderActivity.class)).setup();
		opened.add(c);
		return c.get();
	}

	@Test
	public void readsChapterAfterChapter() {
		prefs().edit().putInt("READER_FONT_SIZE", 40).commit();
		ReaderActivity reader = openFromDetail("1004");
		waitFor(() -> page().contains("第一章 古镇来信"));
		String first = page();
		assertTrue(first, first.contains("《长夜诡事》") && first.contains("民俗学者"));
		waitFor(() -> cached("1004", "100402"));

		tap(reader, 300, 300);
		assertNotEquals(first, page());
		assertTrue(page().contains("第一章"));
		for (int k = 0; k < 6 && !page().contains("第二章 钟楼"); k++)
			swipe(reader, 280, 40);
		assertTrue(page(), page().contains("第二章 钟楼") && page().contains("钟楼早在"));
		swipe(reader, 40, 280);
		assertTrue(page().contains("第一章"));
	}

	private void pinch(Activity a, float grow) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[0].x = 100; pc[0].y = 200; pc[1].x = 200; pc[1].y = 200;
		a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, 100, 200));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		for (float d = 5; d <= grow; d += 5) { // a finger moves a few pixels per event
			pc[1].x = 200 + d;
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		a.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, 100, 200));
		idle();
	}

	@Test
	public void settingsChangeThePageAndAreKept() {
		ReaderActivity reader = open("1004", "100401");
		waitFor(() -> page().contains("第一章"));
		int size = factory().getTextsize();
		pinch(reader, 200);
		assertEquals(size + 20, factory().getTextsize());

		View panel = menu(reader, "ll_layout");
		press(panel, "increase_fontsize");
		assertEquals(size + 21, factory().getTextsize());
		press(panel, "decrease_fontsize");
		assertEquals(String.valueOf(size + 20), ((TextView) panel.findViewById(res.getid("reader_font_size"))).getText().toString());
		click(panel, "reader_layout_style_compact");
		int compact = factory().getLineSpaceing();
		click(panel, "reader_layout_style_clean");
		assertTrue(factory().getLineSpaceing() > compact);
		View custom = click(panel, "reader_layout_style_custom");
		int line = factory().getLineSpaceing();
		press(custom, "increase_line_margin");
		assertEquals(line + 1, factory().getLineSpaceing());
		prefs().edit().putBoolean("customizeFontStyle", true).commit();
		panel = menu(reader, "ll_layout");
		click(panel, "ll_default_font_style");
		assertFalse(prefs().getBoolean("customizeFontStyle", true));
		assertNotNull(((android.widget.ImageView) panel.findViewById(res.getid("default_font_style_icon"))).getDrawable());

		View bright = menu(reader, "ll_bright");
		SeekBar bar = (SeekBar) bright.findViewById(res.getid("read_set_bright"));
		int before = bar.getProgress();
		click(bright, "reader_setting_bright_increase");
		assertEquals(before + 5, bar.getProgress());
		assertEquals((before + 25) / 255f, reader.getWindow().getAttributes().screenBrightness, 0.01f);

		View bg = menu(reader, "ll_background");
		click(bg, "reader_theme_eye");
		assertEquals(View.VISIBLE, bg.findViewById(res.getid("reader_theme_eye_s")).getVisibility());
		assertEquals(3, prefs().getInt("READER_MODE", 2));
		menu(reader, "ll_night");
		assertEquals(1, prefs().getInt("READER_MODE", 2));
		menu(reader, "ll_night");
		assertEquals(3, prefs().getInt("READER_MODE", 2));

		View more = menu(reader, "ll_more");
		click(more, "reader_page_effect_shift");
		click(more, "page_by_lefthand");
		click(more, "reader_orientation_land");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		assertEquals(2, prefs().getInt("pageEffect", 1));
		assertEquals(2, prefs().getInt("slipStyle", 1));

		opened.remove(0).pause().stop().destroy();
		ReaderActivity again = open("1004", "100401");
		assertEquals(size + 20, factory().getTextsize());
		assertEquals(line + 1, factory().getLineSpaceing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
	}

	@Test
	public void bookmarksDirectoryAndChapterButtons() {
		prefs().edit().putInt("READER_FONT_SIZE", 40).commit();
		ReaderActivity reader = open("1004", "100401");
		waitFor(() -> page().contains("第一章"));
		waitFor(() -> cached("1004", "100402"));
		menu(reader, "ll_move_next");
		waitFor(() -> page().contains("钟楼早在"));
		menu(reader, "ll_move_prev");
		waitFor(() -> page().contains("第一章"));

		tap(reader, 300, 300);
		String marked = page();
		assertTrue(factory().getCurrentPageBegin() > 0);
		menu(reader, "add_bookmark");
		assertEquals(app.getString(res.getstring("add_bookmark_success")), ShadowToast.getTextOfLatestToast());
		menu(reader, "ll_move_next");
		waitFor(() -> page().contains("第二章 钟楼"));
		menu(reader, "iv_bookmark");
		answer(reader, BookmarkActivity.class, list -> pick(list, 0));
		waitFor(() -> page().equals(marked));

		// a chapter picked in the directory opens at its start
		menu(reader, "ll_directory");
		answer(reader, DirectoryActivity.class, dir -> pick(dir, 1));
		waitFor(() -> page().contains("钟楼早在"));
	}

	@Test
	public void autoReadTurnsPagesPausesAndStops() {
		prefs().edit().putInt("READER_FONT_SIZE", 60).commit();
		ReaderActivity reader = open("1004", "100401");
		waitFor(() -> page().contains("第一章"));
		PageView view = pageView(reader);
		menu(reader, "ll_auto_read");
		assertEquals(1, view.getAutoReadState());
		int begin = factory().getCurrentPageBegin();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertTrue(factory().getCurrentPageBegin() > begin);
		assertEquals(1, view.getAutoReadState());

		tap(reader, 300, 300);
		assertEquals(2, view.getAutoReadState());
		View speed = popup();
		click(speed, "reader_increase_auto_read_speed");
		assertEquals(8, view.getAutoReadSpeed());
		assertEquals(8, prefs().getInt("reader_auto_read_speed", 7));
		tap(reader, 300, 300);
		assertEquals(1, view.getAutoReadState());
		tap(reader, 300, 300);
		click(popup(), "stop");
		assertEquals(0, view.getAutoReadState());
	}

	@Test
	public void listensParagraphByParagraph() {
		PackageInfo speech = new PackageInfo();
		speech.packageName = "com.iflytek.speechcloud";
		shadowOf(app.getPackageManager()).installPackage(speech);
		prefs().edit().putInt("READER_FONT_SIZE", 40).commit();
		ReaderActivity reader = open("1004", "100401");
		waitFor(() -> page().contains("第一章"));
		int begin = factory().getCurrentPageBegin();
		menu(reader, "read_book");
		SpeechManager speaker = SpeechManager.getInstance(reader);
		assertEquals(1, speaker.getListenBookState());
		// the speech stand-in reports each paragraph done on the main looper's clock; the pages follow
		waitFor(Duration.ofSeconds(1), () -> factory().getCurrentPageBegin() > begin);

		tap(reader, 300, 300);
		View panel = popup();
		Button status = (Button) panel.findViewById(res.getid("read_book_status"));
		status.performClick();
		assertEquals(2, speaker.getListenBookState());
		assertEquals(app.getString(res.getstring("read_book_continue")), status.getText().toString());
		status.performClick();
		assertEquals(1, speaker.getListenBookState());
		click(panel, "read_book_stop");
		assertEquals(0, speaker.getListenBookState());

		shadowOf(app.getPackageManager()).deletePackage("com.iflytek.speechcloud");
		menu(reader, "read_book");
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(res.getstring("download_listener_compoment_info")), shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent service = shadowOf(reader).getNextStartedService();
		assertEquals("http://wap.reader.example//ebook/speechservices/download/speechservice",
				((DownloadTaskModel) service.getSerializableExtra("param")).getTaskUrl());
		// while that download runs, a second try only says so
		tap(reader, 160, 235);
		// started directly: the controller's startCommand idles the looper, which could see a fast download end first
		Robolectric.buildService(com.welrivio.sdk.service.DownloadFileService.class, service).create().get().onStartCommand(service, 0, 1);
		popup().findViewById(res.getid("read_book")).performClick();
		assertEquals(app.getString(res.getstring("speech_apk_downloading")), ShadowToast.getTextOfLatestToast());
	}

	/** Batch download of the first two chapters, picked in the directory. */
	private Activity batch(String bid) {
		Intent i = new Intent(app, DownloadBatchActivity.class).putExtra("bid", bid).putExtra("cid", bid + "01").putExtra("chapterIndex", 0);
		Activity batch = Robolectric.buildActivity(DownloadBatchActivity.class, i).setup().get();
		answer(batch, DirectoryActivity.class, dir -> {
			pick(dir, 0);
			pick(dir, 1);
			dir.findViewById(res.getid("btn_finish_select")).performClick();
		});
		return batch;
	}

	@Test
	public void batchDownloadStoresChaptersAndCancelStopsIt() {
		Activity batch = batch("1002");
		final Button function = (Button) batch.findViewById(res.getid("btn_function"));
		function.performClick();
		String view = app.getString(res.getstring("view_book"));
		waitFor(() -> view.equals(function.getText().toString()));
		assertTrue(cached("1002", "100201") && cached("1002", "100202"));
		function.performClick();
		assertEquals("1002", started(batch, ReaderActivity.class).getStringExtra("bid"));

		Activity cancelled = batch("1004");
		Button again = (Button) cancelled.findViewById(res.getid("btn_function"));
		again.performClick();
		again.performClick();
		assertTrue(cancelled.isFinishing());
		// the chapter asked for before the cancel comes back and must not be stored
		for (int k = 0; k < 100 && !cached("1004", "100401"); k++)
			settle();
		assertFalse(cached("1004", "100401") || cached("1004", "100402"));
	}
}
