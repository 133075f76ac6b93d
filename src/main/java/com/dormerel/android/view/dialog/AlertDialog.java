/*
 * Alert dialog built on a shared layout whose parts are found by view tags: title bar, message, a
 * content slot, and positive and negative buttons. The constructor shows the title and message
 * only when they are non-null, then installs the layout at 90% of the display width with wrapped
 * height on a transparent window. Callers add custom content and buttons before show(). The
 * negative button becomes visible only once it is set, and with no listener it just cancels the
 * dialog.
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
import android.widget.Button;
import android.widget.TextView;

import com.evtetro.novel.R;

public class AlertDialog extends Dialog {

	/**
	 * Field initialisers run after super(context) and before the constructor body, so the inflater
	 * is ready and the tagged views exist when the body looks them up.
	 */
	protected View mContentView = getLayoutInflater().inflate(R.layout.common_alert_dialog, null);

	public AlertDialog(Context context, CharSequence message) {
		// A default title is passed, so this form always shows the title bar.
		this(context, "提示", message);
	}
	
	public AlertDialog(Context context, String title, CharSequence message) {
		super(context);
		// Called before setContentView below, since window features must be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(title != null){
			mContentView.findViewWithTag("titleLayout").setVisibility(View.VISIBLE);
			((TextView)mContentView.findViewWithTag("title")).setText(title);
		}
		if(message != null){
			TextView txtMessage = (TextView)mContentView.findViewWithTag("message"); 
			txtMessage.setVisibility(View.VISIBLE);
			txtMessage.setText(message);
		}
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width is 90% of the display, truncated: a 720-pixel display gives 648. Height wraps the
		// layout.
		setContentView(mContentView, new ViewGroup.LayoutParams((int)(display.getWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT));
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
	
	/**
	 * Inflates the layout resource straight into the tagged content slot as a child.
	 */
	public void setCustomizeView(int layoutResID){
		ViewGroup contentLayout = (ViewGroup)mContentView.findViewWithTag("contentLayout");
		getLayoutInflater().inflate(layoutResID, contentLayout);
	}
	
	public void setCustomizeView(View view){
		ViewGroup contentLayout = (ViewGroup)mContentView.findViewWithTag("contentLayout");
		contentLayout.addView(view);
	}
	
	public void setPositiveButton(CharSequence text, View.OnClickListener onClick){
		Button btn = (Button)mContentView.findViewWithTag("btnPositive");
		btn.setText(text);
		btn.setOnClickListener(onClick);
	}
	
	public void setNegativeButton(CharSequence text, View.OnClickListener onClick){
		Button btn = (Button)mContentView.findViewWithTag("btnNegative");
		btn.setVisibility(View.VISIBLE);
		btn.setText(text);
		if(onClick == null){
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.this.cancel();
				}
			});
		}else{	
			btn.setOnClickListener(onClick);
		}
	}
}
