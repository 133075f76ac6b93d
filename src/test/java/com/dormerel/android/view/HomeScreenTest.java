package com.dormerel.android.view;

import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.reader.GuideActivity;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderActivity;
import com.evtetro.novel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends HomeTestBase {
	@Test
	public void startRunsFirstRunDataShowsWelcomeAndGuideThenBookcase() throws Exception {
		HomeScreenActivity home = launch();
		assertFalse(prefs().getBoolean("init_data", true));
		waitFor(() -> !MbookAppDAO.getInstance().getAllFavoriteFolder().isEmpty());
		assertFalse(MbookAppDAO.getInstance().getAllFavoriteFolder().isEmpty());
		View welcome = home.findViewById(R.id.welcomeCanvasLayout);
		assertEquals(View.VISIBLE, welcome.getVisibility());
		assertNull(nextStarted());
		click(welcome, "进入书架");
		settle(home);
		assertEquals(View.GONE, welcome.getVisibility());
		Intent guideIntent = nextStarted();
		assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		for (int page = 0; page < 3; page++) {
			guide.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
			guide.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertTrue(guide.isFinishing());
		assertTrue(home.findViewById(R.id.bookcase_all_grid).isShown());
	}

	@Test
	public void startOpensTheSavedBookInstead() {
		quietStart();
		int id = addBook("三国", 0);
		prefs().edit().putInt("directlyReaderBookId", id).commit();
		HomeScreenActivity home = launch();
		Intent next = nextStarted();
		assertEquals(MbookReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(id), next.getAction());
		assertTrue(home.isFinishing());
	}

	@Test
	public void bookcaseStylesSortModesAndSearch() {
		quietStart();
		addBook("乙书", 0);
		addBook("甲书", 0);
		HomeScreenActivity home = launch();
		AbsListView grid = home.findViewById(R.id.bookcase_all_grid);
		assertEquals(3, grid.getAdapter().getCount());
		home.findViewById(R.id.orderBut).performClick();
		click(home.findViewById(R.id.lotBookSequenceMode), "按书籍名");
		settle(home);
		assertEquals("book_name", prefs().getString("bookshelfSequenceMode", null));
		assertEquals("乙书", ((com.dormerel.android.pojo.Bookcase) grid.getAdapter().getItem(0)).bookName);
		for (String mode : new String[] { "按作者名", "按最近阅读", "按添加时间" }) {
			home.findViewById(R.id.orderBut).performClick();
			click(home.findViewById(R.id.lotBookSequenceMode), mode);
			settle(home);
		}
		assertEquals("create_time", prefs().getString("bookshelfSequenceMode", null));
		home.findViewById(R.id.orderBut).performClick();
		click(home.findViewById(R.id.lotBookshelfSetting), "列表");
		assertEquals(2, prefs().getInt("bookshelfStyleMode", 0));
		ListView list = home.findViewById(R.id.bookcase_list_listView);
		assertEquals(3, list.getCount());
		home.findViewById(R.id.orderBut).performClick();
		click(home.findViewById(R.id.lotBookshelfSetting), "分类");
		assertNotNull(home.findViewById(R.id.bookcase_type_grid));
		((EditText) home.findViewById(R.id.keyEditTextView)).setText("甲");
		ListView found = home.findViewById(R.id.bookcase_list_listView);
		assertEquals(1, found.getCount());
		key(home, KeyEvent.KEYCODE_BACK);
		assertNotNull(home.findViewById(R.id.bookcase_type_grid));
	}

	@Test
	public void categoriesAddFilterAndDelete() {
		quietStart();
		prefs().edit().putInt("bookshelfStyleMode", 3).commit();
		int inSort = addBook("甲书", 0);
		addBook("乙书", 0);
		HomeScreenActivity home = launch();
		ListView sorts = home.findViewById(R.id.bookcase_sort_list);
		click(sorts, "+ 添加分类");
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.getWindow().getDecorView(), "添加");
		assertEquals("添加失败！分类名不为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.sort_add_edit)).setText("武侠");
		click(dialog.getWindow().getDecorView(), "添加");
		assertFalse(dialog.isShowing());
		int sortId = MbookAppDAO.getInstance().getAllBookSort().get(0).id;
		MbookAppDAO.getInstance().setBookcaseSort(inSort, sortId);
		settle(home);
		// A key press on the list selects and clicks the first category, never the state header.
		sorts.requestFocus();
		key(home, KeyEvent.KEYCODE_DPAD_CENTER);
		AbsListView grid = home.findViewById(R.id.bookcase_type_grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("甲书", ((com.dormerel.android.pojo.Bookcase) grid.getAdapter().getItem(0)).bookName);
		clickRow(sorts, "武侠", true);
		click(latestPopup().getContentView(), "删除分类");
		assertTrue(MbookAppDAO.getInstance().getAllBookSort().isEmpty());
		assertNull(find(sorts, "武侠"));
	}

	@Test
	public void appPasswordGatesTheHomeScreen() {
		quietStart();
		prefs().edit().putString("appsEncryptPasswd", "1234").commit();
		HomeScreenActivity home = launch();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertNull(home.findViewById(R.id.bookcaseFrame));
		((EditText) dialog.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("12");
		click(dialog.getWindow().getDecorView(), "确定");
		assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertNull(home.findViewById(R.id.bookcaseFrame));
		dialog.onBackPressed(); // Back neither closes the dialog nor lets the shelf in
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edtxtEncryptAppsPasswd)).setText("1234");
		click(dialog.getWindow().getDecorView(), "确定");
		assertNotNull(home.findViewById(R.id.bookcaseFrame));
	}

	@Test
	public void backTwiceExits() {
		quietStart();
		HomeScreenActivity home = launch();
		key(home, KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		key(home, KeyEvent.KEYCODE_BACK);
		assertTrue(home.isFinishing());
		launched.destroy(); // gone, it no longer offers finished downloads for install
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
	}

	@Test
	public void longPressRenameCategoryShortcutDeleteAndClear() throws Exception {
		quietStart();
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "甲书.txt");
		file.createNewFile();
		MbookAppDAO dao = MbookAppDAO.getInstance();
		int id = dao.addBookcase(new com.dormerel.android.pojo.Bookcase(file.getPath(), 0, "甲书", "佚名", 0));
		addBook("预置", 1629883);
		dao.addBookSort("言情");
		HomeScreenActivity home = launch();
		AbsListView grid = home.findViewById(R.id.bookcase_all_grid);

		clickRow(grid, "甲书", true);
		click(latestPopup().getContentView(), "重命名");
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtxtNewBookName)).setText("新书");
		click(dialog.getWindow().getDecorView(), "确定");
		settle(home);
		assertEquals("新书", dao.getBookcaseById(id).bookName);
		assertEquals(file.getPath(), dao.getBookcaseById(id).filePath);

		clickRow(grid, "新书", true);
		PopupWindow menu = latestPopup();
		((Spinner) menu.getContentView().findViewById(R.id.sp_label)).setSelection(1);
		settle(home);
		assertFalse(menu.isShowing());
		assertEquals(dao.getAllBookSort().get(0).id, dao.getBookcaseById(id).sort);

		clickRow(grid, "新书", true);
		click(latestPopup().getContentView(), "创建桌面快捷");
		Intent shortcut = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals("新书", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(String.valueOf(id), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());

		clickRow(grid, "预置", true);
		click(latestPopup().getContentView(), "删除书籍");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认删除");
		assertEquals("删除失败，预置书籍不能删除。", ShadowToast.getTextOfLatestToast());
		assertEquals(2, dao.getAllBookcase("create_time").size());

		clickRow(grid, "新书", true);
		click(latestPopup().getContentView(), "删除书籍");
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.chkboxAlsoDeleteBookFile).performClick();
		click(dialog.getWindow().getDecorView(), "确认删除");
		settle(home);
		assertNull(dao.getBookcaseById(id));
		assertFalse(file.exists());
		assertNull(find(grid, "新书"));

		clickRow(grid, "预置", true);
		click(latestPopup().getContentView(), "清空书架");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认清空");
		settle(home);
		assertTrue(dao.getAllBookcase("create_time").isEmpty());
		assertEquals(1, grid.getAdapter().getCount());
	}
}
