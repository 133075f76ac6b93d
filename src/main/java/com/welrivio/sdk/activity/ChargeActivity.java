/*
 * Lets the user choose a top-up amount from 5 to 200 and pays it in two steps. First, an
 * asynchronous HTTP request with the amount returns JSON whose postUrl names a payment page; then
 * a WebView posts the amount to that page. validateInput stores the amount in money, which both
 * chargeBefore and showWebview read, and onHttpRequestResult fills chargeMoneyUrl through
 * parseBefore before charge uses it. A null or unusable reply swaps in a retry layout whose button
 * repeats the first request. The screen closes when the page navigates to the result address, or
 * on Back when the web view has no history, with returnResult as the result code.
 */
package com.welrivio.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.view.CustomProgressDialog;

import org.json.JSONObject;

public class ChargeActivity extends IqiyooActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, OnHttpRequestResult {
	public static final int FROM_MY_SPACE = 0;
	public static final int FROM_READ_ORDER = 1;
	public static final int FROM_MONTHLY_ORDER = 2;
	public static final int FROM_DOWNLOAD_BATCH = 3;
	private static final String TAG = "CmChargeActivity";
	private String money = "5";
	private String chargeMoneyUrl;
	/**
	 * This stays RESULT_OK unless Back is pressed before the web page has been shown.
	 */
	private int returnResult = RESULT_OK;
	private int fromActivity = FROM_MY_SPACE;
	private WebView webView;
	private CustomProgressDialog progressDialog;
	private Intent data;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_activity_charge"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				res.getlayout("iqiyoo_titlebar"));

		initData();
		initDialog();
	}

	private void initData() {
		TextView title = (TextView) findViewById(res.getid("title"));
		title.setText(res.getstring("charge"));
		Intent intent = getIntent();
		fromActivity = intent.getIntExtra("fromActivity", FROM_MY_SPACE);
		String chargeInfo = intent.getStringExtra("chargeInfo");
	
		Button btnReturn = (Button) findViewById(res.getid("btn_bookcity"));
		// FROM_MONTHLY_ORDER has no branch of its own, so the button keeps its layout text in that
		// case.
		if(fromActivity == FROM_MY_SPACE) {
			btnReturn.setText(res.getstring("return_account"));
		}else if(fromActivity == FROM_READ_ORDER) {
			btnReturn.setText(res.getstring("return_reader"));
		}else if(fromActivity == FROM_DOWNLOAD_BATCH) {
			btnReturn.setText(res.getstring("return_download_batch"));
		}
		btnReturn.setOnClickListener(this);
		btnReturn.setVisibility(View.GONE);
		findViewById(res.getid("charge")).setOnClickListener(this);
		// The info line is shown only when the caller passed a non-empty chargeInfo extra.
		if(!TextUtils.isEmpty(chargeInfo)) {
			TextView chargeInfoTV = (TextView) findViewById(res.getid("charge_info"));
			chargeInfoTV.setText(chargeInfo);
			chargeInfoTV.setVisibility(View.VISIBLE);
		}
		((RadioGroup) findViewById(res.getid("radio_group")))
				.setOnCheckedChangeListener(this);
	}

	private void initDialog() {
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes the progress dialog, and returning false leaves the key to its
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return false;
			}
		});
	}

	public void onClick(View v) {
		int id = v.getId();

		if (id == res.getid("btn_bookcity")) {
			finish();
		} else if (id == res.getid("charge")) {
			// A non-empty message means the amount was rejected; it is shown as a toast and no
			// request is sent.
			String error = validateInput();
			if(!TextUtils.isEmpty(error)) {
				Toast.makeText(this,error,Toast.LENGTH_LONG).show();
				return;
			}
			chargeBefore();
		} else if (id == res.getid("btnRetry")) {
			// Retry reuses the money value from the last successful validation.
			chargeBefore();
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String value = null;

		if (checkedId == res.getid("radiobtn_charge_5")) {
			value = "5";
		} else if (checkedId == res.getid("radiobtn_charge_10")) {
			value = "10";
		} else if (checkedId == res.getid("radiobtn_charge_20")) {
			value = "20";
		} else if (checkedId == res.getid("radiobtn_charge_50")) {
			value = "50";
		} else if (checkedId == res.getid("radiobtn_charge_100")) {
			value = "100";
		} else if (checkedId == res.getid("radiobtn_charge_200")) {
			value = "200";
		}

		// An unknown id leaves value null, so the field is left alone; a preset is copied into the
		// edit text, which validateInput reads.
		if (!TextUtils.isEmpty(value)) {
			EditText chargeValue = (EditText) findViewById(res.getid("charge_value"));
			chargeValue.setText(value);
		}
	}
	
	private String validateInput() {
		String message = null;
		EditText valueEditText = (EditText) findViewById(res.getid("charge_value"));
		// money is overwritten even when the input turns out to be invalid.
		money = valueEditText.getText().toString();
		if(TextUtils.isEmpty(money)) {
			message = "您尚未输入充值金额，请输入充值金额后重试";
		}else {
			int intMoney;
			try {
				intMoney = Integer.parseInt(money);
			} catch (NumberFormatException e) {
				// not a valid int: treat as out of range
				intMoney = -1;
			}
			// Both bounds are inclusive: "5" and "200" pass, while "4", "300" and "abc" (parsed as
			// -1) are rejected.
			if(intMoney < 5 || intMoney > 200) {
				message = "充值金额必须在5-200之间，请重新输入充值金额";
			}
		}
		return message;
	}

	private void charge() {
		// The spinner is shown before the page starts to load, and onPageFinished hides it.
		showDialog();
		showWebview();
	}

	private void showWebview() {
		findViewById(res.getid("btn_bookcity")).setVisibility(View.VISIBLE);
		// The whole form is replaced by the web view layout.
		setContentView(res.getlayout("iqiyoo_charge_webview"));
		webView = (WebView) findViewById(res.getid("webview"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webView.setWebViewClient(new IqiyooWebViewClient());

		// The form body carries the amount, for example "bt=50" for 50.
		String postData = "bt=" + money;
		webView.postUrl(chargeMoneyUrl,postData.getBytes());
		webView.requestFocus();
	}

	private void parseBefore(String res) {
		try {
			JSONObject obj = new JSONObject(res);
			// optString returns an empty string when the key is absent, and the isEmpty check in
			// onHttpRequestResult catches that.
			chargeMoneyUrl = obj.optString("postUrl");

			if (chargeMoneyUrl != null) {
				// Escaped ampersands are restored, and a relative path gets the fixed host prefix;
				// for example, "/p?a=1&amp;b=2" becomes the host plus "/p?a=1&b=2".
				chargeMoneyUrl = chargeMoneyUrl.replaceAll("&amp;", "&");

				if (chargeMoneyUrl.startsWith("/")) {
					chargeMoneyUrl = "http://wap.cmread.com"
							+ chargeMoneyUrl;
				}
			}
		} catch (Exception e) {
			// A JSON error leaves chargeMoneyUrl as it was before this call.
			e.printStackTrace();
		}
	}

	private void chargeBefore() {
		// The amount goes in the query as bt.
		String chargeUrl = "http://wap.cmread.com/r/p/BuyTicketInterface.jsp?vt=9&bt=" + money;
		Http.httpRequestAsyn(chargeUrl,this);
	}

	public void onHttpRequestResult(String result) {
		Log.i(TAG, "onHttpRequestResult(): res: " + result);
		// A null result means the request failed, so the retry screen is shown instead.
		if(result == null){
			showRetryDialog(res.getstring("reader_download_error_info"));
			return;
		}
		
		parseBefore(result);
		if(TextUtils.isEmpty(chargeMoneyUrl)) {
			showRetryDialog(res.getstring("reader_download_error_info"));
			return;
		}
		charge();
			
	}

	private void showRetryDialog(int infoResource) {
		setContentView(res.getlayout("iqiyoo_failed_retry"));
		findViewById(res.getid("btnRetry")).setOnClickListener(this);
		TextView info = (TextView) findViewById(res.getid("info"));
		// setText with an int treats the value as a string resource id.
		info.setText(infoResource);
	}
	
	private class IqiyooWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "shouldOverrideUrlLoading(): " + url);
			boolean result = false;
			// The result page is not loaded: the screen closes, and returning true stops the
			// WebView. Any other URL returns false and loads in this WebView.
			if (url
					.startsWith("http://wap.cmread.com/r/f/payTicketResult")) {
				finish();
				result = true;
			}
			return result;

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showDialog();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideDialog();
			webView.requestFocus();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Before any web view exists, Back marks the result as cancelled. With history, Back
			// moves back a page and consumes the key.
			if(null == webView) {
				returnResult = RESULT_CANCELED;
			}else if (webView.canGoBack()) {
				hideDialog();
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void finish() {
		// Each finish call, including the one Back triggers through the default handling, sets
		// returnResult as the result code.
		setResult(returnResult, data);
		super.finish();
	}

	private void showDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected void onDestroy() {
		// Clearing the field makes the null checks in showDialog and hideDialog skip the dialog
		// after destruction.
		progressDialog = null;
		super.onDestroy();
	}
}
