package com.dormerel.android.event;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.dormerel.android.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 书架封面的异步加载和缓存。书架快速滚动时 lock()，加载请求先排队，unlock() 后再加载。
 */
public class BookshelfImageLoader {
	private static final int MAX_COVER_SIDE = 300;
	private static BookshelfImageLoader mInstance;

	private final LruCache<Integer, Bitmap> mCache = new LruCache<Integer, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(Integer key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final TaskExecutor mExecutor = new TaskExecutor(3);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** 每个ImageView最近一次请求的书籍id，回收复用的行只显示最后请求的封面 */
	private final Map<ImageView, Integer> mTargets = new WeakHashMap<ImageView, Integer>();
	private final List<Runnable> mPending = new ArrayList<Runnable>();
	private boolean mLocked;

	public static synchronized BookshelfImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new BookshelfImageLoader();
		}
		return mInstance;
	}

	/** 已缓存的封面，没有时为null */
	public Bitmap getImageCache(int bookId) {
		return mCache.get(bookId);
	}

	/**
	 * 在后台解码封面并缓存，然后在主线程显示到 target（如果 target 此时仍显示这本书）。
	 */
	public void loadImage(final int bookId, final String coverPath, final ImageView target) {
		synchronized (mTargets) {
			mTargets.put(target, bookId);
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = mCache.get(bookId);
				if (bitmap == null) {
					bitmap = decode(coverPath);
					if (bitmap == null) {
						return;
					}
					mCache.put(bookId, bitmap);
				}
				final Bitmap result = bitmap;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						Integer wanted;
						synchronized (mTargets) {
							wanted = mTargets.get(target);
						}
						if (wanted != null && wanted == bookId) {
							target.setImageBitmap(result);
						}
					}
				});
			}
		};
		synchronized (this) {
			if (mLocked) {
				mPending.add(task);
				return;
			}
		}
		mExecutor.executeTask(task);
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= MAX_COVER_SIDE || opts.outHeight / (sample * 2) >= MAX_COVER_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 暂停加载（书架快速滚动时） */
	public synchronized void lock() {
		mLocked = true;
	}

	/** 恢复加载，执行暂停期间的请求 */
	public void unlock() {
		List<Runnable> tasks;
		synchronized (this) {
			mLocked = false;
			tasks = new ArrayList<Runnable>(mPending);
			mPending.clear();
		}
		for (Runnable task : tasks) {
			mExecutor.executeTask(task);
		}
	}
}
