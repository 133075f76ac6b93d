package com.dormerel.android.pojo;

/**
 * 应用设置，各组设置由 MbookReaderApplication 从 SharedPreferences 读出后缓存。
 */
public class Settings {

	/** 系统设置 */
	public static class SysSetting {
		public boolean versionUpdateChecking;
		public boolean enchiridion;
		public boolean check_in;
		public boolean welcomeAnimation;
		public boolean init_data;
		public boolean msg_push;
		public String appsEncryptPasswd;
	}

	/** 在线数据的更新时间 */
	public static class OnlineSetting {
		public long updateNoticeListTime;
		public long updateMonthlyListTime;
		public long updateSortTime;
		public long updateRecommendTime;
		public long updateHotkeyTime;
		public long updateAchievementTime;
		public String last_notice_time;
		public String HotKeyword;
	}

	/** 书架设置 */
	public static class BookshelfSetting {
		public boolean bookCoverLoading;
		/** 排序列：author、book_name、create_time、last_read_time */
		public String sequenceMode;
		/** 1 书架，2 列表，3 分类 */
		public int styleMode;
	}

	/** 阅读设置 */
	public static class ReadingSetting {
		public boolean turnReadingPageEffect;
		public boolean isNightMode;
		public boolean showReadingGuide;
		public boolean currentNeedShowReadingGuide;
		public boolean lockScreenBright;
		public int textSize;
		public int colorSchemeIndex;
		public int autoScrollSpeed;
		public int autoScrollSpeedPixels;
		public int screenOrientaion;
		public int chapterPreloadQuantify;
		public int lineSpacing;
		public int paragraphSpacing;
		public float brightness;
		public String customizeFontName;
		public String cmreadCookies;
		public String unicomCookies;
	}

	/** 会员设置 */
	public static class MemberSetting {
		public boolean isAutoSignIn;
		public String saveMemberName;
		public String saveMemberPasswd;
	}
}
