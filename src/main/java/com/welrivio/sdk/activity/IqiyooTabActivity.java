/*
 * TabActivity base with the same resource lookup and night overlay as the plain activity base:
 * onCreate fetches ResourceExchange into res, onResume shows or removes a dimming window from the
 * stored reader mode unless disableNightMode is set, and onDestroy tries to remove the overlay.
 */
package com.welrivio.sdk.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrivio.sdk.data.ResourceExchange;

public class IqiyooTabActivity extends TabActivity {
	private View mNightView = null;
	private SharedPreferences prefs;
	
	/**
	 * When true, onResume leaves the overlay as it is.
	 */
	protected boolean disableNightMode = false;	
	
	protected ResourceExchange res;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = ResourceExchange.instance(this);
	}

	@Override
	protected void onResume() {
		if (!disableNightMode) {
			// A missing mode defaults to 2, so day is the default.
			prefs = getSharedPreferences(
					getString(res.getstring("prefs_iqiyoo")), Activity.MODE_PRIVATE);
			// reader mode 1 is night mode
			if (prefs.getInt(getString(res.getstring("prefs_reader_mode_key")), 2) ==
					1) {
				night();
			} else {
				day();
			}		
		}
		super.onResume();
	}	

	@Override
	protected void onDestroy() {
		day();
		super.onDestroy();
	}

	/**
	 * Adds a full-size (match-parent) window with a half-transparent black view that takes neither
	 * focus nor touches, so the tabs stay usable. The view is created once and reused; addView
	 * failures are only logged.
	 */
	public void night() {
		 WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(-1, -1, 
	                WindowManager.LayoutParams.TYPE_APPLICATION,
	                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ,PixelFormat.TRANSLUCENT);
	        lp.gravity = Gravity.BOTTOM;
	        lp.y = 10;
	        try {
	            if (mNightView == null) {
	            	mNightView = new TextView(this);
	            	mNightView.setBackgroundColor(0x80000000);
	            }
	            mWindowManager.addView(mNightView, lp);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	 }

	/**
	 * Removes the overlay if one was ever created; errors such as the view not being attached are
	 * caught and logged.
	 */
	public void day() {
		try {
			if (mNightView != null) {
				WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        mWindowManager.removeView(mNightView);
		    }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}
}
