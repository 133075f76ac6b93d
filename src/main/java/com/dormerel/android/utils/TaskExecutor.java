package com.dormerel.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 固定线程数的后台任务线程池。
 */
public class TaskExecutor {
	private final ExecutorService mExecutor;

	public TaskExecutor(int threads) {
		mExecutor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "TaskExecutor");
				t.setDaemon(true);
				t.setPriority(Thread.NORM_PRIORITY - 1);
				return t;
			}
		});
	}

	/**
	 * 提交任务；线程池关闭后提交的任务不再执行。
	 */
	public void executeTask(Runnable task) {
		if (!mExecutor.isShutdown()) {
			mExecutor.execute(task);
		}
	}

	/**
	 * 关闭线程池，正在执行的任务被中断，等待中的任务被丢弃。
	 */
	public void shutdown() {
		mExecutor.shutdownNow();
	}
}
