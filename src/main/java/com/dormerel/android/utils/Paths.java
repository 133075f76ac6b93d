package com.dormerel.android.utils;

import android.os.Environment;

import java.io.File;

/**
 * 应用在存储卡上的目录：&lt;sdcard&gt;/ShuoXiaNet 下的下载、缓存、封面和MBK预处理目录。
 * 取得目录时会创建它。
 */
public class Paths {
	private static final String ROOT_NAME = "ShuoXiaNet";

	private static File getRootDirectory() {
		return new File(Environment.getExternalStorageDirectory(), ROOT_NAME);
	}

	private static File mkdirs(File dir) {
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** 下载目录，结尾没有 "/" */
	public static String getDownloadingDirectory() {
		return mkdirs(new File(getRootDirectory(), "Download")).getPath();
	}

	/** MBK文件预处理后的缓存目录，以 "/" 结尾 */
	public static String getMBKCacheDirectoryPath() {
		return mkdirs(new File(getRootDirectory(), "mbk")).getPath() + "/";
	}

	/** 书籍的章节缓存目录 */
	public static File getCacheDirectorySubFolder(int bookId) {
		return mkdirs(new File(new File(getRootDirectory(), "cache"), String.valueOf(bookId)));
	}

	/** 书籍的章节缓存目录，以 "/" 结尾 */
	public static String getCacheDirectorySubFolderPath(int bookId) {
		return getCacheDirectorySubFolder(bookId).getPath() + "/";
	}

	/** 封面目录 */
	public static File getCoversDirectory() {
		return mkdirs(new File(getRootDirectory(), "covers"));
	}
}
