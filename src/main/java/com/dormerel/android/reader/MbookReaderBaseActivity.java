/*
 * Base reader screen: it looks up a bookcase entry by the id carried in the launching intent's
 * action, builds the matching Document on a background executor, and passes the result back
 * through the handler. The handler then inflates the reading board, animations and status bar
 * before the subclass's doInit runs. Subclasses supply the chapter loaders that online documents
 * trigger on the main thread. Battery updates arrive only between onResume and onPause, and
 * reading statistics and settings are saved when the screen pauses or finishes.
 */
package com.dormerel.android.reader;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dormerel.android.callback.TurnChapterCallback;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.doc.ChapterPreloader;
import com.dormerel.android.doc.Document;
import com.dormerel.android.doc.EpubDocument;
import com.dormerel.android.doc.OnlineDocument;
import com.dormerel.android.doc.TxtDocument;
import com.dormerel.android.event.MotionEventPointCollector;
import com.dormerel.android.event.MultiTouchPointCollector;
import com.dormerel.android.event.Notifier;
import com.dormerel.android.net.NetService;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.pojo.ReadingStatistics;
import com.dormerel.android.pojo.Settings;
import com.dormerel.android.ui.BatteryView;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;
import com.dormerel.android.utils.ViewUtil;
import com.dormerel.android.view.ReadingBoard;
import com.dormerel.android.view.dialog.AlertDialog;
import com.dormerel.android.view.dialog.AppEncryptDialog;
import com.evtetro.novel.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * 封装一些阅读器通用的逻辑。
 */
public abstract class MbookReaderBaseActivity extends BaseActivity {
	private ProgressDialog mypDialog;
	Document doc;
	ProgressDialog exitDialog;
	private BatteryView mStatusBarBatteryLevel;
	/**
	 * Last raw colour passed to onChangeColorScheme; it starts at 0, so a first call with 0
	 * changes nothing.
	 */
	private int oldColor;

	public MbookReaderApplication mApp;
	protected MotionEventPointCollector mPointCollector;
	protected NetService mNetService;
	protected Bookcase mBookInfo;
	protected ReadingBoard mReadingBoard;
	protected ChapterPreloader mChapterPreloader;
	public ReadingStatistics mReadingStat = new ReadingStatistics();
	public Settings.ReadingSetting mSetting;

	protected View mStatusBar;
	private TextView mStatusBarCurrentTime;
	private TextView mStatusBarChapterTitle;
	private TextView mStatusBarProgressInPercentage;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtil.setFullScreen(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.mApp = this.getMBookApplication();
		mypDialog = new ProgressDialog(this);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// 获取阅读设置
		mSetting = mApp.getReadingSetting();
		// The current flag is only raised here: when false it takes the stored preference, and
		// once true it stays true.
		if (!mSetting.currentNeedShowReadingGuide) {
			mSetting.currentNeedShowReadingGuide = mSetting.showReadingGuide;
		}

		// Only the value 0 is passed to setRequestedOrientation; any other stored value leaves the
		// orientation as it is.
		if (mSetting.screenOrientaion == 0) {
			this.setRequestedOrientation(mSetting.screenOrientaion);
		}
		final Intent intent = getIntent();
		// The book id arrives as the intent's action string, not as an extra.
		final int bookId = StringUtil.getIntValue(intent.getAction());
		// Shortcut launches while an app password is set wait for AppEncryptDialog to succeed
		// before init runs; every other launch loads at once.
		if (intent.getBooleanExtra("FROM_SHORTCUT", false) && StringUtil.isNotEmpty(mApp.getSysSetting().appsEncryptPasswd)) {
			new AppEncryptDialog(this, mApp, new AppEncryptDialog.SuccessCallback() {

				@Override
				public void callback() {
					init(bookId);
				}
			}).show();
		} else {
			init(bookId);
		}
		// On SDK levels below 5, mPointCollector stays null.
		if (mApp.getSDKLevel() >= 5) {
			mPointCollector = new MultiTouchPointCollector();
		}
	}

	private void init(int bookId) {
		try {
			mBookInfo = MbookAppDAO.getInstance().getBookcaseById(bookId);
			if (mBookInfo == null) {
				// FileNotFoundException is an IOException, so it lands in the first catch and its
				// message is shown in the error dialog.
				throw new FileNotFoundException("书籍不存在");
			}
			// The document is built off the main thread; success is reported to handler as what 1,
			// and failure as what 0 with the error text in obj.
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						doc = createDocument();
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			});
			mNetService = NetService.get();
		} catch (IOException e) {
			showErrorConfirmDialog(e.getMessage());
			return;
		} catch (Exception e) {
			showErrorConfirmDialog("程序出现未知错误，无法进入阅读");
			Log.e("MbookReaderActivity", e.getMessage(), e);
			return;
		}

		// MBK 文件首次打开需要预处理，显示等待提示
		if (mBookInfo.sourceFlag == 4) {
			mypDialog.setMessage("首次阅读MBK文件需要预处理一段时间，请耐心等待。");
			mypDialog.show();
		}
	}

	private void initStatusBar() {
		mStatusBar = findViewById(R.id.statusBar);
		mStatusBarCurrentTime = (TextView) mStatusBar.findViewById(R.id.currentTime);
		mStatusBarBatteryLevel = (BatteryView) mStatusBar.findViewById(R.id.batteryLevel);
		mStatusBarChapterTitle = (TextView) mStatusBar.findViewById(R.id.chapterTitle);
		mStatusBarProgressInPercentage = (TextView) mStatusBar.findViewById(R.id.progressInPercentage);
	}

	/**
	 * Usable only after initStatusBar has run in the load handler; the clock is refreshed on every
	 * call, but the title only when its text differs.
	 */
	public void redrawStatusBar(String promptBookInfo, float readingProgress) {
		mStatusBarCurrentTime.setText(StringUtil.dfTime.format(new Date()));
		if (!mStatusBarChapterTitle.getText().equals(promptBookInfo)) {
			mStatusBarChapterTitle.setText(promptBookInfo);
		}
		mStatusBarProgressInPercentage.setText(StringUtil.TWO_DECIMAL_POINT_DF.format(readingProgress) + "%");
	}

	public void onChangeColorScheme(int newColor) {
		if (oldColor != newColor) {
			oldColor = newColor;
			// Keeps the RGB part and forces alpha to 0x99, so 0xFF336699 becomes 0x99336699; the
			// check above compares the raw value, so repeat calls do nothing.
			newColor = (oldColor & 0xffffff) | 0x99000000;
			mStatusBarCurrentTime.setTextColor(newColor);
			mStatusBarBatteryLevel.setColor(newColor);
			mStatusBarChapterTitle.setTextColor(newColor);
			mStatusBarProgressInPercentage.setTextColor(newColor);
		}
	}

	/**
	 * Runs on the loading executor thread. Flags 1 and 3 get an OnlineDocument whose chapter fetch
	 * posts a Notifier to the application's main handler, so the subclass loaders run on the main
	 * thread. Other books are chosen by path: ".epub" in any case gives EpubDocument, and anything
	 * else gives TxtDocument. Every document gets the current line and paragraph spacing.
	 */
	public Document createDocument() throws Exception {
		Document document;
		if (mBookInfo.sourceFlag == 1) {
			document = new OnlineDocument(this.mBookInfo, new OnlineDocument.ProcessCallback() {

				@Override
				public void fetchChapter(final BookChapter chapter, final long beginPosition, final int chapterIndex) {
					mApp.getMainHandler().sendMessage(new Notifier<Void>() {

						@Override
						public void onNotified() {
							loadCmreadChapter(chapter.chapterId, beginPosition, chapterIndex);
						}
					});
				}
			}, mSetting.lineSpacing, mSetting.paragraphSpacing);
		} else if (mBookInfo.sourceFlag == 3) {
			document = new OnlineDocument(this.mBookInfo, new OnlineDocument.ProcessCallback() {

				@Override
				public void fetchChapter(final BookChapter chapter, final long beginPosition, final int chapterIndex) {
					mApp.getMainHandler().sendMessage(new Notifier<Void>() {

						@Override
						public void onNotified() {
							loadUnicomChapter(chapter.chapterId, chapter.unicomSequenceNo, beginPosition, chapterIndex);
						}
					});
				}
			}, mSetting.lineSpacing, mSetting.paragraphSpacing);
		} else if (StringUtil.endsWithIgnoreCase(mBookInfo.filePath, ".epub")) {
			document = new EpubDocument(mBookInfo, mSetting.lineSpacing, mSetting.paragraphSpacing);
		} else {
			if (mBookInfo.sourceFlag == 4) {
				String fileName = mBookInfo.filePath;
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
				String path = Paths.getMBKCacheDirectoryPath() + fileName + "_" + mBookInfo.id + ".tmbk";
			}
			document = new TxtDocument(mBookInfo, mSetting.lineSpacing, mSetting.paragraphSpacing);
		}
		// Repeated reports of the same chapter are ignored. Only a move to a higher index preloads
		// the following chapter; going back just records the index. Starting at -1 makes the first
		// chapter, index 0, count as forward. Without a preloader (local books) nothing is preloaded.
		TurnChapterCallback turnChapterCallback = new TurnChapterCallback() {
			private int mCurChapterIndex = -1;

			@Override
			public void onTurnChapter(BookChapter newChapter, int newChapterIndex) {
				if (mCurChapterIndex == newChapterIndex) {
					return;
				} else {
					if (newChapterIndex > mCurChapterIndex && mChapterPreloader != null) {// 下一章
						mChapterPreloader.runNextChapterTask(newChapter.getOnlineChapter());
					}
					mCurChapterIndex = newChapterIndex;
				}
			}
		};
		document.setTurnChapterCallback(turnChapterCallback);
		return document;
	}

	public Bookcase getBookCase() {
		return this.mBookInfo;
	}

	protected abstract void loadCmreadChapter(final long chapterId, final long beginPosition, final int chapterIndex);

	protected abstract void loadUnicomChapter(final Long chapterId, final int unicomSequenceNo, final long beginPosition, final int chapterIndex);

	protected abstract void doInit(Document document);

	/**
	 * With accumulate, value is added to the current level and clamped to 0.01..1, so 0.95 plus
	 * 0.1 gives 1.0. Android's default screenBrightness is -1 (no override), so a step from it
	 * lands on 0.01. Without accumulate, value itself is clamped. The result is copied into
	 * mSetting.
	 */
	public void setBrightness(final float value, final boolean accumulate) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (accumulate) {
			if (lp.screenBrightness + value > 1.0f) {
				lp.screenBrightness = 1.0f;
			} else if (lp.screenBrightness + value < 0.01d) {
				lp.screenBrightness = 0.01f;
			} else {
				lp.screenBrightness += value;
			}
		} else {
			if (value < 0.01d) {
				lp.screenBrightness = 0.01f;
			} else if (value > 1f) {
				lp.screenBrightness = 1f;
			} else {
				lp.screenBrightness = value;
			}
		}
		getWindow().setAttributes(lp);
		// 存储
		mSetting.brightness = lp.screenBrightness;
	}

	/**
	 * Called only from the load handler; until then the Animation fields below are null.
	 */
	private void initAnimation() {
		this.mSlideInBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		this.mSlideOutBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		this.mSlideInLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		this.mSlideOutLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		this.mFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		this.mFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	}

	public void slideInBottomAnimation(View view) {
		animate(view, this.mSlideInBottomAnim, View.VISIBLE);
	}

	public void slideOutBottomAnimation(View view) {
		animate(view, this.mSlideOutBottomAnim, View.INVISIBLE);
	}

	public void slideInLeftAnimation(View view) {
		animate(view, this.mSlideInLeftAnim, View.VISIBLE);
	}

	public void slideOutLeftAnimation(View view) {
		animate(view, this.mSlideOutLeftAnim, View.INVISIBLE);
	}

	public void fadeInAnimation(View view) {
		animate(view, this.mFadeInAnim, View.VISIBLE);
	}

	public void fadeOutAnimation(View view) {
		animate(view, this.mFadeOutAnim, View.INVISIBLE);
	}

	/**
	 * Visibility is set before the animation starts, so the view keeps that state once the
	 * animation ends.
	 */
	private void animate(final View view, final Animation anim, int visibility) {
		view.setVisibility(visibility);
		view.setAnimation(anim);
		anim.start();
	}

	protected BatteryLifeBroadcastReceiver mBatteryLifeBroadcastReceiver = new BatteryLifeBroadcastReceiver();
	protected Animation mSlideInBottomAnim;
	protected Animation mSlideOutBottomAnim;
	protected Animation mSlideInLeftAnim;
	protected Animation mSlideOutLeftAnim;
	protected Animation mFadeInAnim;
	protected Animation mFadeOutAnim;

	/**
	 * Reports level/scale as a fraction, so 45 of 100 gives 0.45; missing extras default to level
	 * 0 and scale 100. Updates are ignored until initStatusBar has found the battery view.
	 */
	class BatteryLifeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (mStatusBarBatteryLevel != null && android.content.Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				mStatusBarBatteryLevel.setBatteryPercentage((float) level / (float) scale);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level straight
		// away; the matching unregister is in onPause.
		registerReceiver(mBatteryLifeBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void finish() {
		// This dialog stays up until onStop cancels it.
		exitDialog = ProgressDialog.show(MbookReaderBaseActivity.this, null, "正在退出阅读...", false, false);
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBatteryLifeBroadcastReceiver);

		// Statistics are saved on every pause while the book is readable, and a book at progress
		// 100 is marked as read first. Stopping the board, persisting settings and refreshing the
		// shelf happen only when the activity is finishing.
		if (mReadingBoard != null) {
			if (mReadingBoard.bookIsReadable()) {
				mReadingBoard.calculateReadingPosition();
				if (mBookInfo.readingProgress == 100) {
					mReadingStat.setAlreadyReadBook(mBookInfo.id);
				}
				MbookAppDAO.getInstance().persistReadingStatistics(mBookInfo, mReadingStat);
			}

			if (isFinishing()) {
				mReadingBoard.onStop();
				mApp.persistReadingSettings();
				mApp.sendBookShelfRefreshMessage();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The preloader is shut down on every stop, not only when finishing.
		if (this.mChapterPreloader != null) {
			this.mChapterPreloader.shutdown();
		}
		if (exitDialog != null) {
			exitDialog.cancel();
		}
	}

	/**
	 * The dialog cannot be cancelled, so its only button, which closes the dialog and finishes the
	 * reader, is the way out.
	 */
	private void showErrorConfirmDialog(String info) {
		final AlertDialog alertDialog = new AlertDialog(MbookReaderBaseActivity.this, "错误！", info);
		alertDialog.setPositiveButton("退出阅读", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				MbookReaderBaseActivity.this.finish();
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	/**
	 * Created during construction on the main thread, so it handles messages on the main looper: 1
	 * means the document is ready, 2 carries a percentage in arg1, and 0 carries error text in
	 * obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mypDialog.dismiss();
				// The layout, animations and status bar are created only here, so the methods that
				// use them must not run before this point.
				if (doc != null) {
					getWindow().setFormat(PixelFormat.RGBA_8888);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
					setContentView(R.layout.reading_board);
					initAnimation();
					initStatusBar();
					doInit(doc);
				}
			} else if (msg.what == 2) {
				// An arg1 of 42 shows 42% in the preprocessing dialog text.
				mypDialog.setMessage("文件预理完成" + msg.arg1 + "% 。");
			} else if (msg.what == 0) {
				showErrorConfirmDialog(msg.obj.toString());
			}
		}
	};
}
