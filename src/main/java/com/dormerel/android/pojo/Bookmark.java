package com.dormerel.android.pojo;

/**
 * 本地阅读的书签。
 */
public class Bookmark {
	public int id;
	public int bookId;
	public String summary;
	/** 书签处的阅读进度 0..100 */
	public float percentage;
	public long createTime;
	public long beginPosition;
	public int chapterIndex;
}
