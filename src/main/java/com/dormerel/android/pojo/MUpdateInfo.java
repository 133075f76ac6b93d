package com.dormerel.android.pojo;

/**
 * 版本更新信息。
 */
public class MUpdateInfo {
	public String url;
	/** HTML */
	public String updateMsg;
	public float version;
}
