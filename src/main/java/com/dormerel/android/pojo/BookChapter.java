package com.dormerel.android.pojo;

/**
 * 书籍的一章。本地书籍的章节没有在线章节号（chapterId 为 0）。
 */
public class BookChapter {
	/** 在线章节号 */
	public long chapterId;
	public String title;
	/** 章节开始位置 */
	public long beginPosition;
	public int unicomSequenceNo;

	public BookChapter() {
	}

	public BookChapter(long catalogNo, int sequenceNo, String title) {
		this.chapterId = catalogNo;
		this.unicomSequenceNo = sequenceNo;
		this.title = title;
	}

	public boolean isOnlineChapter() {
		return chapterId > 0;
	}

	/**
	 * 在线章节号，本地章节为0。
	 */
	public long getOnlineChapter() {
		return isOnlineChapter() ? chapterId : 0;
	}
}
