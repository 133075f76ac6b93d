package com.dormerel.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evtetro.novel.R;

/**
 * 自绘的网格菜单：按列数排布条目，条目的内容由子类绘制，触摸按下、抬起、移动、快速滑动时回调所在条目。
 */
public abstract class KGridView extends View {

	public interface OnKGridViewClickListener {
		void onKGridViewClickDown(KGridView view, int itemIndex);

		void onKGridViewClickUp(KGridView view, int itemIndex);

		void onKGridViewClickMove(KGridView view, int itemIndex);

		void onKGridViewClickFling(KGridView view, int itemIndex);
	}

	protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int mColumnCount;
	protected int mIconTextMargin;
	protected int mItemHeight;
	protected int mItemMarginLeft, mItemMarginTop, mItemMarginRight, mItemMarginBottom;
	/** 选中的条目，按下时更新 */
	protected int mSelectedIndex = -1;
	private OnKGridViewClickListener mListener;
	private final GestureDetector mGestureDetector;

	public KGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KGridView);
		mTextPaint.setFakeBoldText(a.getBoolean(R.styleable.KGridView_textBold, false));
		mTextPaint.setTypeface(Typeface.DEFAULT);
		mTextPaint.setColor(a.getColor(R.styleable.KGridView_textColor, 0xffffffff));
		mTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.KGridView_textSize, 16));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mColumnCount = Math.max(1, a.getInt(R.styleable.KGridView_columnCount, 4));
		mIconTextMargin = a.getDimensionPixelSize(R.styleable.KGridView_iconTextMargin, 0);
		mItemHeight = a.getDimensionPixelSize(R.styleable.KGridView_itemHeight, 48);
		mItemMarginLeft = a.getDimensionPixelSize(R.styleable.KGridView_itemMarginLeft, 0);
		mItemMarginTop = a.getDimensionPixelSize(R.styleable.KGridView_itemMarginTop, 0);
		mItemMarginRight = a.getDimensionPixelSize(R.styleable.KGridView_itemMarginRight, 0);
		mItemMarginBottom = a.getDimensionPixelSize(R.styleable.KGridView_itemMarginBottom, 0);
		a.recycle();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				int index = itemIndexAt(e.getX(), e.getY());
				if (index >= 0) {
					mSelectedIndex = index;
				}
				if (mListener != null && index >= 0) {
					mListener.onKGridViewClickDown(KGridView.this, index);
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int index = itemIndexAt(e.getX(), e.getY());
				if (mListener != null && index >= 0) {
					mListener.onKGridViewClickUp(KGridView.this, index);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				int index = itemIndexAt(e2.getX(), e2.getY());
				if (mListener != null && index >= 0) {
					mListener.onKGridViewClickMove(KGridView.this, index);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				int index = itemIndexAt(e2.getX(), e2.getY());
				if (mListener != null && index >= 0) {
					mListener.onKGridViewClickFling(KGridView.this, index);
				}
				return true;
			}
		});
	}

	public void setOnKGridViewClickListener(OnKGridViewClickListener listener) {
		mListener = listener;
	}

	protected abstract int getItemCount();

	/** 在 bounds 中绘制第 index 个条目 */
	protected abstract void drawItem(Canvas canvas, int index, Rect bounds);

	private int rowCount() {
		return (getItemCount() + mColumnCount - 1) / mColumnCount;
	}

	private int rowHeight() {
		return mItemHeight + mItemMarginTop + mItemMarginBottom;
	}

	/** 条目序号，不在任何条目上时为 -1 */
	protected int itemIndexAt(float x, float y) {
		int columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / mColumnCount;
		if (columnWidth <= 0 || x < getPaddingLeft() || y < getPaddingTop()) {
			return -1;
		}
		int column = (int) (x - getPaddingLeft()) / columnWidth;
		int row = (int) (y - getPaddingTop()) / rowHeight();
		int index = row * mColumnCount + column;
		return column < mColumnCount && index < getItemCount() ? index : -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = getPaddingTop() + getPaddingBottom() + rowCount() * rowHeight();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / mColumnCount;
		Rect bounds = new Rect();
		for (int i = 0; i < getItemCount(); i++) {
			int left = getPaddingLeft() + (i % mColumnCount) * columnWidth;
			int top = getPaddingTop() + (i / mColumnCount) * rowHeight();
			bounds.set(left + mItemMarginLeft, top + mItemMarginTop, left + columnWidth - mItemMarginRight, top
					+ mItemMarginTop + mItemHeight);
			drawItem(canvas, i, bounds);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
