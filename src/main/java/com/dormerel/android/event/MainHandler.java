package com.dormerel.android.event;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程的Handler，可以从任何线程把 Notifier 交到主线程执行。
 */
public class MainHandler extends Handler {

	public MainHandler() {
		super(Looper.getMainLooper());
	}

	/** 在主线程调用 notifier.onNotified() */
	public boolean sendMessage(final Notifier<?> notifier) {
		return post(new Runnable() {
			@Override
			public void run() {
				notifier.onNotified();
			}
		});
	}
}
