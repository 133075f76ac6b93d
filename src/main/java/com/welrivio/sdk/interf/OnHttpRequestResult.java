package com.welrivio.sdk.interf;

/**
 * Http 文本请求的回调；result 为 null 表示失败（或状态码不是 200/302）
 */
public interface OnHttpRequestResult {
	public void onHttpRequestResult(String result);
}
