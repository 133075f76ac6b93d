package com.dormerel.android.event;

/**
 * 交给 MainHandler 在主线程执行的通知。
 *
 * @param <T> 通知所带数据的类型
 */
public abstract class Notifier<T> {
	public abstract void onNotified();
}
