package com.dormerel.android.reader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.event.MainHandler;
import com.dormerel.android.net.NetService;
import com.dormerel.android.pojo.Settings;
import com.dormerel.android.pojo.Settings.BookshelfSetting;
import com.dormerel.android.pojo.Settings.MemberSetting;
import com.dormerel.android.pojo.Settings.OnlineSetting;
import com.dormerel.android.pojo.Settings.ReadingSetting;
import com.dormerel.android.pojo.Settings.SysSetting;
import com.dormerel.android.protobuf.MbookCmreadProtobuf.UserInfo;
import com.dormerel.android.utils.TaskExecutor;
import com.evtetro.novel.R;

import java.util.ArrayList;
import java.util.List;

public class MbookReaderApplication extends Application
{
	/**
	 * Name of the preferences file that holds every setting below; renaming it would leave
	 * previously saved settings unread.
	 */
	public static final String PREFS_NAME = "MBookRreaderSetting";

	/**
	 * Stays -1 until getVersion succeeds once; after that it keeps the last code read.
	 */
	private float version = -1.0F;
	private MainHandler mMainHandler;
	public long mLastCommentInReadingBoardTimestamp;
	public String mLastCommentText;
	private List<Activity> mActivityList;
	private Handler bookShelfHandler;
	/**
	 * 0 means the id has not been read yet; getPkgId fills it on first use.
	 */
	private int pkgId = 0;
	private Toast mToast;
	private TaskExecutor loadingDataTaskExecutor; //加载数据(非图片)的线程池
	private TaskExecutor loadingImgTaskExecutor; //加载图片数据的线程池
	private TaskExecutor downloadTaskExecutor; //下载任务的线程池
	private int sdkLevel; //Android SDK Level
	private UserInfo.Builder user;
	private boolean downloadManegerIsShow = false;

	/**
	 * Each settings cache is null until its getter first builds it from preferences.
	 */
	private SysSetting sysSetting;
	private OnlineSetting onlineSetting;
	private BookshelfSetting bookshelfSetting;
	private ReadingSetting readingSetting;
	private MemberSetting memberSetting;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The database is initialised first, then NetService gets the package id through getPkgId,
		// which parses a string resource on this first call.
		MbookAppDAO.init(this);
		NetService.init(this.getPkgId(), this);
		mMainHandler = new MainHandler();
		// The list is handed out as-is by getActivityList, so callers add and remove activities on
		// this same instance.
		mActivityList = new ArrayList<Activity>(1);
		// Build.VERSION.SDK is a string, so it is parsed to an int here once and cached for
		// getSDKLevel.
		sdkLevel = Integer.parseInt(android.os.Build.VERSION.SDK);

		// Data loading, image loading and downloads each get their own executor, built with size
		// arguments of 10, 3 and 5 respectively.
		loadingDataTaskExecutor = new TaskExecutor(10);

		loadingImgTaskExecutor = new TaskExecutor(3);
		
		downloadTaskExecutor = new TaskExecutor(5);
		
		// Every connectivity-change broadcast makes NetService refresh its network info;
		// registering on the Application ties the receiver to the process lifetime.
		registerReceiver(new BroadcastReceiver()
		{
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NetService.get().updateNetworkInfo(context);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
	}

	public MainHandler getMainHandler()
	{
		return mMainHandler;
	}

	public List<Activity> getActivityList() {
		return mActivityList;
	}

	public int getPkgId()
	{
		// 0 doubles as the "not loaded" mark, so a resource value of 0 would be re-parsed on each
		// call; a non-numeric resource throws NumberFormatException.
		if (pkgId == 0)
		{
			pkgId = Integer.parseInt(this.getResources().getString(
					R.string.pkg_id));
		}
		return pkgId;
	}

	public float getVersion()
	{
		// Any lookup failure is swallowed, and the previous value is returned (-1 if no lookup
		// ever succeeded); the int versionCode is widened to float.
		try
		{
			PackageInfo info = this.getPackageManager().getPackageInfo(
				this.getPackageName(), 0);
			version = info.versionCode;
		} catch(Exception e)
		{
			
		}
		return version;
	}
	
	public String getVersionName() {
		// Falls back to "1" only when the lookup throws; a null versionName from the package info
		// is returned as null.
		String strVersionName = "1";
		try
		{
			PackageInfo info = this.getPackageManager().getPackageInfo(
				this.getPackageName(), 0);
			strVersionName = info.versionName;
		} catch(Exception e)
		{
			
		}
		
		return strVersionName;
	}

	
	public int getSDKLevel() {
		return sdkLevel;
	}

	public void setBookShelfRefreshHandler(Handler bookShelfHandler) {
		this.bookShelfHandler = bookShelfHandler;
	}
	
	public void sendBookShelfRefreshMessage() {
		// No-op until a bookshelf screen has registered its handler; the message carries only what
		// 0.
		if (bookShelfHandler != null) {
			bookShelfHandler.sendEmptyMessage(0);	
		}
	}
	
	public void showToastMsg(CharSequence text)
	{
		// One toast is reused: a visible one is cancelled and re-texted, so rapid calls replace
		// each other instead of queueing several toasts.
		if (mToast != null)
		{
			mToast.cancel();
		} else
		{
			mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		
		mToast.setText(text);
		mToast.show();
	}
	
	/**
	 * 取得加载数据(非图片)的线程池
	 */
	public TaskExecutor getLoadingDataTaskExecutor() {
		return loadingDataTaskExecutor;
	}

	public TaskExecutor getLoadingImgTaskExecutor() {
		return loadingImgTaskExecutor;
	}
	
	public TaskExecutor getDownloadTaskExecutor() {
		return downloadTaskExecutor;
	}

	public int getUserNo() {
		// Returns 0 when no user has been set.
		return user == null ? 0 : user.getUserNo();
	}

	public UserInfo.Builder getUser_2() {
		return user;
	}

	public void setUser(UserInfo.Builder user) {
		this.user = user;
	}
	
	public boolean isDownloadManegerIsShow() {
		return downloadManegerIsShow;
	}
	
	public void setDownloadManegerIsShow(boolean downloadManegerIsShow) {
		this.downloadManegerIsShow = downloadManegerIsShow;
	}
	
	public void setDownloadTaskExecutor(TaskExecutor downloadTaskExecutor)
	{
		this.downloadTaskExecutor = downloadTaskExecutor;
	}
	
	public SharedPreferences getSharedPreferences()
	{
		// Mode 0 is Context.MODE_PRIVATE; every getter and writer below goes through this one
		// file.
		return getSharedPreferences(PREFS_NAME, 0);
	}
	
	public SysSetting getSysSetting()
	{
		// Read once and cached; later put*Setting calls change the stored file but not this
		// object, so the cached values can go stale.
		if (sysSetting == null)
		{
			SharedPreferences sharedPre = getSharedPreferences();
			sysSetting = new SysSetting();
			sysSetting.versionUpdateChecking = sharedPre.getBoolean("versionChecking", true);
			sysSetting.enchiridion = sharedPre.getBoolean("enchiridion", true);
			sysSetting.check_in = sharedPre.getBoolean("check_in", true);
			sysSetting.welcomeAnimation = sharedPre.getBoolean("welcome_animation", true);
			sysSetting.appsEncryptPasswd = sharedPre.getString("appsEncryptPasswd", null);
			sysSetting.init_data = sharedPre.getBoolean("init_data", true);
			sysSetting.msg_push = sharedPre.getBoolean("msg_push", true);
		}
		return sysSetting;
	}
	
	public Settings.OnlineSetting getOnlineSetting()
	{
		if (onlineSetting == null)
		{
			SharedPreferences sharedPre = getSharedPreferences();
			onlineSetting = new Settings.OnlineSetting();
			onlineSetting.updateNoticeListTime = sharedPre.getLong("updateNoticeListTime", 0);
			onlineSetting.updateMonthlyListTime = sharedPre.getLong("updateMonthlyListTime", 0);
			onlineSetting.updateSortTime = sharedPre.getLong("updateSortTime", 0);
			onlineSetting.updateRecommendTime = sharedPre.getLong("updateRecommendTime", 0);
			onlineSetting.updateHotkeyTime = sharedPre.getLong("updateHotkeyTime", 0);
			onlineSetting.updateAchievementTime = sharedPre.getLong("updateAchievementTime", 0);
			onlineSetting.last_notice_time = sharedPre.getString("last_notice_time", "");
			onlineSetting.HotKeyword = sharedPre.getString("HotKeyword", "");
		}
		return onlineSetting;
	}
	
	
	public BookshelfSetting getBookshelfSetting()
	{
		if (bookshelfSetting == null)
		{
			SharedPreferences sharedPre = getSharedPreferences();
			bookshelfSetting = new Settings.BookshelfSetting();
			bookshelfSetting.bookCoverLoading = sharedPre.getBoolean("bookshelfLoadCover", true);
			bookshelfSetting.sequenceMode = sharedPre.getString("bookshelfSequenceMode", "create_time");
			bookshelfSetting.styleMode = sharedPre.getInt("bookshelfStyleMode", 1);
		}
		return bookshelfSetting;
	}
	
	public ReadingSetting getReadingSetting() {
		if (readingSetting == null)
		{
			SharedPreferences sharedPre = getSharedPreferences();
			readingSetting = new ReadingSetting();
			readingSetting.turnReadingPageEffect = sharedPre.getBoolean("turnReadingPageEffect", true);
			readingSetting.customizeFontName = sharedPre.getString("customize_font_name", "");
			// Text size, line spacing and paragraph spacing default to pixel sizes taken from
			// dimension resources, so first-run values depend on screen density.
			readingSetting.textSize = sharedPre.getInt("textSize", getResources().getDimensionPixelSize(R.dimen.reading_board_default_text_size));
			readingSetting.colorSchemeIndex = sharedPre.getInt("colorSchemeIndex", 0);
			readingSetting.brightness = sharedPre.getFloat("brightness", 0.4F);
			readingSetting.autoScrollSpeed = sharedPre.getInt("autoScrollSpeed", 100);
			readingSetting.autoScrollSpeedPixels = sharedPre.getInt("autoScrollSpeedPixels", 2);
			readingSetting.isNightMode = sharedPre.getBoolean("isNightMode", false);
			// On first run the key is absent, so showReadingGuide keeps its default and
			// currentNeedShowReadingGuide is set true; persistReadingSettings then stores false,
			// so the next load takes the first branch and reads showReadingGuide as false.
			if (sharedPre.contains("showReadingGuide"))
			{				
				readingSetting.showReadingGuide = sharedPre.getBoolean("showReadingGuide", false);
			} else
			{
				readingSetting.currentNeedShowReadingGuide = true;
			}
			readingSetting.screenOrientaion = sharedPre.getInt("screenOrientaion", 1);
			readingSetting.lockScreenBright = sharedPre.getBoolean("lockScreenBright", false);
			readingSetting.cmreadCookies = sharedPre.getString("cmreadCookies", null);
			readingSetting.unicomCookies = sharedPre.getString("unicomCookies", null);
			readingSetting.chapterPreloadQuantify = sharedPre.getInt("chapterPreloadQuantify", 10);
			readingSetting.lineSpacing = sharedPre.getInt("lineSpacing", getResources().getDimensionPixelSize(R.dimen.reading_board_line_spacing));
			readingSetting.paragraphSpacing = sharedPre.getInt("paragraphSpacing", getResources().getDimensionPixelSize(R.dimen.reading_board_paragraph_spacing));
		}
		return readingSetting;
	}
	
	public MemberSetting getMemberSetting()
	{
		// Loaded once with empty-string defaults for name and password and auto sign-in off.
		if (memberSetting == null)
		{	
			SharedPreferences sharedPre = getSharedPreferences();
			memberSetting = new MemberSetting();
			memberSetting.isAutoSignIn = sharedPre.getBoolean("isAutoSignIn", false);
			memberSetting.saveMemberName = sharedPre.getString("saveMemberName", "");
			memberSetting.saveMemberPasswd = sharedPre.getString("saveMemberPasswd", "");
		}
		return memberSetting;
	};
	
	//提交保存阅读设置
	public void persistReadingSettings()
	{
		// readingSetting must already be loaded through getReadingSetting, otherwise the field
		// reads below throw NullPointerException; font, cookies, preload count and spacing are not
		// written here.
		SharedPreferences sharedPre = getSharedPreferences();
		Editor editor = sharedPre.edit();
		editor.putInt("textSize", readingSetting.textSize);		
		editor.putFloat("brightness", readingSetting.brightness);
		editor.putInt("colorSchemeIndex", readingSetting.colorSchemeIndex);
		editor.putInt("autoScrollSpeed", readingSetting.autoScrollSpeed);
		editor.putInt("autoScrollSpeedPixels", readingSetting.autoScrollSpeedPixels);
		editor.putBoolean("isNightMode", readingSetting.isNightMode);
		editor.putInt("screenOrientaion", readingSetting.screenOrientaion);
		editor.putBoolean("lockScreenBright", readingSetting.lockScreenBright);		
		// The guide flag is written only when it is missing, so a value already stored is never
		// overwritten.
		if (!sharedPre.contains("showReadingGuide"))
		{				
			editor.putBoolean("showReadingGuide", false);        	
		}
		// commit writes synchronously on the calling thread and returns whether it succeeded; the
		// result is ignored.
		editor.commit();
	}
	
	/**
	 * Each put helper opens a fresh editor and commits a single key synchronously; none of them
	 * update the cached settings objects.
	 */
	public void putIntSetting(String keyName, int value) {
		SharedPreferences sharedPre = getSharedPreferences();
		Editor editor = sharedPre.edit();
		editor.putInt(keyName, value);
		editor.commit();
	}
	
	public void putFloatSetting(String keyName, float value) {
		SharedPreferences sharedPre = getSharedPreferences();
		Editor editor = sharedPre.edit();
		editor.putFloat(keyName, value);
		editor.commit();
	}
	
	public void putLongSetting(String keyName, long value) {
		SharedPreferences sharedPre = getSharedPreferences();
		Editor editor = sharedPre.edit();
		editor.putLong(keyName, value);
		editor.commit();
	}
	
	public void putBooleanSetting(String keyName, boolean value) {
		SharedPreferences sharedPre = getSharedPreferences();
		Editor editor = sharedPre.edit();
		editor.putBoolean(keyName, value);
		editor.commit();
	}
	
	public void putStringSetting(String keyName, String value) {
		SharedPreferences sharedPre = getSharedPreferences();
		Editor editor = sharedPre.edit();
		editor.putString(keyName, value);
		editor.commit();
	}
	
	/**
	 * Adds value to the stored int, treating a missing key as 0. For example, a missing key plus 4
	 * stores 4, and 4 plus 2 stores 6; a sum of 0 is never written, so the key keeps its previous
	 * state.
	 */
	public void appendIntSetting(String keyName, int value) {
		SharedPreferences sharedPre = getSharedPreferences();
		int oldValue = 0;			
		oldValue= sharedPre.getInt(keyName, oldValue);
		oldValue += value;
		if(oldValue != 0)
		{
			Editor editor = sharedPre.edit();
			editor.putInt(keyName, oldValue);
			editor.commit();
		}
	}
	
	public int getIntSetting(String keyName){
		SharedPreferences sharedPre = getSharedPreferences();
		int oldValue = 0;			
		// Returns 0 for a missing key; SharedPreferences throws ClassCastException if the key
		// holds a non-int value.
		oldValue= sharedPre.getInt(keyName, oldValue);
		return oldValue;
	}		
}
