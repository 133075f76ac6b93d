package com.welrivio.sdk.interf;

import android.graphics.Bitmap;

/**
 * Http 图片请求的回调；result 为 null 表示失败
 */
public interface OnHttpImageRequestResult {
	public void onHttpRequestResult(Bitmap result);
}
