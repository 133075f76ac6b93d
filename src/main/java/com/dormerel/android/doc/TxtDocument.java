package com.dormerel.android.doc;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.utils.Encoding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 纯文本书籍（.txt，以及按文本读取的 .mbk）。字符集由 {@link Encoding} 判断；章节按标题行（“第…章”等）切分，
 * 没有标题时按长度分段；阅读位置是文件中的字节偏移，章节的 beginPosition 是该章在文件中的起始字节。
 */
public class TxtDocument extends Document {
	/** 章节标题行 */
	private static final Pattern CHAPTER_TITLE = Pattern.compile(
			"^[\\s\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇]|序章|楔子|引子|序言|前言|尾声|后记|番外)[^\\n]{0,30}$");
	/** 没有章节标题时每段的大致字节数 */
	private static final int SECTION_BYTES = 16 * 1024;

	private final File mFile;
	private final Charset mCharset;
	/** 编码单元的字节数：UTF-16 为 2，其余为 1 */
	private final int mUnit;
	private final long mFileLength;

	private int mCachedIndex = -1;
	private byte[] mCachedBytes;
	private String mCachedText;

	public TxtDocument(Bookcase bookInfo, int lineSpacing, int paragraphSpacing) throws Exception {
		super(bookInfo, lineSpacing, paragraphSpacing);
		mFile = new File(bookInfo.filePath == null ? "" : bookInfo.filePath);
		if (!mFile.isFile()) {
			throw new FileNotFoundException("文件不存在：" + bookInfo.filePath);
		}
		if (!mFile.canRead() || mFile.length() == 0) {
			throw new IOException("文件无法读取或内容为空：" + bookInfo.filePath);
		}
		mFileLength = mFile.length();
		byte[] head = new byte[(int) Math.min(mFileLength, 64 * 1024)];
		readFully(0, head);
		Encoding encoding = Encoding.detect(head, head.length);
		mCharset = Charset.forName(encoding.getName());
		mUnit = encoding == Encoding.UTF16LE || encoding == Encoding.UTF16BE ? 2 : 1;

		List<BookChapter> stored = MbookAppDAO.getInstance().getBookAllChapterList(bookInfo.id);
		if (!stored.isEmpty()) {
			mChapterList = stored;
		} else {
			try {
				splitChapters(Encoding.bomLength(head, head.length));
			} catch (RuntimeException e) {
				throw new IOException("文件读取失败：" + bookInfo.filePath);
			}
			persistChapterList();
		}
	}

	private void splitChapters(int bomLength) throws IOException {
		byte[] data = new byte[(int) mFileLength];
		readFully(0, data);
		long sectionStart = bomLength;
		boolean hasText = false;
		int lineStart = bomLength;
		while (lineStart < data.length) {
			int lineEnd = nextLineEnd(data, lineStart);
			String line = new String(data, lineStart, lineEnd - lineStart, mCharset);
			if (line.length() < 40 && CHAPTER_TITLE.matcher(line.replace("\r", "").replace("\n", "")).matches()) {
				if (hasText && mChapterList.isEmpty()) {
					// 第一个标题之前的文字单独成章
					addChapter(mBookInfo.bookName, sectionStart);
				}
				addChapter(line.trim().replace("\u3000", " ").trim(), lineStart);
				hasText = false;
				sectionStart = lineStart;
			} else if (line.trim().length() > 0) {
				hasText = true;
			}
			lineStart = lineEnd;
		}
		if (mChapterList.isEmpty()) {
			// 没有章节标题：按长度在行尾切分
			int part = 1;
			long start = bomLength;
			addChapter(mBookInfo.bookName + "(" + part + ")", start);
			for (int pos = bomLength; pos < data.length;) {
				int end = nextLineEnd(data, pos);
				if (end - start >= SECTION_BYTES && end < data.length) {
					start = end;
					addChapter(mBookInfo.bookName + "(" + (++part) + ")", start);
				}
				pos = end;
			}
		}
	}

	private void addChapter(String title, long beginPosition) {
		BookChapter chapter = new BookChapter(0, mChapterList.size(), title);
		chapter.beginPosition = beginPosition;
		mChapterList.add(chapter);
	}

	/** 下一行的起点（换行符之后），按编码单元查找换行符 */
	private int nextLineEnd(byte[] data, int from) {
		for (int i = from; i + mUnit <= data.length; i += mUnit) {
			boolean lf = mUnit == 1 ? data[i] == '\n'
					: (mCharset.name().endsWith("LE") ? data[i] == '\n' && data[i + 1] == 0 : data[i] == 0 && data[i + 1] == '\n');
			if (lf) {
				return i + mUnit;
			}
		}
		return data.length;
	}

	private void readFully(long offset, byte[] buffer) throws IOException {
		RandomAccessFile file = new RandomAccessFile(mFile, "r");
		try {
			file.seek(offset);
			file.readFully(buffer);
		} finally {
			file.close();
		}
	}

	private long chapterStart(int chapterIndex) {
		return mChapterList.get(chapterIndex).beginPosition;
	}

	private long chapterEnd(int chapterIndex) {
		return chapterIndex + 1 < mChapterList.size() ? chapterStart(chapterIndex + 1) : mFileLength;
	}

	@Override
	public String getChapterContent(int chapterIndex) throws Exception {
		if (chapterIndex != mCachedIndex) {
			byte[] bytes = new byte[(int) (chapterEnd(chapterIndex) - chapterStart(chapterIndex))];
			readFully(chapterStart(chapterIndex), bytes);
			mCachedText = new String(bytes, mCharset);
			mCachedBytes = bytes;
			mCachedIndex = chapterIndex;
		}
		return mCachedText;
	}

	@Override
	public long getBeginPosition(int chapterIndex, int charOffset) {
		try {
			String text = getChapterContent(chapterIndex);
			return chapterStart(chapterIndex) + text.substring(0, Math.min(charOffset, text.length())).getBytes(mCharset).length;
		} catch (Exception e) {
			return chapterStart(chapterIndex);
		}
	}

	@Override
	public int getCharOffset(int chapterIndex, long beginPosition) {
		try {
			getChapterContent(chapterIndex);
			long delta = Math.max(0, Math.min(mCachedBytes.length, beginPosition - chapterStart(chapterIndex)));
			return new String(mCachedBytes, 0, (int) (delta - delta % mUnit), mCharset).length();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getChapterIndex(long beginPosition, int chapterIndex) {
		for (int i = mChapterList.size() - 1; i > 0; i--) {
			if (chapterStart(i) <= beginPosition) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public float getProgress(int chapterIndex, int charOffset, int chapterLength) {
		return (float) getBeginPosition(chapterIndex, charOffset) / mFileLength;
	}

	@Override
	public int[] locate(float fraction) {
		long position = (long) (Math.max(0f, Math.min(1f, fraction)) * mFileLength);
		int chapterIndex = getChapterIndex(position, 0);
		return new int[] { chapterIndex, getCharOffset(chapterIndex, position) };
	}
}
