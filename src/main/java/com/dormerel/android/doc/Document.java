package com.dormerel.android.doc;

import com.dormerel.android.callback.TurnChapterCallback;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;

import java.util.ArrayList;
import java.util.List;

/**
 * 一本打开的书：章节列表与各章正文，以及阅读位置与章内字符偏移之间的换算。
 * <p>
 * 默认的位置是“章节序号 + 章内字符偏移”，TXT 书籍改为文件中的字节偏移。构造在工作线程中进行，失败时抛出带说明的异常。
 */
public abstract class Document {
	protected final Bookcase mBookInfo;
	protected final int mLineSpacing;
	protected final int mParagraphSpacing;
	protected List<BookChapter> mChapterList = new ArrayList<BookChapter>();
	private TurnChapterCallback mTurnChapterCallback;

	protected Document(Bookcase bookInfo, int lineSpacing, int paragraphSpacing) {
		this.mBookInfo = bookInfo;
		this.mLineSpacing = lineSpacing;
		this.mParagraphSpacing = paragraphSpacing;
	}

	public void setTurnChapterCallback(TurnChapterCallback callback) {
		this.mTurnChapterCallback = callback;
	}

	/** 由阅读面板在每次切换到新的当前章节时调用（包括打开书时显示的第一章） */
	public void onTurnChapter(int chapterIndex) {
		if (mTurnChapterCallback != null && chapterIndex >= 0 && chapterIndex < mChapterList.size()) {
			mTurnChapterCallback.onTurnChapter(mChapterList.get(chapterIndex), chapterIndex);
		}
	}

	public int getLineSpacing() {
		return mLineSpacing;
	}

	public int getParagraphSpacing() {
		return mParagraphSpacing;
	}

	public List<BookChapter> getChapterList() {
		return mChapterList;
	}

	public int getChapterCount() {
		return mChapterList.size();
	}

	public String getChapterTitle(int chapterIndex) {
		return chapterIndex >= 0 && chapterIndex < mChapterList.size() ? mChapterList.get(chapterIndex).title : "";
	}

	/**
	 * 第 chapterIndex 章的正文，段落以换行分隔；正文尚不可用（在线章节未缓存）时返回 null。
	 */
	public abstract String getChapterContent(int chapterIndex) throws Exception;

	/** 章内字符偏移换算成保存用的阅读位置 */
	public long getBeginPosition(int chapterIndex, int charOffset) {
		return charOffset;
	}

	/** 保存的阅读位置换算成章内字符偏移 */
	public int getCharOffset(int chapterIndex, long beginPosition) {
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, beginPosition));
	}

	/** 保存的阅读位置所在的章节 */
	public int getChapterIndex(long beginPosition, int chapterIndex) {
		return Math.max(0, Math.min(mChapterList.size() - 1, chapterIndex));
	}

	/** 全书进度 0..1；chapterLength 是该章正文的字符数 */
	public float getProgress(int chapterIndex, int charOffset, int chapterLength) {
		if (mChapterList.isEmpty()) {
			return 0f;
		}
		float inChapter = chapterLength > 0 ? Math.min(1f, (float) charOffset / chapterLength) : 0f;
		return (chapterIndex + inChapter) / mChapterList.size();
	}

	/** 全书进度 0..1 对应的 {章节序号, 章内字符偏移} */
	public int[] locate(float fraction) throws Exception {
		int count = mChapterList.size();
		float pos = Math.max(0f, Math.min(1f, fraction)) * count;
		int chapterIndex = Math.min(count - 1, (int) pos);
		String content = getChapterContent(chapterIndex);
		int length = content == null ? 0 : content.length();
		return new int[] { chapterIndex, (int) ((pos - chapterIndex) * length) };
	}

	/** 追加列表中尚未包含的章节（按在线章节号判断） */
	public void mergeAdditionalChapter(List<BookChapter> additionalChapterList) {
		if (additionalChapterList == null) {
			return;
		}
		for (BookChapter chapter : additionalChapterList) {
			boolean exists = false;
			for (BookChapter c : mChapterList) {
				if (c.getOnlineChapter() == chapter.getOnlineChapter() && c.title.equals(chapter.title)) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				mChapterList.add(chapter);
			}
		}
	}

	/** 首次打开时把章节列表存入数据库，目录对话框从数据库读取 */
	protected void persistChapterList() {
		MbookAppDAO.getInstance().saveBookChapterList(mBookInfo.id, mChapterList);
	}
}
