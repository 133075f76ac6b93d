package com.welrivio.sdk.data;

import android.content.Context;
import android.content.res.Resources;

/**
 * 按名字在宿主程序的包里查找资源 id（SDK 代码不直接引用 R）
 */
public class ResourceExchange {
	private static ResourceExchange _instance = null;

	private Context context;
	private Resources resources;
	private String packageName;

	public static ResourceExchange instance(Context context) {
		if (_instance == null) {
			_instance = new ResourceExchange(context);
		}
		return _instance;
	}

	private ResourceExchange(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.resources = this.context.getResources();
		this.packageName = this.context.getPackageName();
	}

	private int get(String name, String type) {
		return resources.getIdentifier(name, type, packageName);
	}

	public int getid(String name) {
		return get(name, "id");
	}

	public int getlayout(String name) {
		return get(name, "layout");
	}

	public int getstring(String name) {
		return get(name, "string");
	}

	public int getdrawable(String name) {
		return get(name, "drawable");
	}

	public int getcolor(String name) {
		return get(name, "color");
	}

	public int getxml(String name) {
		return get(name, "xml");
	}

	public int getstyle(String name) {
		return get(name, "style");
	}
}
