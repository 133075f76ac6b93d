/*
 * Shows a confirm dialog and, on confirmation, downloads a fixed APK to /sdcard/hot_news.apk with
 * xUtils HttpUtils. One MyDownNotificationUtil per download carries the progress. onStart posts
 * its "downloading" notification and onLoading feeds percentages to it. onSuccess swaps it for an
 * install notification and opens the package installer, while failure only toasts and removes the
 * notification. Umeng analytics events mark the start and the success.
 */
package com.dormerel.android.utils.adv_download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.evtetro.novel.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DownMySelfAdvUtil {
	/**
	 * The context must be able to show a dialog window, such as an Activity. The negative button
	 * adds nothing beyond the default dismiss.
	 */
	public static void showDownloadDialog(final Context context) {
		Dialog alertDialog = new AlertDialog.Builder(context)
				.setTitle("确定免费下载？")
				.setMessage("您确定免费下载吗？")
				.setIcon(R.drawable.adv_hot_icon_60)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						donwMyAdv(context);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();// 创建
		alertDialog.show();// 显示
	}
	/**
	 * Title used for the install notification after a successful download.
	 */
	private static final String name = "全球热点";
	/**
	 * The download target, the progress notification and the installer intents all use this path,
	 * so they refer to the same file.
	 */
	private static final String downloadPath = "/sdcard/hot_news.apk";
	private static void donwMyAdv(final Context context){
		HttpUtils myHttpUtils = new HttpUtils();
		// A new helper per download; its constructor takes a notification id from the clock, so
		// separate downloads usually get separate notifications.
		final MyDownNotificationUtil myDownNotificationUtil = new MyDownNotificationUtil(context);
		myHttpUtils.download("http://203.0.113.10/reader/201407081736075740.apk",downloadPath,true,true, new RequestCallBack<File>() {
			
			@Override
			public void onStart() {
				Toast.makeText(context, "开始下载", Toast.LENGTH_LONG).show();
				MobclickAgent.onEventBegin(context, "click_download");
				//发出通知
				myDownNotificationUtil.showDowningNotification(context, downloadPath);
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// Percent in whole steps: total 2000 and current 500 give 100*500/2000 = 25. The
				// product is computed in long. A non-positive total, meaning the length is
				// unknown, yields 0 instead of dividing by zero.
				int pro = total > 0 ? (int) (100*current/total) : 0;
				Log.e("", "pro "+pro +" ,,, current "+current +" ,,,total ");
				myDownNotificationUtil.updateNotification(pro);
			}
			
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Toast.makeText(context, "下载完成", Toast.LENGTH_LONG).show();
				// Cancels the progress notification first. showInstallNotification then posts
				// under the same id, and the installer activity is also started directly.
				myDownNotificationUtil.showDownedNotification(context, "");
				myDownNotificationUtil.showInstallNotification(context, downloadPath, name);
				MobclickAgent.onEventBegin(context, "download_success");
				myDownNotificationUtil.showInstallDialog(context,downloadPath);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// Only the toast and the notification removal happen here; no install step runs.
				Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
				myDownNotificationUtil.showDownedNotification(context, "");
			}
		}); 
		
	}
	
}
