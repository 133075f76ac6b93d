/*
 * Shows one chapter of a book as screen-sized page bitmaps and drives reading: it loads chapters
 * from local storage or in background tasks, preloads the next chapter, and turns pages on swipes,
 * taps and volume keys. It also runs timed auto-reading, text-to-speech listening, and popup
 * panels for layout, brightness, theme and page-turn settings. PageFactory lays out the text and
 * draws pages onto two canvases; PageView animates from the current bitmap to the next one. A
 * chapter download ends in onChapterDownload, which either shows content or starts a login, order
 * or charge activity whose result comes back through onActivityResult. The reading position is
 * saved to the Book and bookshelf on chapter changes, on back and on destroy. The system screen
 * timeout and brightness mode are changed in onCreate and written back in onDestroy, and settings
 * persist in SharedPreferences.
 */
package com.welrivio.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.chapter.Chapter;
import com.welrivio.sdk.chapter.ChapterFactory;
import com.welrivio.sdk.chapter.ChargeChapter;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.chapter.LoginChapter;
import com.welrivio.sdk.chapter.OrderChapter;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.data.Bookmark;
import com.welrivio.sdk.data.DownloadTaskModel;
import com.welrivio.sdk.data.FontStyleManager;
import com.welrivio.sdk.data.LoadUpdateInfoManager;
import com.welrivio.sdk.data.cmread.BookUpdateManager;
import com.welrivio.sdk.history.History;
import com.welrivio.sdk.interf.OnBookshelf;
import com.welrivio.sdk.interf.OnFinisher;
import com.welrivio.sdk.service.DownloadFileService;
import com.welrivio.sdk.util.ByteUrl;
import com.welrivio.sdk.util.ByteUtil;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.SpeechManager;
import com.welrivio.sdk.view.CustomProgressDialog;
import com.welrivio.sdk.view.PageFactory;
import com.welrivio.sdk.view.PageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * Host activity for the reader, and the click and touch listener for its popup panels. Most fields
 * are touched only on the main thread; the two AsyncTasks write loadChapter and preloadChapter
 * from their background methods.
 */
public class ReaderActivity extends IqiyooActivity implements OnClickListener, OnTouchListener {
	private static final String TAG = "ReaderActivity";
	
	/**
	 * Request code for LoginActivity; the result is routed by dealResonseCode to
	 * dealLoginResponse.
	 */
	private static final int ACTIVITY_REQUEST_LOGIN = 0;
	
	/**
	 * Request code for OrderActivity; a successful result clears isFirstOrder and shows the
	 * processing chapter.
	 */
	private static final int ACTIVITY_REQUEST_ORDER = 1;
	
	/**
	 * Request code for ChargeActivity; its result handler does nothing.
	 */
	private static final int ACTIVITY_REQUEST_CHARGE = 2;
	
	/**
	 * Request code for BookmarkActivity; the returned cid and position reopen the reader at the
	 * bookmark.
	 */
	private static final int ACTIVITY_REQUEST_BOOKMARK = 3;
	
	/**
	 * Request code for DirectoryActivity; a RESULT_OK with a cid loads that chapter.
	 */
	private static final int ACTIVITY_REQUEST_DIRECTORY = 4;
	
	/**
	 * Request code for DownloadBatchActivity; its result needs no handling.
	 */
	private static final int ACTIVITY_REQUEST_DOWNLOAD_BATCH = 5;
	
	/**
	 * Request code for FontActivity; on RESULT_OK the custom font preference is checked again and
	 * applied.
	 */
	private static final int ACTIVITY_REQUEST_FONT = 6;
	
	/**
	 * Broadcast action sent on every back-key press that reaches the save step in onKeyDown.
	 */
	private static final String ADD_SHELF_ACTION = "add_shelf";
	
	/**
	 * Action that makes the receiver from registerBroadcast finish this activity, so any sender
	 * can close an open reader.
	 */
	public static final String EXIT_READER = "com.welrivio.EXIT_READER";
	
	/**
	 * Sent by onFinisher when PageView finishes one auto-read page; the handler then advances and
	 * starts the next page.
	 */
	private static final int MSG_AUTO_READ_FINISHED = 1;
	
	/**
	 * Carries a Bitmap, or null on failure, in msg.obj once a chapter image has loaded from disk
	 * or from the network.
	 */
	private static final int MSG_IMAGE_DOWNLOADED = 2;
	
	/**
	 * Codes 11 to 20 are layout steps. The font codes are posted with a delay by onTouchListener
	 * to give one extra step when a button is held; the margin codes are posted at once.
	 */
	private static final int MSG_FONT_INC = 11;
	
	private static final int MSG_FONT_DEC = 12;
	
	private static final int MSG_LINE_INC = 13;
	
	private static final int MSG_LINE_DEC = 14;

	private static final int MSG_PARA_INC = 15;
	
	private static final int MSG_PARA_DEC = 16;
	
	private static final int MSG_EDGE_INC = 17;
	
	private static final int MSG_EDGE_DEC = 18;
	
	private static final int MSG_TOP_BOTTOM_INC = 19;
	
	private static final int MSG_TOP_BOTTOM_DEC = 20;
	
	/**
	 * Byte offset into the chapter text where the first shown page starts. A value of -1 from the
	 * intent means the book's stored position is used. It is reset to 0 after the first local
	 * load, so later local loads open at the chapter start.
	 */
	private int position;

	/**
	 * Book id from the intent; used for local chapter lookups, preloading and the directory and
	 * batch screens.
	 */
	private String bid;
	
	/**
	 * Chapter id being shown or being loaded. It is changed before a load starts and set back to
	 * the shown chapter by onDownloadFailed.
	 */
	private String cid;
	
	private Book book;
	
	/**
	 * Copy of the book's order count, incremented after each successful order.
	 */
	private int orderCount = 0;
	
	/**
	 * True until the first successful order. While it stays true an OrderChapter result opens
	 * OrderActivity. Once it is false, both load tasks fetch the chapter's order URL themselves
	 * and parse the reply instead.
	 */
	private boolean isFirstOrder = true;
	
	private Bookmark bookMark;
	
	private SharedPreferences prefs;
	
	private PageFactory pagefactory;
	
	private PageView pageView;
	/**
	 * The current and next page bitmaps are screen sized and ARGB_8888, so each costs
	 * width*height*4 bytes; for example 1080x1920 gives about 8.3 MB. Both are recreated whenever
	 * the screen size swaps.
	 */
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	/**
	 * The current canvas draws the page on show; the next canvas draws the page a turn or an
	 * auto-read step moves to.
	 */
	private Canvas mCurPageCanvas;
	private Canvas mNextPageCanvas;
	private DisplayMetrics dm;
	private PopupWindow optionMenu;
	/**
	 * Popup of the listening settings. onReceive reads it to keep the volume bar in step with
	 * volume changes.
	 */
	private PopupWindow layoutWnd;
	private CustomProgressDialog progressDialog;
	/**
	 * Non-null only while a foreground chapter download is running; onPostExecute clears it.
	 */
	private LoadChapterFromServerTask loadChapterTask;
	/**
	 * Non-null while a preload is running. getPreloadCid returns null then, so at most one preload
	 * task runs at a time.
	 */
	private PreloadChapterFromServerTask preloadChapterTask;
	/**
	 * Tap-turn hand: 1 is right-handed and 2 is left-handed, which onSingleTapUp uses to remap
	 * taps on the left half.
	 */
	private int slipStyle;
	
	/**
	 * Passed to PageView when auto-read starts or resumes; it only posts MSG_AUTO_READ_FINISHED,
	 * so the next step runs from the handler queue.
	 */
	private OnFinisher onFinisher;
	
	/**
	 * Chapter now laid out in pagefactory; every save, bookmark and image path uses it, and null
	 * means nothing has been shown yet.
	 */
	private Chapter currentChapter;
	/**
	 * Latest foreground load result, of any Chapter subtype. It is also handed to login, order and
	 * charge screens through BookHelper.setProcessingChapter.
	 */
	private Chapter loadChapter;
	/**
	 * Result of the background load of the next chapter; onChapterPredownload saves it when it
	 * holds content.
	 */
	private Chapter preloadChapter;
	
	private BroadcastReceiver broadcastRcvr;
	
	private CustomProgressDialog loadImageDialog;
	
	/**
	 * Set when back is pressed on the progress dialog. LoadChapterFromServerTask then skips
	 * onChapterDownload, and onDownloadFailed shows no toast.
	 */
	private boolean isCancle = false;
	/**
	 * True when the user moved to the chapter that is already being preloaded. The preload task's
	 * onPostExecute then treats its result as a foreground download instead of only saving it.
	 */
	private boolean startChapterAfterPreloading = false;
	
	/**
	 * The handler is built during field initialisation on the thread that creates the activity, so
	 * its messages run there. The font and margin steps and the auto-read loop all go through it.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // One auto-read step: advance a page, redraw it as the current page, start animating
            // toward the page after it, then save bookshelf state.
            case MSG_AUTO_READ_FINISHED:
            	Log.i(TAG, "onFinished()");
            	
            	try {
            		// nextPage returning false, or throwing, means there is no further page, so
            		// auto-read stops and this step ends here.
            		boolean hasNext = pagefactory.nextPage();
            		if (hasNext == false) {
            			pageView.stopAutoRead();
            			break;
            		}
            	}
            	catch (Exception e) {
            		e.printStackTrace();
            		
            		pageView.stopAutoRead();
            		break;
            	}

            	pagefactory.onDrawPage(mCurPageCanvas);
            	
            	// startAutoRead returns false when preloadNextPage cannot prepare another page.
            	// The user is told this is the last page, and the screen timeout drops from one
            	// hour back to five minutes.
            	boolean ret = startAutoRead();
            	if (ret == false) {
            		Toast.makeText(ReaderActivity.this, res.getstring("already_last_page"), Toast.LENGTH_LONG).show();
            		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);            	
            	}
            	
				// Persists the book after each auto-read page; the second and third setUpdteInfo
				// arguments match those in loadChapter and dealOrderResponse.
				OnBookshelf shelf = Iqiyoo.getBookshelf();
				shelf.setUpdteInfo(book.getBid(), 0, book.isSerial() ? 0 : 1);
				shelf.save();
				book.save();
				
            	updateBook();
                break;
                
            case MSG_IMAGE_DOWNLOADED:
            	// The dialog exists only for a network load; it is null when the image came from
            	// disk.
            	if (loadImageDialog != null)
            		loadImageDialog.dismiss();
            	
            	Bitmap img = (Bitmap)msg.obj;
            	if (img != null)
            		showReaderImage(img);
            	else
            		Toast.makeText(ReaderActivity.this, res.getstring("load_image_failed"), Toast.LENGTH_LONG).show();
            	break;

            // Delayed one-step repeat of the font buttons. Exceptions, for example before
            // tvFontSize has been set, are swallowed.
            case MSG_FONT_INC:
            	try {
            		int textsize = setTextsize(1);
            		tvFontSize.setText(String.valueOf(textsize));
            	}catch (Exception e) {
            	}
            	
            	break;
            	
            case MSG_FONT_DEC:
            	try {
            		int textsize = setTextsize(-1);
                    tvFontSize.setText(String.valueOf(textsize));
            	}catch (Exception e) {
            	}
            	
                break;

            // Each margin message makes exactly one step; the setters themselves enforce the
            // bounds.
            case MSG_LINE_INC:
            	setLineMargin(true);
            	break;
            	
            case MSG_LINE_DEC:
            	setLineMargin(false);
            	break;
            	
            case MSG_PARA_INC:
            	setParagraphMargin(true);
            	break;
        	
            case MSG_PARA_DEC:
            	setParagraphMargin(false);
            	break;
            	
            case MSG_EDGE_INC:
            	setEdgeMargin(true);
            	break;
            	
            case MSG_EDGE_DEC:
            	setEdgeMargin(false);
            	break;
            	
            case MSG_TOP_BOTTOM_INC:
            	setTopBottomMargin(true);
            	break;
            	
            case  MSG_TOP_BOTTOM_DEC:
            	setTopBottomMargin(false);
            	break;
            }
        }
    };
    
	/**
	 * Screen-off timeout written system-wide while auto-read runs, so the display stays on for up
	 * to an hour.
	 */
	private static final int BACKLIGHT_TIMEOUT_1_HOUR = 60 * 60 * 1000;

	/**
	 * Five-minute timeout written whenever reading is interactive; it replaces the user's own
	 * value until onDestroy restores defaultTimeout.
	 */
	private static final int BACKLIGHT_TIMEOUT_DEFAULT = 5 * 60 * 1000;
	
	/**
	 * System screen-off timeout read in onCreate, -1 when unset, and written back in onDestroy.
	 */
	private int defaultTimeout = 0;
	
	/**
	 * System brightness mode read before it is forced to manual; -1 means it could not be read,
	 * and then onDestroy leaves the mode as it is.
	 */
	private int defaultBrightnessMode = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView; the fullscreen flag hides
        // the status bar while reading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        disableNightMode = true;
        
        bookMark = new Bookmark();
        
        // Registered first so battery and exit broadcasts reach the reader at once; onDestroy
        // unregisters it.
        registerBroadcast();
		
		prefs = getSharedPreferences(getString(res.getstring("prefs_iqiyoo")), Context.MODE_PRIVATE);
		
		// dm holds the screen size in pixels, which sizes the bitmaps, the page layout, the menu
		// height and the tap zones.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		initLoadDialog();
		
		onFinisher = new OnFinisher() {
			@Override
			public void onFinished() {
				handler.sendEmptyMessage(MSG_AUTO_READ_FINISHED);				
			}
        };
        
		// PageView is the only content view. It draws whatever bitmaps setBitmaps gives it, and
		// passing the same bitmap twice means no turn is in progress.
		pageView = new PageView(this);
		pageView.setScreen(dm.widthPixels, dm.heightPixels);
		
		// Page effect codes, as used by refreshPageEffect: 0 none, 1 turn, 2 shift.
		int pageEffect = prefs.getInt("pageEffect", 1);   //the default is the page turn effect
		pageView.setEffectType(pageEffect);
		setContentView(pageView);

		// Automatic brightness is switched off system-wide. The saved read_bright, or else the
		// current system brightness, is then applied to this window only.
		defaultBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
		Brightness.stopAutoBrightness(this);
        int brightness = prefs.getInt("read_bright", -1);
        if (brightness == -1) {
            brightness = Brightness.getScreenBrightness(getContentResolver());
        }

        Brightness.setBrightness(this, brightness);
        
        // Saves the user's timeout before overwriting it with the five-minute default.
        defaultTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);        
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);
	
		// Stored as an ActivityInfo orientation constant; the default 1 is
		// SCREEN_ORIENTATION_PORTRAIT.
		int oldOrientation = prefs.getInt("reader_orientation", 1);
		
		slipStyle = prefs.getInt("slipStyle", 1);
		
		Log.i(TAG, "set orientation: land. old: " + oldOrientation);

		// The orientation is requested only when it differs, so a matching value causes no
		// configuration change.
		int nowOrientation = getRequestedOrientation();
		if (nowOrientation != oldOrientation) {
			setRequestedOrientation(oldOrientation);
		}
		
        mCurPageBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        mNextPageBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        
        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);

		// For each layout metric, -1 means no saved value, and a density-scaled default is used
		// instead. For the paragraph margin, getSpTextSize(22) at scaledDensity 2.0 gives 44
		// pixels.
		int fontsize = prefs.getInt(getString(res.getstring("prefs_font_size_key")), -1);
		if (-1 == fontsize)
			fontsize = (int) ByteUtil.getSpTextSize(this, 25);
		
		int lineMargin = prefs.getInt("READER_LINE_MARGIN", -1);
		if (-1 == lineMargin)
			lineMargin = (int) ByteUtil.getSpTextSize(this, 20);
		
		int edgeMargin = prefs.getInt("READER_EDGE_MARGIN", -1);
		if (-1 == edgeMargin)
			edgeMargin = (int) ByteUtil.getSpTextSize(this, 24);
		
		int topDownMargin = prefs.getInt("READER_TOP_BOTTOM_MARGIN", -1);
		if (-1 == topDownMargin)
			topDownMargin = (int) ByteUtil.getSpTextSize(this, 15);
		
		int paragraphMargin = prefs.getInt("READER_PARAGRAPH_MARGIN", -1);
		if (-1 == paragraphMargin)
			paragraphMargin = getSpTextSize(22);
		
		// A custom font is the file named after its id in the font folder. If the file is gone,
		// both font preferences are cleared so later starts skip it. The font is applied only when
		// customizeFontStyle is true.
		String typeFace = null;
		int customizeFontId = prefs.getInt("customizeFontId", -1);
		boolean customizeFontStyle = prefs.getBoolean("customizeFontStyle", false);
		if (customizeFontId != -1) {
			typeFace = FontStyleManager.FONT_STYLE_LIST_FOLDER + File.separator + customizeFontId + ".ttf";
			File f = new File(typeFace);
			if (!f.exists()) {
				typeFace = null;
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("customizeFontId", -1);
				e.putBoolean("customizeFontStyle", false);
				e.commit();
			}
		}

		if (!customizeFontStyle)
			typeFace = null;
		
		// The last argument is the reader mode, with default 2, which refreshReaderBg marks as the
		// parchment theme; mode 1 is night mode.
		pagefactory = PageFactory.instance(this, dm.widthPixels, dm.heightPixels, fontsize, 
				lineMargin, paragraphMargin, edgeMargin, topDownMargin,
				prefs.getInt(getString(res.getstring("prefs_reader_mode_key")), 2), typeFace);

		// Intent extras take precedence. A null cid falls back to the book's current chapter, a
		// position of -1 to its stored position, and any remaining negative position becomes 0.
		Intent intent = getIntent();
		bid = intent.getStringExtra("bid");
		cid = intent.getStringExtra("cid");
		
		position = intent.getIntExtra("position", -1);
		
		book = new Book();
		book.setBid(bid);
		book.load();
		
		if (cid == null) {
			cid = book.getCurrentCid();
			Log.i(TAG, "onCreate(): current cid: " + cid);
		}
		if (position == -1) {
			position = book.getCurrentReadPosition();
			Log.i(TAG, "onCreate(): current position: " + position);
		}
		if (position < 0)
			position = 0;
		
		// The page header shows the name in book-title brackets; the intent's bookName is used
		// only when the stored book has no name.
		String bookName = intent.getStringExtra("bookName");
		if (TextUtils.isEmpty(book.getName())) {
			if (bookName != null)
				pagefactory.setName("《" + bookName + "》");
		}
		else
			pagefactory.setName("《" + book.getName() + "》");
		
		// The menu must exist before loading, since back and menu keys and taps assume optionMenu
		// is non-null.
		initOptionMenu();
		
		loadChapter();
	}

	/**
	 * Opens chapter cid through one of three paths. A chapter file already on disk is loaded and
	 * shown at once. If the wanted chapter matches the one being preloaded, the reader waits for
	 * that task. Otherwise LoadChapterFromServerTask downloads it. An empty cid starts nothing.
	 */
	private void loadChapter() {
		if (BookHelper.doesLocalChapterExist(bid, cid)) {
			currentChapter = new ContentChapter();
			currentChapter.setBid(bid);
			currentChapter.setCid(cid);
			((ContentChapter)currentChapter).load();
			// showChapter runs before the position is read back, so getCurrentPageBegin reflects
			// the freshly laid out page. Clearing position keeps a later chapter from reopening at
			// this chapter's offset.
			showChapter(position);
			position = 0;

			book.setCurrentCid(cid);
        	recordRead();
        	
			book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());

			((ContentChapter)currentChapter).save();
			
			OnBookshelf shelf = Iqiyoo.getBookshelf();
			shelf.setUpdteInfo(book.getBid(), 0, book.isSerial() ? 0 : 1);
			shelf.save();
			book.save();
			
			updateBook();
	        
	        return;
		}
		else if (preloadChapterTask != null && preloadChapter != null && TextUtils.equals(cid, preloadChapter.getCid())) {
			startChapterAfterPreloading = true;

			isCancle = false;
			progressDialog.show();
			
			return;
		}
		
		if (!TextUtils.isEmpty(cid)) {
			loadChapterTask = new LoadChapterFromServerTask();
			loadChapterTask.execute(bid, cid);
	    }
	}
	
	/**
	 * Lays out the current content chapter and draws the page starting at byte offset readBytes.
	 * It returns false for a non-content chapter, null content, or an openbook exception, which
	 * callers treat as a failed download. On success it starts preloading the next chapter.
	 */
	private boolean showChapter(int readBytes) {
		if (currentChapter != null && currentChapter instanceof ContentChapter) {
			String content = ((ContentChapter)currentChapter).getContent();
			if (content == null) {
				return false;
			}
			
			try {
				pagefactory.openbook(((ContentChapter)currentChapter).getName(), content);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			pagefactory.setCurrentPageBegin(readBytes);
			pagefactory.onDrawPage(mCurPageCanvas);
			// The same bitmap on both sides tells PageView there is no pending turn.
			pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			pageView.invalidate();
			
			preload();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Starts a background load of the next chapter only when getPreloadCid finds one that is not
	 * already on disk and no preload is running.
	 */
	private void preload() {
		String mNextCid = getPreloadCid();
		
		if (!TextUtils.isEmpty(mNextCid)) {
			preloadChapterTask = new PreloadChapterFromServerTask();
			preloadChapterTask.execute(mNextCid);
	    }
	}
	
	/**
	 * Changes the text size by fontscale steps, keeps the result in 10..120, re-lays out the
	 * current page, redraws it and saves the size. Example: 119 with +3 gives 122, clamped to 120.
	 * At 121 or above with a positive step, the size is returned unchanged. It returns the new
	 * size for the font label.
	 */
	private int setTextsize(int fontscale) {
		int textsize = pagefactory.getTextsize();
		if ((textsize > 120  && fontscale > 0) || (textsize < 10 && fontscale < 0))
			return textsize;
		
		textsize += fontscale;
		if (textsize > 120)
			textsize = 120;
		
		if (textsize < 10)
			textsize = 10;
		
		pagefactory.settextsize(textsize);
		// CurrentPage re-paginates from the current position, so the page keeps its first
		// character while its end moves.
		pagefactory.CurrentPage();
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt(getString(res.getstring("prefs_font_size_key")), textsize);
		e.commit();
		
		return textsize;
	}

	/**
	 * Chooses the chapter to preload. It returns null while a preload runs, when nothing is shown,
	 * when no next id is known, or when the next chapter is already on disk. If the chapter has no
	 * next id, LoadUpdateInfoManager is asked for one after the book's current cid.
	 */
	private String getPreloadCid() {
		if (preloadChapterTask != null)
			return null;
		
		String mNextCid = null;
		if (currentChapter == null 
				|| !(currentChapter instanceof ContentChapter))
			return mNextCid;
		
		mNextCid = ((ContentChapter)currentChapter).getNextCid();
		if (TextUtils.isEmpty(mNextCid)) {
			LoadUpdateInfoManager updateInfoManager = LoadUpdateInfoManager.instance();
			mNextCid = updateInfoManager.loadUpdateInfo(book.getBid(), book.getCurrentCid());
			if (mNextCid == null)
				return null;
		}
		
		if (BookHelper.doesLocalChapterExist(bid, mNextCid))
			return null;

		return mNextCid;
	}
	
	/**
	 * Builds the shared progress dialog once. Back on the dialog marks the load as cancelled: with
	 * nothing shown yet the reader closes, otherwise a pending switch to the preloaded chapter is
	 * dropped. onKey returns false so the dialog's own back handling still runs.
	 */
	private void initLoadDialog() {
		isCancle = false;
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isCancle = true;
					if (currentChapter == null) {
						hideProgressDialog();
						finish();
					}
					else if(startChapterAfterPreloading) {
						startChapterAfterPreloading = false;
					}
				}
				return false;
			}
			
		});
	}
	
	@Override
	protected void onPause() {
		// Auto-read state codes as used here: 0 off, 1 running, 2 paused. A running reader is
		// paused on leaving, and the speed panel is shown so that closing it later resumes
		// reading.
		if (pageView.getAutoReadState() == 1) {
			pageView.pauseAutoRead();
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);
			showReaderAutoReadSpeedOption();
		}
		
		super.onPause();
	}
	
	/**
	 * Converts a value in sp to pixels by truncating f and multiplying by scaledDensity, for
	 * example 22.7 → 22 × 2.0 = 44. It also refreshes dm from the display as a side effect.
	 */
	private int getSpTextSize(float f){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
	    return (int) (((int) f ) * dm.scaledDensity);
	}
	
	/**
	 * Treats the change as a rotation by swapping dm's width and height instead of reading the
	 * display again. It then rebuilds both bitmaps, re-lays out and redraws the page, and rebuilds
	 * the menu, whose height depends on dm.heightPixels.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        int temp = dm.widthPixels;
        dm.widthPixels = dm.heightPixels;
        dm.heightPixels = temp;

        mCurPageBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        mNextPageBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        
        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);

        pagefactory.resize(dm.widthPixels, dm.heightPixels);
        
        pagefactory.CurrentPage();
        pagefactory.onDrawPage(mCurPageCanvas);
        
        pageView.setScreen(dm.widthPixels, dm.heightPixels);
        pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        pageView.invalidate();
        
        initOptionMenu();	
	}
	
	/**
	 * Content view of the listening settings popup; onClick reads its pause button.
	 */
	private View read_book_popView;
	private AudioManager mAudioManager;
	/**
	 * Created lazily by initListenBook, listenBook or listenNextParagraph. Its listen state is 0
	 * idle, 1 speaking, 2 paused, as read by onClick and isListenBook.
	 */
	private SpeechManager speechManager;
	/**
	 * Set when the next page needs a chapter that is still downloading while listening.
	 */
	private boolean mIsWaitingListenBook = false;
	
	/**
	 * dispatch key event
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the menu first. Otherwise it broadcasts ADD_SHELF_ACTION and saves the
		// position. If auto-read or listening is active, back only stops it and is consumed; only
		// when neither is active does it fall through to super and leave.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (optionMenu.isShowing()) {
				hideOptionMenu(true);
				
				return true;
			}

			Intent intent = new Intent(ADD_SHELF_ACTION);
			sendBroadcast(intent);
			
			book.setCurrentCid(cid);
			book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());
			
			if (currentChapter != null && currentChapter instanceof ContentChapter)
				((ContentChapter) currentChapter).save();
			
	        book.save();

			// Stopping auto-read needs the current page redrawn as the only bitmap, or PageView
			// would keep the half-prepared next page.
			if (pageView.getAutoReadState() == 1) {
				pageView.stopAutoRead();
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);
				Log.i(TAG, "onKeyDown() stop auto read");

		    	recordRead();

		    	pagefactory.onDrawPage(mCurPageCanvas);
		    	pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				pageView.postInvalidate();
				return true;
			}
			
			if (isListenBook()) {
				stopListenBook();
				Toast.makeText(ReaderActivity.this, getString(res.getstring("exit_listen_book")), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU
				&& event.getRepeatCount() == 0) {
			if (optionMenu.isShowing()) {
				hideOptionMenu(true);
				
				return true;
			}
			
			// While auto-read runs, the menu key pauses it and shows the speed panel instead of
			// the main menu.
			if (pageView.getAutoReadState() == 1) {
				pageView.pauseAutoRead();
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);
				showReaderAutoReadSpeedOption();
			}
			else {
				optionMenu.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
				// Lets the status bar show over the menu; hideOptionMenu(true) or onActivityResult
				// clears the flag again.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				
				refreshOptionMenu();
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Records the chapter in reading history and marks the book as having reached its last chapter
     * when the shown chapter has no next id.
     */
    private void recordRead() {
    	History.recordRead(this, book.getBid(), book.getName(), book.getCurrentCid(), book.getChapterName());
    	if (currentChapter instanceof ContentChapter) {
    		String mNextCid = ((ContentChapter)currentChapter).getNextCid();
    		if (TextUtils.isEmpty(mNextCid)) {
				book.setHaveReadedLastChapter(true);
    		}
    	}
    }
	
	/**
	 * deal the KeyEvent
	 */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	float x;
    	float y;
    	
    	boolean ret = false;
    	
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			x = dm.widthPixels * 7 / 8;
			y = dm.heightPixels * 3/4;

			MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
					x, y, 0);
			dispatchTouchEvent(ev);
			
			ev.setAction(MotionEvent.ACTION_UP);
			dispatchTouchEvent(ev);
			
			ret = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume up sends a down at (w/8, h/5), a move 60 pixels to the right, and an up back
			// at the start point. With w = 1080 that is (135, 384) to (195, 384) and back.
			x = dm.widthPixels / 8;
			y = dm.heightPixels / 5;

			MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
					x, y, 0);
			dispatchTouchEvent(ev);
			
			ev.setAction(MotionEvent.ACTION_MOVE);
			ev.setLocation(x + 30 * 2, y);
			dispatchTouchEvent(ev);

			ev.setAction(MotionEvent.ACTION_UP);
			ev.setLocation(x, y);
			dispatchTouchEvent(ev);
			
			ret = true;
		}
		
		if (!ret)
			ret = super.onKeyUp(keyCode, event);

		return ret;
    }
    
    /**
     * Reads an image cached by saveChapterImage at root/bid/img/cid_id.iqijpg. It returns null
     * when there is no content chapter, no cid or no file, and the caller then downloads the
     * image.
     */
    private Bitmap loadChapterImageFromLocal(int id) {
    	if (book == null || currentChapter == null || !(currentChapter instanceof ContentChapter))
    		return null;

		String cid = currentChapter.getCid();
		if (cid == null)
			return null;

		String path = Configure.getRootdir() + File.separator + book.getBid();
		if (path == null)
			return null;

		String imgPath = path + File.separator + "img" + File.separator + cid
				+ "_" + id + ".iqijpg";
		
		File imgFile = new File(imgPath);
		if (imgFile.exists()) {
			return BitmapFactory.decodeFile(imgPath);
		}
		
		return null;
    }
    
    /**
     * Writes a downloaded image as a quality-100 JPEG under the same path
     * loadChapterImageFromLocal reads, creating the folder if needed. It runs on the download
     * thread; failures are only printed, and the stream is closed in finally.
     */
    private void saveChapterImage(int id, Bitmap img) {
    	if (img == null || book == null)
    		return;
    	
    	String bid = book.getBid();
    	if (bid == null)
    		return;
    	
    	if (currentChapter == null || !(currentChapter instanceof ContentChapter))
    		return;

		String cid = currentChapter.getCid();
		if (cid == null)
			return;
		
    	String ext = "iqijpg";
    	String path = Configure.getRootdir() + File.separator + bid + File.separator + "img";
    	File dir = new File(path);
    	if (!dir.exists())
    		dir.mkdirs();
    	
    	OutputStream os = null;
    	try {
    		os = new FileOutputStream(path + File.separator + cid 
    				+ "_" + id + "." + ext);
    		img.compress(Bitmap.CompressFormat.JPEG, 100, os);
    		os.flush();
    	}catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (os != null) {
    			try {
    				os.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Shows an image full screen in a focusable popup. Tapping the image toggles between the
     * original and a copy scaled 2x from the original, so zooms never stack; 400x300 becomes
     * 800x600 and back. Tapping the view with id all closes the popup.
     */
    private void showReaderImage(final Bitmap img) {
		View popView = View.inflate(this, res.getlayout("iqiyoo_reader_image"), null);
		
		final PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
        layoutWnd.setOutsideTouchable(true);

        // 0x000000 has zero alpha, so the background is transparent. PopupWindow needs some
        // background drawable for outside touches and back to dismiss it on older platform
        // versions.
        ColorDrawable cd = new ColorDrawable(0x000000);
        layoutWnd.setBackgroundDrawable(cd);
		
		final ImageView imageview = (ImageView)popView.findViewById(res.getid("image"));
		imageview.setImageBitmap(img);
		
		OnClickListener onClickListener = new OnClickListener() {
			private boolean zoom = true;
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == res.getid("all"))
					layoutWnd.dismiss();
				else if (id == res.getid("image")) {
					if (zoom) {
						Bitmap image = Bitmap.createScaledBitmap(img, img.getWidth() * 2, img.getHeight() * 2, false);
						imageview.setImageBitmap(image);
					}
					else
						imageview.setImageBitmap(img);
					
					zoom = !zoom ? true : false;
				}
			}
        };

        popView.setOnClickListener(onClickListener);
        imageview.setOnClickListener(onClickListener);
        
        layoutWnd.showAtLocation(pageView, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Shows a progress dialog and downloads the image on a plain thread. The result is posted to
     * the handler only if the dialog is still showing, so pressing back makes the download
     * invisible. The image is still saved in every case; a null image is ignored by
     * saveChapterImage.
     */
    private void loadChapterImageFromServer(final int index, final String imgUrl) {
    	loadImageDialog = CustomProgressDialog.createDialog(this);
    	loadImageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					loadImageDialog.dismiss();
				}
				
				return false;
			}	
    	});
    	loadImageDialog.show();
		
		new Thread() {
			public void run() {
				Bitmap img = Http.httpRequestImage(imgUrl);
				Log.i(TAG, "loadImageThread: " + img);
				
				if (loadImageDialog.isShowing())
					handler.sendMessage(handler.obtainMessage(MSG_IMAGE_DOWNLOADED, img));
				
				saveChapterImage(index, img);
			}
		}.start();
    }
    
	/**
	 * Saves the shown chapter's position, then moves cid to its next chapter. With no next chapter
	 * it opens the book-finished screen and closes the reader. It returns true when no new chapter
	 * was started, meaning callers must not animate a turn, and false after loadChapter has been
	 * called.
	 */
	private boolean moveNextChapter() {
		if (currentChapter != null && currentChapter instanceof ContentChapter) {
			book.setCurrentCid(cid);
			book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());
			if (currentChapter != null && currentChapter instanceof ContentChapter)
				((ContentChapter) currentChapter).save();
			
	        book.save();

			cid = ((ContentChapter)currentChapter).getNextCid();
			
			if (TextUtils.isEmpty(cid)) {
				Intent intent = new Intent(this, BookFinishedPromptActivity.class);
				intent.putExtra("bid", book.getBid());
				intent.putExtra("author", book.getAuthor());
				intent.putExtra("isSerial", book.isSerial());
				intent.putExtra("classification", book.getClassification());
				startActivity(intent);
				
				finish();
				return true;
			}
			
			loadChapter();
			return false;
		}

        return true;
    }
    
    /**
     * Advances one page and, if that leaves the factory on its last page, moves to the next
     * chapter. It returns true when no turn should be animated: nextPage threw, or moveNextChapter
     * found nothing to load.
     */
    private boolean moveNextPage() {
    	try {
    		pagefactory.nextPage();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return true;
    	}
    	
    	if (pagefactory.islastPage()) 
    		return moveNextChapter();
    	
    	return false;
    }
    
	/**
	 * Moves cid to the previous chapter and loads it, or shows a toast and returns true at the
	 * first chapter. Unlike moveNextChapter, it does not save the position first.
	 */
	private boolean movePrevChapter() {
		if (currentChapter != null && currentChapter instanceof ContentChapter) {
			cid = ((ContentChapter)currentChapter).getPrevCid();
			if (TextUtils.isEmpty(cid)) {
				Toast.makeText(this, res.getstring("already_first_chapter"), Toast.LENGTH_SHORT).show();
				return true;
			}
			
			loadChapter();
			return false;
		}

        return true;
    }
    
    /**
     * Goes back one page and falls back to the previous chapter when the factory reports its first
     * page; the return value means the same as in moveNextPage.
     */
    private boolean movePrevPage() {
    	try {
    		pagefactory.prePage();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return true;
    	}
    	
    	if (pagefactory.isfirstPage()) 
    		return movePrevChapter();
    	
    	return false;
    }
    
    /**
     * Hands loadChapter to LoginActivity through BookHelper, so dealLoginResponse can read the
     * same chapter back with getProcessingChapter.
     */
    private void startLogin() {
		BookHelper.setProcessingChapter(loadChapter);
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_LOGIN);
		
		hideProgressDialog();
    }
    
    private void hideProgressDialog() {
    	if (progressDialog != null && progressDialog.isShowing())
    		progressDialog.dismiss();
    }
    
    /**
     * Syncs cookies before opening the charge page; fromActivity=1 tells ChargeActivity it was
     * opened from the reader.
     */
    private void startCharge() {
		ByteUrl.synCookies(this);
		Intent intent = new Intent(this, ChargeActivity.class);
		intent.putExtra("fromActivity", 1);
		BookHelper.setProcessingChapter(loadChapter);
		startActivityForResult(intent, ACTIVITY_REQUEST_CHARGE);
    }
    
    private void startOrder() {
		BookHelper.setProcessingChapter(loadChapter);
		Intent intent = new Intent(this, OrderActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_ORDER);
    }
    
	/**
	 * Every returning screen first hides the progress dialog and clears the forced non-fullscreen
	 * flag left by the menu, then is routed by request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		hideProgressDialog();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		dealResonseCode(requestCode, resultCode, data);
	}
	
	private void dealResonseCode(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQUEST_LOGIN:
			dealLoginResponse(resultCode);
			break;
			
		case ACTIVITY_REQUEST_ORDER:
			dealOrderResponse(resultCode);
			break;
			
		case ACTIVITY_REQUEST_CHARGE:
			dealChargeResponse(resultCode);
			break;
			
		case ACTIVITY_REQUEST_BOOKMARK:
			// The bookmark result needs both a cid and a position, whatever the result code; then
			// loadChapter opens the chapter at that byte offset.
			if (data != null) {
				cid = data.getStringExtra("cid");
				position = data.getIntExtra("position", -1);
				if (cid != null && position != -1)
					loadChapter();
			}
			break;
			
		case ACTIVITY_REQUEST_DIRECTORY:
			if (resultCode == Activity.RESULT_OK && data != null) {
				cid = data.getStringExtra("cid");
				if (cid != null) {
					// The book's current cid is set before loading, so the download batch screen
					// and the bookmarks see the new chapter even while it downloads.
					book.setCurrentCid(cid);
					loadChapter();
				}
			}
			break;
			
		case ACTIVITY_REQUEST_DOWNLOAD_BATCH:
			break;
			
		case ACTIVITY_REQUEST_FONT:
			// Reloads the custom font after FontActivity. ret is false only when a font id is
			// stored but its file is missing; with no id the default font is used and success is
			// reported. customizeFontStyle is always written, so the toggle matches what gets
			// applied.
			if (resultCode == Activity.RESULT_OK) {
				boolean ret = true;
				boolean customizeFontStyle = true;
				String typeFace = null;
				int customizeFontId = prefs.getInt("customizeFontId", -1);
				if (customizeFontId != -1) {
					typeFace = FontStyleManager.FONT_STYLE_LIST_FOLDER + File.separator + customizeFontId + ".ttf";
					File f = new File(typeFace);
					if (!f.exists()) {
						ret = false;
						typeFace = null;
						customizeFontStyle = false;
						SharedPreferences.Editor e = prefs.edit();
						e.putInt("customizeFontId", -1);
						e.commit();
					}
				}
				else {
					customizeFontStyle = false;
				}
				
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("customizeFontStyle", customizeFontStyle);
				e.commit();

				Toast.makeText(this, ret ? res.getstring("font_style_set_success") : res.getstring("font_style_set_failed"), Toast.LENGTH_LONG).show();

				pagefactory.setTypeFace(typeFace);
				pagefactory.CurrentPage();
				pagefactory.onDrawPage(mCurPageCanvas);
				
				pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				pageView.postInvalidate();
			}
			break;
		}
	}
    
	/**
	 * After a successful order the processing chapter is shown from the start, the order count
	 * goes up (download batch stays disabled while it is 0), and the purchase is saved in history.
	 * A cancelled order closes the reader only if nothing readable is shown.
	 */
	private void dealOrderResponse(int resultCode) {
		if (resultCode == RESULT_OK) {
			isFirstOrder = false;
			
			loadChapter = BookHelper.getProcessingChapter();
			if (loadChapter instanceof ContentChapter) {
				currentChapter = loadChapter;
				
				showChapter(0);
				
				book.setCurrentCid(loadChapter.getCid());
				recordRead();
				
				book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());
				((ContentChapter)loadChapter).save();
				
				orderCount = book.getOrderCount();
				orderCount++;
				book.setOrderCount(orderCount);
				
				OnBookshelf shelf = Iqiyoo.getBookshelf();
				shelf.setUpdteInfo(book.getBid(), 0, book.isSerial() ? 0 : 1);
				shelf.save();
				book.save();
				
				updateBook();
				History.recordOrder(this, book.getBid(), book.getName(), 1);
			}
		}
		else {
			if (currentChapter == null || !(currentChapter instanceof ContentChapter))
				finish();
		}
	}
	
	/**
	 * After login, the processing chapter's type decides the next step: an order or charge screen,
	 * or showing content directly. A failed login closes the reader when nothing is shown yet.
	 */
	private void dealLoginResponse(int resultCode) {
		if (resultCode == RESULT_OK) {
			loadChapter = BookHelper.getProcessingChapter();
			if (loadChapter instanceof OrderChapter)
				startOrder();
			else if (loadChapter instanceof ChargeChapter)
				startCharge();
			else if (loadChapter instanceof ContentChapter) {
				currentChapter = loadChapter;
				showChapter(0);
			}
		}
		else {
			if (currentChapter == null || !(currentChapter instanceof ContentChapter))
				finish();
		}
	}
	
	private void dealChargeResponse(int resultCode) {
	}
	
	/**
	 * destroy resources
	 */
	public void onDestroy() {
		book.setCurrentCid(cid);
		book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());

		if (currentChapter != null && currentChapter instanceof ContentChapter)
			((ContentChapter) currentChapter).save();
		
        book.save();
        
        pageView.stopAutoRead();
        if (null != speechManager) {
        	speechManager.destory();
        }
        
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defaultTimeout);
        
        if (defaultBrightnessMode != -1)
        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, defaultBrightnessMode);

		PageFactory.destroy();
		
		if (broadcastRcvr != null)
			unregisterReceiver(broadcastRcvr);
		
		super.onDestroy();
	}

	/**
	 * notification for a preloaded chapter
	 */
	public void onChapterPredownload(Boolean result) {
		if (!result) {
			preloadChapter = null;		
			return;
		}

		if (preloadChapter instanceof LoginChapter || preloadChapter instanceof OrderChapter 
				|| preloadChapter instanceof ChargeChapter)
			return;
		
		if (preloadChapter instanceof ContentChapter)
			((ContentChapter)preloadChapter).save();
	}
	
	/**
	 * notification for downloaded a chapter
	 */
	public void onChapterDownload(Boolean result) {
		if (!result) {
			onDownloadFailed();
			return;
		}

		if (loadChapter instanceof LoginChapter) {
			startLogin();
		}
		else if (loadChapter instanceof OrderChapter) {
			if (isFirstOrder)
				startOrder();
		}
        else if (loadChapter instanceof ChargeChapter) {
			startCharge();
		}
        else if (loadChapter instanceof ContentChapter) {
        	currentChapter = loadChapter;
    		boolean ret =  showChapter(0);
    		// The chapter becomes the book's current one only after it has been shown, so
    		// getCurrentPageBegin reads the new layout.
    		if (ret) {
    			book.setCurrentCid(loadChapter.getCid());
    			
    			recordRead();
    			
    			book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());
    			((ContentChapter)loadChapter).save();
    			
    			book.save();
    		}
    		else {
    			onDownloadFailed();
    		}
		}
	}

	/**
	 * Sets cid back to the shown chapter so later saves do not record the failed one. Unless the
	 * user cancelled, it shows an error, closes the reader when nothing was ever shown, and drops
	 * any pending preload handoff.
	 */
	private void onDownloadFailed() {
		hideProgressDialog();
		
		if (currentChapter != null)
			cid = currentChapter.getCid();
		
		if (!isCancle) {
			Toast.makeText(this, res.getstring("reader_download_error_info"), Toast.LENGTH_LONG).show();
			if (currentChapter == null) {
				hideProgressDialog();
				finish();
			}
			else if (startChapterAfterPreloading) {
				startChapterAfterPreloading = false;
			}
		}
	}

	/**
	 * Downloads one chapter; the params are bid and cid. The progress dialog opens in
	 * onPreExecute, and isCancle is cleared so a new load is not skipped because of an earlier
	 * cancel.
	 */
	private class LoadChapterFromServerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			isCancle = false;
			if (progressDialog != null && !progressDialog.isShowing())
				progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(String... bookinfo) {
			// The result is written to the loadChapter field from the background thread and read
			// in onPostExecute. After the first order, an OrderChapter is fetched from its order
			// URL and parsed again instead of opening OrderActivity.
			loadChapter = BookHelper.loadChapter(bookinfo[0], bookinfo[1]);
			if (loadChapter != null && loadChapter instanceof OrderChapter && !isFirstOrder) {
				String url = ((OrderChapter)loadChapter).getOrderUrl();
				if (url != null) {
					String json = Http.httpRequest(url);
					loadChapter = ChapterFactory.parseData(loadChapter.getBid(), loadChapter.getCid(), json);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			hideProgressDialog();
			// The field is cleared before dispatching; a null loadChapter counts as a failed
			// download.
			loadChapterTask = null;
			
			if (!isCancle)
				onChapterDownload(loadChapter != null);
		}
	}
	
	/**
	 * Loads the next chapter in the background using the activity's bid; its only param is the
	 * chapter id.
	 */
	private class PreloadChapterFromServerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... bookinfo) {
			preloadChapter = BookHelper.loadChapter(bid, bookinfo[0]);
			if (preloadChapter != null && preloadChapter instanceof OrderChapter && !isFirstOrder) {
				String url = ((OrderChapter)preloadChapter).getOrderUrl();
				if (url != null) {
					String json = Http.httpRequest(url);
					preloadChapter = ChapterFactory.parseData(preloadChapter.getBid(), preloadChapter.getCid(), json);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Cleared first so the next call to getPreloadCid can start another preload.
			preloadChapterTask = null;

			// If loadChapter is waiting for this chapter, the result goes through the foreground
			// path; otherwise it is only saved.
			if (startChapterAfterPreloading) {
				startChapterAfterPreloading = false;
				
				hideProgressDialog();
				
				loadChapter = preloadChapter;
				onChapterDownload(loadChapter != null);
			
			}
			else
				onChapterPredownload(preloadChapter != null);
		}
	}

    /**
     * Brightness helpers on a 0..255 scale. Reading and the mode switch use system settings;
     * setting the brightness changes only this window.
     */
    private static class Brightness {
        /**
         * Returns the system brightness, or 0 when the setting cannot be read.
         */
        public static int getScreenBrightness(ContentResolver resolver) {
			int nowBrightnessValue = 0;
			try {
				nowBrightnessValue = android.provider.Settings.System.getInt(resolver,
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return nowBrightnessValue;
		}

		/**
		 * Maps 0..255 to the 0..1 window brightness; for example 128 × (1/255) ≈ 0.502.
		 */
		public static void setBrightness(Activity activity, int brightness) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
			activity.getWindow().setAttributes(lp);
		}
		
		public static void stopAutoBrightness(Activity activity) {
	        Settings.System.putInt(activity.getContentResolver(),
	                Settings.System.SCREEN_BRIGHTNESS_MODE,
	                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	    }
    }

	/**
	 * One receiver handles battery, exit, speech-engine and volume events. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private void registerBroadcast() {        
		broadcastRcvr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i(TAG, "onReceive(): " + action);
				
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			    	// The battery fraction is level/scale, for example 45/100 = 0.45; a missing or
			    	// zero scale gives 1.0.
			    	int rawlevel = intent.getIntExtra("level", -1);
			    	int scale = intent.getIntExtra("scale", -1);
			    	float level = 1.0f;
			    	if (scale > 0)
		    			level = (float)rawlevel / (float)scale;
			    	pagefactory.setBatteryPercent(level);

					// The battery indicator is redrawn only when auto-read is off, and only the
					// bottom strip of height getBottomHeight is invalidated.
					if (pageView.getAutoReadState() == 0) {
						pagefactory.onDrawPage(mCurPageCanvas);
						pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
						pageView.postInvalidate(0, dm.heightPixels - (int)pagefactory.getBottomHeight(), dm.widthPixels, dm.heightPixels);
					}
				}
				else if (action.equals(EXIT_READER)) {
					ReaderActivity.this.finish();
				}
				else if (action.equals("read_finish")) {
					// The speech engine reports code 0 for success. A missing code defaults to
					// 20999 and counts as an error. A finished read moves on to the next
					// paragraph, and a finished init starts reading.
					if (intent.getIntExtra("code", 20999) == 0) {
						listenNextParagraph();
					} else {
						stopListenBook();
						Toast.makeText(ReaderActivity.this, res.getstring("listen_book_error"), Toast.LENGTH_SHORT).show();
					}
				} else if (action.equals("init_finish")) {
					if (intent.getIntExtra("code", 20999) == 0) {
						listenBook();
					} else {
						stopListenBook();
						Toast.makeText(ReaderActivity.this, res.getstring("listen_book_error"), Toast.LENGTH_SHORT).show();
					}
				} 
				else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
					// Keeps the volume bar of an open listening panel in line with hardware volume
					// changes. On devices matched by manufacturer or build id, the panel uses an
					// alternate bar.
					if (layoutWnd != null && layoutWnd.isShowing()) {
	        			View v = layoutWnd.getContentView();
	        			if (v != null) {
	    	    			SeekBar sb = (SeekBar)v.findViewById(res.getid("volume_seekbar"));
	    	    			String deviceInfo = Build.ID;
	    	    			String deviceBrand = Build.MANUFACTURER;
	    	    			if (deviceInfo != null || deviceBrand != null) {
	    	    				if ((deviceBrand != null && deviceBrand.toLowerCase().contains("xiaomi"))
	    	    						|| (deviceInfo != null  && deviceInfo.toLowerCase().contains("miui"))) {
	    	    					sb = (SeekBar)v.findViewById(res.getid("read_set_volume_for_miui"));
	    	    				}
	    	    			}
	    	    			
	    	    			if (sb != null)
	    	    				sb.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	        			}
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(EXIT_READER);
		intentFilter.addAction("init_finish");
		intentFilter.addAction("read_finish");
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(broadcastRcvr, intentFilter);
	}

	/**
	 * Speaks the next chunk of the current page. When the page has no more chunks it turns the
	 * page and restarts with listenBook. If the turn fails, listening stops, and a showing
	 * progress dialog marks the reader as waiting on a chapter download.
	 */
	private void listenNextParagraph() {
		String voiceContent;

		try {
			voiceContent = pagefactory.getNextVoiceContent();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ReaderActivity.this, res.getstring("listen_book_error"), Toast.LENGTH_SHORT).show();
			return;
		}

		if (null != voiceContent) {
			pagefactory.onDrawPage(mCurPageCanvas);
			pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			pageView.invalidate();
			boolean startResult = speechManager.startRead(voiceContent);
			if (!startResult) {
				Toast.makeText(ReaderActivity.this, res.getstring("listen_book_error"), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (!moveNextPage()) {
				pagefactory.onDrawPage(mCurPageCanvas);

				if (null == speechManager) {
					speechManager = SpeechManager.getInstance(this);
				}

				listenBook();
			} else {
				if (null != progressDialog && progressDialog.isShowing()) {
					mIsWaitingListenBook = true;
				}
				stopListenBook();
			}
		}
	}

	/**
	 * Builds the main menu popup with a height of the screen minus the status bar, routes each
	 * item's click to onClick, and closes it on menu or back. It is rebuilt after a rotation
	 * because the height depends on dm.
	 */
	private void initOptionMenu() {
		View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option"), null);
		optionMenu = new PopupWindow(popView, LayoutParams.FILL_PARENT, dm.heightPixels - getStatusHeight(), true);
        optionMenu.setOutsideTouchable(true);
        
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
					hideOptionMenu(true);
					ret = true;
				}

				return ret;
			}
        });
        
		popView.findViewById(res.getid("ll_more")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_empty")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_night")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_layout")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_bright")).setOnClickListener(this);
		popView.findViewById(res.getid("iv_bookmark")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_background")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_auto_read")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_directory")).setOnClickListener(this);
		popView.findViewById(res.getid("return_back")).setOnClickListener(this);
		popView.findViewById(res.getid("add_bookmark")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_move_prev")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_move_next")).setOnClickListener(this);
		popView.findViewById(res.getid("ll_download_batch")).setOnClickListener(this);
		popView.findViewById(res.getid("read_book")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == res.getid("return_back")) {
			// hideOptionMenu(false) keeps the forced non-fullscreen flag as the reader is closing
			// anyway.
			hideOptionMenu(false);
			finish();
		}
		else if (id == res.getid("ll_layout")) {
			hideOptionMenu(true);
			showReaderOptionLayout();
		}
		else if (id == res.getid("ll_bright")) {
			hideOptionMenu(true);
			showReaderOptionBright();
		}
		else if (id == res.getid("ll_background")) {
			hideOptionMenu(true);
			showReaderOptionBg();			
		}
		else if (id == res.getid("ll_night")) {
			hideOptionMenu(true);
			// Mode 1 is night. Turning night on stores the current mode under
			// read_mode_before_night, and turning it off restores that mode, 2 by default.
			int readMode = prefs.getInt(getString(res.getstring("prefs_reader_mode_key")), 2);
			if (readMode == 1) {
				int oldReadMode = prefs.getInt("read_mode_before_night", 2);
				setReadMode(oldReadMode);
			}
			else {
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("read_mode_before_night", readMode);
				e.commit();
				
				setReadMode(1);
			}
		}
		else if (id == res.getid("ll_directory")) {
			hideOptionMenu(false);
			startDirectory();
		}
		else if (id == res.getid("iv_bookmark")) {
			hideOptionMenu(true);
			showBookmark();
		}
		else if (id == res.getid("ll_download_batch")) {
			// Batch download needs at least one ordered chapter; getOrderCount is raised in
			// dealOrderResponse.
			if (book.getOrderCount() == 0) {
				hideOptionMenu(true);
				Toast.makeText(this, res.getstring("download_batch_need_ordered"), Toast.LENGTH_LONG).show();
				return;
			}

			hideOptionMenu(false);
			
			Intent intent = new Intent(this, DownloadBatchActivity.class);
			intent.putExtra("bid", bid);
			intent.putExtra("cid", book.getCurrentCid());
			if (currentChapter instanceof ContentChapter)
				intent.putExtra("chapterIndex", ((ContentChapter)currentChapter).getIndex());
			startActivityForResult(intent, ACTIVITY_REQUEST_DOWNLOAD_BATCH);
		}
		else if (id == res.getid("ll_more")) {
			hideOptionMenu(true);
			showReaderOptionMore();
		}
		else if (id == res.getid("add_bookmark")) {
			hideOptionMenu(true);
			if (currentChapter instanceof ContentChapter) {
				String name = ((ContentChapter)currentChapter).getName();
				// The bookmark uses the book's current cid and the byte offset of the page's first
				// character, the same pair ACTIVITY_REQUEST_BOOKMARK reads back.
				String cid = book.getCurrentCid();
				int position = pagefactory.getCurrentPageBegin();
				String bookName = book.getName();
				bookMark.addBookmark(bookName, cid, position, new Date(), name, book.getBid());
				Toast.makeText(this, res.getstring("add_bookmark_success"), Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == res.getid("ll_empty")) {
			hideOptionMenu(true);
		}
		else if (id == res.getid("ll_move_prev")) {
			hideOptionMenu(true);
			// The running animation is stopped before the chapter changes. The redraw then shows
			// the new chapter if it loaded from disk, or the old page while a download runs.
			pageView.abortAnimation();
			movePrevChapter();
			pagefactory.onDrawPage(mCurPageCanvas);
			
			pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			pageView.postInvalidate();
		}
		else if (id == res.getid("ll_move_next")) {
			hideOptionMenu(true);
			pageView.abortAnimation();
			moveNextChapter();
			pagefactory.onDrawPage(mCurPageCanvas);
			
			pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			pageView.postInvalidate();
		}
		else if (id == res.getid("ll_auto_read")) {
			Log.i(TAG, "auto read");
			
			hideOptionMenu(true);
			// Auto-read speed comes from preferences, default 7. On success the system timeout is
			// raised to one hour until auto-read stops.
			pageView.setAutoReadSpeed(prefs.getInt("reader_auto_read_speed", 7));
			boolean ret = startAutoRead();
			if (ret)
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_1_HOUR);
			else
				Toast.makeText(this, res.getstring("already_last_page"), Toast.LENGTH_LONG).show();
		}
		else if (id == res.getid("decrease_line_margin")) {
			setLineMargin(false);
		}
		else if (id == res.getid("increase_line_margin")) {
			setLineMargin(true);
		}
		else if (id == res.getid("decrease_edge_margin")) {
			setEdgeMargin(false);
		}
		else if (id == res.getid("increase_edge_margin")) {
			setEdgeMargin(true);
		} 
		else if (id == res.getid("decrease_top_bottom_margin")) {
			setTopBottomMargin(false);
		}
		else if (id == res.getid("increase_top_bottom_margin")) {
			setTopBottomMargin(true);
		} 
		else if (id == res.getid("read_book")) {
			initListenBook();
		} 
		else if (id == res.getid("read_book_status")) {
			// Pause toggles by listen state: 1 speaking pauses, 2 paused resumes, and any other
			// state stops listening.
			Button btnPause = (Button)read_book_popView.findViewById(res.getid("read_book_status"));
			if (null != speechManager) {
				if (speechManager.getListenBookState() == 1) {
					speechManager.pauseRead();
					btnPause.setText(res.getstring("read_book_continue"));
				} else if (speechManager.getListenBookState() == 2) {
					speechManager.resumeRead();
					btnPause.setText(res.getstring("read_book_pause"));
				} else {
					stopListenBook();
				}
			}
		} 
		else if (id == res.getid("read_setting_more")) {
			startSpeechApp();
		} 
		else if (id == res.getid("read_book_stop")) {
			stopListenBook();
			layoutWnd.dismiss();
		}
	}

	/**
	 * Launches the external speech package's settings app when it is installed; otherwise nothing
	 * happens.
	 */
	private void startSpeechApp() {
		Intent intent = getPackageManager().getLaunchIntentForPackage("com.iflytek.speechcloud");
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	/**
	 * Stops speech when active. Either way it resets the factory's voice position and redraws the
	 * page, so any listening marks are cleared.
	 */
	private void stopListenBook() {
		if (isListenBook()) {
			speechManager.stopRead();
		}
		
		pagefactory.initVoice();
		pagefactory.onDrawPage(mCurPageCanvas);
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.postInvalidate();
	}
	
	/**
	 * Starts listening when the speech package is installed and not already listening; a failed
	 * init returns quietly. Without the package it reports a running download or offers to
	 * download it.
	 */
	private void initListenBook() {
		if (null == speechManager) {
			speechManager = SpeechManager.getInstance(this);
		}

		if (checkSpeechServiceInstall()) {
			if (!isListenBook()) {
				boolean initResult = speechManager.initRead();
				if (!initResult) {
					return;
				} 
				listenBook();
			}
		} else if (DownloadFileService.isDownloading("http://wap.reader.example//ebook/speechservices/download/speechservice")) {
			Toast.makeText(ReaderActivity.this, res.getstring("speech_apk_downloading"), Toast.LENGTH_SHORT).show();
		} else {
			showDownLoadSpeechApkDialog();
		}
	}
	
	/**
	 * Any listen state other than 0, paused included, counts as listening, which blocks page
	 * swipes and turns.
	 */
	private boolean isListenBook() {
		if (null != speechManager) {
			return (speechManager.getListenBookState() != 0);
		}

		return false;
	}
	
	/**
	 * Restarts voice reading from the start of the current page. It redraws, hides the menu and
	 * starts speech. Any failure, including a page with no voice content, ends in the error toast.
	 */
	private void listenBook() {
		String voiceContent = null;

		try {
			if (null == speechManager) {
				speechManager = SpeechManager.getInstance(this);
			}
			
			pagefactory.initVoice();
			voiceContent = pagefactory.getNextVoiceContent();
			pagefactory.onDrawPage(mCurPageCanvas);
			pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			pageView.invalidate();

			if (null != voiceContent) {
				hideOptionMenu(true);
				boolean listenBookResult = speechManager.startRead(voiceContent);
				if (listenBookResult) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Toast.makeText(this, res.getstring("listen_book_error"), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Scans every installed package for the speech service; the loop does not stop early on a
	 * match.
	 */
	private boolean checkSpeechServiceInstall() {
		List<PackageInfo> pkgList = getPackageManager().getInstalledPackages(0);
		boolean isInstall = false;
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if (pI.packageName.equals("com.iflytek.speechcloud")) {
				isInstall = true;
			}
		}
		return isInstall;
	}

	/**
	 * 下载讯飞语音服务
	 */
	private void showDownLoadSpeechApkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(res.getstring("download_listener_compoment_info"));
		builder.setTitle(res.getstring("info"));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download starts only with a network connection; without one a toast is
				// shown.
				if (ByteUtil.isNetworkConnected(getApplicationContext())) {
					startDownloadFileService();
					dialog.dismiss();
				} else {
					Toast.makeText(getApplicationContext(), res.getstring("reader_download_error_info"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 开启下载服务
	 */
	private void startDownloadFileService() {
		// Queues the speech APK download through DownloadFileService with a display name, the
		// source URL and a target path on external storage.
		Intent intent = new Intent(this, DownloadFileService.class);
		DownloadTaskModel param = new DownloadTaskModel(getString(res.getstring("speech_apk_name")),
				"http://wap.reader.example//ebook/speechservices/download/speechservice",
				Environment.getExternalStorageDirectory() + File.separator + "speech.apk");
		intent.putExtra("param", param);
		startService(intent);
	}
	
	/**
	 * The night item's icon and label show the mode a tap would switch to: normal while in night
	 * mode 1, night otherwise.
	 */
	private void refreshOptionMenu() {
		View popView = optionMenu.getContentView();
		int readMode = prefs.getInt(getString(res.getstring("prefs_reader_mode_key")), 2);
		
		ImageView ivNight = (ImageView)popView.findViewById(res.getid("iv_night"));
		TextView tvNight = (TextView)popView.findViewById(res.getid("tv_night"));
		if (readMode == 1) {
			ivNight.setImageResource(res.getdrawable("iqiyoo_reader_normal"));
			tvNight.setText(res.getstring("reader_option_normal"));
		}
		else {
			ivNight.setImageResource(res.getdrawable("iqiyoo_reader_night"));
			tvNight.setText(res.getstring("reader_option_night"));
		}
	}
	
	private void showBookmark() {
		// Bookmarks need mounted external storage and a shown content chapter. The position is
		// saved to the book first so BookmarkActivity gets the current offset.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, res.getstring("sdcard_not_available"), Toast.LENGTH_LONG).show();
			return;
		}

		if (!(currentChapter instanceof ContentChapter))
			return;

		book.setCurrentReadPosition(pagefactory.getCurrentPageBegin());
		
		Intent intent = new Intent(this, BookmarkActivity.class);
		intent.putExtra("bookName", book.getName());
		intent.putExtra("bid", book.getBid());
		intent.putExtra("cid", book.getCurrentCid());
		intent.putExtra("position", book.getCurrentReadPosition());
		intent.putExtra("chapterName", ((ContentChapter)currentChapter).getName());
		startActivityForResult(intent, ACTIVITY_REQUEST_BOOKMARK);
	}
	
	/**
	 * Pass false when leaving for another screen; onActivityResult clears the fullscreen flag on
	 * return.
	 */
	private void hideOptionMenu(boolean clearFullScreen) {
		optionMenu.dismiss();
		if (clearFullScreen)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	/**
	 * Prepares the following page in the next canvas and starts PageView's timed turn toward it.
	 * It returns false, after making sure auto-read is stopped, when no further page exists.
	 */
	private boolean startAutoRead() {
		boolean ret = pagefactory.preloadNextPage();
		if (ret) {
			pagefactory.onDrawpreloadPage(mNextPageCanvas);

			pageView.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			pageView.startAutoRead(onFinisher);
			recordRead();
		}
		else
			pageView.stopAutoRead();
		
		return ret;
	}
    
	/**
	 * Steps the text size by exactly one with no bounds, unlike the int overload; it re-lays out,
	 * redraws and saves the size the same way.
	 */
	private void setTextsize(boolean inc) {
		int textsize = pagefactory.getTextsize();
		if (inc)
			textsize++;
		else
			textsize--;
		
		pagefactory.settextsize(textsize);
		pagefactory.CurrentPage();
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt(getString(res.getstring("prefs_font_size_key")), textsize);
		e.commit();
	}
	
	/**
	 * Line spacing moves by 1 within 0..40: a decrease at 0 or an increase at 40 or more does
	 * nothing, so 39 can still go to 40.
	 */
	private void setLineMargin(boolean inc) {
		int lineMargin = pagefactory.getLineSpaceing();
		if (lineMargin == 0 && !inc)
			return;
		
		if (lineMargin >= 40 && inc)
			return;
		
		if (inc)
			lineMargin++;
		else
			lineMargin--;

		pagefactory.setLineSpaceing(lineMargin);
		pagefactory.CurrentPage();
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt("READER_LINE_MARGIN", lineMargin);
		e.commit();
	}
	
	/**
	 * Edge margin moves by 1 within 0..40, with the same bounds as setLineMargin; it re-lays out
	 * from the current position.
	 */
	private void setEdgeMargin(boolean inc) {
		int edgeMargin = pagefactory.getMarginWidth();
		if (edgeMargin == 0 && !inc)
			return;
		
		if (edgeMargin >= 40 && inc)
			return;
		
		if (inc)
			edgeMargin++;
		else
			edgeMargin--;

		pagefactory.setMarginWidth(edgeMargin);
		pagefactory.CurrentPage();
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt("READER_EDGE_MARGIN", edgeMargin);
		e.commit();
	}
	
	/**
	 * Top and bottom margin moves by 1 within 0..40, with the same bounds as setLineMargin.
	 */
	private void setTopBottomMargin(boolean inc) {
		int topBottomMargin = pagefactory.getMarginTopBottom();
		if (topBottomMargin == 0 && !inc)
			return;
		
		if (topBottomMargin >= 40 && inc)
			return;
		
		if (inc)
			topBottomMargin++;
		else
			topBottomMargin--;

		pagefactory.setMarginTopBottom(topBottomMargin);
		pagefactory.CurrentPage();
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt("READER_TOP_BOTTOM_MARGIN", topBottomMargin);
		e.commit();
	}
	
	/**
	 * Opens the table of contents at the current chapter; the chosen cid returns as
	 * ACTIVITY_REQUEST_DIRECTORY.
	 */
	private void startDirectory() {
		Intent intent = new Intent(this, DirectoryActivity.class);
		intent.putExtra("bid", bid);
		intent.putExtra("cid", book.getCurrentCid());
		if (currentChapter instanceof ContentChapter)
			intent.putExtra("chapterIndex", ((ContentChapter)currentChapter).getIndex());
		startActivityForResult(intent, ACTIVITY_REQUEST_DIRECTORY);
	}
	
	/**
	 * Font size label in the layout panel, set when the panel opens; the handler and
	 * onTouchListener update it after each size step.
	 */
	private TextView tvFontSize;
	
	/**
	 * Custom margin panel. Its buttons use touch listeners, so each press posts one margin message
	 * through onTouchListener rather than going through onClick.
	 */
	private void showReaderOptionLayoutCustom() {
		View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option_layout_custom"), null);
		PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        layoutWnd.setOutsideTouchable(true);

        ColorDrawable cd = new ColorDrawable(0x000000);
        layoutWnd.setBackgroundDrawable(cd);
        
        popView.findViewById(res.getid("decrease_line_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("increase_line_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("decrease_paragraph_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("increase_paragraph_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("decrease_edge_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("increase_edge_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("decrease_top_bottom_margin")).setOnTouchListener(this);
        popView.findViewById(res.getid("increase_top_bottom_margin")).setOnTouchListener(this);
        
        layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Layout panel with preset styles, font size, and the default, custom and more-font choices.
	 * Each choice applies at once through pagefactory and persists in preferences.
	 */
	private void showReaderOptionLayout() {
		final View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option_layout"), null);
		final PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        
        int layoutStyle = prefs.getInt("layoutStyle", 3);
        refreshLayoutStyle(popView, layoutStyle);
 
        layoutWnd.setOutsideTouchable(true);

        ColorDrawable cd = new ColorDrawable(0x000000);
        layoutWnd.setBackgroundDrawable(cd);
        
        tvFontSize = (TextView)popView.findViewById(res.getid("reader_font_size"));
        int textSize = pagefactory.getTextsize();
        layoutWnd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				pagefactory.getTextsize();
			}
        });
        tvFontSize.setText(String.valueOf(textSize));

        OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == res.getid("reader_layout_style_compact")) {
					setLayoutStyle(1);
					refreshLayoutStyle(popView, 1);
				}
				else if (id == res.getid("reader_layout_style_simple")) {
					setLayoutStyle(2);
					refreshLayoutStyle(popView, 2);
				}
				else if (id == res.getid("reader_layout_style_clean")) {
					setLayoutStyle(3);
					refreshLayoutStyle(popView, 3);
				}
				else if (id == res.getid("reader_layout_style_custom")) {
					// Style 4 switches straight to the custom margin panel, which opens after this
					// one is dismissed.
					setLayoutStyle(4);
					refreshLayoutStyle(popView, 4);
				
					layoutWnd.dismiss();
					showReaderOptionLayoutCustom();
				}
				else if (id == res.getid("ll_default_font_style")) {
					// Acts only when the custom font is on, so repeated taps do nothing.
					if (prefs.getBoolean("customizeFontStyle", false) == true) {
						boolean customizeFontStyle = false;
						SharedPreferences.Editor e = prefs.edit();
						e.putBoolean("customizeFontStyle", customizeFontStyle);
						e.commit();
						
						((ImageView)popView.findViewById(res.getid("default_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_selected"));
						((ImageView)popView.findViewById(res.getid("customize_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_unselected"));
					
						pagefactory.setTypeFace(null);
						pagefactory.CurrentPage();
						pagefactory.onDrawPage(mCurPageCanvas);
						
						pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
						pageView.postInvalidate();
					}
				}
				else if (id == res.getid("ll_customize_font_style")) {
					// Turns on the custom font only when its file still exists; otherwise it shows
					// the failure toast and keeps the default font.
					if (prefs.getBoolean("customizeFontStyle", false) == false) {
						String typeFace = null;
						int oldCustomizeFontId = prefs.getInt("customizeFontId", -1);
						if (oldCustomizeFontId != -1) {
							typeFace = FontStyleManager.FONT_STYLE_LIST_FOLDER + File.separator + oldCustomizeFontId + ".ttf";
							File f = new File(typeFace);
							if (!f.exists()) {
								typeFace = null;
							}
						}
						
						if (typeFace == null)
							Toast.makeText(ReaderActivity.this, res.getstring("font_style_set_failed"), Toast.LENGTH_SHORT).show();
						else {
							SharedPreferences.Editor e = prefs.edit();
							e.putBoolean("customizeFontStyle", true);
							e.commit();
							
							((ImageView)popView.findViewById(res.getid("default_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_unselected"));
							((ImageView)popView.findViewById(res.getid("customize_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_selected"));
						
							pagefactory.setTypeFace(typeFace);
							pagefactory.CurrentPage();
							pagefactory.onDrawPage(mCurPageCanvas);
							
							pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
							pageView.postInvalidate();
						}
					}
				}
				else if (id == res.getid("ll_more_font_style")) {
					// The panel closes while FontActivity is open; the choice comes back through
					// ACTIVITY_REQUEST_FONT.
					Intent intent = new Intent(ReaderActivity.this, FontActivity.class);
					startActivityForResult(intent, ACTIVITY_REQUEST_FONT);
					
					layoutWnd.dismiss();
				}
			}
        	
        };
        
        ((Button)popView.findViewById(res.getid("increase_fontsize"))).setOnTouchListener(this);
        ((Button)popView.findViewById(res.getid("decrease_fontsize"))).setOnTouchListener(this);
		popView.findViewById(res.getid("reader_layout_style_compact")).setOnClickListener(listener);
		popView.findViewById(res.getid("reader_layout_style_simple")).setOnClickListener(listener);
		popView.findViewById(res.getid("reader_layout_style_clean")).setOnClickListener(listener);
		popView.findViewById(res.getid("reader_layout_style_custom")).setOnClickListener(listener);
		
		int id = prefs.getInt("customizeFontId", -1);
		boolean customizeFontStyle = prefs.getBoolean("customizeFontStyle", false);
		// The custom font row shows only when an id is stored, FontStyleManager knows that id, and
		// the font file is on disk.
		if (id >= 0) {
			FontStyleManager.FontStyle fontStyle = FontStyleManager.findFontStyleById(id);
			String typeFace = FontStyleManager.FONT_STYLE_LIST_FOLDER + File.separator + id + ".ttf";
			File f = new File(typeFace);
			if (!f.exists())
				fontStyle = null;
			
			if (fontStyle != null) {
				popView.findViewById(res.getid("ll_customize_font_style")).setVisibility(View.VISIBLE);
				((TextView)popView.findViewById(res.getid("customize_font_style_name"))).setText(fontStyle.getName());
				popView.findViewById(res.getid("ll_customize_font_style")).setOnClickListener(listener);
				if (customizeFontStyle) 
					((ImageView)popView.findViewById(res.getid("customize_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_selected"));
				else
					((ImageView)popView.findViewById(res.getid("customize_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_unselected"));
			}
			else
				popView.findViewById(res.getid("ll_customize_font_style")).setVisibility(View.GONE);;
		}
		else
			popView.findViewById(res.getid("ll_customize_font_style")).setVisibility(View.GONE);;

		popView.findViewById(res.getid("ll_default_font_style")).setOnClickListener(listener);
		if (!customizeFontStyle) 
			((ImageView)popView.findViewById(res.getid("default_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_selected"));
		else
			((ImageView)popView.findViewById(res.getid("default_font_style_icon"))).setImageResource(res.getdrawable("iqiyoo_preference_unselected"));
		
		// The more-fonts row appears only when FontStyleManager lists at least one font.
		if (FontStyleManager.getFontStyleListSize() > 0) {
			popView.findViewById(res.getid("ll_more_font_style")).setVisibility(View.VISIBLE);
			popView.findViewById(res.getid("ll_more_font_style")).setOnClickListener(listener);
		}
		else
			popView.findViewById(res.getid("ll_more_font_style")).setVisibility(View.GONE);;
		
        layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Brightness panel. The bar runs 0..235 and maps to brightness 20..255 by adding 20, so the
	 * screen never goes below 20. For example, progress 100 gives brightness 120, about 0.47 of
	 * full.
	 */
	private void showReaderOptionBright() {
		final View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option_bright"), null);
		final PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        
        layoutWnd.setOutsideTouchable(true);

        ColorDrawable cd = new ColorDrawable(0x000000);
        layoutWnd.setBackgroundDrawable(cd);

        OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the bar again on each click, switching to the alternate bar on matched
				// devices, so the plus and minus buttons move the bar that is visible.
				SeekBar sb = (SeekBar)popView.findViewById(res.getid("read_set_bright"));
				String deviceInfo = Build.ID;
    			String deviceBrand = Build.MANUFACTURER;
    			if (deviceInfo != null || deviceBrand != null) {
    				if ((deviceBrand != null && deviceBrand.toLowerCase().contains("xiaomi"))
    						|| (deviceInfo != null  && deviceInfo.toLowerCase().contains("miui"))) {
    					popView.findViewById(res.getid("read_set_bright")).setVisibility(View.GONE);
    					popView.findViewById(res.getid("ll_read_set_bright_for_miui")).setVisibility(View.VISIBLE);
    					sb = (SeekBar)popView.findViewById(res.getid("read_set_bright_for_miui"));
    				}
    			}
    			
				int progress = sb.getProgress();
				
				int id = v.getId();
				if (id == res.getid("reader_setting_bright_increase")) {
					// Steps of 5, clamped to the ends. At progress 232 with max 235, increase
					// jumps straight to 235.
					if (progress >= sb.getMax() - 5) {
						progress = sb.getMax();
						sb.setProgress(progress);
						return;
					}
					
					progress += 5;
				}
				else if (id == res.getid("reader_setting_bright_decrease")) {
					if (progress <= 5) {
						progress = 0;
						sb.setProgress(progress);
						return;
					}
					
					progress -= 5;
				}
				
				sb.setProgress(progress);
			}
        };

        ((ImageView)popView.findViewById(res.getid("reader_setting_bright_increase"))).setOnClickListener(listener);
        ((ImageView)popView.findViewById(res.getid("reader_setting_bright_decrease"))).setOnClickListener(listener);
        
        SeekBar sb = (SeekBar)popView.findViewById(res.getid("read_set_bright"));
        
        String deviceInfo = Build.ID;
		String deviceBrand = Build.MANUFACTURER;
		if (deviceInfo != null || deviceBrand != null) {
			if ((deviceBrand != null && deviceBrand.toLowerCase().contains("xiaomi"))
					|| (deviceInfo != null  && deviceInfo.toLowerCase().contains("miui"))) {
				popView.findViewById(res.getid("read_set_bright")).setVisibility(View.GONE);
				popView.findViewById(res.getid("ll_read_set_bright_for_miui")).setVisibility(View.VISIBLE);
				sb = (SeekBar)popView.findViewById(res.getid("read_set_bright_for_miui"));
			}
		}
        
        sb.setMax(235);
        int progress = 0;
        int bright = Brightness.getScreenBrightness(ReaderActivity.this.getContentResolver());
        if (bright >= 20)
        	progress = bright - 20;
        
        // the stored value is a brightness, so the default is the screen brightness
        int savedBright = prefs.getInt("read_bright", bright);
        Log.i(TAG, "set progress: " + savedBright + ", bright: " + progress);
        sb.setProgress(savedBright >= 20 ? savedBright - 20 : 0);

        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Dragging changes only the window brightness; the value is saved when the drag
				// ends.
				Brightness.setBrightness(ReaderActivity.this, progress + 20);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		        SharedPreferences.Editor e = prefs.edit();
		        int brightness = seekBar.getProgress();
		        e.putInt("read_bright", brightness + 20);
		        e.commit();
		        
				Brightness.setBrightness(ReaderActivity.this, brightness + 20);
			}
        	
        });
        
        layoutWnd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
        });
        
        layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Theme panel. Each swatch sets a reader mode, applied and saved at once, and the check mark
	 * follows the choice.
	 */
	private void showReaderOptionBg() {
		final View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option_bg"), null);
		final PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        
        int readMode = prefs.getInt(getString(res.getstring("prefs_reader_mode_key")), 2);
        refreshReaderBg(popView, readMode);
        
        layoutWnd.setOutsideTouchable(true);

        ColorDrawable cd = new ColorDrawable(0x000000);
        layoutWnd.setBackgroundDrawable(cd);

        OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();

				// Swatch to mode mapping: parchment 2, eye 3, reminisence 4, girl 5, literary 0,
				// blue 6, purple 7, refinement 8; an unknown id falls back to 2. Mode 1 is
				// reserved for night.
				int readMode = 2;
				if (id == res.getid("reader_theme_parchment")) {
					readMode = 2;
				}
				else if (id == res.getid("reader_theme_eye")) {
					readMode = 3;
				}
				else if (id == res.getid("reader_theme_girl")) {
					readMode = 5;
				}
				else if (id == res.getid("reader_theme_reminisence")) {
					readMode = 4;
				}
				else if (id == res.getid("reader_theme_literary")) {
					readMode = 0;
				}
				else if (id == res.getid("reader_theme_blue")) {
					readMode = 6;
				}
				else if (id == res.getid("reader_theme_purple")) {
					readMode = 7;
				}
				else if (id == res.getid("reader_theme_refinement")) {
					readMode = 8;
				}

				setReadMode(readMode);
				refreshReaderBg(popView, readMode);
			}
        };

        ((LinearLayout)popView.findViewById(res.getid("reader_theme_parchment"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_eye"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_girl"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_reminisence"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_literary"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_blue"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_purple"))).setOnClickListener(listener);
        ((LinearLayout)popView.findViewById(res.getid("reader_theme_refinement"))).setOnClickListener(listener);
        
        layoutWnd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
        });
        
        layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Queues a server update check when the book says it needs one for this chapter.
	 */
	private void updateBook() {
		if (book.needUpdateForRead(bid, cid)) {
			BookUpdateManager updateManager = BookUpdateManager.instance();
			updateManager.addBook(book.getBid());
			updateManager.update();
		}
	}
	
	/**
	 * More panel for page effect, orientation and tap-turn hand. Orientation changes close the
	 * panel, since they resize the screen and rebuild the menu.
	 */
	private void showReaderOptionMore() {
		final View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option_more"), null);
		final PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        
        refreshReaderMore(popView);
 
        layoutWnd.setOutsideTouchable(true);

        ColorDrawable cd = new ColorDrawable(0x000000);
        layoutWnd.setBackgroundDrawable(cd);

        OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				if (id == res.getid("reader_page_effect_turn")) {
					setPageEffect(1);
					refreshPageEffect(popView, 1);
				}
				else if (id == res.getid("reader_page_effect_shift")) {
					setPageEffect(2);
					refreshPageEffect(popView, 2);
				}
				else if (id == res.getid("reader_page_effect_none")) {
					setPageEffect(0);
					refreshPageEffect(popView, 0);
				}
				else if (id == res.getid("reader_orientation_port")) {
					int oldOrientation = prefs.getInt("reader_orientation", 1);
					// Only a different orientation is requested; the preference is written first
					// so onCreate applies it after a restart.
					if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != oldOrientation) {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						layoutWnd.dismiss();
					}
				}
				else if (id == res.getid("reader_orientation_land")) {
					int oldOrientation = prefs.getInt("reader_orientation", 1);
					if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE != oldOrientation) {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						layoutWnd.dismiss();
					}
				}
				else if (id == res.getid("page_by_lefthand")) {
					// The stored value is compared before writing; afterwards the field is set
					// either way, so onSingleTapUp uses the new hand at once.
					slipStyle = prefs.getInt("slip", 0);
					if(slipStyle != 2) {
						setSlipStyle(2);
					}
					
					slipStyle = 2;
					refreshSlipStyle(popView, slipStyle);
				}
				else if (id == res.getid("page_by_righthand")) {
					slipStyle = prefs.getInt("slip", 0);
					if(slipStyle != 1) {
						setSlipStyle(1);
					}
					
					slipStyle = 1;
					refreshSlipStyle(popView, slipStyle);
				}
			}
        };

        ((TextView)popView.findViewById(res.getid("reader_page_effect_turn"))).setOnClickListener(listener);
        ((TextView)popView.findViewById(res.getid("reader_page_effect_shift"))).setOnClickListener(listener);
        ((TextView)popView.findViewById(res.getid("reader_page_effect_none"))).setOnClickListener(listener);
        ((TextView)popView.findViewById(res.getid("reader_orientation_port"))).setOnClickListener(listener);
        ((TextView)popView.findViewById(res.getid("reader_orientation_land"))).setOnClickListener(listener);
        ((TextView)popView.findViewById(res.getid("page_by_lefthand"))).setOnClickListener(listener);
        ((TextView)popView.findViewById(res.getid("page_by_righthand"))).setOnClickListener(listener);
        
        layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
	}
	
	private void setSlipStyle(int slip) {
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("slipStyle", slip);
		e.commit();
	}
	
	/**
	 * Auto-read speed panel, shown while auto-read is paused. Closing it in any way resumes
	 * reading if it is still paused (state 2) and raises the timeout to one hour again.
	 */
	private void showReaderAutoReadSpeedOption() {
		View popView = View.inflate(this, res.getlayout("iqiyoo_reader_option_auto_read"), null);
		final PopupWindow layoutWnd = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		
		layoutWnd.setOutsideTouchable(true);
		
		ColorDrawable cd = new ColorDrawable(0x000000);
		layoutWnd.setBackgroundDrawable(cd);
		
		layoutWnd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (pageView.getAutoReadState() == 2) {
					pageView.resumeAutoRead(onFinisher);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_1_HOUR);
				}
			}
		});
		
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
					layoutWnd.dismiss();
					ret = true;
				}
				
				return ret;
			}
		});
		
		final TextView tvSpeed = (TextView)popView.findViewById(res.getid("reader_auto_read_speed"));
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int readSpeed;
				SharedPreferences.Editor e = prefs.edit();
				
				int id = v.getId();
				
				if (id == res.getid("reader_decrease_auto_read_speed")) {
					pageView.decreaseAutoReadSpeed();
					readSpeed = pageView.getAutoReadSpeed();
					
					e.putInt("reader_auto_read_speed", readSpeed);
					e.commit();
					
					tvSpeed.setText(String.valueOf(readSpeed));
				}
				else if (id == res.getid("reader_increase_auto_read_speed")) {
					pageView.increaseAutoReadSpeed();
					readSpeed = pageView.getAutoReadSpeed();
					
					e.putInt("reader_auto_read_speed", readSpeed);
					e.commit();
					
					tvSpeed.setText(String.valueOf(readSpeed));
				}
				else if (id == res.getid("stop")) {
					// dismiss runs first and its dismiss listener resumes the paused reader;
					// stopAutoRead right after ends it and resets the timeout, so the final state
					// is stopped.
					layoutWnd.dismiss();
					pageView.stopAutoRead();
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);
					
					recordRead();

			    	pagefactory.onDrawPage(mCurPageCanvas);
			    	pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
					pageView.postInvalidate();
				}
			}
		};

		((Button)popView.findViewById(res.getid("reader_decrease_auto_read_speed"))).setOnClickListener(listener);
		((TextView)popView.findViewById(res.getid("reader_increase_auto_read_speed"))).setOnClickListener(listener);;
		((TextView)popView.findViewById(res.getid("stop"))).setOnClickListener(listener);;
		
		tvSpeed.setText(String.valueOf(pageView.getAutoReadSpeed()));
		
		layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Changes only the colours: the page is redrawn without re-pagination, then the mode is saved.
	 */
	private void setReadMode(int readMode) {
		pagefactory.setReadMode(readMode);
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt(getString(res.getstring("prefs_reader_mode_key")), readMode);
		e.commit();
	}

	private void refreshReaderLayout(View popView) {
		int layoutStyle = prefs.getInt("layoutStyle", 3);
		refreshLayoutStyle(popView, layoutStyle);
	}
	
	/**
	 * A stored slipStyle of 0 is shown as 1, the right-hand setting.
	 */
	private void refreshReaderMore(View popView) {
		refreshPageEffect(popView, prefs.getInt("pageEffect", 1));
		refreshOrientation(popView, prefs.getInt("reader_orientation", 1));
		int slipStyle = prefs.getInt("slipStyle", 0);
		if(slipStyle == 0) {
			slipStyle = 1;
		}
		refreshSlipStyle(popView, slipStyle);
	}
	
    /**
     * Clears both hand buttons, then highlights the chosen one. The local res is the platform
     * Resources, while this.res is the activity's id lookup helper; the two are easy to mix up.
     */
    private void refreshSlipStyle(View popView, int slip) {
		Resources res = getResources();

		int white = res.getColor(this.res.getcolor("white"));
		TextView tvByLeftHand = (TextView)popView.findViewById(this.res.getid("page_by_lefthand"));
		tvByLeftHand.setTextColor(white);
		tvByLeftHand.setBackgroundDrawable(null);
		TextView tvByRightHand = (TextView)popView.findViewById(this.res.getid("page_by_righthand"));
		tvByRightHand.setTextColor(white);
		tvByRightHand.setBackgroundDrawable(null);
		
		TextView target = null;
		switch (slip) {
		case 1:
			target = tvByRightHand;
			break;
		case 2:
			target = tvByLeftHand;
			break;
		}

		target.setBackgroundResource(this.res.getdrawable("iqiyoo_btn_setting"));
		target.setTextColor(res.getColor(this.res.getcolor("black")));
	}
    
	/**
	 * Hides every theme check mark and shows only the one for readMode, so night mode 1 shows
	 * none.
	 */
	private void refreshReaderBg(View popView, int readMode) {
		ImageView ivParchment = (ImageView)popView.findViewById(res.getid("reader_theme_parchment_s"));
		ImageView ivEye = (ImageView)popView.findViewById(res.getid("reader_theme_eye_s"));
		ImageView ivReminisence = (ImageView)popView.findViewById(res.getid("reader_theme_reminisence_s"));
		ImageView ivGirl = (ImageView)popView.findViewById(res.getid("reader_theme_girl_s"));
		ImageView ivLiterary = (ImageView)popView.findViewById(res.getid("reader_theme_literary_s"));
		ImageView ivBlue = (ImageView)popView.findViewById(res.getid("reader_theme_blue_s"));
		ImageView ivPurple = (ImageView)popView.findViewById(res.getid("reader_theme_purple_s"));
		ImageView ivRefinement = (ImageView)popView.findViewById(res.getid("reader_theme_refinement_s"));
		
		ivParchment.setVisibility(View.GONE);
		ivEye.setVisibility(View.GONE);
		ivReminisence.setVisibility(View.GONE);
		ivGirl.setVisibility(View.GONE);
		ivLiterary.setVisibility(View.GONE);
		ivBlue.setVisibility(View.GONE);
		ivPurple.setVisibility(View.GONE);
		ivRefinement.setVisibility(View.GONE);
		
		switch (readMode) {
		case 2:
			ivParchment.setVisibility(View.VISIBLE);
			break;
		case 3:
			ivEye.setVisibility(View.VISIBLE);
			break;
		case 5:
			ivGirl.setVisibility(View.VISIBLE);
			break;
		case 4:
			ivReminisence.setVisibility(View.VISIBLE);
			break;
		case 0:
			ivLiterary.setVisibility(View.VISIBLE);
			break;
		case 6:
            ivBlue.setVisibility(View.VISIBLE);
            break;
		case 7:
            ivPurple.setVisibility(View.VISIBLE);
            break;
		case 8:
            ivRefinement.setVisibility(View.VISIBLE);
            break;
		}
	}
	
	/**
	 * Highlights the button for effect 1 turn, 2 shift or 0 none after clearing all three.
	 */
	private void refreshPageEffect(View popView, int pageEffect) {
		Resources res = getResources();

		int white = res.getColor(this.res.getcolor("white"));
		TextView tvPageEffectTurn = (TextView)popView.findViewById(this.res.getid("reader_page_effect_turn"));
		TextView tvPageEffectShift = (TextView)popView.findViewById(this.res.getid("reader_page_effect_shift"));
		TextView tvPageEffectNone = (TextView)popView.findViewById(this.res.getid("reader_page_effect_none"));
		
		tvPageEffectTurn.setTextColor(white);
		tvPageEffectShift.setTextColor(white);
		tvPageEffectNone.setTextColor(white);

		tvPageEffectTurn.setBackgroundDrawable(null);
		tvPageEffectShift.setBackgroundDrawable(null);
		tvPageEffectNone.setBackgroundDrawable(null);

		TextView target = null;
		
		switch (pageEffect) {
		case 1:
			target = tvPageEffectTurn;
			break;
		case 2:
			target = tvPageEffectShift;
			break;
		case 0:
			target = tvPageEffectNone;
			break;
		}
		target.setBackgroundResource(this.res.getdrawable("iqiyoo_btn_setting"));
		target.setTextColor(res.getColor(this.res.getcolor("black")));
	}
	
	private void setPageEffect(int pageEffect) {
		pageView.setEffectType(pageEffect);
		
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("pageEffect", pageEffect);
		e.commit();
	}
	
	/**
	 * Styles are 1 compact, 2 simple, 3 clean and 4 custom; the factory re-lays out from the
	 * current position.
	 */
	private void setLayoutStyle(int layout) {
        pagefactory.setStyle(layout);
        pagefactory.CurrentPage();
        pagefactory.onDrawPage(mCurPageCanvas);
        pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        pageView.postInvalidate();
		
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("layoutStyle", layout);
		e.commit();
	}

	/**
	 * Paragraph spacing moves in steps of 2. A decrease below 10 and an increase at 200 or more do
	 * nothing. So 10 goes to 8 and stops there, while 199 can still reach 201.
	 */
	private void setParagraphMargin(boolean inc) {
		int paragraphMargin = pagefactory.getParagraphSpaceing();
		if (paragraphMargin < 10 && !inc)
			return;
		
		if (paragraphMargin >= 200 && inc)
			return;
		
		if (inc)
			paragraphMargin += 2;
		else
			paragraphMargin -= 2;

		pagefactory.setParagraphSpaceing(paragraphMargin);
		pagefactory.CurrentPage();
		pagefactory.onDrawPage(mCurPageCanvas);
		
		pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		pageView.invalidate();

		SharedPreferences.Editor e = prefs.edit();
		e.putInt("READER_PARAGRAPH_MARGIN", paragraphMargin);
		e.commit();
	}
	
    /**
     * Highlights the style button for layout; any unknown value falls back to clean.
     */
    private void refreshLayoutStyle(View popView, int layout) {
		Resources res = getResources();

		int white = res.getColor(this.res.getcolor("white"));
		TextView tvStyleCompact = (TextView)popView.findViewById(this.res.getid("reader_layout_style_compact"));
		TextView tvStyleSimple = (TextView)popView.findViewById(this.res.getid("reader_layout_style_simple"));
		TextView tvStyleClean = (TextView)popView.findViewById(this.res.getid("reader_layout_style_clean"));
		TextView tvStyleCustom = (TextView)popView.findViewById(this.res.getid("reader_layout_style_custom"));
		
		tvStyleCompact.setTextColor(white);
		tvStyleSimple.setTextColor(white);
		tvStyleClean.setTextColor(white);
		tvStyleCustom.setTextColor(white);

		tvStyleCompact.setBackgroundDrawable(null);
		tvStyleSimple.setBackgroundDrawable(null);
		tvStyleClean.setBackgroundDrawable(null);
		tvStyleCustom.setBackgroundDrawable(null);
		
		TextView target = null;
		
		switch (layout) {
		case 1:
			target = tvStyleCompact;
			break;
		case 2:
			target = tvStyleSimple;
			break;
		case 3:
			target = tvStyleClean;
			break;
		case 4:
			target = tvStyleCustom;
			break;
		default:
			target = tvStyleClean;
			break;
		}
		
		target.setBackgroundResource(this.res.getdrawable("iqiyoo_btn_setting"));
		target.setTextColor(res.getColor(this.res.getcolor("black")));
	}
    
	/**
	 * Saves the orientation before requesting it, so the reader opens the same way next time; the
	 * request then leads to a configuration change.
	 */
	private void setOrientation(int orientation) {
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("reader_orientation", orientation);
		e.commit();
		
		setRequestedOrientation(orientation);
	}
	
    /**
     * Colours both orientation buttons white and highlights the one matching the ActivityInfo
     * constant.
     */
    private void refreshOrientation(View popView, int orientation) {
		Resources res = getResources();

		int white = res.getColor(this.res.getcolor("white"));
		TextView tvOrientationPortrait = (TextView)popView.findViewById(this.res.getid("reader_orientation_port"));
		tvOrientationPortrait.setTextColor(white);

		TextView tvOrientationLandscape = (TextView)popView.findViewById(this.res.getid("reader_orientation_land"));
		tvOrientationLandscape.setTextColor(white);
		
		TextView target = null;
		
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			target = tvOrientationPortrait;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			target = tvOrientationLandscape;
			break;
		}

		target.setBackgroundResource(this.res.getdrawable("iqiyoo_btn_setting"));
		target.setTextColor(res.getColor(this.res.getcolor("black")));
	}
	
	/**
	 * Takes the status bar height from the top of the window's visible frame. In fullscreen that
	 * is 0, so it falls back to the platform's internal status_bar_height dimension through
	 * reflection, and returns 0 if that fails.
	 */
	public int getStatusHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        
        int statusBarHeight = frame.top;
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resourceid = Integer.parseInt(field.get(o).toString());
                statusBarHeight = getResources().getDimensionPixelSize(resourceid);
            } catch (Exception e) {
                e.printStackTrace();
            } 
         }
        
        return statusBarHeight;
   }

	/**
	 * deal with the touch event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees every event first, for taps and swipes; the switch below
		// handles pinch zoom and ends swipe turns.
		gestureDetector.onTouchEvent(event);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN : 
			touchMode = MODE_NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN :
			// A second finger records the distance between the pointers. More than 10 pixels
			// switches to zoom, which onScroll and ACTION_UP respect.
			float x_old = event.getX(0) - event.getX(1);
			float y_old = event.getY(0) - event.getY(1);
			oldDist = (int) FloatMath.sqrt((x_old * x_old + y_old * y_old));
			
			if (oldDist > 10f) {
				touchMode = MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP :
			touchMode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_MOVE : 
			if (touchMode == MODE_ZOOM) {
				float x_new = event.getX(0) - event.getX(1);
				float y_new = event.getY(0) - event.getY(1);
				// Every 10 pixels of change in pointer distance is one font step, with integer
				// division truncating toward zero. Example: 200 → 235 gives +3; 235 → 214 gives
				// -21/10 = -2. The baseline moves only after a step is applied.
				int newDist = (int) FloatMath.sqrt(x_new * x_new + y_new * y_new);

				int tem_scale;
				if (newDist > oldDist) {
					tem_scale = (newDist - oldDist) /10;
					if (tem_scale != 0) {
						oldDist = newDist;
						setTextsize(tem_scale);
					}
				}
				if (newDist < oldDist) {
					tem_scale = (newDist - oldDist) /10;
					if (tem_scale != 0) {
						oldDist = newDist;
						setTextsize(tem_scale);
					}
				}
			}

			break;
		// A swipe turn started in onScroll is finished by passing the up event to PageView, unless
		// a pinch happened during the gesture.
		case MotionEvent.ACTION_UP : 
			if (!isAutoRead()
					&& !isListenBook()) {
				if (paveViewScrolled) {
					if (touchMode == MODE_NONE) {
						pageView.doTouchEvent(event);
						paveViewScrolled = false;
					}
				}
				
				touchMode = MODE_NONE;
			}
			break;
		}

		return true;
	}
	
	/**
	 * Paused auto-read (state 2) counts as active too, so swipes and turns stay blocked until it
	 * is stopped.
	 */
	private boolean isAutoRead() {
		boolean ret = false;
		int autoReadState = pageView.getAutoReadState();
		if (autoReadState != 0)
			ret = true;
		
    	return ret;
	}
    
	/**
	 * Turns gestures into page turns, menu opens and image views. Swipes are blocked during
	 * auto-read or listening, and onScroll coordinates with onTouchEvent through paveViewScrolled
	 * and touchMode.
	 */
	private class ReaderMotionListener implements GestureDetector.OnGestureListener {
		private boolean firstScroll;
	    /**
	     * Every new touch resets the scroll flag, stops any running turn animation and redraws the
	     * current page as the only bitmap.
	     */
	    public boolean onDown(MotionEvent e) {
	    	paveViewScrolled = false;
			if (isAutoRead()
					|| isListenBook())
				return false;

			firstScroll = true;

	        pageView.abortAnimation();
			pagefactory.onDrawPage(mCurPageCanvas);
			pageView.setBitmaps(mCurPageBitmap, mCurPageBitmap);
			pageView.postInvalidate();
	    	
	    	return false;
	    }
	    
	    public void onShowPress(MotionEvent e) {
	    }
	    
	    /**
	     * Ignores scrolls until the horizontal travel reaches a tenth of the width, for example
	     * 108 pixels on a 1080-wide screen. The first qualifying scroll picks the turn corner and
	     * direction and moves the factory one page. Later scrolls only feed moves to PageView.
	     */
	    public boolean onScroll(MotionEvent e1 , MotionEvent e2 ,  float distanceX,  float distanceY) {
			if (isAutoRead()
					|| isListenBook()
					|| touchMode != MODE_NONE
					|| (dm.widthPixels > 0 && Math.abs(e1.getX() - e2.getX()) < dm.widthPixels / 10))
				return false;

			paveViewScrolled = true;
			if (firstScroll) {
				firstScroll = false;
				pageView.calcCornerXY(e1.getX(), e1.getY());
			    // The current canvas is drawn before the move, so it holds the page being left;
			    // after the move the next canvas gets the page being turned to.
			    pagefactory.onDrawPage(mCurPageCanvas);
			    
			    if (pageView.DragToRight()) {
			    	if (movePrevPage())
			    		return true;
			    }
			    else {
			    	if (moveNextPage())
			    		return true;
			    }
			    
			    pagefactory.onDrawPage(mNextPageCanvas);
			    pageView.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			}
			
			MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, e2.getX(), e2.getY(), 0);
			pageView.doTouchEvent(ev);
			
	        return false;
	    }
	    
	    public void onLongPress(MotionEvent e) {
	    }
	    
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        return false;
	    }
	    
	    /**
	     * Tap priority: close the menu, pause or resume auto-read, open listening settings, open a
	     * tapped chapter image, open the menu from the central zone, or else turn a page.
	     */
	    public boolean onSingleTapUp(MotionEvent e) {
	    	if (optionMenu.isShowing()) {
	    		hideOptionMenu(true);
	    	}
			else {
				int autoReadState = pageView.getAutoReadState();
				if (autoReadState == 1) {
					pageView.pauseAutoRead();
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_DEFAULT);
					showReaderAutoReadSpeedOption();
				}
				else if (autoReadState == 2) {
					pageView.resumeAutoRead(onFinisher);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, BACKLIGHT_TIMEOUT_1_HOUR);
				}
				else if (isListenBook()) {
					showReadBookSetting();
				}
				else {
					PageFactory.ChapterImage image = pagefactory.getClickChapterImage(e.getX(), e.getY()); 
					
					if (image != null) {
						Bitmap img = loadChapterImageFromLocal(image.getId());
						if (img == null) {
							String imgUrl = image.getUrl();
							if (imgUrl.startsWith("/"))
								imgUrl = "http://wap.cmread.com" + imgUrl;
							loadChapterImageFromServer(image.getId(), imgUrl);
						}
						else
							handler.sendMessage(handler.obtainMessage(MSG_IMAGE_DOWNLOADED, img));
					}
					else {
					
						// The central zone spans the middle half in each direction, for example x
						// in (270, 810) and y in (480, 1440) on a 1080x1920 screen.
						if (dm.widthPixels / 4 < e.getX() && e.getX() < dm.widthPixels * 3 / 4
								&& dm.heightPixels / 4 < e.getY() && e.getY() < dm.heightPixels * 3 / 4) {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
							optionMenu.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
							
							refreshOptionMenu();
						}
						else {
							float x = e.getX();
							float y = e.getY();
							// In left-handed mode a tap on the left half is moved to x = 7/8 of
							// the width, the same point the volume-down key uses.
							if (slipStyle == 2 && x < dm.widthPixels / 2) {
								x = dm.widthPixels * 7/8;
							}
							
							MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
							pageView.doTouchEvent(ev);
							
						    pageView.calcCornerXY(x, y);
						    pagefactory.onDrawPage(mCurPageCanvas);
						    
						    // ret is true when the page actually moved. Only then is the new page
						    // drawn into the next canvas and the up event sent to animate the
						    // turn.
						    boolean ret = pageView.DragToRight() ? !movePrevPage() : !moveNextPage();
						    if (ret) {
						    	pagefactory.onDrawPage(mNextPageCanvas);
						    	pageView.setBitmaps(mCurPageBitmap, mNextPageBitmap);
						    	
								ev.setAction(MotionEvent.ACTION_UP);
								pageView.doTouchEvent(ev);
						    }
						}
					}
				}
			}
	    	
	        return true;
	    }
	    
		/**
		 * Listening settings panel with pause or continue, stop, more settings, a volume bar on
		 * the music stream and a speed bar of 0..100. On matched devices it uses alternate bars,
		 * and it keeps layoutWnd so volume broadcasts can update it.
		 */
		private void showReadBookSetting() {
			read_book_popView = View.inflate(ReaderActivity.this, res.getlayout("iqiyoo_read_book_setting"), null);
			layoutWnd = new PopupWindow(read_book_popView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
	        
	        layoutWnd.setOutsideTouchable(true);

	        ColorDrawable cd = new ColorDrawable(0x000000);
	        layoutWnd.setBackgroundDrawable(cd);

	        Button btnPause = (Button)read_book_popView.findViewById(res.getid("read_book_status"));
			read_book_popView.findViewById(res.getid("read_setting_more")).setOnClickListener(ReaderActivity.this);
	        
			btnPause.setOnClickListener(ReaderActivity.this);
	        if (speechManager.getListenBookState() == 2) {
	        	btnPause.setText(res.getstring("read_book_continue"));
	        } else {
				btnPause.setText(res.getstring("read_book_pause"));
	        }
	        read_book_popView.findViewById(res.getid("read_book_stop")).setOnClickListener(ReaderActivity.this);
	        
			SeekBar volumeSb = (SeekBar)read_book_popView.findViewById(res.getid("volume_seekbar"));
			SeekBar speedSb = (SeekBar)read_book_popView.findViewById(res.getid("speed_seekbar"));
			String deviceInfo = Build.ID;
			String deviceBrand = Build.MANUFACTURER;
			if (deviceInfo != null || deviceBrand != null) {
				if ((deviceBrand != null && deviceBrand.toLowerCase().contains("xiaomi"))
						|| (deviceInfo != null  && deviceInfo.toLowerCase().contains("miui"))) {
					read_book_popView.findViewById(res.getid("volume_seekbar")).setVisibility(View.GONE);;
					read_book_popView.findViewById(res.getid("ll_read_set_volume_for_miui")).setVisibility(View.VISIBLE);
					read_book_popView.findViewById(res.getid("speed_seekbar")).setVisibility(View.GONE);;
					read_book_popView.findViewById(res.getid("ll_read_set_speed_for_miui")).setVisibility(View.VISIBLE);
					volumeSb = (SeekBar)read_book_popView.findViewById(res.getid("read_set_volume_for_miui"));
					speedSb = (SeekBar)read_book_popView.findViewById(res.getid("read_set_speed_for_miui"));
				}
			}
			
			volumeSb.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			speedSb.setMax(100);
			volumeSb.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			Log.i(TAG, "start() getStreamVolume:" + volumeSb.getProgress());
			speedSb.setProgress(speechManager.getReadSpeed());
			
			volumeSb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
	    	speedSb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					speechManager.setReadSpeed(progress);
				}
			});
	    	
	    	// While the panel has focus, volume key-downs are consumed and only logged, so they do
	    	// not change the volume.
	    	read_book_popView.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					Log.i(TAG, "onKey() keyCode: " + keyCode);
					if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						int voice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						Log.i(TAG, "onKey() getStreamVolume:" + voice);
						ret = true;
					}
					return ret;
				}
	        });
	    	
	    	layoutWnd.showAtLocation(pageView, Gravity.BOTTOM, 0, 0);
		}
	}
    
	/**
	 * Handles touches on the size and margin buttons. Key-down applies or posts one step; a font
	 * button also posts one delayed repeat after 1000 ms. Key-up removes every pending message on
	 * the handler, including auto-read and image messages.
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {
		@SuppressLint("HandlerLeak")
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				handler.removeCallbacksAndMessages(null);
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int id = v.getId();
				if (id == res.getid("decrease_fontsize")) { 
					try {
						int textsize = setTextsize(-1);
			    		tvFontSize.setText(String.valueOf(textsize));
				    	handler.sendEmptyMessageDelayed(MSG_FONT_DEC, 1000);
			    	}catch (Exception e) {
			    	}
				}
				else if (id == res.getid("increase_fontsize")) {
					try {
						int textsize = setTextsize(1);
			    		tvFontSize.setText(String.valueOf(textsize));
			    		handler.sendEmptyMessageDelayed(MSG_FONT_INC, 1000);
			    	}catch (Exception e) {
			    	}
				}
				else if (id == res.getid("decrease_line_margin")) {
					handler.sendEmptyMessage(MSG_LINE_DEC);
				}
				else if (id == res.getid("increase_line_margin")) {
					handler.sendEmptyMessage(MSG_LINE_INC);
				}
				else if (id == res.getid("decrease_paragraph_margin")) {
					handler.sendEmptyMessage(MSG_PARA_DEC);
				}
				else if (id == res.getid("increase_paragraph_margin")) {
					handler.sendEmptyMessage(MSG_PARA_INC);
				}
				else if (id == res.getid("decrease_edge_margin")) {
					handler.sendEmptyMessage(MSG_EDGE_DEC);
				}
				else if (id == res.getid("increase_edge_margin")) {
					handler.sendEmptyMessage(MSG_EDGE_INC);
				}
				else if (id == res.getid("decrease_top_bottom_margin")) {
					handler.sendEmptyMessage(MSG_TOP_BOTTOM_DEC);
				}
				else if (id == res.getid("increase_top_bottom_margin")) {
					handler.sendEmptyMessage(MSG_TOP_BOTTOM_INC);
				}
			}	

			return true;
		}
	};

	/**
	 * Built at field initialisation, before onCreate; it forwards gestures to ReaderMotionListener
	 * from onTouchEvent.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new ReaderMotionListener());
    /**
     * Touch modes: NONE allows swipe turns, ZOOM is a pinch in progress, and DRAG follows a lifted
     * second finger until the next down.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_ZOOM = 2;
    private static final int MODE_DRAG = 1;
    
    private int touchMode = MODE_NONE;
    /**
     * Set by onScroll once a swipe has started a turn; ACTION_UP finishes that turn and clears it.
     */
    private boolean paveViewScrolled;
    
    /**
     * Pointer distance in pixels at the last font step of a pinch.
     */
    int oldDist;

	@Override
	protected void onStop() {
		hideProgressDialog();
		super.onStop();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility") 
	public boolean onTouch(View v, MotionEvent event) {
		return onTouchListener.onTouch(v, event);
	}
}
