package com.dormerel.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.doc.Document;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.pojo.Bookmark;
import com.dormerel.android.pojo.Settings;
import com.dormerel.android.reader.MbookReaderBaseActivity;
import com.evtetro.novel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读面板：按阅读设置（字号、行距、段距、配色、夜间模式）把当前章排成页并绘制，负责翻页、翻章、拖动翻页、自动滚屏、
 * 阅读引导、书签和阅读位置。触摸由阅读界面处理，面板本身不消费触摸事件。
 * <p>
 * 当前位置是“章节序号 + 页首在章内的字符偏移”，保存时由 {@link Document} 换算成书籍的阅读位置。
 */
public class ReadingBoard extends View {
	private static final String TAG = "ReadingBoard";
	private static final int TEXT_SIZE_STEP = 2;
	private static final int MIN_TEXT_SIZE = 12;
	private static final int MAX_TEXT_SIZE = 72;
	private static final int GUIDE_STEPS = 4;
	private static final int[] GUIDE_DRAWABLES = { R.drawable.reading_guide_0, R.drawable.reading_guide_1,
			R.drawable.reading_guide_2, R.drawable.reading_guide_3 };
	private static final int TURN_NONE = 0, TURN_NEXT = 1, TURN_PREVIOUS = 2;
	private static final int SLIDE_FRAME_MILLIS = 16;
	private static final char INDENT = '\u3000';

	private final MbookReaderBaseActivity mHost;
	private final Settings.ReadingSetting mSetting;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaint = new Paint();
	private final int mPaddingLeft, mPaddingTop, mPaddingBottom, mShadowWidth, mStatusBarHeight;

	private Document mDoc;
	private ColorSchemeMenu.ColorScheme mColorScheme;
	private int mTextColor = 0xff303030, mBackgroundColor = 0xfff3e9cf;

	/** 排好的章节，按章节序号缓存（当前章与相邻章） */
	private final SparseArray<ChapterLayout> mLayouts = new SparseArray<ChapterLayout>();
	private int mChapterIndex;
	private int mPageIndex;
	/** 尚未排版时要定位到的章内字符偏移，-1 表示无 */
	private int mPendingOffset = -1;

	/** 拖动翻页 */
	private boolean mDragging;
	private int mTurning = TURN_NONE;
	private int mDirection;
	private float mDragX;
	private float mSlideTargetX = Float.NaN;
	private int mFromChapter, mFromPage;
	private float mMovingX;

	/** 自动滚屏 */
	private boolean mAutoScrolling;
	private boolean mDraggingAutoScroll;
	private int mAutoScrollY;

	private int mGuideStep;

	private final Runnable mAutoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (!mAutoScrolling) {
				return;
			}
			if (!mDraggingAutoScroll) {
				mAutoScrollY += Math.max(1, mSetting.autoScrollSpeedPixels);
				if (mAutoScrollY >= getHeight()) {
					mAutoScrollY = 0;
					if (!moveToNextPage() || !hasNextPage()) {
						mAutoScrolling = false;
					}
					redraw();
				} else {
					invalidate();
				}
			}
			if (mAutoScrolling) {
				postDelayed(this, Math.max(10, mSetting.autoScrollSpeed));
			}
		}
	};

	private final Runnable mSlideTask = new Runnable() {
		@Override
		public void run() {
			float step = Math.max(getWidth() / 6f, 1f);
			if (Math.abs(mSlideTargetX - mMovingX) <= step) {
				finishTurning(true);
			} else {
				mMovingX += mSlideTargetX > mMovingX ? step : -step;
				invalidate();
				postDelayed(this, SLIDE_FRAME_MILLIS);
			}
		}
	};

	public ReadingBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHost = (MbookReaderBaseActivity) context;
		mSetting = mHost.mSetting;
		Resources res = getResources();
		mPaddingLeft = res.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_left);
		mPaddingTop = res.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_top);
		mPaddingBottom = res.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_bottom);
		mShadowWidth = res.getDimensionPixelSize(R.dimen.reading_board_page_shadow_width);
		mStatusBarHeight = res.getDimensionPixelSize(R.dimen.reading_board_status_bar_height);
		if (mSetting.customizeFontName != null && mSetting.customizeFontName.length() > 0) {
			mTextPaint.setTypeface(Typeface.create(mSetting.customizeFontName, Typeface.NORMAL));
		}
	}

	// ---------------------------------------------------------------- 文档与排版

	/** 一章排成的行与页 */
	private static class ChapterLayout {
		String text = "";
		final List<int[]> lines = new ArrayList<int[]>(); // {start, end, 段首?1:0, 段尾?1:0}
		final List<Integer> pageFirstLines = new ArrayList<Integer>();

		int pageCount() {
			return pageFirstLines.size();
		}

		int pageStart(int page) {
			return lines.isEmpty() ? 0 : lines.get(pageFirstLines.get(page))[0];
		}

		int pageEnd(int page) {
			int last = page + 1 < pageFirstLines.size() ? pageFirstLines.get(page + 1) - 1 : lines.size() - 1;
			return lines.isEmpty() ? 0 : lines.get(last)[1];
		}

		/** 含有该字符偏移的页 */
		int pageOf(int offset) {
			int page = 0;
			while (page + 1 < pageCount() && pageStart(page + 1) <= offset) {
				page++;
			}
			return page;
		}
	}

	/** 按书籍保存的阅读位置打开文档 */
	public void setDocument(Document doc) {
		mDoc = doc;
		mLayouts.clear();
		Bookcase book = mHost.getBookCase();
		mChapterIndex = doc.getChapterIndex(book.readingBeginPosition, book.readingChapterIndex);
		mPendingOffset = doc.getCharOffset(mChapterIndex, book.readingBeginPosition);
		mDoc.onTurnChapter(mChapterIndex);
		applyColors();
		redraw();
	}

	private int lineHeight() {
		return (int) Math.ceil(mTextPaint.descent() - mTextPaint.ascent());
	}

	private int pageHeight() {
		return getHeight() - mPaddingTop - mPaddingBottom - mStatusBarHeight;
	}

	/** 第 index 章的排版；尚无尺寸时为 null */
	private ChapterLayout layoutOf(int index) {
		if (getWidth() == 0 || getHeight() == 0 || mDoc == null) {
			return null;
		}
		ChapterLayout layout = mLayouts.get(index);
		if (layout != null) {
			return layout;
		}
		layout = new ChapterLayout();
		try {
			String content = mDoc.getChapterContent(index);
			layout.text = content != null ? content : mDoc.getChapterTitle(index) + "\n正在加载章节内容……";
		} catch (Exception e) {
			Log.e(TAG, "chapter " + index, e);
			layout.text = mDoc.getChapterTitle(index) + "\n章节内容读取失败：" + e.getMessage();
		}
		mTextPaint.setTextSize(mSetting.textSize);
		breakLines(layout);
		paginate(layout);
		// 只留当前章附近的排版
		for (int i = mLayouts.size() - 1; i >= 0; i--) {
			if (Math.abs(mLayouts.keyAt(i) - mChapterIndex) > 1) {
				mLayouts.removeAt(i);
			}
		}
		mLayouts.put(index, layout);
		return layout;
	}

	private void breakLines(ChapterLayout layout) {
		String text = layout.text;
		float width = getWidth() - 2 * mPaddingLeft;
		float indent = 2 * mTextPaint.measureText(String.valueOf(INDENT));
		float[] widths = new float[0];
		int paragraphStart = 0;
		while (paragraphStart <= text.length()) {
			int paragraphEnd = text.indexOf('\n', paragraphStart);
			if (paragraphEnd < 0) {
				paragraphEnd = text.length();
			}
			int start = paragraphStart, end = paragraphEnd;
			while (start < end && (Character.isWhitespace(text.charAt(start)) || text.charAt(start) == INDENT)) {
				start++;
			}
			while (end > start && (Character.isWhitespace(text.charAt(end - 1)) || text.charAt(end - 1) == INDENT)) {
				end--;
			}
			if (end > start) {
				if (widths.length < end - start) {
					widths = new float[end - start];
				}
				mTextPaint.getTextWidths(text, start, end, widths);
				boolean first = true;
				int lineStart = start;
				while (lineStart < end) {
					float available = first ? width - indent : width;
					float used = 0;
					int i = lineStart;
					while (i < end) {
						float w = widths[i - start] > 0 ? widths[i - start] : mTextPaint.getTextSize();
						if (used + w > available && i > lineStart) {
							break;
						}
						used += w;
						i++;
					}
					layout.lines.add(new int[] { lineStart, i, first ? 1 : 0, i == end ? 1 : 0 });
					first = false;
					lineStart = i;
				}
			}
			paragraphStart = paragraphEnd + 1;
		}
	}

	private void paginate(ChapterLayout layout) {
		int available = pageHeight();
		int lineHeight = lineHeight();
		int y = 0;
		for (int i = 0; i < layout.lines.size(); i++) {
			if (i == 0 || y + lineHeight > available) {
				layout.pageFirstLines.add(i);
				y = 0;
			}
			y += lineHeight + mDoc.getLineSpacing() + (layout.lines.get(i)[3] == 1 ? mDoc.getParagraphSpacing() : 0);
		}
		if (layout.pageFirstLines.isEmpty()) {
			layout.pageFirstLines.add(0);
		}
	}

	/** 当前章的排版，并按待定偏移确定页码 */
	private ChapterLayout currentLayout() {
		ChapterLayout layout = layoutOf(mChapterIndex);
		if (layout != null && mPendingOffset >= 0) {
			mPageIndex = layout.pageOf(mPendingOffset);
			mPendingOffset = -1;
		}
		if (layout != null) {
			mPageIndex = Math.max(0, Math.min(mPageIndex, layout.pageCount() - 1));
		}
		return layout;
	}

	/** 当前页首的章内偏移 */
	private int currentOffset() {
		ChapterLayout layout = currentLayout();
		if (layout == null) {
			return Math.max(0, mPendingOffset);
		}
		return layout.pageStart(mPageIndex);
	}

	private void relayout() {
		mPendingOffset = currentOffset();
		mLayouts.clear();
		redraw();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mDoc != null) {
			if (mPendingOffset < 0 && mLayouts.get(mChapterIndex) != null) {
				mPendingOffset = mLayouts.get(mChapterIndex).pageStart(mPageIndex);
			}
			mLayouts.clear();
			redraw();
		}
	}

	/** 重绘并刷新状态栏的章节名与进度 */
	private void redraw() {
		invalidate();
		if (mDoc != null) {
			mHost.redrawStatusBar(mDoc.getChapterTitle(mChapterIndex), calculateReadingProgress());
		}
	}

	public void forceRedraw(boolean relayout) {
		if (relayout) {
			relayout();
		} else {
			redraw();
		}
	}

	// ---------------------------------------------------------------- 翻页与翻章

	/** 切换到某章的某个偏移处，offset 为 Integer.MAX_VALUE 时到该章最后一页 */
	private void gotoChapter(int index, int offset) {
		boolean changed = index != mChapterIndex;
		mChapterIndex = index;
		mPendingOffset = offset;
		currentLayout();
		if (changed) {
			mDoc.onTurnChapter(index);
		}
	}

	private boolean moveToNextPage() {
		ChapterLayout layout = currentLayout();
		if (layout == null) {
			return false;
		}
		if (mPageIndex + 1 < layout.pageCount()) {
			mPageIndex++;
			return true;
		}
		if (hasNextChapter()) {
			gotoChapter(mChapterIndex + 1, 0);
			return true;
		}
		return false;
	}

	private boolean moveToPreviousPage() {
		ChapterLayout layout = currentLayout();
		if (layout == null) {
			return false;
		}
		if (mPageIndex > 0) {
			mPageIndex--;
			return true;
		}
		if (hasPreviousChapter()) {
			gotoChapter(mChapterIndex - 1, Integer.MAX_VALUE);
			return true;
		}
		return false;
	}

	private boolean hasNextPage() {
		ChapterLayout layout = currentLayout();
		return layout != null && (mPageIndex + 1 < layout.pageCount() || hasNextChapter());
	}

	public boolean turnNextPageAndRedraw() {
		finishTurning(false);
		if (!moveToNextPage()) {
			return false;
		}
		redraw();
		return true;
	}

	public boolean turnPreviousPageAndRedraw() {
		finishTurning(false);
		if (!moveToPreviousPage()) {
			return false;
		}
		redraw();
		return true;
	}

	public boolean hasPreviousChapter() {
		return mDoc != null && mChapterIndex > 0;
	}

	public boolean hasNextChapter() {
		return mDoc != null && mChapterIndex + 1 < mDoc.getChapterCount();
	}

	public boolean turnPreviousChapter() {
		if (!hasPreviousChapter()) {
			return false;
		}
		finishTurning(false);
		gotoChapter(mChapterIndex - 1, 0);
		redraw();
		return true;
	}

	public boolean turnNextChapter() {
		if (!hasNextChapter()) {
			return false;
		}
		finishTurning(false);
		gotoChapter(mChapterIndex + 1, 0);
		redraw();
		return true;
	}

	// ---------------------------------------------------------------- 拖动翻页

	/** 准备向后拖动翻页：当前位置先移到下一页，拖动中被翻过的旧页盖在上面 */
	public boolean turnNextPage() {
		return prepareTurning(TURN_NEXT);
	}

	public boolean turnPreviousPage() {
		return prepareTurning(TURN_PREVIOUS);
	}

	private boolean prepareTurning(int turning) {
		finishTurning(false);
		if (currentLayout() == null) {
			return false;
		}
		int fromChapter = mChapterIndex, fromPage = mPageIndex;
		if (!(turning == TURN_NEXT ? moveToNextPage() : moveToPreviousPage())) {
			return false;
		}
		mFromChapter = fromChapter;
		mFromPage = fromPage;
		mTurning = turning;
		mDirection = turning == TURN_NEXT ? 1 : 0;
		mDragX = 0;
		mMovingX = turning == TURN_NEXT ? 0 : -getWidth();
		return true;
	}

	public boolean isDragging() {
		return mDragging;
	}

	public void startDragging() {
		if (mTurning != TURN_NONE) {
			mDragging = true;
			invalidate();
		}
	}

	/** 1 = 向后（手指向左），0 = 向前 */
	public void changeTurningPageDirection(int direction) {
		mDirection = direction;
	}

	public void dragRedraw(float distanceX) {
		if (!mDragging) {
			return;
		}
		mDragX -= distanceX;
		int width = getWidth();
		mMovingX = mTurning == TURN_NEXT ? Math.max(-width, Math.min(0, mDragX)) : Math.max(-width,
				Math.min(0, -width + mDragX));
		invalidate();
	}

	/** 松手后把页面滑到位：方向与翻页一致则完成翻页，否则退回原页；velocityX 为 0 时按最后的拖动方向 */
	public void slideSmoothly(float velocityX) {
		if (!mDragging) {
			return;
		}
		if (velocityX < 0) {
			mDirection = 1;
		} else if (velocityX > 0) {
			mDirection = 0;
		}
		boolean complete = (mTurning == TURN_NEXT) == (mDirection == 1);
		if (!complete) {
			// 退回：位置回到旧页，滑动的那一页换成另一页
			int chapter = mChapterIndex, page = mPageIndex;
			restorePosition(mFromChapter, mFromPage);
			mFromChapter = chapter;
			mFromPage = page;
			// 滑动的那一页不变，只是角色互换
			mTurning = mTurning == TURN_NEXT ? TURN_PREVIOUS : TURN_NEXT;
		}
		mSlideTargetX = mTurning == TURN_NEXT ? -getWidth() : 0;
		removeCallbacks(mSlideTask);
		post(mSlideTask);
	}

	private void restorePosition(int chapter, int page) {
		if (chapter != mChapterIndex) {
			mChapterIndex = chapter;
			mDoc.onTurnChapter(chapter);
		}
		mPageIndex = page;
	}

	/** 结束拖动翻页：停在已确定的当前位置 */
	private void finishTurning(boolean redraw) {
		removeCallbacks(mSlideTask);
		boolean wasTurning = mTurning != TURN_NONE;
		mDragging = false;
		mTurning = TURN_NONE;
		mSlideTargetX = Float.NaN;
		if (redraw || wasTurning) {
			redraw();
		}
	}

	// ---------------------------------------------------------------- 自动滚屏

	public boolean isAutoScrolling() {
		return mAutoScrolling;
	}

	/** 切换自动滚屏，返回新的状态；已在最后一页时保持关闭 */
	public boolean toggleAutoScroll() {
		if (mAutoScrolling) {
			stopAutoScroll();
			return false;
		}
		finishTurning(false);
		if (!hasNextPage()) {
			return false;
		}
		mAutoScrolling = true;
		mAutoScrollY = 0;
		removeCallbacks(mAutoScrollTask);
		postDelayed(mAutoScrollTask, Math.max(10, mSetting.autoScrollSpeed));
		return true;
	}

	private void stopAutoScroll() {
		mAutoScrolling = false;
		mDraggingAutoScroll = false;
		removeCallbacks(mAutoScrollTask);
		invalidate();
	}

	/** 正数加快：每步的间隔毫秒数减少 */
	public void adjustAutoScrollingSpeed(int delta) {
		mSetting.autoScrollSpeed = Math.max(10, Math.min(1000, mSetting.autoScrollSpeed - delta));
	}

	public boolean shouldDragAutoScrolling(int y) {
		return mAutoScrolling && Math.abs(y - mAutoScrollY) <= 2 * lineHeight();
	}

	public void startDraggingAutoScroll() {
		mDraggingAutoScroll = true;
	}

	public boolean isDraggingAutoScroll() {
		return mDraggingAutoScroll;
	}

	public void dragAutoScroll(int dy) {
		mAutoScrollY = Math.max(0, Math.min(getHeight() - 1, mAutoScrollY + dy));
		invalidate();
	}

	public void stopDraggingAutoScroll() {
		mDraggingAutoScroll = false;
	}

	// ---------------------------------------------------------------- 阅读引导

	/** 引导前进一步（方向 1）或后退一步，返回引导是否仍要显示 */
	public boolean turningReadingGuide() {
		mGuideStep = mDirection == 1 ? mGuideStep + 1 : Math.max(0, mGuideStep - 1);
		if (mGuideStep >= GUIDE_STEPS) {
			mGuideStep = 0;
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- 位置、进度与书签

	public boolean bookIsReadable() {
		return mDoc != null && mDoc.getChapterCount() > 0;
	}

	/** 全书进度 0..100；位于最后一章最后一页时为 100 */
	public float calculateReadingProgress() {
		if (!bookIsReadable()) {
			return 0f;
		}
		ChapterLayout layout = currentLayout();
		if (layout != null && !hasNextChapter() && mPageIndex == layout.pageCount() - 1) {
			return 100f;
		}
		int length = layout != null ? layout.text.length() : 0;
		return Math.max(0f, Math.min(100f, mDoc.getProgress(mChapterIndex, currentOffset(), length) * 100f));
	}

	public void calculateReadingPosition() {
		if (!bookIsReadable()) {
			return;
		}
		Bookcase book = mHost.getBookCase();
		book.readingChapterIndex = mChapterIndex;
		book.readingBeginPosition = mDoc.getBeginPosition(mChapterIndex, currentOffset());
		book.readingProgress = (int) calculateReadingProgress();
	}

	public void adjustReadingProgress(long beginPosition, int chapterIndex) {
		finishTurning(false);
		int index = mDoc.getChapterIndex(beginPosition, chapterIndex);
		gotoChapter(index, mDoc.getCharOffset(index, beginPosition));
		redraw();
	}

	/** 跳到全书的某个比例处（0..1） */
	public void adjustReadingProgress(float fraction) {
		finishTurning(false);
		try {
			int[] location = mDoc.locate(fraction);
			gotoChapter(location[0], location[1]);
		} catch (Exception e) {
			Log.e(TAG, "locate " + fraction, e);
		}
		redraw();
	}

	public List<BookChapter> getDocChapterList() {
		return mDoc.getChapterList();
	}

	public void mergeAdditionalChapter(List<BookChapter> additionalChapterList) {
		mDoc.mergeAdditionalChapter(additionalChapterList);
	}

	/** 在当前页首添加书签，返回书签摘要；该处已有书签时返回 null */
	public String addBookmark() {
		if (!bookIsReadable()) {
			return null;
		}
		Bookcase book = mHost.getBookCase();
		long beginPosition = mDoc.getBeginPosition(mChapterIndex, currentOffset());
		Bookmark bookmark = new Bookmark();
		bookmark.bookId = book.id;
		bookmark.beginPosition = beginPosition;
		bookmark.chapterIndex = mChapterIndex;
		bookmark.percentage = Math.round(calculateReadingProgress() * 100) / 100f;
		bookmark.summary = pageSummary();
		return MbookAppDAO.getInstance().addBookmark(bookmark) ? bookmark.summary : null;
	}

	/** 当前页开头的文字 */
	private String pageSummary() {
		ChapterLayout layout = currentLayout();
		String text;
		if (layout != null) {
			text = layout.text.substring(layout.pageStart(mPageIndex), layout.pageEnd(mPageIndex));
		} else {
			try {
				String content = mDoc.getChapterContent(mChapterIndex);
				text = content == null ? "" : content.substring(Math.min(currentOffset(), content.length()));
			} catch (Exception e) {
				text = "";
			}
		}
		text = text.replaceAll("[\\s\u3000]+", " ").trim();
		if (text.length() == 0) {
			text = mDoc.getChapterTitle(mChapterIndex);
		}
		return text.length() > 40 ? text.substring(0, 40) + "…" : text;
	}

	// ---------------------------------------------------------------- 字号与配色

	public void adjustTextSize(int delta) {
		int size = Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, mSetting.textSize + delta * TEXT_SIZE_STEP));
		if (size != mSetting.textSize) {
			mSetting.textSize = size;
			relayout();
		}
	}

	public boolean isNightMode() {
		return mSetting.isNightMode;
	}

	public void toggleNightMode(boolean redraw) {
		mSetting.isNightMode = !mSetting.isNightMode;
		applyColors();
		if (redraw) {
			redraw();
		}
	}

	public void setColorScheme(ColorSchemeMenu.ColorScheme scheme, boolean redraw) {
		mColorScheme = scheme;
		applyColors();
		if (redraw) {
			redraw();
		}
	}

	private void applyColors() {
		if (mSetting.isNightMode) {
			mTextColor = 0xff6c6c6c;
			mBackgroundColor = 0xff121212;
		} else if (mColorScheme != null) {
			mTextColor = mColorScheme.textColor;
			mBackgroundColor = mColorScheme.backgroundColor;
		}
		mHost.onChangeColorScheme(mTextColor);
		invalidate();
	}

	public void onStop() {
		stopAutoScroll();
		finishTurning(false);
	}

	// ---------------------------------------------------------------- 绘制

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setShader(null);
		mPaint.setColor(mBackgroundColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		ChapterLayout layout = currentLayout();
		if (layout == null) {
			return;
		}
		if (mTurning != TURN_NONE && mDragging) {
			// 下面一页静止，上面一页随手指移动，边缘带阴影
			boolean next = mTurning == TURN_NEXT;
			drawPage(canvas, next ? layout : layoutOf(mFromChapter), next ? mPageIndex : mFromPage, 0);
			drawPage(canvas, next ? layoutOf(mFromChapter) : layout, next ? mFromPage : mPageIndex, mMovingX);
			float edge = mMovingX + getWidth();
			mPaint.setShader(new LinearGradient(edge, 0, edge + mShadowWidth, 0, 0x66000000, 0, Shader.TileMode.CLAMP));
			canvas.drawRect(edge, 0, edge + mShadowWidth, getHeight(), mPaint);
			mPaint.setShader(null);
		} else if (mAutoScrolling) {
			// 滚动线以上是下一页，以下是当前页
			canvas.save();
			canvas.clipRect(0, mAutoScrollY, getWidth(), getHeight());
			drawPage(canvas, layout, mPageIndex, 0);
			canvas.restore();
			ChapterLayout nextLayout = mPageIndex + 1 < layout.pageCount() ? layout
					: hasNextChapter() ? layoutOf(mChapterIndex + 1) : null;
			if (nextLayout != null) {
				canvas.save();
				canvas.clipRect(0, 0, getWidth(), mAutoScrollY);
				drawPage(canvas, nextLayout, nextLayout == layout ? mPageIndex + 1 : 0, 0);
				canvas.restore();
			}
			mPaint.setColor(0xffd04030);
			canvas.drawRect(0, mAutoScrollY - 1, getWidth(), mAutoScrollY + 1, mPaint);
		} else {
			drawPage(canvas, layout, mPageIndex, 0);
		}
		if (mSetting.currentNeedShowReadingGuide) {
			Drawable guide = getResources().getDrawable(GUIDE_DRAWABLES[mGuideStep]);
			guide.setBounds(0, 0, getWidth(), getHeight());
			guide.draw(canvas);
		}
	}

	private void drawPage(Canvas canvas, ChapterLayout layout, int page, float x) {
		if (layout == null || layout.lines.isEmpty()) {
			return;
		}
		if (x != 0) {
			mPaint.setColor(mBackgroundColor);
			canvas.drawRect(x, 0, x + getWidth(), getHeight(), mPaint);
		}
		mTextPaint.setColor(mTextColor);
		mTextPaint.setTextSize(mSetting.textSize);
		float indent = 2 * mTextPaint.measureText(String.valueOf(INDENT));
		int last = page + 1 < layout.pageCount() ? layout.pageFirstLines.get(page + 1) : layout.lines.size();
		float y = mPaddingTop - mTextPaint.ascent();
		for (int i = layout.pageFirstLines.get(page); i < last; i++) {
			int[] line = layout.lines.get(i);
			canvas.drawText(layout.text, line[0], line[1], x + mPaddingLeft + (line[2] == 1 ? indent : 0), y, mTextPaint);
			y += lineHeight() + mDoc.getLineSpacing() + (line[3] == 1 ? mDoc.getParagraphSpacing() : 0);
		}
	}
}
