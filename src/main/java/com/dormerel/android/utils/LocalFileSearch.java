package com.dormerel.android.utils;

import android.os.Environment;

import com.dormerel.android.db.MbookAppDAO;

import java.io.File;
import java.util.List;

/**
 * 本地书籍文件的查找：书籍为 .txt、.epub、.mbk 文件；隐藏文件和文件夹不算。
 */
public class LocalFileSearch {
	/** 书籍数达到此值时不再往下数（“大数据文件夹”） */
	public static final int MAX_BOOK_COUNT = 200;

	private static int[] howManyDirectorys = new int[0];
	private static int[] howManyBooks = new int[0];

	/**
	 * 首次运行时收藏默认文件夹：存储卡根目录和下载目录。
	 */
	public static void addDefaultFavoriteFolder() {
		MbookAppDAO dao = MbookAppDAO.getInstance();
		dao.addFavoriteFolder(Environment.getExternalStorageDirectory().getPath());
		dao.addFavoriteFolder(Paths.getDownloadingDirectory());
	}

	public static boolean isBookFile(File file) {
		if (!file.isFile() || file.isHidden()) {
			return false;
		}
		String name = file.getName();
		return StringUtil.endsWithIgnoreCase(name, ".txt") || StringUtil.endsWithIgnoreCase(name, ".epub")
				|| StringUtil.endsWithIgnoreCase(name, ".mbk");
	}

	/**
	 * 逐项统计列表中每个文件夹的直接子文件夹数，以及其下（含各级子文件夹）的书籍数，书籍数最多数到200。
	 * 不是文件夹的项两者都为0。
	 */
	public static synchronized void howManySubfile(List<File> files) {
		int[] dirs = new int[files.size()];
		int[] books = new int[files.size()];
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			File[] children = f.isDirectory() ? f.listFiles() : null;
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory() && !child.isHidden()) {
						dirs[i]++;
					}
				}
				books[i] = countBooks(f, 0);
			}
		}
		howManyDirectorys = dirs;
		howManyBooks = books;
	}

	private static int countBooks(File dir, int count) {
		File[] children = dir.listFiles();
		if (children == null) {
			return count;
		}
		for (File child : children) {
			if (count >= MAX_BOOK_COUNT) {
				break;
			}
			if (isBookFile(child)) {
				count++;
			} else if (child.isDirectory() && !child.isHidden()) {
				count = countBooks(child, count);
			}
		}
		return count;
	}

	public static synchronized int[] getHowManyDirectorys() {
		return howManyDirectorys;
	}

	public static synchronized int[] getHowManyBooks() {
		return howManyBooks;
	}
}
