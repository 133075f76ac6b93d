package com.dormerel.android.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 界面工具。
 */
public class ViewUtil {

	/**
	 * 无标题栏全屏，须在 setContentView 之前调用。
	 */
	public static void setFullScreen(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
