package com.welrivio.sdk.demo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Test helper: shelf files as the book city and the reader leave them. */
public class ShelfSupport {
	public static File root() {
		return new File(Environment.getExternalStorageDirectory(), "com.evtetro.novel");
	}

	/** bookshelf.json written by Bookshelf.save(); each book as {bid, name, status}. */
	public static void shelf(String json) throws IOException {
		root().mkdirs();
		write(new File(root(), "bookshelf.json"), json);
	}

	/** book.json of the reader (Book.save) */
	public static void book(String bid, String json) throws IOException {
		new File(root(), bid).mkdirs();
		write(new File(root(), bid + "/book.json"), json);
	}

	public static void cover(String bid) throws IOException {
		new File(root(), bid).mkdirs();
		Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(new File(root(), bid + "/cover.iqi"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static void write(File f, String s) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}

	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	public static void tap(View v, Bookshelf.BookshelfItem item) {
		tap(v, item.rect.centerX(), item.rect.centerY());
	}
}
