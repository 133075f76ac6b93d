package com.dormerel.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * 阅读配色选择网格：每一格用该配色的背景色和文字色画出一个“文”字，选中的一格加边框。
 */
public class ColorSchemeMenu extends KGridView {

	/** 一种阅读配色 */
	public static class ColorScheme {
		public final int textColor;
		public final int backgroundColor;

		public ColorScheme(int textColor, int backgroundColor) {
			this.textColor = textColor;
			this.backgroundColor = backgroundColor;
		}
	}

	private static final ColorScheme[] COLOR_SCHEMES = {
			new ColorScheme(0xff3a2e1c, 0xfff3e9cf), // 羊皮纸
			new ColorScheme(0xff1e3a24, 0xffcfe8cf), // 护眼绿
			new ColorScheme(0xff202020, 0xfff8f8f8), // 白纸
			new ColorScheme(0xff1c2c3e, 0xffd2e0ee), // 淡蓝
			new ColorScheme(0xffe0d6c0, 0xff4a3c30), // 深棕
	};

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorSchemeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void selectItem(int index) {
		mSelectedIndex = index;
		invalidate();
	}

	/** 序号越界时取第一种 */
	public ColorScheme getColorScheme(int index) {
		return COLOR_SCHEMES[index >= 0 && index < COLOR_SCHEMES.length ? index : 0];
	}

	public int getColorSchemeCount() {
		return COLOR_SCHEMES.length;
	}

	@Override
	protected int getItemCount() {
		return COLOR_SCHEMES.length;
	}

	@Override
	protected void drawItem(Canvas canvas, int index, Rect bounds) {
		ColorScheme scheme = COLOR_SCHEMES[index];
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(scheme.backgroundColor);
		canvas.drawRect(bounds, mPaint);
		if (index == mSelectedIndex) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
			mPaint.setColor(0xffff9900);
			canvas.drawRect(bounds, mPaint);
		}
		mTextPaint.setColor(scheme.textColor);
		canvas.drawText("文", bounds.exactCenterX(), bounds.exactCenterY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2,
				mTextPaint);
	}
}
