package com.dormerel.android.event;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookshelfImageLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String cover(String name) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	private static Bitmap waitForCache(BookshelfImageLoader loader, int bookId) throws InterruptedException {
		for (int i = 0; i < 200 && loader.getImageCache(bookId) == null; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		return loader.getImageCache(bookId);
	}

	@Test
	public void lockedLoadsWaitAndARecycledViewShowsItsLatestBook() throws Exception {
		BookshelfImageLoader loader = BookshelfImageLoader.getInstance();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());

		loader.lock();
		loader.loadImage(9001, cover("a.png"), view);
		Thread.sleep(200);
		assertNull(loader.getImageCache(9001));
		// The row is recycled for another book before the first cover is loaded.
		loader.loadImage(9002, cover("b.png"), view);
		loader.unlock();

		assertNotNull(waitForCache(loader, 9001));
		Bitmap second = waitForCache(loader, 9002);
		assertNotNull(second);
		assertSame(second, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
