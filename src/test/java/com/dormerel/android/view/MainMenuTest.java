package com.dormerel.android.view;

import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerel.android.adapters.LocalFileAdapter;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.LocalSearchActivity;
import com.dormerel.android.reader.ReaderHelp;
import com.dormerel.android.reader.SettingActivity;
import com.dormerel.android.utils.Paths;
import com.evtetro.novel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

public class MainMenuTest extends HomeTestBase {
	/** Opens the main menu with the MENU key (it stays open after a choice) and taps an item; returns the screen it starts. */
	static <T extends Activity> T menu(HomeScreenActivity home, String item, Class<T> screen) {
		PopupWindow menu = home.menuView.getPopupWindow();
		if (!menu.isShowing()) {
			key(home, KeyEvent.KEYCODE_MENU);
		}
		clickRow((ListView) menu.getContentView().findViewById(R.id.bookcaes_menu_list), item, false);
		if (screen == null) {
			return null;
		}
		Intent next = nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void addBooksFromAFavouriteFolder() throws Exception {
		prefs().edit().putBoolean("welcome_animation", false).commit();
		File dir = new File(Paths.getDownloadingDirectory(), "books");
		new File(dir.getParentFile(), "more").mkdirs();
		dir.mkdirs();
		for (String name : new String[] { "a.txt", "b.epub", "c.txt", "d.doc", "../more/x.txt" }) {
			FileWriter w = new FileWriter(new File(dir, name));
			w.write("第一章 开始");
			w.close();
		}
		MbookAppDAO.getInstance().addBookcase(new Bookcase(new File(dir, "c.txt").getPath(), 0, "c", "佚名", 0));
		HomeScreenActivity home = launch();
		waitFor(() -> MbookAppDAO.getInstance().checkingFavoriteFolder(Paths.getDownloadingDirectory()));
		LocalSearchActivity search = menu(home, "添加书籍", LocalSearchActivity.class);
		click(search.getWindow().getDecorView(), "收藏的文件夹");
		clickRow((ListView) search.findViewById(R.id.favorite_folder_list), Paths.getDownloadingDirectory(), false);
		ListView files = search.findViewById(R.id.localFleListView);
		assertNotNull(find(files, "3本书籍"));
		assertNotNull(find(files, "1本书籍"));
		clickRow(files, "books", false);
		assertNull(find(files, "d.doc"));
		clickRow(files, "a.txt", false);
		rowCheckBox(files, "b.epub").performClick();
		click(search.getWindow().getDecorView(), "加入书架");
		assertTrue(search.isFinishing());
		settle(home);
		assertEquals(3, MbookAppDAO.getInstance().getAllBookcase("create_time").size());
		assertNotNull(find(home.findViewById(R.id.bookcase_all_grid), "b"));
		// Books already on the shelf are not added again.
		search = menu(home, "添加书籍", LocalSearchActivity.class);
		files = search.findViewById(R.id.localFleListView);
		clickRow(files, "ShuoXiaNet", false);
		clickRow(files, "Download", false);
		clickRow(files, "books", false);
		click(search.getWindow().getDecorView(), "全选");
		click(search.getWindow().getDecorView(), "加入书架");
		assertEquals(3, MbookAppDAO.getInstance().getAllBookcase("create_time").size());
	}

	@Test
	public void settingsTakeEffect() {
		prefs().edit().putBoolean("enchiridion", false).commit();
		addBook("甲书", 0);
		HomeScreenActivity home = launch();
		click(home.findViewById(R.id.welcomeCanvasLayout), "进入书架");
		SettingActivity settings = menu(home, "高级设置", SettingActivity.class);
		click(settings.getWindow().getDecorView(), "书架显示封面");
		click(settings.getWindow().getDecorView(), "启动欢迎动画");
		assertFalse(prefs().getBoolean("bookshelfLoadCover", true));
		settle(home);
		AbsListView grid = home.findViewById(R.id.bookcase_all_grid);
		ImageView cover = grid.getChildAt(0).findViewById(R.id.bookcaseAll_Cover_img);
		assertEquals(R.drawable.default_cover2, shadowOf(cover.getDrawable()).getCreatedFromResId());
		assertNull(launch().findViewById(R.id.welcomeCanvasLayout));
	}

	@Test
	public void helpOpensAndReturns() {
		quietStart();
		ReaderHelp help = menu(launch(), "使用帮助", ReaderHelp.class);
		assertTrue(((TextView) help.findViewById(R.id.txt_help)).getText().toString().contains("使用说明"));
		click(help.getWindow().getDecorView(), "返回");
		assertTrue(help.isFinishing());
	}

	@Test
	public void clearAllBooks() {
		quietStart();
		addBook("甲书", 0);
		HomeScreenActivity home = launch();
		menu(home, "清除书籍", null);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认清空");
		settle(home);
		assertTrue(MbookAppDAO.getInstance().getAllBookcase("create_time").isEmpty());
		assertEquals(1, ((AbsListView) home.findViewById(R.id.bookcase_all_grid)).getCount());
	}

	/** Enters text in the password popup and submits it; returns the popup's title. */
	static String password(HomeScreenActivity home, boolean open, String text) {
		if (open) {
			menu(home, "打开密码", null);
		}
		View popup = latestPopup().getContentView();
		((EditText) popup.findViewById(R.id.edtxtEncryptPasswd)).setText(text);
		click(popup, "确定");
		return ((TextView) popup.findViewById(R.id.txtEncryptAppsTitle)).getText().toString();
	}

	@Test
	public void appPasswordSetChangeAndClear() {
		quietStart();
		HomeScreenActivity home = launch();
		password(home, true, "1234");
		assertEquals("1234", prefs().getString("appsEncryptPasswd", null));
		password(home, true, "0000");
		assertEquals("密码有误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("请输入新密码", password(home, false, "1234"));
		password(home, false, "5678");
		assertEquals("5678", prefs().getString("appsEncryptPasswd", null));
		password(home, true, "5678");
		password(home, false, "");
		assertEquals("", prefs().getString("appsEncryptPasswd", null));
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void feedbackAndAbout() {
		quietStart();
		HomeScreenActivity home = launch();
		menu(home, "意见反馈", null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		menu(home, "关于软件", null);
		TextView about = latestPopup().getContentView().findViewById(R.id.txtAboutUsMessage);
		assertTrue(about.getText().toString().contains("版本号:1.0.0"));
	}

	static CheckBox rowCheckBox(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), name) != null) {
				return ((LocalFileAdapter.ViewHolder) list.getChildAt(i).getTag()).viewChe;
			}
		}
		throw new AssertionError(name);
	}
}
