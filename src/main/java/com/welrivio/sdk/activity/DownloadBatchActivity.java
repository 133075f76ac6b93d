/*
 * Downloads a chosen range of one book's chapters, one chapter at a time, and shows the progress.
 * onCreate loads the Book by bid. If the book has no batch in progress, it first opens
 * DirectoryActivity to pick a begin and end chapter, and onActivityResult stores that range and
 * calls init. The function button starts a LoadChapterFromServerTask. onChapterDownload then
 * either opens the login, order or charge screen, whose results come back through
 * onActivityResult, or saves the content and chains the next chapter. The background task, the
 * callbacks and refreshUi share loadChapter, the counters and isCancle, and the book's integer
 * download state picks the button label and action.
 */
package com.welrivio.sdk.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.chapter.Chapter;
import com.welrivio.sdk.chapter.ChapterFactory;
import com.welrivio.sdk.chapter.ChargeChapter;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.chapter.LoginChapter;
import com.welrivio.sdk.chapter.OrderChapter;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.data.DownLoadBatchModel;
import com.welrivio.sdk.data.cmread.BookDownloadManager;
import com.welrivio.sdk.history.History;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.util.Http;

public class DownloadBatchActivity extends IqiyooActivity implements View.OnClickListener {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to decide how
	 * the batch continues.
	 */
	public static final int ACTIVITY_REQUEST_LOGIN = 0;
	public static final int ACTIVITY_REQUEST_ORDER = 1;
	public static final int ACTIVITY_REQUEST_CHARGE = 2;
	public static final int ACTIVITY_REQUEST_DIRECTORY = 3;
	
	private Book book ;
    private OnDownloader onDownloader;
    private LoadChapterFromServerTask loadChapterFromServerTask;
    
    /**
     * Set only to the last ContentChapter that loaded; refreshUi and refreshResumeButton read it
     * to choose hint text and resume visibility.
     */
    private Chapter currentChapter;
    /**
     * Result of the latest background load, written on the worker thread in doInBackground and
     * read after onPostExecute; the login, order and charge screens receive it through
     * BookHelper.setProcessingChapter.
     */
    private Chapter loadChapter;
    private Chapter preloadChapter;
    
    private DownLoadBatchModel downloadBatchBegin;
    private DownLoadBatchModel downloadBatchEnd;
    /**
     * Inclusive number of chapters in the range, computed in init.
     */
    private int downloadBatchCount;
    /**
     * Orders made during this batch; reportDownloadBatchResult adds it to the book's stored order
     * count.
     */
    private int downloadBatchOrderCount = 0;
    private int downloadBatchSuccessCount = 0;
    /**
     * While true, an OrderChapter sends the user to OrderActivity; after one successful order the
     * background task follows the order URL itself.
     */
    private boolean isFirstOrder = true;
    /**
     * Set by cancelDownload and reset by each task's onPreExecute; it suppresses failure messages
     * and makes onPostExecute set state 4 instead of continuing.
     */
    private boolean isCancle = false;
    private String bid;
    private String currentCid;
    private int chapterIndex;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置自定义标题栏
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature requested just above must be requested before setContentView,
        // or the title bar layout cannot be applied.
        setContentView(res.getlayout("iqiyoo_download_batch"));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
        
        TextView title = (TextView)findViewById(res.getid("title"));
		findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
		findViewById(res.getid("btn_back")).setOnClickListener(this);
		TextView tv = (TextView) findViewById(res.getid("bookname"));
        title.setText(res.getstring("download_batch"));
        
        // 加载书籍
        Intent intent = getIntent();
        this.bid = intent.getStringExtra("bid");
        this.currentCid = intent.getStringExtra("cid");
        this.chapterIndex = intent.getIntExtra("chapterIndex", 0);
        // With an empty bid the screen stays open but book stays null, which is why back and
        // onDestroy check book for null.
        if (TextUtils.isEmpty(this.bid)) {
                Toast.makeText(this, res.getstring("unknow_error"), Toast.LENGTH_SHORT).show();
                return;
        }
        this.book = new Book();
        this.book.setBid(this.bid);
        this.book.load();
        tv.setText(this.book.getName());
        // A batch already flagged on the book reuses its stored range; otherwise the user is asked
        // to pick one first.
        if(this.book.isDownloadBatch()){
        	this.downloadBatchBegin = this.book.getDownloadBatchBegin();
        	this.downloadBatchEnd = this.book.getDownloadBatchEnd();
        	init();
        }else{
        	selectChapterBegin();
        }

    }

	private void selectChapterBegin(){
		Intent intent = new Intent(this, DirectoryActivity.class);
        intent.putExtra("bid", this.bid);
        intent.putExtra("cid", this.currentCid);
        intent.putExtra("chapterIndex", chapterIndex);
        intent.putExtra("fromActivity", 2);
		// The picked range returns through onActivityResult under ACTIVITY_REQUEST_DIRECTORY.
		startActivityForResult(intent, ACTIVITY_REQUEST_DIRECTORY);
	}

	private void init(){
		// Math.abs makes the count independent of pick order: begin index 12 and end index 5 give
		// 12 - 5 + 1 = 8 chapters.
		this.downloadBatchCount = Math.abs(this.downloadBatchEnd.getIndex() - this.downloadBatchBegin.getIndex())+1;
		TextView beginInfoTV = (TextView)findViewById(res.getid("download_batch_begin_info"));
		beginInfoTV.setText(String.format(getString(res.getstring("download_batch_begin_info")), downloadBatchBegin.getName()));
		TextView endInfoTV = (TextView)findViewById(res.getid("download_batch_end_info"));
		endInfoTV.setText(String.format(getString(res.getstring("download_batch_end_info")), downloadBatchEnd.getName()));
		TextView downloadBatchCountTextView = (TextView)findViewById(res.getid("download_batch_count"));
		downloadBatchCountTextView.setText(String.format(getString(res.getstring("select_download_chapter_count")), downloadBatchCount));
		
		findViewById(res.getid("btn_function")).setOnClickListener(this);
		findViewById(res.getid("btn_resume")).setOnClickListener(this);
        
		
		// Adapter that routes the book's batch download callbacks into onChapterDownload.
		this.onDownloader = new OnDownloader() {
		    public void onDownload(Boolean result) { onChapterDownload(result); }
		};
		
		// After a fresh range selection the batch flag is still false, so the callback is
		// registered only when resuming an existing batch.
		if (this.book.isDownloadBatch())
		{
		    this.book.setBatchOnDownloader(this.onDownloader);
		}
		refreshUi(false);
	}
    
    public void onClick(View v) {
    	if (v.getId() == res.getid("btn_back")) {
    		back();
    	} else if (v.getId() == res.getid("btn_function")) {
    		// States 0 and 5 either open the finished book, if the batch flag is set, or start the
    		// batch; states 1 to 4 all cancel.
    		int state = this.book.getDownloadState();
    		switch(state){
            case 0:{
            	if(this.book.isDownloadBatch()){
            		viewBook();
            	}else{
            		startDownload();
            	}
            	break;
            }
            case 5:{
            	if(this.book.isDownloadBatch()){
            		viewBook();
            	}else{
            		startDownload();
            	}
            	break;
            }
            case 1:
            	cancelDownload();
            	break;
            case 2:
            	cancelDownload();
            	break;
            case 3:
            	cancelDownload();
            	break;
            case 4:
            	cancelDownload();
            	break;
            }
    	} else if (v.getId() == res.getid("btn_resume")) {
    		continueDownload();
    	}
    }
    
    /**
     * Clears the batch flag before opening the reader. finish only schedules the close, so the
     * report below still runs.
     */
    private void viewBook(){
		this.book.setDownloadBatch(false);
		
		Intent intent = new Intent(this, ReaderActivity.class);
		intent.putExtra("bid", this.book.getBid());
		startActivity(intent);
		finish();
		
		reportDownloadBatchResult();
    }
    
    /**
     * Removes the book from the download manager and sets isCancle, so a task still running ends
     * with state 4 rather than loading the next chapter.
     */
    private void cancelDownload(){
        BookDownloadManager downloadManager = BookDownloadManager.instance();
        downloadManager.removeBook(this.book);
        isCancle = true;
        this.book.setDownloadState(0);
        this.book.setDownloadBatch(false);
        
        finish();
        
        reportDownloadBatchResult();
    }
    
    /**
     * Skips books with no recorded range or a count of -1. Example: stored order count 3 plus 2
     * orders in this batch saves 5 and records 2 in History.
     */
    private void reportDownloadBatchResult() {
		if(this.book.getDownloadBatchBegin()==null || this.book.getDownloadBatchCount()==-1){
			return;
		}
		this.book.setOrderCount(this.book.getOrderCount()+this.downloadBatchOrderCount);
		this.book.save();
		
		if (this.downloadBatchOrderCount > 0) {
			History.recordDownloadBatch(this, this.book.getBid(), this.book.getName(), this.downloadBatchOrderCount);
		}
	}
    
    /**
     * A zero-length range only shows a toast. Otherwise the counters reset, the book is flagged
     * with state 1, and loading starts at the begin chapter.
     */
    private void startDownload(){
    	if(this.downloadBatchCount == 0){
    		Toast.makeText(this, res.getstring("download_batch_count_0"), Toast.LENGTH_SHORT).show();
    	}else{
    		this.downloadBatchOrderCount = 0;
    		this.downloadBatchSuccessCount = 0;
    		this.book.setDownloadBatch(true);
    		this.book.setDownloadState(1);
    		
    		this.loadChapterFromServerTask = new LoadChapterFromServerTask();
    		this.loadChapterFromServerTask.execute(this.book.getDownloadBatchBegin().getCid());
    		
    		refreshUi(true);
    		
    		// Broadcasts the EXIT_READER action so receivers registered for it can react when a
    		// batch starts.
    		Intent intent = new Intent();
            intent.setAction("com.welrivio.EXIT_READER");
            sendBroadcast(intent);
    	}
    }
    
    /**
     * Progress is shown as done of total. With isAgain false it always shows 0; with isAgain true,
     * 3 successes out of 10 show 3 and 10.
     */
    private void refreshUi(boolean isAgain){
    	TextView textViewProgress = (TextView)findViewById(res.getid("download_progross"));
    	int currentDownloadIndex = 0;
    	if(this.downloadBatchSuccessCount>0 && isAgain){
    		currentDownloadIndex = this.downloadBatchSuccessCount;
    	}
    	textViewProgress.setText(String.format(getString(res.getstring("downloading_batch")), currentDownloadIndex, downloadBatchCount));
    	TextView textViewInfo = (TextView)findViewById(res.getid("download_information"));
    	Button btnFunction = (Button)findViewById(res.getid("btn_function"));
    	
    	// The label defaults to confirm_download and is replaced per state; states not listed keep
    	// the default and the current info text.
    	int state = this.book.getDownloadState();
    	int btn_resource = res.getstring("confirm_download");
    	switch(state){
        case 0:
        	if(this.book.isDownloadBatch()){
            	textViewInfo.setText(String.format(getString(res.getstring("download_batch_success")), downloadBatchSuccessCount, downloadBatchOrderCount));
            	btn_resource = res.getstring("view_book");
        	}else{
        		textViewInfo.setText("");
        	}
        	break;
        case 5:
        	textViewInfo.setText("");
        	break;
        case 2:
        	textViewInfo.setText(res.getstring("waiting_download"));
        	btn_resource = res.getstring("cancel_download");
        	break;
        case 3:
        	btn_resource = res.getstring("cancel_download");
        	break;
        case 1:
        	// The login and order hints appear only while the book has no orders yet.
        	if(this.book.getOrderCount() == 0){
        		if (this.currentChapter instanceof LoginChapter) {
            		textViewInfo.setText(res.getstring("downloading_batch_need_login"));
            	} else if (this.currentChapter instanceof OrderChapter) {
            		textViewInfo.setText(res.getstring("downloading_batch_need_order"));
            	} else {
            		textViewInfo.setText("");
            	}
        	}else{
        		textViewInfo.setText("");
        	}
        	
        	btn_resource = res.getstring("cancel_download");
        	break;
        case 4:
        	textViewInfo.setText(res.getstring("downloading_batch_suspend"));
        	btn_resource = res.getstring("cancel_download");
        	break;
        }
        
        btnFunction.setText(btn_resource);
        
        refreshResumeButton();

    }
    
    /**
     * The resume button appears only during a batch: in state 4, when currentChapter is a login or
     * charge chapter, or when it is an order chapter and the book already has orders.
     */
    private void refreshResumeButton(){
    	int state = this.book.getDownloadState();
    	boolean isDownloadBatch = this.book.isDownloadBatch();
    	boolean isShowResumeBtn = false;
    	Button btn_resume = (Button)findViewById(res.getid("btn_resume"));
    	if(isDownloadBatch){
    		if(state==4){
    			isShowResumeBtn = true;
    		}else if(this.currentChapter!=null){
				if(this.currentChapter instanceof LoginChapter || this.currentChapter instanceof ChargeChapter){
					isShowResumeBtn = true;
				}else{
					if(this.book.getOrderCount()>0){
						if(this.currentChapter instanceof OrderChapter){
							isShowResumeBtn = true;
						}
					}
				}
    		}
    	}
		btn_resume.setVisibility(isShowResumeBtn?View.VISIBLE:View.GONE);
    }
    
    private void startLogin(){
		// The chapter that needs action is handed over before the screen opens; the result arrives
		// as ACTIVITY_REQUEST_LOGIN.
		BookHelper.setProcessingChapter(this.loadChapter);
    	Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_LOGIN);
    }
    
    private void startCharge(){
    	Intent intent = new Intent(this, ChargeActivity.class);
		intent.putExtra("fromActivity", ChargeActivity.FROM_DOWNLOAD_BATCH);
		// The charge result only re-shows the resume button, so the user has to continue manually.
		BookHelper.setProcessingChapter(this.loadChapter);
		startActivityForResult(intent, ACTIVITY_REQUEST_CHARGE);
    }
    
    private void startOrder(){
    	// A RESULT_OK from this screen counts one order and switches later orders to automatic.
    	BookHelper.setProcessingChapter(this.loadChapter);
        Intent intent = new Intent(this, OrderActivity.class);
    	startActivityForResult(intent, ACTIVITY_REQUEST_ORDER);
    }
    
    /**
     * State 4 restarts the book through the download manager. Otherwise a new task reloads the
     * blocked chapter, or the begin chapter when none is known.
     */
    private void continueDownload(){
    	if(this.book.getDownloadState() == 4){
    		BookDownloadManager downloadManager = BookDownloadManager.instance();
            downloadManager.StartDownloadBook(this.book.getBid());
            
            refreshUi(true);
    	}else{
    		continueDownloadBatch();
    	}
    }
    
    private void continueDownloadBatch(){
    	this.loadChapterFromServerTask = new LoadChapterFromServerTask();
    	if(loadChapter!=null&&loadChapter.getCid()!=null){
    		this.loadChapterFromServerTask.execute(this.loadChapter.getCid());
    	}else{
    		this.loadChapterFromServerTask.execute(this.book.getDownloadBatchBegin().getCid());
    	}
    }
    
    /**
     * Flag 0 is a login failure, 1 a general failure and 2 an order failure; other values leave
     * the text unchanged.
     */
    private void showFailed(int flag){
    	TextView textViewInfo = (TextView)findViewById(res.getid("download_information"));
    	switch(flag){
        case 0:
            textViewInfo.setText(res.getstring("downloading_batch_failed_login"));
            break;
        case 1:
            textViewInfo.setText(res.getstring("downloading_batch_failed"));
            break;
        case 2:
            textViewInfo.setText(res.getstring("downloading_batch_failed_order"));
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Detaching the callback stops the book from calling into this destroyed screen.
        if (this.book != null) {
            this.book.setBatchOnDownloader(null);
        }
        if (this.loadChapterFromServerTask != null) {
            // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so
            // no further chapter is chained.
            this.loadChapterFromServerTask.cancel(false);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every returning screen resets the book's downloader to the manager singleton before the
    	// request code is handled.
    	this.book.setOnDownloader(BookDownloadManager.instance());
    	switch(requestCode){
    	case ACTIVITY_REQUEST_LOGIN:
    		if(resultCode == RESULT_OK){
    			continueDownload();
    		}else{
    			showFailed(0);
    			findViewById(res.getid("btn_resume")).setVisibility(View.VISIBLE);
    		}
    		break;
    	case ACTIVITY_REQUEST_ORDER:
    		if(resultCode == RESULT_OK){
    			// Counting this order and clearing isFirstOrder makes later order chapters go
    			// through the order URL in doInBackground.
    			this.downloadBatchOrderCount++;
    			this.isFirstOrder = false;
    			continueDownload();
    		}else{
    			showFailed(2);
    			findViewById(res.getid("btn_resume")).setVisibility(View.VISIBLE);
    		}
    		break;
    	case ACTIVITY_REQUEST_CHARGE:
    		findViewById(res.getid("btn_resume")).setVisibility(View.VISIBLE);
    		Toast.makeText(this, res.getstring("download_batch_info_after_charge"), Toast.LENGTH_LONG).show();
    		break;
    	case ACTIVITY_REQUEST_DIRECTORY:
    		if(resultCode == RESULT_OK){
    			// Stores the returned range on the book before init, so later code reading
    			// book.getDownloadBatchBegin sees the same chapters.
    			this.downloadBatchBegin = (DownLoadBatchModel)data.getExtras().getSerializable("downloadBegin");
    			this.downloadBatchEnd = (DownLoadBatchModel)data.getExtras().getSerializable("downloadEnd");
    			this.book.setDownloadBatchBegin(this.downloadBatchBegin.getCid(), this.downloadBatchBegin.getName(), this.downloadBatchBegin.getIndex());
    			this.book.setDownloadBatchEnd(this.downloadBatchEnd.getCid(), this.downloadBatchEnd.getName(), this.downloadBatchEnd.getIndex());
    			init();
    		}else{
    			// Leaving the directory without a range ends this screen, since there is nothing
    			// to download.
    			finish();
    		}
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * A failed preload drops the chapter. On success only content chapters are saved; login, order
     * and charge chapters are not.
     */
    public void onChapterPredownload(Boolean result) {
        if (!result) {
            this.preloadChapter = null;
        } else {
            if ((this.preloadChapter instanceof LoginChapter) ||
                (this.preloadChapter instanceof OrderChapter) ||
                (this.preloadChapter instanceof ChargeChapter)) {
                // 登录、订购、充值章节不保存
            } else if (this.preloadChapter instanceof ContentChapter) {
                // 保存下载的内容
                ((ContentChapter) this.preloadChapter).save();
            }
        }
    }
    
    /**
     * On success a login, charge or first-order chapter opens its screen and the chain pauses
     * until the result comes back. When isFirstOrder is false, an OrderChapter reaching here gets
     * no action. A content chapter is saved and counted, and the next cid is queued.
     */
    public void onChapterDownload(Boolean result) {
    	
        if (result) {
            if (this.loadChapter instanceof LoginChapter) {
                startLogin();
            } else if (this.loadChapter instanceof OrderChapter) {
                if(this.isFirstOrder){
                	startOrder();
                }
            } else if (this.loadChapter instanceof ChargeChapter) {
                startCharge();
            } else if (this.loadChapter instanceof ContentChapter) {
                this.currentChapter = this.loadChapter;
                this.downloadBatchSuccessCount++;
                refreshUi(true);
                if(this.loadChapter != null){
                	((ContentChapter)this.loadChapter).save();
                	String nextCid = ((ContentChapter) this.loadChapter).getNextCid();
                	// Stops at the end chapter's cid or once the success count reaches the range
                	// size. With a count of 3, the third success sets state 0 even before the end
                	// cid.
                	if(this.loadChapter.getCid().equals(book.getDownloadBatchEnd().getCid())||this.downloadBatchSuccessCount>=this.downloadBatchCount){
                		this.book.setDownloadState(0);
                		
                        refreshUi(true);
                	}else{
                    	// A chapter with no next cid ends the chain without changing the state.
                    	if (nextCid == null || TextUtils.isEmpty(nextCid)) {
                            return;
                        }
                    	this.loadChapterFromServerTask = new LoadChapterFromServerTask();
                    	this.loadChapterFromServerTask.execute(((ContentChapter) this.loadChapter).getNextCid());
                	}
                }
            }else{
            	// A cancel suppresses the failure text so the user is not told a deliberate stop
            	// failed.
            	if(isCancle==false){
            		showFailed(1);
            	}
            }
        }else{
        	if(isCancle==false){
        		showFailed(1);
        	}
        }
    }
    
    /**
     * Loads one chapter by cid in the background. A new instance is created for each chapter
     * because an AsyncTask runs only once.
     */
    private class LoadChapterFromServerTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before each load, so an earlier cancel does not block a
        	// resumed download.
        	isCancle = false;
        }

        @Override
        protected Void doInBackground(String... bookinfo) {
            // Runs on the worker thread and overwrites the shared loadChapter field that
            // onChapterDownload reads afterwards.
            loadChapter = BookHelper.loadChapter(book.getBid(), bookinfo[0]);
            if(loadChapter != null){
	            // After the first manual order, an order chapter is bought by requesting its order
	            // URL and parsing the response into the chapter that follows.
	            if(loadChapter instanceof OrderChapter&&isFirstOrder==false){
	            	String orderUrl = ((OrderChapter)loadChapter).getOrderUrl();
					if (orderUrl != null) {
						String res = Http.httpRequest(orderUrl);
						// 通过服务端返回的内容找到预加载的行为对象
						loadChapter = ChapterFactory.parseData(loadChapter.getBid(), loadChapter.getCid(), res);
						downloadBatchOrderCount++;
					}
	            }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Cleared first so onDestroy does not cancel a task that has already finished.
            loadChapterFromServerTask = null;
            if(!isCancle){
            	onChapterDownload(loadChapter != null);
            }else{
            	// A load that finishes after a cancel leaves the book in state 4, which
            	// continueDownload resumes through the download manager.
            	book.setDownloadState(4);
            }
        }
    }
    
    private void back(){
    	// Only a finished or idle batch, in state 0, clears the flag and reports; a running batch
    	// stays flagged on the book when the screen closes.
    	if(this.book != null && this.book.getDownloadState() == 0){
        	this.book.setDownloadBatch(false);
            reportDownloadBatchResult();
            this.book.save();
        }
    	finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event runs back(), and it is consumed; repeats and other keys go
        // to the default handling.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
