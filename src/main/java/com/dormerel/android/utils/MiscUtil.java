package com.dormerel.android.utils;

import android.view.View;
import android.view.animation.Animation;

/**
 * 杂项工具。
 */
public class MiscUtil {

	/**
	 * 设置可见性并播放动画。
	 */
	public static void animate(View v, Animation anim, int visibility) {
		v.setVisibility(visibility);
		v.setAnimation(anim);
		anim.start();
	}
}
