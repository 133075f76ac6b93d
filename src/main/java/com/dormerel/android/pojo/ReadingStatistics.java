package com.dormerel.android.pojo;

/**
 * 一次阅读的统计，阅读结束时由 MbookAppDAO.persistReadingStatistics 保存。
 */
public class ReadingStatistics {
	/** 已读完的书籍id，0为没有 */
	private int alreadyReadBookId;

	public void setAlreadyReadBook(int bookId) {
		this.alreadyReadBookId = bookId;
	}

	public boolean isAlreadyRead(int bookId) {
		return bookId != 0 && alreadyReadBookId == bookId;
	}
}
