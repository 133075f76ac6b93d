/*
 * Base dialog that sizes a subclass's content view either in pixels or as fractions of the default
 * display. The three fraction overloads turn fractions into pixels by truncating the product and
 * then pass the result to the int,int overload. That overload hides the title bar, makes the
 * window background transparent and installs mContentView. A subclass must assign mContentView
 * before calling any initContentView overload.
 */
package com.dormerel.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public abstract class AbsDialog extends Dialog{

	/**
	 * Assigned by the subclass before initContentView runs; ReadingChapterListDialog inflates it
	 * just before calling initContentView.
	 */
	protected View mContentView;
	
	public AbsDialog(Context context) {
		super(context);
	}
	
	/**
	 * Example: on a 1080x1920 display, 0.95f and 0.95f give 1026 by 1824 pixels, since the int
	 * cast drops any fraction.
	 */
	protected final void initContentView(float widthPercent, float heightPercent){
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = (int)(display.getWidth() * widthPercent);
		int height = (int)(display.getHeight() * heightPercent);
		initContentView(width, height);
	}
	
	protected final void initContentView(float widthPercent, int height){
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = (int)(display.getWidth() * widthPercent);
		initContentView(width, height);
	}
	
	protected final void initContentView(int width, float heightPercent){
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = (int)(display.getHeight() * heightPercent);
		initContentView(width, height);
	}
	
	protected final void initContentView(int width, int height){
		// Must come before setContentView below, because window features can only be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ARGB 0 is fully transparent, so only the content view's own drawing shows, with no
		// default window frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(mContentView, new ViewGroup.LayoutParams(width, height));
	}
}
