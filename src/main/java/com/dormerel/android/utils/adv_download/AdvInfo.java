/*
 * Plain data holder for one advertised item: a name, a message, a picture path and a URL. Each is
 * stored and read through its own getter and setter with no checks, so any of them may be null.
 */
package com.dormerel.android.utils.adv_download;

public class AdvInfo {
	private String nameString;
	private String messString;
	private String picPathString;
	private String urlString;
	public String getNameString() {
		return nameString;
	}
	public void setNameString(String nameString) {
		this.nameString = nameString;
	}
	public String getMessString() {
		return messString;
	}
	public void setMessString(String messString) {
		this.messString = messString;
	}
	public String getPicPathString() {
		return picPathString;
	}
	public void setPicPathString(String picPathString) {
		this.picPathString = picPathString;
	}
	public String getUrlString() {
		return urlString;
	}
	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}
	
}
