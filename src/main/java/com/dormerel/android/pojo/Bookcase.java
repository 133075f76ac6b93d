package com.dormerel.android.pojo;

import com.dormerel.android.utils.Paths;

import java.io.File;

/**
 * 书架上的一本书（数据库 bookcase 表的一行）。
 */
public class Bookcase {
	public int id;
	public int bookNo;
	public String bookName;
	public String author;
	public String filePath;
	/** 分类id，0为未分类 */
	public int sort;
	/** 0 本地txt/epub，1 移动在线，3 联通在线，4 MBK */
	public int sourceFlag;
	/** 阅读进度 0..100 */
	public int readingProgress;
	public String lastReadTime;
	public long readingBeginPosition;
	public int readingChapterIndex;

	public Bookcase() {
	}

	public Bookcase(String filePath, int bookNo, String bookName, String author, int sourceFlag) {
		this.filePath = filePath;
		this.bookNo = bookNo;
		this.bookName = bookName;
		this.author = author;
		this.sourceFlag = sourceFlag;
	}

	/**
	 * 在线书籍的封面下载到封面目录的 cover_书号.gif；本地书籍没有封面，返回null。
	 */
	public String getCoverPath() {
		if (bookNo <= 0) {
			return null;
		}
		return new File(Paths.getCoversDirectory(), "cover_" + bookNo + ".gif").getPath();
	}
}
