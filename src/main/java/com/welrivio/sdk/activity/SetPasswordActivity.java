/*
 * Shows instruction text and a password field. When the send button is pressed, it opens the SMS
 * composer addressed to a number chosen by carrier, with the password as the message body. The
 * intent's "type" extra picks both the carrier label and the number, so loadPort must run before
 * the tip text is formatted. The entered password is then returned to the caller with RESULT_OK in
 * an intent aimed at LoginActivity, and the screen finishes.
 */
package com.welrivio.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetPasswordActivity extends IqiyooActivity implements OnClickListener {

	private int type;
	private String smsPort;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_activity_set_password"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
		findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
		Intent intent = getIntent();
		// type defaults to 0 when the extra is absent.
		type = intent.getIntExtra("type", 0);
		loadPort();
		TextView tipText = (TextView)findViewById(res.getid("cm_set_password_info_1"));
		tipText.setText(String.format(getString(res.getstring("cm_set_password_info_1")), getOperator(), smsPort));

		TextView tv = ((TextView)findViewById(res.getid("sms_set_login_password")));
		tv.setText(Html.fromHtml("密码:(<font color=\"#cf0000\">4-14位数字或英文字母，区分大小写</font>)"));

		findViewById(res.getid("btn_send_sms")).setOnClickListener(this);
	}
	
	/**
	 * Maps type 0, 1 and 2 to a carrier label; any other type returns null.
	 */
	private String getOperator() {
		String str = null;
		switch(type) {
		case 0:
			str = "移动";
			break;
		case 1:
			str = "电信";
			break;
		case 2:
			str = "联通";
			break;
		}
		return str;
	}
	
	/**
	 * Sets smsPort from type; for any type other than 0, 1 or 2 it stays null.
	 */
	private void loadPort() {
		smsPort = null;
		if (TextUtils.isEmpty(smsPort)) {
			switch(type) {
			case 0:
				smsPort = "106580808";
				break;
			case 1:
				smsPort = "10690195808";
				break;
			case 2:
				smsPort = "106554814018";
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		sendSms();
	}

	private void sendSms() {
		EditText et = (EditText) findViewById(res.getid("set_password"));
		String password = et.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, res.getstring("password_can_not_be_empty"), Toast.LENGTH_LONG).show();
		} else {
			// 关掉输入法
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(res.getid("set_password"))).getWindowToken(), 0);

			// ACTION_SENDTO with an smsto: URI opens a messaging app with the number and body
			// filled in; this code does not send the message itself.
			Uri smsToUri = Uri.parse("smsto:" + smsPort);
			Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", password);
			startActivity(mIntent);

			// The password is returned to the caller together with an empty username.
			Intent data = new Intent(this, LoginActivity.class);
			data.putExtra("username", "");
			data.putExtra("password", password);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
