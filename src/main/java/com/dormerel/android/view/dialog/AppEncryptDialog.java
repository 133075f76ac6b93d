/*
 * Password prompt that puts an input panel into AlertDialog's content slot and compares the entry
 * with the password stored in the application's system settings. A match closes the prompt and
 * runs the caller's SuccessCallback. A mismatch only shows a toast and leaves the prompt open. The
 * exit button closes the prompt and finishes the activity.
 */
package com.dormerel.android.view.dialog;

import android.view.View;
import android.widget.EditText;

import com.dormerel.android.reader.BaseActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.evtetro.novel.R;

public class AppEncryptDialog extends AlertDialog {

	public AppEncryptDialog(final BaseActivity activity, final MbookReaderApplication mApp, final SuccessCallback successCallback) {
		super(activity, "请输入打开密码", null);
		// Back and a touch outside do not close it; only a match or 退出 does.
		setCancelable(false);
		
		setCustomizeView(R.layout.encrypt_apps_input_panel);
		setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = ((EditText)findViewById(R.id.edtxtEncryptAppsPasswd)).getText().toString();
				// Empty input is refused before the comparison. cancel() runs before the callback,
				// so the prompt is already closing when the callback starts.
				if(password.length() > 0 && mApp.getSysSetting().appsEncryptPasswd.equals(password)){
					cancel();
					successCallback.callback();
				}else{
					mApp.showToastMsg("密码错误，请重新输入");
				}
			}
		});
		setNegativeButton("退出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
				activity.finish();
			}
		});
	}
	
	public interface SuccessCallback{
		public void callback();
	}
}
