/*
 * Lays out and draws groups of search keywords: each group has a name line followed by keyword
 * chips that wrap within the view width, each chip over a nine-patch background. onMeasure takes
 * the width from the measure spec, then measureHeight runs calcSearchword for each group, which
 * writes the total, name and keyword rectangles into the SearchWords objects. onDraw and
 * onSingleTapUp later read those stored rectangles, so drawing and hit tests depend on an earlier
 * measure pass. A tap that clickKeyword resolves to a keyword puts that keyword in the view tag
 * and calls the listener.
 */
package com.welrivio.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welrivio.sdk.data.ResourceExchange;
import com.welrivio.sdk.data.search.SearchWords;
import com.welrivio.sdk.util.ByteUtil;

import java.util.Iterator;
import java.util.List;

public class SearchView extends View implements GestureDetector.OnGestureListener{

	private static final String TAG = "SearchView";

	/**
	 * These margins are static, so init overwrites them for every instance with sizes scaled by
	 * ByteUtil.getSpTextSize, and the last instance created sets the values all instances use.
	 */
	private static float CLASS_MARGIN_TOP = 12f;
	private static float CLASS_MARGIN_BOTTOM = 6f;
	private static float SEARCH_WORD_MARGIN_TOP_BOTTOM = 12f;
	private static float SEARCH_WORD_MARGIN_LEFT = 20f;
	private static float SEARCH_WORD_MARGIN = 30f;

	private int width = 0;
	private int height;
	private List<SearchWords> list;

	private GestureDetector gestureDetector;
	private Paint paint;
	private Bitmap searchWordBg;
	private NinePatch np;

	private float textSizeName = 16f;
	private float textSizeSearchWord = 16f;

	private OnClickListener onClickListener = null;

	public SearchView(Context context) {
		super(context);
		init();
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init(){
		Context cx = getContext();
		gestureDetector = new GestureDetector(cx, this);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		searchWordBg = BitmapFactory.decodeResource(getResources(), ResourceExchange.instance(cx).getdrawable("iqiyoo_search_word_bg"));
		// The nine-patch chunk read from the decoded bitmap lets np stretch the chip background to
		// any rectangle.
		np = new NinePatch(searchWordBg, searchWordBg.getNinePatchChunk(), null);

		textSizeSearchWord = ByteUtil.getSpTextSize(cx, 16);
		textSizeName = ByteUtil.getSpTextSize(cx, 16);
		CLASS_MARGIN_TOP = ByteUtil.getSpTextSize(cx, 10);
		CLASS_MARGIN_BOTTOM = ByteUtil.getSpTextSize(cx, 6);
		SEARCH_WORD_MARGIN_TOP_BOTTOM = ByteUtil.getSpTextSize(cx, 10);
		SEARCH_WORD_MARGIN_LEFT = ByteUtil.getSpTextSize(cx, 20);
		SEARCH_WORD_MARGIN = ByteUtil.getSpTextSize(cx, 30);

	}

	/**
	 * Only stores the listener and does not call super, so it is reached through onSingleTapUp and
	 * not through View's own click handling.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		onClickListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i(TAG, "onSizeChanged(): " + width + " : " + height);
	}

	/**
	 * Height is the sum of each group's total rect height. A group with no keywords keeps any
	 * total rect from an earlier pass, or adds 0 if none was set.
	 */
	private void measureHeight() {
	    if(null == list){
			height = 0;
		}else{
			float h = 0;
			for(Iterator<SearchWords> ite = list.iterator(); ite.hasNext();){
				SearchWords searchwords = ite.next();
				// Passing the running height as the top stacks the groups vertically.
				calcSearchword(h, searchwords);
				RectF rect = searchwords.getTotalRect();

				h += (rect == null) ? 0 : rect.height();
			}

			height = (int) h;
		}
	}

	private void calcSearchword(float top, SearchWords searchwords){
		final List<String> list = searchwords.getKeyword();
		if(null == list || list.isEmpty()){
			return;
		}

		// Starts with zero height at top; its bottom grows as the name line and keyword rows are
		// added.
		RectF totalRect = new RectF(
				0f,
				top,
				width,
				top);
		searchwords.setTotalRect(totalRect);

		RectF nameLineRect = new RectF(totalRect);
		nameLineRect.bottom = nameLineRect.top + textSizeName + CLASS_MARGIN_TOP + CLASS_MARGIN_BOTTOM;
		searchwords.setNameLineRect(nameLineRect);

		totalRect.bottom += nameLineRect.height();

		RectF nameRect = new RectF(nameLineRect);
		// This measures with the name text size, the same size used to draw the name.
		paint.setTextSize(textSizeName);
		nameRect.right = nameRect.left + paint.measureText(searchwords.getName());

		searchwords.setNameRect(nameRect);

		//计算keyword的区域
		paint.setTextSize(textSizeName);
		paint.setColor(0xff333333);

		final int size = list.size();

		List<RectF> listRectF = searchwords.getKeywordRect();
		// Width still free on the current row; the margin is reserved only on the left edge.
		float leftWidth = this.width - SEARCH_WORD_MARGIN_LEFT;

		float left = SEARCH_WORD_MARGIN_LEFT;
		float bottom = nameLineRect.bottom;

		paint.setTextSize(textSizeSearchWord);
		boolean newLine = false;
		for(int i = 0; i < size; i++){
			String keyword = list.get(i);
			// Requires getKeywordRect to hold at least as many rectangles as there are keywords,
			// since each keyword's rect is filled in place.
			RectF rect = listRectF.get(i);
			float keywordWidth = paint.measureText(keyword);

			// Example with width 300, left margin 20 and spacing 30: leftWidth starts at 280.
			// Three 100-wide keywords go as follows: the first sits at 20 (left becomes 150,
			// leftWidth 150), the second sits at 150 (leftWidth 20), and the third does not fit,
			// so it wraps.
			if(leftWidth >= keywordWidth){
				rect.left = left;
				rect.top = bottom;
				rect.right = rect.left + keywordWidth;
				rect.bottom = rect.top + textSizeSearchWord + 2*SEARCH_WORD_MARGIN_TOP_BOTTOM;
				paint.setColor(0xff333333);

				left += keywordWidth + SEARCH_WORD_MARGIN;
				leftWidth -= (keywordWidth + SEARCH_WORD_MARGIN);

				newLine = true;
			}else{//换行
				// keyword wider than a whole line: skip it
				if(left == SEARCH_WORD_MARGIN_LEFT){
					continue;
				}

				newLine = false;
				bottom += textSizeSearchWord + 2*SEARCH_WORD_MARGIN_TOP_BOTTOM;
				totalRect.bottom += textSizeSearchWord + 2*SEARCH_WORD_MARGIN_TOP_BOTTOM;

				left = SEARCH_WORD_MARGIN_LEFT;
				leftWidth = this.width - SEARCH_WORD_MARGIN_LEFT;

				// Retries the same keyword on the fresh row. Because left is now the margin, a
				// keyword that still does not fit takes the skip branch, so the loop ends.
				i--;   //本循环重新计算
			}
		}
		// True when the last keyword was placed, meaning the height of its row has not yet been
		// added to the total.
		if(newLine){
			totalRect.bottom += textSizeSearchWord + 2*SEARCH_WORD_MARGIN_TOP_BOTTOM;
		}
	}

	/**
	 * Does not request layout or a redraw itself, so a measure pass must follow before the new
	 * rectangles exist.
	 */
	public void setKeywords(List<SearchWords> list){
		Log.i(TAG, "setkeywords(): ");
		this.list = list;
	}

	protected void onDraw(Canvas canvas) {
		if(null == list){
			return;
		}

		for(Iterator<SearchWords> ite = list.iterator(); ite.hasNext();){
			SearchWords searchwords = ite.next();
			drawSearchword(canvas, searchwords);
		}
	}

	private void drawSearchword(Canvas canvas, SearchWords searchwords){
		final List<String> list = searchwords.getKeyword();
		if(null == list || list.isEmpty()){
			return;
		}

		RectF nameRect = searchwords.getNameRect();

		paint.setTextSize(textSizeName);
		Paint.FontMetrics fm = paint.getFontMetrics();
		paint.setColor(0xff333333);
		// The baseline is top plus margin minus ascent; ascent is negative, so the glyph tops sit
		// the margin below the line top.
		canvas.drawText(searchwords.getName(), nameRect.left, nameRect.top + CLASS_MARGIN_TOP - fm.ascent, paint);

		final int size = list.size();
		List<RectF> listRectF = searchwords.getKeywordRect();

		paint.setTextSize(textSizeSearchWord);
		fm = paint.getFontMetrics();
		for(int i = 0; i < size; i++){
			String keyword = list.get(i);
			RectF rect = listRectF.get(i);

			// Keywords with no laid-out rectangle, such as those wider than a line, are not drawn.
			if(null == rect || rect.width() == 0){
				continue;
			}

			// The background extends a quarter of the word spacing past the text on each side (7.5
			// px each side for spacing 30), is clipped to the view width, and is inset by half the
			// vertical margin top and bottom.
			RectF rectBg = new RectF();
			rectBg.left = rect.left - SEARCH_WORD_MARGIN/4;
			rectBg.right = rect.right + SEARCH_WORD_MARGIN/4;
			if(rectBg.right > width){
				rectBg.right = width;
			}
			rectBg.top = rect.top + SEARCH_WORD_MARGIN_TOP_BOTTOM/2;
			rectBg.bottom = rect.bottom - SEARCH_WORD_MARGIN_TOP_BOTTOM/2;
			np.draw(canvas, rectBg);

			paint.setColor(0xffa8947e);
			canvas.drawText(keyword, rect.left, rect.top + SEARCH_WORD_MARGIN_TOP_BOTTOM - fm.ascent, paint);
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG, "onLayout()l: " + l +  ", t: " + t + ", r: " + r + ", b: " + b);
	}

	/**
	 * heightMeasureSpec is not consulted; the height is always the content height from
	 * measureHeight.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureWidth(widthMeasureSpec);
		measureHeight();

		Log.i(TAG, "onMeasure() widthMeasureSpec: " + widthMeasureSpec + ", heightMeasureSpec: " + heightMeasureSpec 
				+ ", w: " + width + ",h: " + height);
		setMeasuredDimension(width, height);
	}

	private void measureWidth(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			width = size;
		} else {
			if (mode == MeasureSpec.AT_MOST) {
				width = size;
			} else {
			    // With an UNSPECIFIED spec there is no size to use, so the width falls back to
			    // 240.
			    width = 240;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector, which calls back into the listener methods
		// below.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture so that later events, and therefore onSingleTapUp, are
		// delivered.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (list == null) {
			return false;
		}
		// Groups are tested in list order with view-local coordinates, and the first group that
		// returns a keyword handles the tap.
		for (int i = 0; i < list.size(); i++) {
			SearchWords searchwords = list.get(i);
			final String key = searchwords.clickKeyword(e.getX(), e.getY());
			if (key != null) {
				setTag(key);
				if (onClickListener != null) {
					onClickListener.onClick(this);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
}
