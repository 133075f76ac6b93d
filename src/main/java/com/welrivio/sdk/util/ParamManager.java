/*
 * Collects ServerParam objects under keys and exchanges them with the server in one POST. Each
 * registered param's client value goes out under its key, and the reply is split back into
 * sections, one per key. Registration must come before loadFromServer, which sends only once per
 * instance; destroy drops the instance so that a new one can send again.
 */
package com.welrivio.sdk.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.interf.ServerParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 参数管理：从服务器端更新的各种参数，注册到这里
 */
public class ParamManager 
{
	private static final String TAG = "ParamManager";
	private static final String DIVIDER = "paramdivider";
	
	private static ParamManager _instance = null;
	
	private boolean isInited = false;
	private Map<String, ServerParam> map;
	
	public static ParamManager instance()
	{
		if (_instance == null)
		{
			_instance = new ParamManager();
		}
		
		return _instance;
	}
	
	public static void destroy()
	{
		_instance = null;
	}
	
	private ParamManager()
	{
		map = new HashMap<String, ServerParam>();
	}
	
	public void register(String key, ServerParam param)
	{
		// The first registration for a key wins; later ones are ignored.
		if (!map.containsKey(key))
			map.put(key, param);
	}
	
	public void loadFromServer()
	{
		if (isInited)
		{
			Log.i(TAG, "loadFromServer() isInited true");
			return;
		}
		
		// Set before the request is sent, so a second call returns early even if this request
		// fails.
		isInited = true;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Set<String> keys = map.keySet();
		Iterator<String> ite = keys.iterator();
		while (ite.hasNext())
		{
			String key = ite.next();
			ServerParam param = map.get(key);
			String content = param.getClientParam();
			NameValuePair p = new BasicNameValuePair(key, content);
			params.add(p);
		}
		Http.httpPostAsyn(new OnHttpRequestResult() {
			
			@Override
			public void onHttpRequestResult(String result) {
				if (!TextUtils.isEmpty(result))
				{
					processParamsFromServer(result);
				}
			}
		}, "http://wap.service.example/ebook/clients/get_all_params", params);
	}
	
	private void processParamsFromServer(String result)
	{
		if (!TextUtils.isEmpty(result))
		{
			// Each section is its key, a newline, then the body handed to that param; for example,
			// "a\nx" + DIVIDER + "b\ny" passes x to a's parseResult and y to b's. Sections without
			// a newline or with an unknown key are skipped.
			String[] arr = result.split(DIVIDER);
			for (int i=0; i<arr.length; ++i)
			{
				int indexFind = arr[i].indexOf("\n");
				if (indexFind != -1)
				{
					String key = arr[i].substring(0, indexFind);
					ServerParam param = map.get(key);
					if (param != null)
						param.parseResult(arr[i].substring(indexFind + 1));
				}
			}
		}
	}
	
	private class LoadTask extends AsyncTask<List<NameValuePair>, Void, String>
	{

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			return Http.httpPost("http://wap.service.example/ebook/clients/get_all_params", params[0]);
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if (!TextUtils.isEmpty(result))
				processParamsFromServer(result);
		}
	}
}
