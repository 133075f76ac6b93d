package com.welrivio.sdk.data;

import java.io.Serializable;

/**
 * 批量下载的起止章节：章节 id、章节名、在目录中的位置（从 0 开始）
 */
public class DownLoadBatchModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cid;
	private String name;
	private int index;

	public DownLoadBatchModel(String cid, String name, int index) {
		this.cid = cid;
		this.name = name;
		this.index = index;
	}

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}
}
