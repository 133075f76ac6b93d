package com.welrivio.sdk.chapter;

import com.welrivio.sdk.util.HtmlParser;

/**
 * 章节的基类：正文、登录、订购、充值等页面都按章节处理
 */
public abstract class Chapter {
	protected String bid;
	protected String cid;
	protected HtmlParser htmlParser;

	public Chapter() {
		bid = null;
		cid = null;
		htmlParser = null;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	/** 解析 wap 页面 */
	public abstract boolean parseWap(String html);

	/** 解析服务器返回的数据 */
	public abstract boolean parseData(String data);

	/** 解析结果是否有效 */
	public abstract boolean valid();
}
