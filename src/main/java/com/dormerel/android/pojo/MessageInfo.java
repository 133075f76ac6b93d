package com.dormerel.android.pojo;

/**
 * 消息公告。
 */
public class MessageInfo {
	public boolean msflag;
	public String msMsg;
}
