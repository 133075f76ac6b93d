/*
 * Builds a centred loading dialog from resources looked up by name through ResourceExchange, and
 * starts its frame animation once the window gains focus. createDialog stores the dialog it builds
 * in a static field, and onWindowFocusChanged and setMessage act on that shared instance rather
 * than on this one, so createDialog must run first. The static res field is reset by every
 * constructor and by the factory.
 */
package com.welrivio.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.sdk.data.ResourceExchange;

public class CustomProgressDialog extends Dialog {

	private static ResourceExchange res;
	public CustomProgressDialog(Context context) {
		super(context);
		res = ResourceExchange.instance(context);
	}
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		res = ResourceExchange.instance(context);
	}

	/**
	 * Holds the dialog most recently built by createDialog; each call replaces it and nothing
	 * clears it.
	 */
	private static CustomProgressDialog customProgressDialog = null;

	public static CustomProgressDialog createDialog(Context context) {
		res = ResourceExchange.instance(context);
		customProgressDialog = new CustomProgressDialog(context, res.getstyle("CustomProgressDialog"));
		customProgressDialog.setContentView(res.getlayout("iqiyoo_progress_dialog"));
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		TextView tvMsg = (TextView) customProgressDialog.findViewById(res.getid("message"));
		tvMsg.setText("");

		return customProgressDialog;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Focus changes on a dialog not built by createDialog do nothing.
		if (customProgressDialog == null) {
			return;
		}

		ImageView imageView = (ImageView) customProgressDialog.findViewById(res.getid("loading_anim"));
		// The loading_anim view's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();

		animationDrawable.start();
	}

	/**
	 * The title is ignored; returns the shared dialog.
	 */
	public CustomProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
	}

	/**
	 * Clears the message text; the given message is ignored.
	 */
	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) customProgressDialog.findViewById(res.getid("message"));

		if (tvMsg != null) {
			tvMsg.setText("");
		}

		return customProgressDialog;
	}

}
