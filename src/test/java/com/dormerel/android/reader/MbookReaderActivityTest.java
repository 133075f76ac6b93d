package com.dormerel.android.reader;

import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.view.dialog.AlertDialog;
import com.evtetro.novel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Local books opened the way the bookcase opens them: added through the DAO, started with the id as action. */
@RunWith(RobolectricTestRunner.class)
public class MbookReaderActivityTest {
	private File dir;

	@Before
	public void setUp() {
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		RuntimeEnvironment.getApplication().getSharedPreferences(MbookReaderApplication.PREFS_NAME, 0).edit()
				.putBoolean("showReadingGuide", false).commit();
	}

	/** Three chapters; the first is long enough for several pages. */
	static String novel() {
		StringBuilder sb = new StringBuilder("第一章 初入江湖\n");
		for (int i = 0; i < 30; i++) {
			sb.append("　　少年背着长剑走出山门，第").append(i).append("次回望远处的云海与古松。\n");
		}
		sb.append("第二章 风雨客栈\n　　客栈里灯火通明，说书人正讲到精彩处。\n");
		sb.append("第三章 归去来兮\n　　多年以后，他终于回到了山中。\n");
		return sb.toString();
	}

	private int addBook(String name, byte[] content) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		Bookcase book = new Bookcase(file.getPath(), 0, name, "佚名", 0);
		MbookAppDAO.getInstance().addBookcase(book);
		return book.id;
	}

	/** Starts the reader for a book id and waits until the worker thread's document is shown (or failed). */
	private ActivityController<MbookReaderActivity> open(int bookId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MbookReaderActivity.class)
				.setAction(String.valueOf(bookId));
		ActivityController<MbookReaderActivity> controller = Robolectric.buildActivity(MbookReaderActivity.class, intent)
				.setup();
		waitFor(() -> controller.get().getReadingBoard() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String text(MbookReaderActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tap(MbookReaderActivity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void key(MbookReaderActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text lines the board draws for its current page. */
	private static String page(MbookReaderActivity a) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		a.getReadingBoard().draw(canvas);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			sb.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
		}
		return sb.toString();
	}

	private static void click(MbookReaderActivity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String percent(MbookReaderActivity a) {
		return text(a, R.id.progressInPercentage);
	}

	@Test
	public void readsTxtInGbkAndUtf8ByPagesAndChapters() throws Exception {
		MbookReaderActivity utf8 = open(addBook("book-utf8.txt", novel().getBytes("UTF-8"))).get();
		assertTrue(page(utf8).contains("少年背着长剑"));
		utf8.finish();
		MbookReaderActivity a = open(addBook("book-gbk.txt", novel().getBytes("GBK"))).get();
		View board = a.getReadingBoard();
		assertEquals("第一章 初入江湖", text(a, R.id.chapterTitle));
		assertEquals("0.00%", percent(a));
		assertTrue(page(a).contains("少年背着长剑"));

		tap(a, board.getWidth() - 10, board.getHeight() / 2);
		String second = percent(a);
		assertNotEquals("0.00%", second);
		assertFalse(page(a).contains("第0次"));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("0.00%", percent(a));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(second, percent(a));
		tap(a, 10, board.getHeight() / 2);
		assertEquals("0.00%", percent(a));

		swipe(a, -board.getWidth() / 2, 0, 2);
		assertEquals("第二章 风雨客栈", text(a, R.id.chapterTitle));
		assertTrue(page(a).contains("客栈里灯火通明"));
		swipe(a, board.getWidth() / 2, 0, 2);
		assertEquals("第一章 初入江湖", text(a, R.id.chapterTitle));
		for (int i = 0; i < 20 && text(a, R.id.chapterTitle).startsWith("第一章"); i++) {
			key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		assertEquals("第二章 风雨客栈", text(a, R.id.chapterTitle));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("第一章 初入江湖", text(a, R.id.chapterTitle));
	}

	/** A one- or two-finger horizontal swipe of dx (and dy) pixels from the middle of the screen, then release. */
	private static void swipe(MbookReaderActivity a, float dx, float dy, int fingers) {
		long t = SystemClock.uptimeMillis();
		float x = 160, y = 200;
		a.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, x, y));
		if (fingers == 2) {
			a.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y));
		}
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(event(t + i * 100, MotionEvent.ACTION_MOVE, fingers, x + dx * i / 10, y + dy * i / 10));
		}
		a.dispatchTouchEvent(event(t + 1100, MotionEvent.ACTION_UP, 1, x + dx, y + dy));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static MotionEvent event(long t, int action, int fingers, float x, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			coords[i].y = y + i * 80;
		}
		return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragTurnsThePageOrSnapsBack() throws Exception {
		MbookReaderActivity a = open(addBook("drag.txt", novel().getBytes("UTF-8"))).get();
		swipe(a, -60, 0, 1);
		String second = percent(a);
		assertNotEquals("0.00%", second);
		swipe(a, 60, 0, 1);
		assertEquals("0.00%", percent(a));
		// finger goes left then comes back right: the turn is undone
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 200, 200));
		a.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_MOVE, 1, 120, 200));
		a.dispatchTouchEvent(event(t + 200, MotionEvent.ACTION_MOVE, 1, 100, 200));
		a.dispatchTouchEvent(event(t + 900, MotionEvent.ACTION_MOVE, 1, 140, 200));
		a.dispatchTouchEvent(event(t + 1500, MotionEvent.ACTION_UP, 1, 140, 200));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0.00%", percent(a));
		assertTrue(page(a).contains("第0次"));
	}

	static byte[] epub() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String[][] entries = {
				{ "mimetype", "application/epub+zip" },
				{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
				{ "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>"
						+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>" },
				{ "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
						+ "<navPoint id=\"n1\"><navLabel><text>第一回 雪夜访友</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint>"
						+ "<navPoint id=\"n2\"><navLabel><text>第二回 春归故里</text></navLabel><content src=\"text/c2.xhtml#top\"/></navPoint>"
						+ "</navMap></ncx>" },
				{ "OEBPS/text/c1.xhtml", xhtml("雪夜访友", "大雪封山的夜里，有人叩响了柴门。", 40) },
				{ "OEBPS/text/c2.xhtml", xhtml("春归故里", "冰雪消融，燕子又回到了檐下。", 3) } };
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes("UTF-8"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String xhtml(String title, String paragraph, int count) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
				.append(title).append("</title></head><body><h2>").append(title).append("</h2>");
		for (int i = 0; i < count; i++) {
			sb.append("<p>").append(paragraph).append(i).append("&nbsp;</p>\n");
		}
		return sb.append("</body></html>").toString();
	}

	@Test
	public void readsEpubWithTitlesFromItsTableOfContents() throws Exception {
		MbookReaderActivity a = open(addBook("book.epub", epub())).get();
		assertEquals("第一回 雪夜访友", text(a, R.id.chapterTitle));
		assertEquals("0.00%", percent(a));
		assertTrue(page(a).contains("大雪封山的夜里"));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertNotEquals("0.00%", percent(a));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("0.00%", percent(a));
		for (int i = 0; i < 20 && text(a, R.id.chapterTitle).startsWith("第一回"); i++) {
			key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		assertEquals("第二回 春归故里", text(a, R.id.chapterTitle));
		assertTrue(page(a).contains("燕子又回到了檐下"));
		assertEquals("100.00%", percent(a));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("第一回 雪夜访友", text(a, R.id.chapterTitle));
	}

	@Test
	public void readingMenuDrivesChaptersBookmarksProgressAndSettings() throws Exception {
		int id = addBook("menu.txt", novel().getBytes("UTF-8"));
		MbookReaderActivity a = open(id).get();
		View board = a.getReadingBoard();
		tap(a, board.getWidth() / 2, board.getHeight() / 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.readingMenu).getVisibility());

		// bookmark: added once, the same place is refused
		click(a, R.id.mainMenuBtnCatalog);
		click(a, R.id.subMenuBtnAddBookmark);
		assertTrue(text(a, R.id.bookmarkPrompt).startsWith("第一章 初入江湖 少年背着长剑"));
		click(a, R.id.subMenuBtnAddBookmark);
		assertEquals("书签已存在，请查看目录书签!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MbookAppDAO.getInstance().getBookmarkList(id).size());

		// chapter list (stored at first open) jumps to the third chapter
		click(a, R.id.mainMenuBtnCatalog);
		click(a, R.id.subMenuBtnCatalog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView chapters = (ListView) dialog.findViewById(R.id.chapterListView);
		assertEquals(3, chapters.getAdapter().getCount());
		chapters.performItemClick(null, 2, 2);
		assertEquals("第三章 归去来兮", text(a, R.id.chapterTitle));

		// bookmark tab jumps back, long press deletes
		click(a, R.id.mainMenuBtnCatalog);
		click(a, R.id.subMenuBtnCatalog);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.bookmarkTextMenu).performClick();
		ListView bookmarks = (ListView) dialog.findViewById(R.id.bookmarkListView);
		assertEquals(View.VISIBLE, bookmarks.getVisibility());
		bookmarks.performItemClick(null, 0, 0);
		assertEquals("第一章 初入江湖", text(a, R.id.chapterTitle));
		assertEquals("0.00%", percent(a));
		bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, 0);
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		assertEquals(0, MbookAppDAO.getInstance().getBookmarkList(id).size());

		// progress bar to nine tenths of the book
		click(a, R.id.mainMenuBtnProgress);
		SeekBar bar = (SeekBar) a.findViewById(R.id.subMenuProgressSeekbar);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(bar.getMax() * 9 / 10);
		listener.onStopTrackingTouch(bar);
		float progress = Float.parseFloat(percent(a).replace("%", ""));
		assertTrue(progress > 0 && progress <= 90);

		// text size, night mode, colour scheme
		click(a, R.id.mainMenuBtnSetting);
		int size = a.mSetting.textSize;
		click(a, R.id.subMenuBtnIncreaseTextSize);
		assertTrue(a.mSetting.textSize > size);
		click(a, R.id.subMenuBtnDecreaseTextSize);
		assertEquals(size, a.mSetting.textSize);
		click(a, R.id.toggleBtnNightMode);
		assertTrue(a.mSetting.isNightMode);
		int nightColor = ((TextView) a.findViewById(R.id.chapterTitle)).getCurrentTextColor();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View grid = a.findViewById(R.id.subMenuColorSchemeMenu);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.getWidth() / 2f, 10, 0));
		assertEquals(2, a.mSetting.colorSchemeIndex);
		assertFalse(a.mSetting.isNightMode);
		assertNotEquals(nightColor, ((TextView) a.findViewById(R.id.chapterTitle)).getCurrentTextColor());
		click(a, R.id.toggleBtnNightMode);
		t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.getWidth() / 2f, 10, 0));
		assertFalse(a.mSetting.isNightMode); // the same scheme again leaves night mode

		// orientation, auto-scroll
		click(a, R.id.mainMenuBtnScreenOrientationAutoScroll);
		click(a, R.id.subMenuBtnScreenOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		click(a, R.id.mainMenuBtnScreenOrientationAutoScroll);
		click(a, R.id.subMenuBtnAutoScroll);
		assertTrue(a.getReadingBoard().isAutoScrolling());
		String before = percent(a);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNotEquals(before, percent(a));
		tap(a, board.getWidth() / 2, board.getHeight() / 2);
		assertFalse(a.getReadingBoard().isAutoScrolling());

		// Exit remembers the book for the next start
		tap(a, board.getWidth() / 2, board.getHeight() / 2);
		click(a, R.id.mainMenuBtnQuit);
		click(a, R.id.subMenuBtnExit);
		assertTrue(a.isFinishing());
		Robolectric.buildActivity(HomeScreenActivity.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(id), next.getAction());
	}

	@Test
	public void backSavesThePositionAndAFinishedBookCountsAsRead() throws Exception {
		int id = addBook("back.txt", novel().getBytes("GBK"));
		ActivityController<MbookReaderActivity> c = open(id);
		key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN);
		key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN);
		String saved = percent(c.get());
		key(c.get(), KeyEvent.KEYCODE_BACK);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals((int) Float.parseFloat(saved.replace("%", "")), MbookAppDAO.getInstance().getBookcaseById(id).readingProgress);

		c = open(id);
		assertEquals(saved, percent(c.get()));
		for (int i = 0; i < 20 && !percent(c.get()).equals("100.00%"); i++) {
			key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		key(c.get(), KeyEvent.KEYCODE_BACK);
		c.pause().stop().destroy();
		List<Bookcase> read = MbookAppDAO.getInstance().getBookcaseByReadState("create_time", 2);
		assertEquals(1, read.size());
		assertEquals(id, read.get(0).id);
	}

	@Test
	public void missingOrBrokenBooksShowTheErrorDialog() throws Exception {
		Bookcase missing = new Bookcase(new File(dir, "gone.txt").getPath(), 0, "gone", "佚名", 0);
		MbookAppDAO.getInstance().addBookcase(missing);
		int[] ids = { missing.id, addBook("broken.epub", "not a zip".getBytes()), 9999 };
		String[] messages = { "文件不存在", "无法打开EPUB文件", "书籍不存在" };
		for (int i = 0; i < ids.length; i++) {
			MbookReaderActivity a = open(ids[i]).get();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
			View root = dialog.getWindow().getDecorView();
			assertTrue(((TextView) root.findViewWithTag("message")).getText().toString().contains(messages[i]));
			root.findViewWithTag("btnPositive").performClick();
			assertTrue(a.isFinishing());
		}
	}
}
