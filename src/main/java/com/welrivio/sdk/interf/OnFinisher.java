package com.welrivio.sdk.interf;

/**
 * 自动阅读结束的回调
 */
public interface OnFinisher {
	public void onFinished();
}
