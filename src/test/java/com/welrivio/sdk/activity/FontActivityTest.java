package com.welrivio.sdk.activity;

import static com.evtetro.novel.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetro.novel.R;
import com.welrivio.sdk.data.FontStyleManager;
import com.welrivio.sdk.service.DownloadFileService;

/** Fonts: the list from the server, download through the service, enable, delete. */
public class FontActivityTest extends ShelfScreenBase {

	@Before
	public void setUp() {
		waitFor(() -> FontStyleManager.getFontStyleListSize() > 0);
	}

	private FontActivity open() {
		Intent intent = new Intent(shelf.get(), FontActivity.class);
		return Robolectric.buildActivity(FontActivity.class, intent).setup().get();
	}

	private static View row(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(0);
	}

	/** Taps download and runs the service the tap starts; the row shows a percentage on the way. */
	private static void download(FontActivity a) throws InterruptedException {
		Button button = (Button) row(a).findViewById(R.id.btn_download);
		assertEquals(a.getString(R.string.font_style_download), button.getText().toString());
		button.performClick();
		Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadFileService.class.getName(), task.getComponent().getClassName());
		// Started directly: the controller's startCommand idles the looper, which could run the whole download unwatched.
		Robolectric.buildService(DownloadFileService.class, task).create().get().onStartCommand(task, 0, 1);
		boolean sawProgress = false;
		long end = System.currentTimeMillis() + 20000;
		while (!button.getText().toString().equals(a.getString(R.string.font_style_enable))
				&& System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
			// The list may rebind its first row to another view while the download runs: follow the shown one.
			ListView list = (ListView) a.findViewById(R.id.listview);
			if (list.getChildCount() > 0)
				button = (Button) list.getChildAt(0).findViewById(R.id.btn_download);
			sawProgress |= button.getText().toString().endsWith("%");
		}
		assertTrue(sawProgress);
		assertEquals(a.getString(R.string.font_style_enable), button.getText().toString());
	}

	@Test
	public void downloadDeleteAndEnableAFontFromTheServer() throws InterruptedException {
		FontActivity a = open();
		View row = row(a);
		assertEquals("等宽斜体", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("下载次数: 128", ((TextView) row.findViewById(R.id.download_count)).getText().toString());
		File ttf = new File(FontStyleManager.FONT_STYLE_LIST_FOLDER, "1.ttf");
		ttf.getParentFile().mkdirs(); // the folder is fixed when the class loads, maybe by an earlier test

		download(a);
		assertEquals(FontStyleManager.getFontStyleItem(0).getTotalSize(), ttf.length());
		row(a).findViewById(R.id.btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ttf.exists());

		download(a);
		row(a).findViewById(R.id.btn_download).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		int used = a.getSharedPreferences(a.getString(R.string.prefs_iqiyoo), Context.MODE_PRIVATE)
				.getInt("customizeFontId", -1);
		assertEquals(1, used);
	}
}
