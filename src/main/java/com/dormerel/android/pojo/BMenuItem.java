package com.dormerel.android.pojo;

/**
 * 主菜单的一项：图标、名称和点击事件。
 */
public class BMenuItem {
	public int iconID;
	public String name;
	private ClickEvent clickEvent;

	public BMenuItem(int iconID, String name, ClickEvent clickEvent) {
		this.iconID = iconID;
		this.name = name;
		this.clickEvent = clickEvent;
	}

	public void onClick() {
		if (clickEvent != null) {
			clickEvent.onClick();
		}
	}

	/** 菜单项点击事件 */
	public interface ClickEvent {
		public void onClick();
	}
}
