/*
 * Loading dialog with a full-height style whose Back key handling depends on which constructor
 * built it. The first constructor records a kind and leaves the handler null. The second stores a
 * Handler and a message code while the kind stays 0. On Back with kind 0 it sends a message with
 * that code to the handler. In every case Back then dismisses the dialog and consumes the key.
 */
package com.dormerel.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evtetro.novel.R;

public class DataLoadingDialog extends Dialog {
	private TextView txt_msg;
	private int screenWidth;
	/**
	 * Stays 0 in the handler constructor, and that value is what makes onKeyDown notify the
	 * handler.
	 */
	private int dialogKind = 0;
	
	public final static int walletRegister = 2;
	public final static int walletLogin = 3;
	public final static int walletRecharge = 4;
	public final static int rechargeAndOrder = 5;
	public final static int checkOrder =6;

	public DataLoadingDialog(Context context, int screenWidth, int dialogKind) {
		super(context, R.style.FullHeightDialog);
		this.screenWidth = screenWidth;
		this.dialogKind = dialogKind;
	}

	private Handler handler;
	private int msgWhat;

	public DataLoadingDialog(Context context, int screenWidth,
			Handler handler, int msgWhat) {
		super(context, R.style.FullHeightDialog);
		this.screenWidth = screenWidth;
		this.handler = handler;
		this.msgWhat = msgWhat;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.dialogKind == 0) {
				Message localMessage = new Message();
				localMessage.what = this.msgWhat;
				this.handler.sendMessage(localMessage);
			}
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
