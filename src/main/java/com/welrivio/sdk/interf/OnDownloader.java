package com.welrivio.sdk.interf;

/**
 * 下载结束的回调
 */
public interface OnDownloader {
	public void onDownload(Boolean result);
}
