package com.dormerel.android.doc;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.utils.Encoding;
import com.dormerel.android.utils.FileUtil;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 书架上的在线书籍（来源 1、3）：章节列表来自数据库，章节正文来自章节缓存目录中的 zip 文件（GBK 文本，见
 * ChapterExtractor）。未缓存的章节交给 {@link ProcessCallback#fetchChapter} 去获取，此时正文为 null。
 */
public class OnlineDocument extends Document {

	public interface ProcessCallback {
		void fetchChapter(BookChapter chapter, long beginPosition, int chapterIndex);
	}

	private final ProcessCallback mCallback;
	private final String mBookDirectoryPath;

	public OnlineDocument(Bookcase bookInfo, ProcessCallback callback, int lineSpacing, int paragraphSpacing)
			throws Exception {
		super(bookInfo, lineSpacing, paragraphSpacing);
		mCallback = callback;
		mBookDirectoryPath = Paths.getCacheDirectorySubFolderPath(bookInfo.id);
		mChapterList = MbookAppDAO.getInstance().getBookAllChapterList(bookInfo.id);
		if (mChapterList.isEmpty()) {
			throw new IOException("没有章节目录，无法阅读：" + bookInfo.bookName);
		}
	}

	@Override
	public String getChapterContent(int chapterIndex) throws Exception {
		String name = StringUtil.intToLessthanLength(chapterIndex, 3);
		File file = new File(mBookDirectoryPath + name);
		if (file.length() < 100) {
			mCallback.fetchChapter(mChapterList.get(chapterIndex), 0, chapterIndex);
			return null;
		}
		ZipFile zip = new ZipFile(file);
		try {
			ZipEntry entry = zip.getEntry(name);
			return new String(FileUtil.readAll(zip.getInputStream(entry)), Encoding.GBK.getName());
		} finally {
			zip.close();
		}
	}
}
