package com.dormerel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evtetro.novel.R;

/**
 * 状态栏中的电池图标：外框、正极和按电量填充的电芯，颜色跟随阅读配色。
 */
public class BatteryView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPoleWidth;
	private int mPoleHeight;
	private int mColor;
	/** 0..1 */
	private float mPercentage = 1f;

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
		mPoleWidth = a.getDimensionPixelSize(R.styleable.BatteryView_positivePoleWidth, 2);
		mPoleHeight = a.getDimensionPixelSize(R.styleable.BatteryView_positivePoleHeight, 4);
		mColor = a.getColor(R.styleable.BatteryView_color, 0x99000000);
		a.recycle();
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public void setBatteryPercentage(float percentage) {
		mPercentage = Math.max(0f, Math.min(1f, percentage));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - mPoleWidth, h = getHeight();
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		canvas.drawRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		int poleTop = (h - mPoleHeight) / 2;
		canvas.drawRect(w, poleTop, w + mPoleWidth, poleTop + mPoleHeight, mPaint);
		canvas.drawRect(2, 2, 2 + (w - 4) * mPercentage, h - 2, mPaint);
	}
}
