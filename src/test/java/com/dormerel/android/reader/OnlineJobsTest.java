package com.dormerel.android.reader;

import static com.dormerel.android.view.HomeTestBase.find;
import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.android.utils.UpdateCp;
import com.evtetro.novel.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The local app's online jobs against the replacement server (server.BookServer). */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
	@BeforeClass
	public static void startServer() {
		server.BookServer.start();
	}

	private static MbookReaderApplication app() {
		return (MbookReaderApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the home screen the way the launcher does (welcome and guide off). */
	private static HomeScreenActivity launch(boolean checkAtStart, boolean notices) {
		app().getSharedPreferences().edit().putBoolean("welcome_animation", false).putBoolean("enchiridion", false)
				.putBoolean("versionChecking", checkAtStart).putBoolean("msg_push", notices).commit();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(HomeScreenActivity.class, launch).setup().get();
	}

	/** The shown dialog that holds the text. */
	private static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
		return null;
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.updateMsg)).getText().toString();
	}

	/** Menu key, "关于软件", then "检查更新" in the About panel. */
	private static void checkFromAbout(HomeScreenActivity home) {
		home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		home.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper();
		ListView menu = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.bookcaes_menu_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (find(row, "关于软件") != null) menu.performItemClick(row, i, i);
		}
		ShadowLooper.idleMainLooper();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnCheckVersionUpdate).performClick();
	}

	@Test
	public void newerVersionAtStartShowsUpgradeAndDownloadsIt() throws Exception {
		launch(true, false);
		waitFor(() -> dialog("软件升级") != null);
		Dialog upgrade = dialog("软件升级");
		assertTrue(message(upgrade).contains("书架支持分组排序"));
		upgrade.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		waitFor(() -> {
			Intent next = shadowOf(app()).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		File apk = new File(shadowOf(app()).getNextStartedActivity().getData().getPath());
		assertEquals("ExampleUpdate.apk", apk.getName());
		byte[] got = Files.readAllBytes(apk.toPath());
		assertTrue(got.length > 1024 && got[0] == 'P' && got[1] == 'K');
	}

	@Test
	public void sameVersionFromAboutSaysLatest() throws Exception {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		HomeScreenActivity home = launch(false, false);
		checkFromAbout(home);
		waitFor(() -> "已经是最新版本.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialog("软件升级"));
	}

	@Test
	public void failedCheckFromAboutSaysUpdateFailed() throws Exception {
		HomeScreenActivity home = launch(false, false);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1"); // nothing listens there: the request fails
		try {
			checkFromAbout(home);
			waitFor(() -> "更新失败!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void noticeAtStartShowsItsDialog() throws Exception {
		launch(false, true);
		waitFor(() -> dialog("消息公告") != null);
		assertTrue(message(dialog("消息公告")).contains("书城新上架《星河旅人》"));
	}

	@Test
	public void silentUpdateQueuesTheNewerVersionAndInstallsOnlyASignedCopy() throws Exception {
		HomeScreenActivity home = launch(false, false);
		ShadowDownloadManager dm = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
		waitFor(() -> dm.getRequestCount() == 1);
		DownloadManager.Request request = dm.getRequest(0);
		assertEquals(Uri.parse("http://update.example:8269/download/ExampleUpdate-2.apk"), shadowOf(request).getUri());
		File target = new File(UpdateCp.getDownloadUrl(app()));
		assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());
		// The download arrives; the stand-in package is not signed like the app, so it is not installed.
		try (java.io.InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, target.toPath());
		}
		home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void promotedAppDownloadArrivesAndTheNotificationOpensIt() throws Exception {
		File apk = new File("/sdcard/hot_news.apk");
		boolean hadDir = apk.getParentFile().exists();
		HomeScreenActivity home = launch(false, false);
		try {
			home.findViewById(R.id.bannerViewMyself).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
			while (shadowOf(nm).getAllNotifications().isEmpty()) // up to the start of the download
				shadowOf(android.os.Looper.getMainLooper()).runOneTask();
			Notification downloading = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("hot_news.apk", downloading.tickerText);
			assertEquals(Uri.fromFile(apk), shadowOf(downloading.contentIntent).getSavedIntent().getData());
			waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(Files.readAllBytes(apk.toPath()).length > 1024);
			Notification done = shadowOf(nm).getAllNotifications().get(0);
			assertEquals(Uri.fromFile(apk), shadowOf(done.contentIntent).getSavedIntent().getData());
			assertEquals(Uri.fromFile(apk), shadowOf(app()).getNextStartedActivity().getData());
		} finally {
			apk.delete();
			if (!hadDir) apk.getParentFile().delete();
		}
	}
}
