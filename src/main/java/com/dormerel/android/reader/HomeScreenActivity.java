/*
 * Main bookcase screen and app entry flow. On create it runs first-launch setup once, then
 * registers a download-complete receiver. That receiver installs a downloaded update only if its
 * package name and signatures match the running app. Next it starts a background update request
 * and calls doInit, either right away or after a password dialog succeeds. doInit either jumps
 * straight into a stored book or builds the bookcase, the welcome overlay or guide, and the menu
 * popup. The back key cancels the welcome, then restores the bookcase, and finally needs two
 * presses within two seconds to quit.
 */
package com.dormerel.android.reader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dormerel.android.utils.LocalFileSearch;
import com.dormerel.android.utils.StringUtil;
import com.dormerel.android.utils.UpdateCp;
import com.dormerel.android.view.BookcaseView;
import com.dormerel.android.view.MenuView;
import com.dormerel.android.view.WelcomeView;
import com.dormerel.android.view.dialog.AppEncryptDialog;
import com.evtetro.novel.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class HomeScreenActivity extends BaseActivity {

	private RelativeLayout mainRootView;

	BookcaseView bookcaseView;

	MbookReaderApplication mApp;

	public MenuView menuView;
	PopupWindow mPopupWindow;
	LayoutInflater inflater;

	/**
	 * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
	 * the first press always only warns.
	 */
	private long lastPressBackKeyTime;

	// 欢迎页
	WelcomeView welcomeView;
	View welcomeLayout;
	Animation welcomeAnim;

	SimpleDateFormat sDateFormat;
	// 进入书架按钮
	Button inBookcaseBut;
	// 用户反馈
	FeedbackAgent agent;
	// 版本自动升级
	String url = "http://update.example:8269/api?version=1&m=system.AppInfo.getApp";

	// 下载新版本的广播
	private BroadcastReceiver br_download;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mApp = getMBookApplication();

		// init_data is cleared both in memory and in stored settings, so this setup runs only
		// once. The default-folder scan runs on the loading executor, off the UI thread.
		if (mApp.getSysSetting().init_data) {
			mApp.getSysSetting().init_data = false;
			mApp.putBooleanSetting("init_data", false);
			mApp.getOnlineSetting().updateSortTime = System
					.currentTimeMillis();
			mApp.putLongSetting("updateSortTime",
					mApp.getOnlineSetting().updateSortTime);
			mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				public void run() {
					LocalFileSearch.addDefaultFavoriteFolder();
				}
			});
		}

		setMyCast();
		getUPdate();

		// An app session continues across pauses shorter than 10 minutes (600000 ms).
		MobclickAgent.setSessionContinueMillis(60 * 10 * 1000L);
		// When an app password is set, initialization waits for the dialog's success callback, and
		// nothing else is built until then.
		if (StringUtil.isNotEmpty(mApp.getSysSetting().appsEncryptPasswd)) {
			AppEncryptDialog encryptDialog = new AppEncryptDialog(this, mApp,
					new AppEncryptDialog.SuccessCallback() {
						public void callback() {
							doInit();
						}
					});
			encryptDialog.show();
		} else {
			doInit();
		}
	}

	private void setMyCast() {
		br_download = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The receiver reacts to every completed download. It takes the file path from
					// UpdateCp rather than from the download id in the intent.
					File file = new File(UpdateCp.getDownloadUrl(context));
					if (file.exists() && isSignedLikeSelf(context, file)) {
						Intent intent_install = new Intent();
						// NEW_TASK is set because the intent is started from inside a receiver
						// callback.
						intent_install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent_install.setAction(Intent.ACTION_VIEW);
						String type = "application/vnd.android.package-archive";
						intent_install.setDataAndType(Uri.fromFile(file), type);
						startActivity(intent_install);
					}
				} catch (Exception e) {
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(br_download, intentFilter);
	}

	/**
	 * Returns true only if the APK parses, has this app's package name, and has a non-empty
	 * signature array equal to the installed one. Any exception gives false.
	 */
	private static boolean isSignedLikeSelf(Context context, File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || own == null
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			Signature[] archiveSigs = archive.signatures;
			Signature[] ownSigs = own.signatures;
			if (archiveSigs == null || ownSigs == null
					|| archiveSigs.length == 0) {
				return false;
			}
			// Arrays.equals needs the same length and the same signatures in the same order.
			return Arrays.equals(archiveSigs, ownSigs);
		} catch (Exception e) {
			return false;
		}
	}

	private void doInit() {
		// A stored id greater than 0 opens the reader directly; for example, 42 becomes the intent
		// action "42". This screen then finishes, so the user does not return to it from the
		// reader.
		int enterBookId = mApp.getIntSetting("directlyReaderBookId");
		if (enterBookId > 0) {
			Intent intent = new Intent(this, MbookReaderActivity.class);
			intent.setAction(String.valueOf(enterBookId));
			startActivity(intent);
			finish();
		} else {
			// 获取意图中的值
			String open = getIntent().getStringExtra("open");
			initMainView();
		}
	}

	/**
	 * 初始化主界面
	 * 
	 */
	public void initMainView() {
		setContentView(R.layout.main);
		mainRootView = (RelativeLayout) findViewById(R.id.main_layout);

		inflater = LayoutInflater.from(this);

		bookcaseView = new BookcaseView(this, mApp);
		// The bookcase is added first, so the welcome layout added later draws on top of it.
		mainRootView.addView(bookcaseView.mBookCaseView);

		// With the welcome enabled, the guide is shown from the welcome fade's end callback rather
		// than here.
		if (mApp.getSysSetting().welcomeAnimation) {
			showWelcome();
		} else {
			showGuide();
		}

		menuView = new MenuView(this, LayoutInflater.from(this), mApp);
		mPopupWindow = menuView.getPopupWindow();

		if (mApp.getSysSetting().versionUpdateChecking) {
			menuView.appUpdateCheck(false);
		}
		if (mApp.getSysSetting().msg_push) {
			menuView.MessageShow();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// 获取意图中的值
			String open = intent.getStringExtra("open");
			if (open != null && !open.equals("notice")) {
			} else if (open != null && open.equals("commentary")) {
			}
			super.onNewIntent(intent);
		}
	}

	/**
	 * 新手指导只显示一次，之后可在高级设置中重新打开。
	 */
	private void showGuide() {
		// The flag is cleared before the guide starts, so the guide opens only once unless the
		// setting is turned back on.
		if (mApp.getSysSetting().enchiridion) {
			mApp.getSysSetting().enchiridion = false;
			mApp.putBooleanSetting("enchiridion", false);
			startActivity(new Intent(this, GuideActivity.class));
		}
	}

	/**
	 * 欢迎页盖在书架上，动画结束或点“进入书架”后淡出，然后显示新手指导。
	 */
	private void showWelcome() {
		welcomeLayout = inflater.inflate(R.layout.welcome, null);
		mainRootView.addView(welcomeLayout);
		// Fullscreen stays on only while the welcome is showing; closeWelcome removes it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		welcomeView = (WelcomeView) welcomeLayout.findViewById(R.id.welcomeCanvas);
		welcomeView.setLogoImg((ImageView) welcomeLayout.findViewById(R.id.welcome_logo));
		welcomeView.setShowEndsListener(new WelcomeView.ShowEndsListener() {
			public void showEnd() {
				closeWelcome();
			}
		});
		welcomeAnim = AnimationUtils.loadAnimation(this, R.anim.welcome_out);
		welcomeAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				welcomeLayout.setVisibility(View.GONE);
				showGuide();
			}
		});
		inBookcaseBut = (Button) welcomeLayout.findViewById(R.id.inBookcastBut);
		inBookcaseBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing play first means onKeyDown no longer treats the welcome as running.
				welcomeView.play = false;
				closeWelcome();
			}
		});
	}

	public void closeWelcome() {
		// When the fade ends, its listener hides the welcome layout and calls showGuide.
		welcomeLayout.setAnimation(welcomeAnim);
		welcomeAnim.start();
		android.view.WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(params);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnflag = true;
		// Checks run in priority order. A playing welcome is stopped, then a hidden bookcase is
		// shown, then the back key is handled. For example, back at t=1000 shows the hint, and
		// back at t=2500 (1500 ms later, under 2000) quits. Back at t=3200 instead would warn
		// again and reset the timer.
		if (welcomeView != null && welcomeView.play) {
			welcomeView.play = false;// 取消动画
		} else if (bookcaseView != null && !bookcaseView.bookcaseShow) {// hide
																		// show
																		// switch
			bookcaseView.setBookcaseShow();

		} else if (bookcaseView != null && keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press counts toward exiting only when hideBookshelfSetting(false) returns
			// false.
			if (!bookcaseView.hideBookshelfSetting(false)) {
				long now = System.currentTimeMillis();
				if ((now - lastPressBackKeyTime) < 2000) {
					doForceQuit();
				} else {
					lastPressBackKeyTime = now;
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Only keys that match none of the cases above get the default handling.
			returnflag = super.onKeyDown(keyCode, event);
		}
		return returnflag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// mPopupWindow stays null until initMainView runs, for example while the password dialog
		// is open.
		if (mPopupWindow != null) {
			menuView.updatePopupWindow();
			mPopupWindow.showAtLocation((View) findViewById(R.id.mainLayout),
					Gravity.CENTER, 17, 17);
			mPopupWindow.update();
		}

		// Returning false keeps the system options menu hidden; the popup is shown instead.
		return false;
	}

	/**
	 * 重写onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that setMyCast registered during onCreate.
		unregisterReceiver(br_download);
		super.onDestroy();
	}

	// 版本更新
	private void getUPdate() {
		// The update request runs on a new thread because Android does not allow network calls on
		// the main thread.
		new Thread() {
			@Override
			public void run() {
				super.run();
				String down = UpdateCp.postRequest(url,
						UpdateCp.getPostgrame(HomeScreenActivity.this),
						HomeScreenActivity.this);
			}
		}.start();

	}
}
