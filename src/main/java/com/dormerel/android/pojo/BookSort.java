package com.dormerel.android.pojo;

/**
 * 书架分类。
 */
public class BookSort {
	public int id;
	public String name;
}
