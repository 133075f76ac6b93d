package com.dormerel.android.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.evtetro.novel.R;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 静默升级：把本机版本POST给升级服务器；服务器答复的版本较新时，用 DownloadManager 下载安装包到
 * getDownloadUrl 的位置，下载完成后由首页安装。
 */
public class UpdateCp {

	/** 升级安装包的本地路径 */
	public static String getDownloadUrl(Context context) {
		return Paths.getDownloadingDirectory() + "/" + context.getPackageName() + ".apk";
	}

	/** 升级请求的参数：包名、版本号、版本名和渠道id */
	public static Map<String, String> getPostgrame(Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("package", context.getPackageName());
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("versionCode", String.valueOf(info.versionCode));
			params.put("versionName", info.versionName);
		} catch (Exception e) {
			params.put("versionCode", "0");
		}
		params.put("pkg_id", context.getString(R.string.pkg_id));
		return params;
	}

	/**
	 * 以表单POST参数，返回服务器的答复，失败时返回null。答复为JSON，与 api.aspx?action=update 一样用
	 * {"version": 版本号, "downUrl": 安装包地址}；version 大于本机版本时开始下载。
	 */
	public static String postRequest(String url, Map<String, String> params, Context context) {
		HttpURLConnection con = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String result = new String(FileUtil.readAll(con.getInputStream()), "UTF-8");

			JSONObject json = new JSONObject(result);
			int newVersion = json.optInt("version", 0);
			String apkUrl = json.optString("downUrl", "");
			if (newVersion > StringUtil.getIntValue(params.get("versionCode")) && apkUrl.length() > 0) {
				File target = new File(getDownloadUrl(context));
				target.delete();
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
				request.setDestinationUri(Uri.fromFile(target));
				dm.enqueue(request);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
