/*
 * Base activity that fetches the shared ResourceExchange into res in onCreate for subclasses, and
 * dims the screen for night reading. Each resume reads the stored reader mode and either adds a
 * translucent overlay window or removes it; onDestroy always tries to remove it. Subclasses set
 * disableNightMode to skip the check.
 */
package com.welrivio.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrivio.sdk.data.ResourceExchange;

public class IqiyooActivity extends Activity {

	private SharedPreferences prefs;

	private View mNightView;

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
	 * Adds a full-size (match-parent) window holding a half-transparent black view that neither
	 * takes focus nor touches, so input still reaches the activity. The view is made once and
	 * reused; addView failures are only logged.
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
	 * Removes the overlay if one was ever made; errors such as the view not being attached are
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
