/*
 * Downloads files over HTTP in the background, one worker thread per task, with optional progress
 * notifications, broadcasts and package installation. Each start intent carries a serialized
 * DownloadTaskModel. onStartCommand registers it in the static downLoadMap under its URL and
 * starts a DownloadThread, which streams the body into a .tmp file and posts progress and a final
 * result to handler. handler turns those messages into notification updates and ACTION_PROGRESS or
 * ACTION_FINISH broadcasts, removes finished tasks, and stops the service once the map is empty.
 * The static instance and map let isDownloading answer from outside, and onDestroy clears them.
 */
package com.welrivio.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.welrivio.sdk.data.DownloadTaskModel;
import com.welrivio.sdk.data.ResourceExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadFileService extends Service {
    private static final String TAG = "DownloadFileService";

    /**
     * These actions are sent only for tasks whose model asks for broadcasts; receivers identify
     * the task by EXTRA_ARG, and ACTION_FINISH also carries a boolean EXTRA_RESULT.
     */
    public static final String ACTION_PROGRESS = "com.welrivio.DOWNLOAD_FILE_PROGRESS_ACTION";
    public static final String ACTION_FINISH = "com.welrivio.DOWNLOAD_FILE_FINISH_ACTION";
    /**
     * Key under which onStartCommand reads the serialized DownloadTaskModel.
     */
    public static final String EXTRA_PARAM = "param";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_ARG = "arg";
    /**
     * Both sizes are in bytes; the total is the HTTP content length and is -1 when the server does
     * not send one.
     */
    public static final String EXTRA_TOTAL_SIZE = "totalSize";
    public static final String EXTRA_CUR_DOWNLOAD_SIZE = "curDownloadSize";

    private static DownloadFileService instance;

    private NotificationManager notificationManager;
    /**
     * Each task that shows a notification takes the next id from here, so concurrent downloads get
     * separate notifications.
     */
    private final AtomicInteger nextNotificationId = new AtomicInteger(8);
    /**
     * Tasks in flight, keyed by URL; it is written in onStartCommand and in handler, both of which
     * run on the main thread.
     */
    private static HashMap<String, DownloadTaskModel> downLoadMap;

    /**
     * Message codes passed from download threads to handler; each task ends with exactly one
     * FINISHED or ERROR message.
     */
    private static final int DOWN_LOAD_FINISHED = 1;
    private static final int DOWN_LOAD_PROGRESS_UPDATE = 2;
    private static final int DOWN_LOAD_ERROR = 3;

    /**
     * True only while the service exists and the URL has a task that has not yet delivered its
     * final message.
     */
    public static boolean isDownloading(String taskUrl) {
        return instance != null && downLoadMap != null && downLoadMap.get(taskUrl) != null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private class DownloadThread extends Thread {
        DownloadTaskModel mModel;
        private DownloadThread(DownloadTaskModel model) {
            mModel = model;
        }
        @Override
        public void run() {
            // The notification is posted before any bytes arrive, with size 0, so it shows the
            // unknown-size view at 0K until the first progress message.
            if (mModel.getNeedShowNotification()) {
                int nottificationId = nextNotificationId.getAndIncrement();
                showDownloadNotification(nottificationId, mModel.getTaskName(), 0, 0, false);
                mModel.setNotificationId(nottificationId);
            }
            downloadFile(mModel);
            super.run();
        }
    }

    /**
     * Created together with the service on the main thread, so all notification, broadcast and map
     * work happens there rather than on the download threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadTaskModel model = (DownloadTaskModel)msg.obj;
            switch (msg.what) {
            case DOWN_LOAD_ERROR:
                if (model.getNeedShowNotification()) {
                    // The failure notification is posted as clearable and replaces the ongoing one
                    // under the same id.
                    showDownloadNotification(model.getNotificationId(), model.getTaskName() + "下载失败", model.getTotalSize(), model.getDownloadSize(), true);
                }
                if (model.getNeedBroadcast()) {
                    Intent intent = new Intent(ACTION_FINISH);
                    intent.putExtra(EXTRA_ARG, model.getArg());
                    intent.putExtra(EXTRA_RESULT, false);
                    sendBroadcast(intent);
                }
                // The task is removed before the size check, so the last task to finish is the one
                // that stops the service.
                downLoadMap.remove(model.getTaskUrl());
                if (downLoadMap.size() == 0) {
                    stopSelf();
                }
                break;
            case DOWN_LOAD_PROGRESS_UPDATE:
                if (model.getNeedShowNotification()) {
                    showDownloadNotification(model.getNotificationId(), model.getTaskName() + "正在下载中", model.getTotalSize(), model.getDownloadSize(), false);
                }
                if (model.getNeedBroadcast()) {
                    Intent intent = new Intent(ACTION_PROGRESS);
                    intent.putExtra(EXTRA_ARG, model.getArg());
                    intent.putExtra(EXTRA_TOTAL_SIZE, model.getTotalSize());
                    intent.putExtra(EXTRA_CUR_DOWNLOAD_SIZE, model.getDownloadSize());
                    sendBroadcast(intent);
                }
                break;
            case DOWN_LOAD_FINISHED:
                if (model.getNeedShowNotification()) {
                    // On success the progress notification is removed; installation and the
                    // broadcast follow.
                    notificationManager.cancel(model.getNotificationId());
                }

                if (model.getNeedInstall()) {
                    installApk(model.getFileName());
                }
                if (model.getNeedBroadcast()) {
                    Intent intent = new Intent(ACTION_FINISH);
                    intent.putExtra(EXTRA_ARG, model.getArg());
                    intent.putExtra(EXTRA_RESULT, true);
                    sendBroadcast(intent);
                }
                downLoadMap.remove(model.getTaskUrl());
                if (downLoadMap.size() == 0) {
                    stopSelf();
                }
                break;

            default:
                break;
            }
        }
    };


    protected ResourceExchange res;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        instance = this;
        // Notification layout, string and icon ids are looked up by name through res.
        res = ResourceExchange.instance(this);
        downLoadMap = new HashMap<String, DownloadTaskModel>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DownloadTaskModel model = (DownloadTaskModel)intent.getSerializableExtra(EXTRA_PARAM);
            if (model != null) {
                String taskUrl = model.getTaskUrl();
                if (taskUrl != null && taskUrl.length() > 0) {
                    // A repeated URL replaces the map entry and still starts another thread.
                    downLoadMap.put(model.getTaskUrl(), model);
                    new DownloadThread(model).start();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a custom-view notification for one task and posts it under notificationId, replacing
     * any earlier one with that id. Ongoing notifications cannot be cleared by the user, while
     * final ones are cancelled when tapped.
     */
    private int showDownloadNotification(int notificationId, String title, int totalSize, int curDownloadSize, boolean canClear) {
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification();
        if (canClear) {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }
        else {
            notification.flags = Notification.FLAG_NO_CLEAR;
        }
        notification.icon = res.getdrawable("ic_launcher");
        notification.tickerText = getString(res.getstring("downloading"));
        notification.contentView = new RemoteViews(getPackageName(), res.getlayout("iqiyoo_down_progress_view"));
        notification.contentIntent = pendingintent;
        notification.contentView.setTextViewText(res.getid("content_view_text1"), title);
        if (totalSize > 0) {
            // The product is computed as a long to avoid int overflow: 512,000 of 2,048,000 bytes
            // gives 51,200,000 / 2,048,000 = 25.
            int downloadPrecent = (int) ((long) curDownloadSize * 100 / totalSize);
            notification.contentView.setTextViewText(res.getid("content_view_text2"), downloadPrecent + "%");
            notification.contentView.setProgressBar(res.getid("content_view_progress"), 100, downloadPrecent, false);
        }
        else {
            // With no known size, the text shows the kilobytes received (5120 bytes appear as 5K)
            // and the bar is drawn full.
            notification.contentView.setTextViewText(res.getid("content_view_text2"), curDownloadSize/1024 + "K/未知大小");
            notification.contentView.setProgressBar(res.getid("content_view_progress"), 100, 100, false);
        }
        notificationManager.notify(notificationId, notification);
        return notificationId;
    }

    /**
     * Runs on a worker thread and streams the URL body into fileName.tmp, posting progress as it
     * reads. The temp file is renamed to fileName only if at least one byte arrived and no
     * exception occurred; otherwise it is deleted. The finally block sends the final message in
     * every case.
     */
    private void downloadFile(DownloadTaskModel model) {
        // Starts as ERROR so that any exception before the end of the loop reports failure.
        int msgFlag = DOWN_LOAD_ERROR;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(model.getTaskUrl());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            model.setTotalSize(conn.getContentLength());
            is = conn.getInputStream();
            fos = new FileOutputStream(new File(model.getFileName() + ".tmp"));
            byte buf[] = new byte[1024];
            int len = 0;
            int flag = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                model.increaseDownloadSize(len);
                // flag counts reads, so progress goes out on reads 0, 270, 540 and so on; with a
                // 1024-byte buffer that is at most 276,480 bytes between updates.
                if (flag % 270 == 0) {
                    Message msg = new Message();
                    msg.obj = model;
                    msg.what = DOWN_LOAD_PROGRESS_UPDATE;
                    handler.sendMessage(msg);
                }
                flag++;
            }
            // An empty body counts as a failure.
            if (model.getDownloadSize() > 0) {
                msgFlag = DOWN_LOAD_FINISHED;
            }
            else {
                msgFlag = DOWN_LOAD_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    // The streams are closed before the rename, so the file is completely written
                    // when it takes its final name.
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File fileObj = new File(model.getFileName() + ".tmp");
            if (msgFlag == DOWN_LOAD_FINISHED) {
                fileObj.renameTo(new File(model.getFileName()));
            }
            else {
                fileObj.delete();
            }
            Message msg = new Message();
            msg.obj = model;
            msg.what = msgFlag;
            handler.sendMessage(msg);
        }
    }

    /**
     * Hands the downloaded file to the system package installer; NEW_TASK is needed because the
     * activity is started from a service context.
     */
    private void installApk(String apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Clearing the statics makes isDownloading return false for every URL once the service is
        // gone.
        instance = null;
        downLoadMap = null;
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
