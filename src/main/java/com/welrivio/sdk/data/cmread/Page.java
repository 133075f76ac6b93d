package com.welrivio.sdk.data.cmread;

import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.Http;

/**
 * 网页的基类：从网络（或本地）取得内容后解析
 */
public abstract class Page implements OnHttpRequestResult {
	protected String url;
	protected String content;
	protected boolean loading;

	public Page(String url, int type) {
		this.url = url;
		this.content = null;
		this.loading = false;
	}

	/** 异步请求 url，结果回到 onHttpRequestResult */
	public boolean loadFromHttp() {
		Http.httpRequestAsyn(url, this);
		loading = true;
		return true;
	}

	public abstract boolean isLogin();

	protected abstract void parse();

	protected abstract boolean validity();

	public abstract void writeToFile();

	protected abstract boolean LoadFromLocal();

	public abstract void onHttpRequestResult(String content);
}
