/*
 * Holds fixed string constants for other code to read: one publisher ID, and one PPID for each
 * screen, from the home and splash pages to online search and download management.
 */
package com.dormerel.android.admod;

/**
 * Every member is a public static final String set to a literal, so each is a compile-time
 * constant copied into the code that uses it; changing a value means recompiling that code too.
 */
public class AdmodUtil {
	
	/**
	 * 发布者ID
	 */
	public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";

	/**首页*/
	public static final String MAIN_PPID = "YOUR_MAIN_PPID";
	
	/**热门分类*/
	public static final String HOT_FENLEI_PPID = "YOUR_HOT_FENLEI_PPID";
	
	/**正版专辑*/
	public static final String ALBUM_PPID = "YOUR_ALBUM_PPID";
	
	/**最新热门*/
	public static final String NEW_HOT_PPID = "YOUR_NEW_HOT_PPID";
	
	/**阳光专辑页面*/
	public static final String SUN_ALBUM_PPID = "YOUR_SUN_ALBUM_PPID";
	
	/**在线搜索*/
	public static final String ONLINE_SEARCH_PPID = "YOUR_ONLINE_SEARCH_PPID";
	
	/**下载管理页面*/
	public static final String DOWNLOAD_PPID = "YOUR_DOWNLOAD_PPID";
	
	/**启动页面*/
	public static final String SPLASH_PPID = "YOUR_SPLASH_PPID";
}
