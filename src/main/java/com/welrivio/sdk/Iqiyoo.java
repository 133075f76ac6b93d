/*
 * Sets up and tears down the SDK, and opens its screens. init must run first. It prepares Http and
 * shared resources, stores the context and bookshelf callback, and roots local storage at the
 * external storage path plus the package name. It records channel and third-party id, then
 * registers the font style manager with ParamManager and loads parameters from the server. The
 * start methods build intents for the SDK activities. destroy releases the singleton managers and
 * saves Http state before dropping the client, and logout clears the session asynchronously.
 */
package com.welrivio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrivio.sdk.activity.BookcityActivity;
import com.welrivio.sdk.activity.ChargeActivity;
import com.welrivio.sdk.activity.DetailActivity;
import com.welrivio.sdk.activity.DirectoryActivity;
import com.welrivio.sdk.activity.LoginActivity;
import com.welrivio.sdk.activity.OrderActivity;
import com.welrivio.sdk.data.FontStyleManager;
import com.welrivio.sdk.data.ImageRecommendationManager;
import com.welrivio.sdk.data.RecommendationManager;
import com.welrivio.sdk.data.RecommendationManagerBoy;
import com.welrivio.sdk.data.RecommendationManagerGirl;
import com.welrivio.sdk.data.RecommendationManagerPublish;
import com.welrivio.sdk.data.ResourceExchange;
import com.welrivio.sdk.interf.BookDetailInter;
import com.welrivio.sdk.interf.OnBookshelf;
import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.AssetParserContentManager;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParamManager;
import com.welrivio.sdk.util.ParserManager;

import java.io.File;

public class Iqiyoo {

	/**
	 * Held statically for the process; getContext returns null until init has run.
	 */
	private static Context context;
	private static String packageName = null;

	private static OnBookshelf bookshelf = null;

	public static final String REFRESH_BOOKSHELF_ACTION = "refresh_book_shelf";

	public static void init(Context context, String channel, String thirdId, OnBookshelf bookshelf) {
		Log.i("Iqiyoo", "init()");
		Http.init();
		ResourceExchange.instance(context);

		Iqiyoo.context = context;
		Iqiyoo.bookshelf = bookshelf;

		packageName = context.getPackageName();

		// BookHelper builds chapter paths on this root, e.g. storage/packageName/bid/cid.iqi.
		Configure.setRootDir(Environment.getExternalStorageDirectory().getPath() + File.separator + packageName);
		Configure.setChannel(channel);
		Configure.setThirdId(thirdId);

		// Pairs with Http.save in destroy, which writes back what this loads.
		Http.load();

		AssetParserContentManager.instance(Iqiyoo.context.getAssets());
		ParserManager.instance(context);

		ParamManager pm = ParamManager.instance();
		FontStyleManager fsm = FontStyleManager.instance(context);
		// Registering before loadFromServer means the font_style entry is in place when the server
		// parameters are loaded.
		pm.register("font_style", fsm);

		pm.loadFromServer();
	}

	/**
	 * Public and mutable; addToShelf only stores it, replacing any earlier callback.
	 */
	public static BookDetailInter bookInter;

	public static void addToShelf(BookDetailInter bookInter) {
		Iqiyoo.bookInter = bookInter;
	}

	public static Context getContext() {
		return context;
	}

	public static OnBookshelf getBookshelf() {
		return bookshelf;
	}

	/* page transform */
	public static void startBookcityActivity(Context context) {
		Intent intent = new Intent(context, BookcityActivity.class);
		// NEW_TASK lets this start from a non-Activity context such as an application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startLoginActivity(Activity parent, Context context, int requestCode) {
		Intent intent = new Intent(context, LoginActivity.class);
		// The intent is built from context but launched from parent, so the result reaches parent
		// with requestCode.
		parent.startActivityForResult(intent, requestCode);
	}

	public static void startOrderActivity(Activity parent, Context context, int requestCode) {
		Intent intent = new Intent(context, OrderActivity.class);
		parent.startActivityForResult(intent, requestCode);
	}

	public static void startChargeActivity(Activity parent, Context context, int requestCode) {
		Intent intent = new Intent(context, ChargeActivity.class);
		// Marks the launch with fromActivity set to 1.
		intent.putExtra("fromActivity", 1);
		parent.startActivityForResult(intent, requestCode);
	}

	public static void startDetailActivity(Context context, String bid) {
		Intent intent = new Intent(context, DetailActivity.class);
		intent.putExtra("bid", bid);
		// No NEW_TASK flag is set, so this relies on context being able to start an activity
		// directly.
		context.startActivity(intent);
	}

	public static void startDirectoryActivity(Activity parent, Context context, String bid) {
		Intent intent = new Intent(context, DirectoryActivity.class);
		intent.putExtra("bid", bid);
		// Uses a fixed request code of 1 rather than one supplied by the caller.
		parent.startActivityForResult(intent, 1);
	}

	public static void destroy() {
		// Only packageName is cleared here; context and bookshelf keep their values.
		packageName = null;

		ImageRecommendationManager.destroy();
		RecommendationManager.destroy();
		RecommendationManagerBoy.destroy();
		RecommendationManagerGirl.destroy();
		RecommendationManagerPublish.destroy();

		ParserManager.destroy();
		AssetParserContentManager.destroy();

		ParamManager.destroy();

		// Saving comes before the client and context are destroyed.
		Http.save();
		Http.destroyHttpClient();
		Http.destroyHttpContext();
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void logout(final Context context) {
		String url = "http://wap.cmread.com/r/p/LogOutInterface.jsp?vt=9";
		Http.httpRequestAsyn(url, new OnHttpRequestResult() {

			@Override
			public void onHttpRequestResult(String html) {
				// A null or empty response counts as failure, and the session is left untouched.
				if (TextUtils.isEmpty(html)) {
					Toast.makeText(context, "一键解绑失败，请检查网络再重试。", Toast.LENGTH_LONG).show();
				} else {
					// 删除cookie文件
					Http.deleteCookieFile();
					// Dropping the Http context and client after deleting the cookie file means
					// later requests start without the old session.
					Http.destroyHttpContext();
					Http.destroyHttpClient();
					Toast.makeText(context, "退出登录成功", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
