package com.dormerel.android.reader;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormerel.android.pojo.Settings.BookshelfSetting;
import com.dormerel.android.pojo.Settings.ReadingSetting;
import com.dormerel.android.pojo.Settings.SysSetting;
import com.evtetro.novel.R;

/**
 * 高级设置：写入设置并同步更新应用中缓存的设置对象，使修改立即生效。
 */
public class SettingActivity extends BaseActivity {
	/** 可选字体（Typeface 字体族名，空串为系统默认） */
	static final String[] FONT_NAMES = { "", "sans-serif", "serif", "monospace" };
	static final String[] FONT_LABELS = { "系统默认", "无衬线", "衬线", "等宽" };

	MbookReaderApplication mApp;
	SysSetting sysSetting;
	BookshelfSetting bookshelfSetting;
	ReadingSetting readingSetting;
	ViewGroup lotAppsSetting;
	ViewGroup lotReadSetting;
	Button btnCurrentFontName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_settings);
		mApp = getMBookApplication();
		sysSetting = mApp.getSysSetting();
		bookshelfSetting = mApp.getBookshelfSetting();
		readingSetting = mApp.getReadingSetting();
		lotAppsSetting = (ViewGroup) findViewById(R.id.lotAppsSetting);
		lotReadSetting = (ViewGroup) findViewById(R.id.lotReadSetting);

		addToggleItem(lotAppsSetting, "自动检查新版本", "versionChecking", sysSetting.versionUpdateChecking);
		addToggleItem(lotAppsSetting, "新手指导", "enchiridion", sysSetting.enchiridion);
		addToggleItem(lotAppsSetting, "签到提醒", "check_in", sysSetting.check_in);
		addToggleItem(lotAppsSetting, "启动欢迎动画", "welcome_animation", sysSetting.welcomeAnimation);
		addToggleItem(lotAppsSetting, "消息公告", "msg_push", sysSetting.msg_push);
		addToggleItem(lotAppsSetting, "书架显示封面", "bookshelfLoadCover", bookshelfSetting.bookCoverLoading);

		addToggleItem(lotReadSetting, "翻页动画", "turnReadingPageEffect", readingSetting.turnReadingPageEffect);
		addChoiceItem(lotReadSetting, "章节预加载数", "chapterPreloadQuantify", new int[] { 0, 5, 10, 20 });
		int line = getResources().getDimensionPixelSize(R.dimen.reading_board_line_spacing);
		addChoiceItem(lotReadSetting, "行间距", "lineSpacing", new int[] { line / 2, line, line * 2 });
		int paragraph = getResources().getDimensionPixelSize(R.dimen.reading_board_paragraph_spacing);
		addChoiceItem(lotReadSetting, "段间距", "paragraphSpacing", new int[] { paragraph / 2, paragraph, paragraph * 2 });

		btnCurrentFontName = (Button) findViewById(R.id.btnCurrentFontName);
		btnCurrentFontName.setText(FONT_LABELS[fontIndex()]);
		btnCurrentFontName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int next = (fontIndex() + 1) % FONT_NAMES.length;
				readingSetting.customizeFontName = FONT_NAMES[next];
				mApp.putStringSetting("customize_font_name", FONT_NAMES[next]);
				btnCurrentFontName.setText(FONT_LABELS[next]);
			}
		});
	}

	private int fontIndex() {
		for (int i = 0; i < FONT_NAMES.length; i++) {
			if (FONT_NAMES[i].equals(readingSetting.customizeFontName)) {
				return i;
			}
		}
		return 0;
	}

	private View addItem(ViewGroup parent, String name) {
		View item = getLayoutInflater().inflate(R.layout.menu_settings_item, parent, false);
		((TextView) item.findViewWithTag("itemName")).setText(name);
		parent.addView(item);
		return item;
	}

	private void addToggleItem(ViewGroup parent, String name, final String key, boolean value) {
		View item = addItem(parent, name);
		final ToggleButton toggle = (ToggleButton) item.findViewById(R.id.btnToggle);
		toggle.setChecked(value);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle.setChecked(!toggle.isChecked());
				putBooleanSetting(key, toggle.isChecked());
			}
		});
	}

	/** 每点一次切换到下一个可选值 */
	private void addChoiceItem(ViewGroup parent, String name, final String key, final int[] values) {
		View item = addItem(parent, name);
		item.findViewById(R.id.btnToggle).setVisibility(View.GONE);
		final TextView valueView = (TextView) item.findViewWithTag("itemValue");
		valueView.setVisibility(View.VISIBLE);
		valueView.setText(String.valueOf(getIntSetting(key)));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = 0;
				for (int i = 0; i < values.length; i++) {
					if (values[i] == getIntSetting(key)) {
						index = (i + 1) % values.length;
					}
				}
				putIntSetting(key, values[index]);
				valueView.setText(String.valueOf(values[index]));
			}
		});
	}

	private int getIntSetting(String key) {
		if ("chapterPreloadQuantify".equals(key)) {
			return readingSetting.chapterPreloadQuantify;
		} else if ("lineSpacing".equals(key)) {
			return readingSetting.lineSpacing;
		}
		return readingSetting.paragraphSpacing;
	}

	private void putIntSetting(String key, int value) {
		mApp.putIntSetting(key, value);
		if ("chapterPreloadQuantify".equals(key)) {
			readingSetting.chapterPreloadQuantify = value;
		} else if ("lineSpacing".equals(key)) {
			readingSetting.lineSpacing = value;
		} else {
			readingSetting.paragraphSpacing = value;
		}
	}

	private void putBooleanSetting(String key, boolean value) {
		mApp.putBooleanSetting(key, value);
		if ("versionChecking".equals(key)) {
			sysSetting.versionUpdateChecking = value;
		} else if ("enchiridion".equals(key)) {
			sysSetting.enchiridion = value;
		} else if ("check_in".equals(key)) {
			sysSetting.check_in = value;
		} else if ("welcome_animation".equals(key)) {
			sysSetting.welcomeAnimation = value;
		} else if ("msg_push".equals(key)) {
			sysSetting.msg_push = value;
		} else if ("bookshelfLoadCover".equals(key)) {
			bookshelfSetting.bookCoverLoading = value;
			mApp.sendBookShelfRefreshMessage();
		} else if ("turnReadingPageEffect".equals(key)) {
			readingSetting.turnReadingPageEffect = value;
		}
	}
}
