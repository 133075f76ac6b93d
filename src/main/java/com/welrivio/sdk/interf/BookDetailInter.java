package com.welrivio.sdk.interf;

import android.app.Activity;

/**
 * 宿主程序接管书籍详情页的操作（Iqiyoo.bookInter 为 null 时由 SDK 自己处理）
 */
public interface BookDetailInter {
	public void addToShelf(String bid, String firstCid, Activity activity, String name, int status, String coverUrl);

	public void readNow(String bid, String firstCid, Activity activity, String name, int status, String coverUrl);

	public void judgeBookShelfState(String bid, String firstCid, Activity activity, String name, int status, String coverUrl);

	public void jumpDirectoryToRead(String cid, String bid);
}
