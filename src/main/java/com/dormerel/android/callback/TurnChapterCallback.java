package com.dormerel.android.callback;

import com.dormerel.android.pojo.BookChapter;

/**切换章节的回调*/
public interface TurnChapterCallback {

	/**
	 * 回调 切换后信息
	 * @param newBookChapter 新章节Bean
	 * @param maxChapterIndex 最大章节索引
	 */
	public void onTurnChapter(BookChapter newBookChapter, int maxChapterIndex);
}
