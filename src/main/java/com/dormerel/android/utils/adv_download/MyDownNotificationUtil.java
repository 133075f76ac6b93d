/*
 * Drives one status-bar notification through a download. showDowningNotification posts it,
 * updateNotification relays percentages through a Handler that rewrites its text,
 * showDownedNotification cancels it, and showInstallNotification reposts under the same id with a
 * tap-to-install intent. These share notificationId, notification and tempName, so
 * showDowningNotification must run before any progress update. Each notification's tap opens the
 * APK at the given path with the package-installer MIME type, and showInstallDialog starts that
 * installer directly.
 */
package com.dormerel.android.utils.adv_download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.evtetro.novel.R;

import java.io.File;

public class MyDownNotificationUtil {

	private NotificationManager notificationManager;
	private Notification notification;
	private int notificationId;
	private Context context;
	private String tempName;
	/**
	 * Starts at 0, so a progress of 0 never triggers an update. Repeated values are dropped, so
	 * each percent is posted at most once in a row.
	 */
	private int lastProgress;
	
	public MyDownNotificationUtil(Context context) {
		this.context = context;
		// Milliseconds truncated to int. It only needs to differ from other instances' ids, and
		// every later notify and cancel reuses it.
		notificationId = (int) System.currentTimeMillis();
		notificationManager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	public void showDowningNotification(Context context, String name) {
		if (context == null) {
			return;
		}
		this.context = context;
		tempName = name;
		File file = new File(name);
		// Example: "/sdcard/hot_news.apk" gives "hot_news.apk". With no '/', lastIndexOf returns
		// -1 and the whole name is kept.
		String tempname = name.substring(name.lastIndexOf("/") + 1);
		notification = new Notification(R.drawable.adv_hot_icon_60, tempname,
				System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_LIGHTS;
		Intent intent1 = new Intent(Intent.ACTION_VIEW);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent1, 0);
		notification.setLatestEventInfo(context, tempname, "正在下载", contentIntent);
		notificationManager.notify(notificationId, notification);
	}

	public void updateNotification(int progress) {
		// A value of 100 or more ends the progress display by cancelling the notification instead
		// of posting 100%.
		if (progress < 100) {
			if (lastProgress != progress) {
				Message msg = new Message();
				msg.what = progress;
				// Posting through the handler moves the notify call onto the handler's thread.
				hander.sendMessage(msg);
				lastProgress = progress;
			}
		} else {
			showDownedNotification(context, tempName);
		}
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this object, and that thread must have one. msg.what carries the percent.
	 */
	private Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			File file = new File(tempName);
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent1, 0);
			notification.setLatestEventInfo(context, tempName,
					"正在下载:" + msg.what + "%", contentIntent);
			notificationManager.notify(notificationId, notification);
		};
	};

	/**
	 * The name argument is not used; a null context skips the cancel.
	 */
	public void showDownedNotification(Context context, String name) {
		if (context != null) {
			notificationManager.cancel(notificationId);
		}
	}

	/**
	 * Replaces the progress notification, because it reuses notificationId.
	 */
	public void showInstallNotification(Context context, String path,
			String name) {
		if (context == null) {
			return;
		}
		File file = new File(path);
		notification = new Notification(R.drawable.adv_hot_icon_60, name,
				System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_LIGHTS;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		notification.setLatestEventInfo(context, name, "下载完成，点击安装！",
				contentIntent);
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting the installer from a non-Activity context. Unlike the
	 * other methods, there is no null check on context here.
	 */
	public void showInstallDialog(Context context,String filePath){
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		it.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(it);
	}
}
