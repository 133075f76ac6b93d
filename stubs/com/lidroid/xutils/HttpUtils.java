/*
 * Small working replacement for the HTTP library's HttpUtils (outside code that can't be had
 * here), with only the member the app calls: download(...) fetches a URL into a file over
 * HttpURLConnection on a background thread and reports to the RequestCallBack on the main looper.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url to target. autoResume: an existing partial file is continued with a Range
	 * request (restarted when the server answers the whole file). autoRename: the file is renamed
	 * to the name in the answer's Content-Disposition header, if there is one.
	 */
	public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
			final RequestCallBack<File> callBack) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		Thread t = new Thread("HttpUtils-download") {
			@Override
			public void run() {
				try {
					final File file = fetch(url, new File(target), autoResume, autoRename, callBack);
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<File>(200, file));
						}
					});
				} catch (final HttpException e) {
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private File fetch(String url, File file, boolean autoResume, boolean autoRename, final RequestCallBack<File> callBack)
			throws HttpException {
		HttpURLConnection con = null;
		try {
			long existing = autoResume && file.isFile() ? file.length() : 0;
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			if (existing > 0) {
				con.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			int status = con.getResponseCode();
			if (status == 416 && existing > 0) {
				return file; // the partial file is already complete
			}
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
				throw new HttpException(status, con.getResponseMessage());
			}
			boolean append = status == HttpURLConnection.HTTP_PARTIAL;
			long current = append ? existing : 0;
			long length = con.getContentLengthLong();
			final long total = length < 0 ? -1 : length + current;
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buf = new byte[8192];
				int n;
				long lastReport = 0;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					if (total > 0 && (now - lastReport > 300 || current == total)) {
						lastReport = now;
						final long done = current;
						MAIN.post(new Runnable() {
							@Override
							public void run() {
								callBack.onLoading(total, done, false);
							}
						});
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (total > 0 && current < total) {
				throw new HttpException(0, "incomplete download: " + current + "/" + total);
			}
			String disposition = con.getHeaderField("Content-Disposition");
			if (autoRename && disposition != null && disposition.contains("filename=")) {
				String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
				name = new File(name).getName();
				if (name.length() > 0) {
					File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
					if (file.renameTo(renamed)) {
						return renamed;
					}
				}
			}
			return file;
		} catch (IOException e) {
			throw new HttpException(e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
