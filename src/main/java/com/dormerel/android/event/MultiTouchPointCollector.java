package com.dormerel.android.event;

import android.view.MotionEvent;

/**
 * 多点触摸的触点坐标。
 */
public class MultiTouchPointCollector implements MotionEventPointCollector {

	@Override
	public int collectPoints(MotionEvent event, float[] pts) {
		int count = event.getPointerCount();
		for (int i = 0; i < count && i * 2 + 1 < pts.length; i++) {
			pts[i * 2] = event.getX(i);
			pts[i * 2 + 1] = event.getY(i);
		}
		return count;
	}
}
