package com.welrivio.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.chapter.Chapter;
import com.welrivio.sdk.chapter.ChapterFactory;
import com.welrivio.sdk.chapter.LoginChapter;
import com.welrivio.sdk.chapter.LoginNotAllowedChapter;
import com.welrivio.sdk.data.cmread.CmLoginHelper;
import com.welrivio.sdk.data.cmread.MySpacePage;
import com.welrivio.sdk.data.cmread.Page;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.util.ByteUtil;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;
import com.welrivio.sdk.view.CustomProgressDialog;

import java.util.List;

import org.apache.http.NameValuePair;

public class LoginActivity extends IqiyooActivity implements OnDownloader, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "LoginActivity";
	private static final String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
	private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";
	private static final int MSG_LOGIN_VIA_SMS_REFRESH_WAIT = 1;
	private static final int MSG_LOGIN_VIA_SMS_REFRESH = 2;
	private static final int MSG_LOGIN_VIA_SMS_RESULT = 3;
	private static final int SEND_MESSAGE_FAIL = 10;
	public static final int FROM_READER = 0;//原生阅读
	public static final int FROM_DOWNLOAD_BATCH = 1;//批量下载
	public static final int FROM_MY_SPACE = 2;
	public static final int FROM_ORDER_RECORD = 3;//阅读记录
	
	private LoginChapter chapter;
	/** The login data in the my-space and order-record modes, built by the caller. */
	private CmLoginHelper loginHelper;
	private CustomProgressDialog progressDialog;
	private CustomProgressDialog progressDlgTimeoutStillRequest;
	private SharedPreferences prefs;
	private PopupWindow loginOneKeyWindow;
	private PopupWindow loginOneKeyWait;
	private int loginOneKeyWaitSecond;
	private int loginViaSmsType;
	private boolean loginViaSmsTimeout;
	private int loginViaSmsRefreshCount;
	private boolean doesShowLoginOneKeyWindow;
	private static final int ACTIVITY_REQUEST_SET_PASSWORD = 1;
	
	private ServiceReceiver receiver ; 
	/** 是否成功发送短信*/
	private boolean isSendSuccess;
	/**是否发送失败*/
	private boolean isSendFail;
	
	private boolean isTimeoutRequest;
	/**登陆请求超时后是否停止了请求*/
	private boolean isTimeoutRequestCancel;
	/**是否成功准到短信移动运营商*/
	private boolean isDeliverySuccess;
	private int fromActivity = FROM_READER;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_VIA_SMS_REFRESH_WAIT:
				if (!loginViaSmsTimeout && !isSendFail) {
					loginOneKeyWaitSecond--;
					if (loginOneKeyWaitSecond < 0) {
						loginViaSmsTimeout = true;
						Log.i(TAG, "login via sms failed!");
						loginViaSmsFailed();
					} else {
						refreshLoginOneKeyWait();
						handler.sendEmptyMessageDelayed(MSG_LOGIN_VIA_SMS_REFRESH_WAIT, 1000);
					}
				}
				break;
			case MSG_LOGIN_VIA_SMS_REFRESH:
				if (!loginViaSmsTimeout && !isSendFail) {
					if ((loginViaSmsRefreshCount++) > 12) {
						loginViaSmsTimeout = true;
						loginViaSmsFailed();
					} else {
						requestLoginViaSmsResult();
					}
				}
				break;
			case MSG_LOGIN_VIA_SMS_RESULT:
				Http.save();
				loginViaSmsTimeout = true;
				loginOneKeyWait.dismiss();
				Log.i(TAG, "handleMessage() MSG_LOGIN_VIA_SMS_RESULT");
				if (fromActivity == FROM_DOWNLOAD_BATCH || fromActivity == FROM_READER) {
					Chapter tmpChapter = ChapterFactory.parseData(chapter.getBid(), chapter.getCid(), (String) msg.obj);
					BookHelper.setProcessingChapter(tmpChapter);
					Intent data = new Intent(LoginActivity.this,ReaderActivity.class);
					setResult(RESULT_OK,data);
					hideDialog();
					finish();
				} else if (fromActivity == FROM_MY_SPACE) {
					//获取书架信息
					com.welrivio.sdk.data.cmread.MySpacePage page = 
							com.welrivio.sdk.data.cmread.MySpacePage.instance(Configure.getChannel());
					page.setOnDownloader(LoginActivity.this);
					page.onHttpRequestResult((String) msg.obj);
				} else if (fromActivity == FROM_ORDER_RECORD) {
					String result = (String) msg.obj;
					//获取我的订阅信息
					loginFromOrderRecordSuccess(result);
				}
				break;
			case SEND_MESSAGE_FAIL:
				Log.i(TAG, "handleMessage(): SEND_MESSAGE_FAIL");
				if (!loginViaSmsTimeout) {
					isSendFail = true;
					showFailDialog();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(getString(res.getstring("prefs_iqiyoo")), MODE_PRIVATE);
		String number = prefs.getString(getString(res.getstring("prefs_login_phone_number")), null);
		
		registerBroadcast();
		
		fromActivity = getIntent().getIntExtra("fromActivity", FROM_READER);
		if (fromActivity == FROM_MY_SPACE) {
			loginHelper = MySpacePage.instance(Configure.getChannel()).getLoginHelper();
		} else if (fromActivity == FROM_ORDER_RECORD) {
			loginHelper = ReadRecordActivity.cmLoginHelper;
		} else {
			chapter = (LoginChapter) BookHelper.getProcessingChapter();
		}
		doesShowLoginOneKeyWindow = false;
		if (number == null) {
			doesShowLoginOneKeyWindow = true;
		} 
		if (doesShowLoginOneKeyWindow == false) {
			setContentView(res.getlayout("iqiyoo_activity_login"));
			initNormal();
		}
	}
	
	/**
	 * 阅读记录登陆成功
	 * @param result
	 */
	private void loginFromOrderRecordSuccess(String result) {
		//获取我的订阅信息
		String myOrderUrl = null;
		myOrderUrl = ParserManager.instance(null).getParser("order_record").parse(
				"my order url for wml", result);
		if (myOrderUrl != null) {
			myOrderUrl = myOrderUrl.replaceAll("&amp;", "&");
			if (myOrderUrl.startsWith("/")) {
				myOrderUrl = "http://wap.cmread.com" + myOrderUrl;
			}
			if (!myOrderUrl.contains("&vt="))
				myOrderUrl += "&vt=1";
		}
		Log.i(TAG, "parseMybookshelfPage(): myOrderUrl" + myOrderUrl);
		Intent data = new Intent(LoginActivity.this, ReadRecordActivity.class);
		if (myOrderUrl != null) {
			data.putExtra("orderUrl", myOrderUrl);
		}
		setResult(RESULT_OK,data);
		finish();
	}
	
	private int getOperator() {
		int operatorIdx = -1;
		String operator = ByteUtil.getOperator(this);
		if (!TextUtils.isEmpty(operator)) {
			if (operator.equals("china_mobile")) {
				operatorIdx = 0;
			} else if (operator.equals("china_telcom")) {
				operatorIdx = 1;
			} else if (operator.equals("china_unicom")) {
				operatorIdx = 2;
			}
		}
		return operatorIdx;
	}
	
	private void registerBroadcast() {
		receiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter(SMS_SEND_ACTIOIN);
		filter.addAction(SMS_DELIVERED_ACTION);
		registerReceiver(receiver, filter);
	}

	/**
	 * 登录不被允许时的短信端口
	 * 
	 * @param page
	 */
	private String getLoginNotAllowedSmsPort(Page page) {
		String smsPort = null;
		if (page instanceof com.welrivio.sdk.data.cmread.MySpacePage)
			smsPort = ((com.welrivio.sdk.data.cmread.MySpacePage)page).getLoginNotAllowedSmsPort();
		return smsPort;
	}
	
	private String getLoginNotAllowedSmsContent(Page page) {
		String smsContent = null;
		if (page instanceof com.welrivio.sdk.data.cmread.MySpacePage)
			smsContent = ((com.welrivio.sdk.data.cmread.MySpacePage)page).getLoginNotAllowedSmsContent();
		return smsContent;
	}
	
	/**
	 * 登陆不允许处理
	 * @param page
	 */
	private void processLoginNotAllowed(Page page) {
		final String smsPort = getLoginNotAllowedSmsPort(page); 
		final String smsContent = getLoginNotAllowedSmsContent(page);
		if (TextUtils.isEmpty(smsPort) || TextUtils.isEmpty(smsContent)) {
			Toast.makeText(this, getString(res.getstring("login_error_info")), Toast.LENGTH_LONG)
				.show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(res.getstring("login_not_allowed_info")), smsContent, smsPort));
		builder.setTitle(getString(res.getstring("reminder_info")));
		builder.setPositiveButton(res.getstring("send_immediaterly"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//启动发送消息界面
				Uri smsToUri = Uri.parse("smsto:" + smsPort);
				//smsto:10086
				Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				mIntent.putExtra("sms_body", smsContent);
				startActivity(mIntent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});
		builder.create()
				.show();
	}

	@Override
	public void onDownload(Boolean result) {
		Log.i(TAG, "onDownload(): " + result);
		hideDialog();
		Http.save();
		MySpacePage page;
		if (result) {
			if (fromActivity == FROM_MY_SPACE) {
				page = com.welrivio.sdk.data.cmread.MySpacePage.instance(Configure.getChannel());
				page.setOnDownloader(null);
				if (page.isLogin()) {
					if (page.isLoginNotAllowed()) {
						processLoginNotAllowed(page);
					} else {
						String loginInfo = page.getLoginInfo();
						if (loginInfo != null) {
							TextView loginInfoTV = (TextView) findViewById(res
									.getid("login_info"));
							loginInfoTV.setText(loginInfo);
							loginInfoTV.setTextColor(getResources()
									.getColorStateList(res.getcolor("red")));
							loginInfoTV.setVisibility(View.VISIBLE);
						}
						Toast.makeText(this, getString(res.getstring("login_error_info")),
								Toast.LENGTH_LONG).show();
					}
					return;
				}
			}
			Intent data = null;
			if(fromActivity == FROM_MY_SPACE)
				data = new Intent(this,ReadRecordActivity.class);
			setResult(RESULT_OK,data);
			finish();
		} else {
			if (fromActivity == FROM_MY_SPACE) {
				page = com.welrivio.sdk.data.cmread.MySpacePage.instance(Configure.getChannel());
				page.setOnDownloader(null);
			}
			Toast.makeText(this, getString(res.getstring("login_error_info")),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		hideDialog();
		super.onStop();
	}

	private void hideDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void loginViaSmsFailed() {
		if (isTimeoutRequest) {
			showLoginOneKeyTimeoutButStillRequestDialog();
		} else if (isSendSuccess || isDeliverySuccess) {
			if (loginOneKeyWait != null)
				loginOneKeyWait.dismiss();
			Toast.makeText(this, res.getstring("login_error_info"), Toast.LENGTH_LONG).show();
			//显示登陆帐号密码编辑框
			ScrollView view = (ScrollView)findViewById(res.getid("ScrollView"));
			if(view == null){
				setContentView(res.getlayout("iqiyoo_activity_login"));
				initNormal();
			}
		}else{
			showFailDialog();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && doesShowLoginOneKeyWindow) {
			int type = prefs.getInt("login_one_key_type", -1); 
			int operate = getOperator();
			if (-1 == operate) {
				//未识别运营商
				if (!prefs.getBoolean("auto_login_next_time", true)
						|| type == -1) {
					//未开启自动登陆或没有保存的登陆方式，显示一键登陆框
					ShowLoginOneKeyWindow();
				} else {
					//自动登陆
					loginViaSms(type);
				}
			} else {
				loginViaSms(operate);
			}
			doesShowLoginOneKeyWindow = false;
		}
	}

	private void initNormal() {
		findViewById(res.getid("btn_back")).setOnClickListener(this);
		EditText number = (EditText) findViewById(res.getid("number"));
		String _number = prefs.getString(
				getString(res.getstring("prefs_login_phone_number")), "");
		if(TextUtils.isEmpty(_number)){
			TelephonyManager phoneMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			_number = phoneMgr.getLine1Number();
		}
		if(!TextUtils.isEmpty(_number)){
			number.setText(_number);
			number.setSelection(_number.length());
		}
		final EditText password = (EditText) findViewById(res.getid("password"));
		String _password = prefs.getString(
				getString(res.getstring("prefs_login_phone_password")), "");
		if (_password.length() > 0) {
			password.setText(_password);
			password.setSelection(_password.length());
			CheckBox box = (CheckBox) findViewById(res.getid("save_psw"));
			box.setChecked(true);
		} else {
			password.setInputType(InputType.TYPE_CLASS_TEXT);
			password.setText("");
		}
		password.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(password.getText().length() == 0)
					password.setInputType(InputType.TYPE_CLASS_TEXT);
				return false;
			}
		});
		
		if(!TextUtils.isEmpty(_number)){
			password.requestFocus();
		}else{
			number.requestFocus();
		}
		findViewById(res.getid("btn_login")).setOnClickListener(this);

		TextView login_via_sms = (TextView)findViewById(res.getid("login_via_sms"));
		TextView register_cm = (TextView) findViewById(res.getid("register_cm"));
		TextView register_telcom = (TextView) findViewById(res.getid("register_telcom"));
		TextView register_cu = (TextView) findViewById(res.getid("register_cu"));
		
		register_cm.setText(Html.fromHtml("方式二：<u><font color=\"#0000cf\">移动用户注册</font></u>"));
		register_telcom.setText(Html.fromHtml("方式三：<u><font color=\"#0000cf\">电信用户注册</font></u>"));
		register_cu.setText(Html.fromHtml("方式四：<u><font color=\"#0000cf\">联通用户注册</font></u>"));
		login_via_sms.setText(Html.fromHtml("方式一：<u><font color=\"#0000cf\">免注册一键绑定</font></u>（推荐）"));
		register_cu.setOnClickListener(this);
		register_cm.setOnClickListener(this);
		login_via_sms.setOnClickListener(this);
		register_telcom.setOnClickListener(this);
	}
	
	private void initLoginOneKeyWindow() {
		View popView = View.inflate(this, res.getlayout("iqiyoo_activity_login_via_sms"), null);
		// 创建一个PopupWindow,参数1是弹出框的视图，参数2，3是弹出框的大小   
		loginOneKeyWindow = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,true);   
		loginOneKeyWindow.setOutsideTouchable(false);
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false; 
				if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) ) {   
					loginOneKeyWindow.dismiss();
					ScrollView view = (ScrollView)findViewById(res.getid("ScrollView"));
					if(view == null){
						setContentView(res.getlayout("iqiyoo_activity_login"));
						initNormal();
					}
	                rc = true;   
	            }   
				return rc;
			}
		});
        popView.findViewById(res.getid("login_one_key_cu")).setOnClickListener(this);
        popView.findViewById(res.getid("login_one_key_cm")).setOnClickListener(this);
        popView.findViewById(res.getid("login_one_key_telcom")).setOnClickListener(this);
        ((CheckBox)popView.findViewById(res.getid("auto_login_next_time"))).
        	setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		prefs.edit().putBoolean("auto_login_next_time", isChecked).commit();
	}
	
	private void showLoginOneKeyWait() {
		if(loginOneKeyWait == null){
			initLoginOneKeyWait();
		}
		loginOneKeyWaitSecond = 60;
		loginOneKeyWait.showAtLocation((View) findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
		refreshLoginOneKeyWait();
	}
	
	private void initLoginOneKeyWait() {
		View popView = View.inflate(this, res.getlayout("iqiyoo_activity_login_wait"), null);
		// 创建一个PopupWindow,参数1是弹出框的视图，参数2，3是弹出框的大小   
		loginOneKeyWait = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,true);   
		loginOneKeyWait.setOutsideTouchable(false);
	}
	
	private void refreshLoginOneKeyWait() {
		TextView tvSecond = (TextView) loginOneKeyWait.getContentView().findViewById(res.getid("login_via_sms_second"));
		tvSecond.setText(String.valueOf(loginOneKeyWaitSecond));
	}

	private void ShowLoginOneKeyWindow() {
		if(loginOneKeyWindow == null){
			initLoginOneKeyWindow();
		}
		CheckBox checkbox = (CheckBox)loginOneKeyWindow
				.getContentView().findViewById(res.getid("auto_login_next_time"));
		checkbox.setChecked(prefs.getBoolean("auto_login_next_time", true));
		loginOneKeyWindow.showAtLocation((View) findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
	}

	private void loginViaSms(int type) {
		boolean enabled = loginHelper != null ? loginHelper.isLoginViaSmsEnabled(type)
				: chapter != null && chapter.isLoginViaSmsEnabled(type);
		if (!enabled) {
			Toast.makeText(this, res.getstring("function_not_available"), Toast.LENGTH_LONG).show();
			return;
		} 
		prefs.edit().putInt("login_one_key_type", type).commit();
		loginViaSmsType = type;
		String number = loginHelper != null ? loginHelper.getLoginViaSmsNumber(type) : chapter.getLoginViaSmsNumber(type);
		String content = loginHelper != null ? loginHelper.getLoginViaSmsContent(type) : chapter.getLoginViaSmsContent(type);
		SmsManager smsManager = SmsManager.getDefault();
		List<String> divideContents = smsManager.divideMessage(content);
		Intent itSend = new Intent(SMS_SEND_ACTIOIN);//发送类别Action(发送结果)
		Intent itDeliver = new Intent(SMS_DELIVERED_ACTION);//发送类别Action（是否到达运营商）
		PendingIntent mSendPI = PendingIntent.getBroadcast(getApplicationContext(), 0, itSend, 0);
		PendingIntent mDeliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0, itDeliver, 0);
		
		isTimeoutRequest = false;
		isTimeoutRequestCancel = false;
		isSendFail = false;
		isSendSuccess = false;
		isDeliverySuccess = false;
		for (String divideContent : divideContents) {
			try {
				smsManager.sendTextMessage(number, null, divideContent,
						mSendPI, mDeliverPI);
			} catch (Exception e) {
				loginViaSmsFailed();
				return;
			}
		}
		loginViaSmsTimeout = false;
		loginViaSmsRefreshCount = 0;
		this.handler.sendEmptyMessageDelayed(
				MSG_LOGIN_VIA_SMS_REFRESH, 8000);
		showLoginOneKeyWait();
		handler.sendEmptyMessageDelayed(MSG_LOGIN_VIA_SMS_REFRESH_WAIT, 1000);
		
	}
	
	/**
	 * 通过短信登录请求
	 */
	private void requestLoginViaSmsResult() {
		Log.i(TAG, "requestLoginViaSmsResult()");
		isTimeoutRequest = true;
		
		new Thread(){
			
			@Override
			public void run() {
				String response = Http.httpRequest(loginHelper != null ? loginHelper.getLoginViaSmsUrl(loginViaSmsType)
						: chapter.getLoginViaSmsUrl(loginViaSmsType));
				isTimeoutRequest = false;
				if (progressDlgTimeoutStillRequest != null)
					progressDlgTimeoutStillRequest.dismiss();
				Log.i(TAG, "requestLoginViaSmsResult(): isTimeoutRequestCancel: " + isTimeoutRequestCancel);
				
				if (!TextUtils.isEmpty(response) && !response.contains("登录请求验证中，请稍候")) {
					if (!isTimeoutRequestCancel)
						handler.sendMessage(handler.obtainMessage(
								MSG_LOGIN_VIA_SMS_RESULT, response));
				} else if (!loginViaSmsTimeout && !isSendFail){
					handler.sendEmptyMessageDelayed(MSG_LOGIN_VIA_SMS_REFRESH, 5000);
				}
			}
		}.start();
	}
	
	private void register(int type) {
		Intent intent = new Intent(this, SetPasswordActivity.class);
		intent.putExtra("type", type);
		startActivityForResult(intent, ACTIVITY_REQUEST_SET_PASSWORD);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQUEST_SET_PASSWORD:
			if (resultCode == RESULT_OK) {
				String username = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				EditText number = (EditText) findViewById(res
						.getid("number"));
				EditText passwordEditText = (EditText) findViewById(res.getid("password"));
				if (!TextUtils.isEmpty(username)) {
					number.setText(username);
					number.setSelection(username.length());
				}
				if (!TextUtils.isEmpty(password)) {
					passwordEditText.setText(password);
					passwordEditText.setSelection(password.length());
				}
			}
			break;
		default:
			break;
		}
	}
	private void createLoadingDialog() {
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				progressDialog.dismiss();
				return false;
			}
		});
	}
	
	private void login() {
		EditText number = (EditText) findViewById(res.getid("number"));
		EditText password = (EditText) findViewById(res.getid("password"));
		
		String num = number.getText().toString();
		String passwd = password.getText().toString();
		
		if (TextUtils.isEmpty(num)) {
			Toast.makeText(
					this,
					res.getstring("phonenumber_can_not_be_empty"),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(passwd)) {
			Toast.makeText(
					this,
					res.getstring("password_can_not_be_empty"),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (passwd.length() < 4) {
			Toast.makeText(
					this,
					res.getstring("password_len_error"),
					Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(res.getstring("prefs_login_phone_number")), num);
		CheckBox box = (CheckBox) findViewById(res.getid("save_psw"));
		if (box.isChecked()) {
			editor.putString(getString(res.getstring("prefs_login_phone_password")), passwd);
		} else {
			editor.putString(getString(res.getstring("prefs_login_phone_password")), "");
		}
		editor.commit();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		
		if(progressDialog == null){
			createLoadingDialog();
		}
		progressDialog.show();
		if (fromActivity == FROM_MY_SPACE) {
			MySpacePage page = MySpacePage.instance(Configure.getChannel());
			page.setOnDownloader(this);
			page.login(num, passwd);
			return;
		}

		new LoginTask().execute(new String[] { num, passwd });
	}
	
	private class LoginTask extends AsyncTask<String, Chapter, Chapter>{
		private String orderRecordReply;

		@Override
		protected Chapter doInBackground(String... param) {
			if (loginHelper != null) {
				orderRecordReply = Http.httpPost(loginHelper.getLoginUrl(), loginHelper.getLoginParams(param[0], param[1]));
				return null;
			}
			List<NameValuePair> params = chapter.getLoginParams(param[0], param[1]);
			String res = Http.httpPost(chapter.getLoginUrl(),params);
			return ChapterFactory.parseData(chapter.getBid(), chapter.getCid(), res);
		}
		
		@Override
		protected void onPostExecute(Chapter c) {
			progressDialog.dismiss();
			if (orderRecordReply != null) {
				Http.save();
				loginFromOrderRecordSuccess(orderRecordReply);
			} else {
				onLoginResult(c);
			}
		}
	}
	
	public void onLoginResult(Chapter c){
		if(c == null){
			Toast.makeText(this, getString(res.getstring("login_error_info")),Toast.LENGTH_LONG).show();
		}else{
			Http.save();
			if (fromActivity == FROM_DOWNLOAD_BATCH || fromActivity == FROM_READER) {
				if (c instanceof LoginNotAllowedChapter) {
					LoginNotAllowedChapter lnc = (LoginNotAllowedChapter) c;
					processLoginNotAllowed(lnc);
					return;
				}
				if (c instanceof LoginChapter) {
					String loginInfo = ((LoginChapter)c).getErrorMsg();
					if (loginInfo != null) {
						TextView infoTV = (TextView) findViewById(res.getid("login_info"));
						infoTV.setText(loginInfo);
						infoTV.setTextColor(getResources().getColorStateList(res.getcolor("red")));
						infoTV.setVisibility(View.VISIBLE);
					}
					Toast.makeText(this, res.getstring("login_error_info"), Toast.LENGTH_LONG).show();
					return;
				}
				BookHelper.setProcessingChapter(c);
			}
			Intent data = null;
			if(fromActivity == FROM_READER)
				data = new Intent(this,ReaderActivity.class);
			setResult(RESULT_OK,data);
			hideDialog();
			finish();
		}
	}
	
	private void processLoginNotAllowed(LoginNotAllowedChapter c) {
		final String smsPort = c.getSmsPort(); 
		final String smsContent = c.getSmsContent();
		if (TextUtils.isEmpty(smsPort) || TextUtils.isEmpty(smsContent)) {
			Toast.makeText(this, res.getstring("login_error_info"),
					Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(res.getstring("login_not_allowed_info")), smsContent, smsPort));
		builder.setTitle(res.getstring("reminder_info"));
		builder.setPositiveButton(res.getstring("send_immediaterly"),
					  new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  //启动发送消息界面
							  Uri smsToUri = Uri.parse("smsto:" + smsPort);
							  //smsto:10086
							  Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
							  mIntent.putExtra("sms_body", smsContent);
							  startActivity(mIntent);
							  dialog.dismiss();
						  }
					  });
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	private void showLoginOneKeyTimeoutButStillRequestDialog() {
		Log.i(TAG, "showLoginOneKeyTimeoutButStillRequestDialog()");
		if (loginOneKeyWait != null && loginOneKeyWait.isShowing()) {
			loginOneKeyWait.dismiss();
		}
		if (progressDlgTimeoutStillRequest == null) {
			progressDlgTimeoutStillRequest = CustomProgressDialog
					.createDialog(this);
			progressDlgTimeoutStillRequest
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								isTimeoutRequestCancel = true;
								progressDlgTimeoutStillRequest.dismiss();
							}
							return false;
						}
					});
		}
		progressDlgTimeoutStillRequest.show();
		//显示登陆帐号密码编辑框
		ScrollView view = (ScrollView)findViewById(res.getid("ScrollView"));
		if(view == null){
			setContentView(res.getlayout("iqiyoo_activity_login"));
			initNormal();
		}
	}
	
	private void showFailDialog() {
		Log.i(TAG, "showFailDialog()");
		if (loginOneKeyWait != null && loginOneKeyWait.isShowing()) {
			loginOneKeyWait.dismiss();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		TextView title = new TextView(this);
		title.setText(res.getstring("one_key_login_fail"));
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, 2, 0, 2);
		title.setTextSize(20);
		dialog.setCustomTitle(title);
		dialog.setMessage(res.getstring("one_key_login_fail_message"));
		dialog.setPositiveButton(getString(res.getstring("ok")),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog2, int which) {
						dialog2.dismiss();
					}
				});
		dialog.create().show();
		//显示登陆帐号密码编辑框
		ScrollView view = (ScrollView)findViewById(res.getid("ScrollView"));
		if(view == null){
			setContentView(res.getlayout("iqiyoo_activity_login"));
			initNormal();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == res.getid("login_via_sms")) {
			ShowLoginOneKeyWindow();
		} else if (id == res.getid("register_telcom")) {
			register(1);
		} else if (id == res.getid("register_cu")) {
			register(2);
		} else if (id == res.getid("register_cm")) {
			register(0);
		} else if (id == res.getid("btn_back")) {
			finish();
		} else if (id == res.getid("login_one_key_cm")) {
			loginOneKeyWindow.dismiss();
			loginViaSms(0);
		} else if (id == res.getid("login_one_key_telcom")) {
			loginOneKeyWindow.dismiss();
			loginViaSms(1);
		} else if (id == res.getid("login_one_key_cu")) {
			loginOneKeyWindow.dismiss();
			loginViaSms(2);
		} else if (id == res.getid("btn_login")) {
			login();
		}
	}
	
	public class ServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(SMS_SEND_ACTIOIN)){
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					isSendSuccess = true;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:  
					handler.sendEmptyMessage(SEND_MESSAGE_FAIL);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF: 
					handler.sendEmptyMessage(SEND_MESSAGE_FAIL);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU: 
					handler.sendEmptyMessage(SEND_MESSAGE_FAIL);
					break;
				default:
					break;
				}
			}else if (intent.getAction().equals(SMS_DELIVERED_ACTION)) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					isDeliverySuccess = true;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					handler.sendEmptyMessage(SEND_MESSAGE_FAIL);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					handler.sendEmptyMessage(SEND_MESSAGE_FAIL);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					handler.sendEmptyMessage(SEND_MESSAGE_FAIL);
					break;
				default:
					break;
				}
			}
		}
	}
}
