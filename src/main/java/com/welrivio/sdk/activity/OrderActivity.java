/*
 * Shows the order screen for the chapter that BookHelper currently holds as processing, and
 * handles both placing the order and unbinding the phone number. Tapping the order button shows a
 * progress dialog and runs OrderTask, which requests the chapter's order URL off the UI thread.
 * The parsed Chapter then goes to onDownload, which shows an error, shows a not-allowed dialog, or
 * saves the content and closes the screen with RESULT_OK. A clickable span in the notice text
 * starts the unbind flow instead, which ends in onHttpRequestResult.
 */
package com.welrivio.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.chapter.Chapter;
import com.welrivio.sdk.chapter.ChapterFactory;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.chapter.OrderChapter;
import com.welrivio.sdk.chapter.OrderNotAllowedChapter;
import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.view.CustomProgressDialog;

public class OrderActivity extends IqiyooActivity implements OnClickListener,
	OnHttpRequestResult{
    /**
     * Values of the "fromActivity" intent extra; finishActivity uses them to pick which activity
     * class the result intent names.
     */
    public static final int FROM_READER = 0;
    public static final int FROM_DOWNLOAD_BATCH = 1;
    private int fromActivity = FROM_READER;
    private OrderChapter chapter;
    private CustomProgressDialog progressDialog;
    private CustomProgressDialog logoutDialog;
    private String errorMsg;
    private TextView numberTextView;
    private TextView info;
    /**
     * Set when Back is pressed on the unbind dialog; onHttpRequestResult then ignores the response
     * completely.
     */
    private boolean cancelLogout;
    
    public void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(res.getlayout("iqiyoo_activity_order"));
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));

	initViews();
	initData();
    }
    
    private void initData(){
	fromActivity = getIntent().getIntExtra("fromActivity", FROM_READER);
	// The processing chapter must be an OrderChapter here, or the cast throws ClassCastException.
	chapter = (OrderChapter)BookHelper.getProcessingChapter();
	String number = chapter.getUserName();
	if(!TextUtils.isEmpty(number)){
	    numberTextView.setText(number + "," + getString(res.getstring("hello")) + "!");
	}else{
	    numberTextView.setVisibility(View.GONE);
	}
	info.setText("    " + chapter.getOrderInfo());
    }
    
    @Override
    public void onClick(View v){
	showOrderDialog();
	// The dialog is shown before the task starts because onPostExecute dismisses it. Each click
	// starts a new task.
	new OrderTask().execute();
    }
    
    private void initViews(){
	numberTextView = (TextView)findViewById(res.getid("number"));
	info = (TextView)findViewById(res.getid("info"));
	findViewById(res.getid("btn_order")).setOnClickListener(this);

	TextView title = (TextView)findViewById(res.getid("title"));
	title.setText(res.getstring("order"));
	findViewById(res.getid("btn_bookcity")).setVisibility(View.INVISIBLE);
	findViewById(res.getid("btn_back")).setVisibility(View.GONE);
	
	TextView tvLogout = (TextView) findViewById(res.getid("logout"));
	String content = "*如果您更换了新的手机号码，为了绑定新手机号码，需要先解绑老的手机号码，请点击：一键解绑";
	SpannableString sp = new SpannableString(content);
	// begin is the index of the full-width colon, so begin + 1 makes only the trailing link words
	// clickable, up to the end. If the marker were missing, indexOf gives -1 and the span would
	// start at 0, covering the whole text.
	int begin = content.indexOf("：一键解绑");
	sp.setSpan(new MyClickableSpan(), begin + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	tvLogout.setText(sp);
	// Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
	tvLogout.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private class MyClickableSpan extends ClickableSpan{
	@Override
	public void onClick(View widget){
	    logout();
	}
	
	@Override
	public void updateDrawState(TextPaint ds){
	    ds.setColor(0xbf0000cf);
	    ds.setUnderlineText(true);
	}
    };
    
    private void showOrderDialog(){
	// The dialog is created once and reused on later order clicks.
	if(progressDialog == null){
	    progressDialog = CustomProgressDialog.createDialog(this);
	    progressDialog.setOnKeyListener(new OnKeyListener(){
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		    // Back only dismisses the dialog; the OrderTask keeps running, and its onPostExecute
		    // still calls onDownload. Returning false leaves default key handling in place.
		    if(keyCode == KeyEvent.KEYCODE_BACK){
			progressDialog.dismiss();
		    }
		    return false;
		}
	    });
	}
	progressDialog.show();
    }
    
    /**
     * A Chapter subtype other than the two checked falls through with no action, and the screen
     * stays open.
     */
    public void onDownload(Chapter c){
	if(c == null){
	    Toast.makeText(this, getString(res.getstring("order_error_info")), Toast.LENGTH_LONG)
		    .show();
	}else if(c instanceof OrderNotAllowedChapter){
	    processNotOrderAllowed((OrderNotAllowedChapter)c);
	}else if(c instanceof ContentChapter){
	    ((ContentChapter)c).save();
	    // Replaces the processing OrderChapter with the downloaded content, so later reads of
	    // BookHelper's processing chapter get the content. The true argument makes finishActivity
	    // set RESULT_OK.
	    BookHelper.setProcessingChapter(c);
	    finishActivity(true);
	}
    }
    
    private void processNotOrderAllowed(OrderNotAllowedChapter chapter){
	// Kept in a field because showOrderNotAllowedDialog reads it from there.
	errorMsg = chapter.getErrorMsg();
	if(!chapter.valid()){
	    Toast.makeText(this, getString(res.getstring("order_error_info")), Toast.LENGTH_LONG)
		    .show();
	}else{
	    showOrderNotAllowedDialog();
	}
    }
    
    /**
     * With result false no setResult call is made, so the caller gets the default RESULT_CANCELED.
     * If fromActivity matches neither constant, data stays null.
     */
    private void finishActivity(boolean result){
	Intent data = null;
	if(fromActivity == FROM_READER){
	    data = new Intent(OrderActivity.this, ReaderActivity.class);
	}else if(fromActivity == FROM_DOWNLOAD_BATCH){
	    data = new Intent(OrderActivity.this, DownloadBatchActivity.class);
	}
	
	if(result){
	    setResult(RESULT_OK, data);
	}
	finish();
    }
    
    private void showOrderNotAllowedDialog(){
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(errorMsg);
	builder.setTitle(res.getstring("reminder_info"));
	builder.setPositiveButton(res.getstring("ok"), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		finishActivity(false);
	    }
	});
	builder.create().show();
    }
    
    private class OrderTask extends AsyncTask<Void, Chapter, Chapter>{
	/**
	 * Runs on a worker thread. The local res hides the activity's res field. The response is
	 * parsed against the order chapter's bid and cid.
	 */
	protected Chapter doInBackground(Void... params){
	    String res = Http.httpRequest(chapter.getOrderUrl());
	    return ChapterFactory.parseData(chapter.getBid(), chapter.getCid(), res);
	}
	
	protected void onPostExecute(Chapter result){
	    progressDialog.dismiss();
	    onDownload(result);
	}
    }
    
    private void logout(){
	SharedPreferences prefs = getSharedPreferences(
		getString(res.getstring("prefs_iqiyoo")), MODE_PRIVATE);
	Editor editor = prefs.edit();
	// Writes -1 before the request is sent, so the value is reset even if unbinding later fails or
	// is cancelled.
	editor.putInt("login_one_key_type", -1);
	editor.commit();

	// Cleared on every unbind so a Back press during an earlier attempt cannot suppress this one's
	// result.
	cancelLogout = false; 
	logoutDialog = CustomProgressDialog.createDialog(this);
	logoutDialog.setOnKeyListener(new OnKeyListener(){
	    @Override
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
		    cancelLogout = true; 
		}
		return false;
	    }
	});
	logoutDialog.show();

	// The response arrives later through this activity's onHttpRequestResult.
	Http.httpRequestAsyn(
		"http://wap.cmread.com/r/p/LogOutInterface.jsp?vt=9",
		OrderActivity.this);	
    }

    @Override
    public void onHttpRequestResult(String response){
	if(!cancelLogout){
	    logoutDialog.dismiss();
	    // A null response counts as a network failure; any non-null body counts as success. After
	    // a success the Http cookie file, context and client are torn down, and the screen closes
	    // without an OK result.
	    if(response == null){
		Toast.makeText(this, "一键解绑失败，请检查网络再重试。", Toast.LENGTH_LONG).show(); 
	    }else{
		Http.deleteCookieFile();
		Http.destroyHttpContext();
		Http.destroyHttpClient();
		
		Toast.makeText(this, "一键解绑成功", Toast.LENGTH_LONG).show();
		finishActivity(false);
	    }
	}
    }
}
