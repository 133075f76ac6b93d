package com.dormerel.android.event;

import android.view.MotionEvent;

/**
 * 取触摸事件中各触点的坐标。
 */
public interface MotionEventPointCollector {
	/**
	 * 把触点坐标依次写入 pts（x0, y0, x1, y1, …，写满为止），返回触点数。
	 */
	public int collectPoints(MotionEvent event, float[] pts);
}
