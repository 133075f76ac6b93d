package com.dormerel.android.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerel.android.adapters.LocalFileAdapter;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.utils.LocalFileSearch;
import com.dormerel.android.view.SwitchButton;
import com.evtetro.novel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 添加本地书籍：浏览存储卡的文件夹，勾选 txt/epub/mbk 文件加入书架；按名称搜索；收藏文件夹。
 */
public class LocalSearchActivity extends BaseActivity implements View.OnClickListener {
	/** 浏览文件夹 */
	static final int TYPE_BROWSE = 1;
	/** 打开收藏的文件夹 */
	static final int TYPE_FAVORITE = 2;
	/** 搜索结果（只有文件） */
	static final int TYPE_SEARCH = 3;

	MbookReaderApplication mApp;
	MbookAppDAO mAppDao;
	ListView fileListView;
	TextView pathTextView;
	EditText keyEditText;
	SwitchButton switchBtnSearch;
	LocalFileAdapter adapter;
	File rootDir;
	File currentDir;
	boolean searching;
	volatile int searchGen;
	boolean allSelected;

	View panelContent;
	ListView favoriteList;
	TextView favoriteMsg;
	PopupWindow folderMenuWindow;
	File longClickFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_search);
		mApp = getMBookApplication();
		mAppDao = MbookAppDAO.getInstance();
		rootDir = Environment.getExternalStorageDirectory();

		fileListView = (ListView) findViewById(R.id.localFleListView);
		View header = getLayoutInflater().inflate(R.layout.local_search_rest_header, null);
		pathTextView = (TextView) header.findViewById(R.id.PathTextView);
		header.findViewById(R.id.local_search_heander_item).setOnClickListener(this);
		fileListView.addHeaderView(header, null, false);
		currentDir = rootDir;
		adapter = new LocalFileAdapter(this, listBookFiles(rootDir), TYPE_BROWSE, mAppDao);
		fileListView.setAdapter(adapter);
		pathTextView.setText(rootDir.getPath());
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocalFileAdapter.ViewHolder holder = (LocalFileAdapter.ViewHolder) view.getTag();
				if (holder.file.isDirectory()) {
					openFolder(holder.file, TYPE_BROWSE);
				} else {
					holder.viewChe.toggle();
				}
			}
		});
		fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				LocalFileAdapter.ViewHolder holder = (LocalFileAdapter.ViewHolder) view.getTag();
				if (!holder.file.isDirectory()) {
					return false;
				}
				showFolderMenu(holder.file);
				return true;
			}
		});

		keyEditText = (EditText) findViewById(R.id.localKeyEditTextView);
		switchBtnSearch = (SwitchButton) findViewById(R.id.localSwitchBtnSearch);
		switchBtnSearch.setButtons(new Bitmap[] {
				BitmapFactory.decodeResource(getResources(), R.drawable.folder_icon),
				BitmapFactory.decodeResource(getResources(), R.drawable.local_search_icon) });
		findViewById(R.id.localSearchBut).setOnClickListener(this);
		findViewById(R.id.localBookBackBut).setOnClickListener(this);
		findViewById(R.id.local_search_menu_add).setOnClickListener(this);
		findViewById(R.id.local_search_menu_scan).setOnClickListener(this);
		findViewById(R.id.local_search_menu_selected).setOnClickListener(this);

		panelContent = findViewById(R.id.panelContent);
		favoriteList = (ListView) findViewById(R.id.favorite_folder_list);
		favoriteMsg = (TextView) findViewById(R.id.favorite_folder_msg);
		findViewById(R.id.panelHandle).setOnClickListener(this);
		favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				panelContent.setVisibility(View.GONE);
				openFolder(new File((String) parent.getItemAtPosition(position)), TYPE_FAVORITE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.local_search_heander_item:
			if (searching) {
				openFolder(currentDir, TYPE_BROWSE);
			} else if (!currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
				openFolder(currentDir.getParentFile(), TYPE_BROWSE);
			}
			break;
		case R.id.localBookBackBut:
			finish();
			break;
		case R.id.localSearchBut:
			String key = keyEditText.getText().toString().trim();
			if (key.length() > 0) {
				search(switchBtnSearch.getCurSelectedIndex() == 0 ? currentDir : rootDir, key);
			}
			break;
		case R.id.local_search_menu_scan:
			search(rootDir, "");
			break;
		case R.id.local_search_menu_selected:
			allSelected = !allSelected;
			adapter.allSelected(allSelected);
			break;
		case R.id.local_search_menu_add:
			adapter.saveAdapterChange();
			mApp.sendBookShelfRefreshMessage();
			mApp.showToastMsg("书架已更新");
			finish();
			break;
		case R.id.panelHandle:
			if (panelContent.getVisibility() == View.VISIBLE) {
				panelContent.setVisibility(View.GONE);
			} else {
				List<String> folders = mAppDao.getAllFavoriteFolder();
				favoriteList.setAdapter(new ArrayAdapter<String>(this, R.layout.favorite_folder_list_item, R.id.favorite_name, folders));
				favoriteMsg.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
				panelContent.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.add_favorite:
			mAppDao.addFavoriteFolder(longClickFolder.getPath());
			folderMenuWindow.dismiss();
			adapter.notifyDataSetChanged();
			break;
		case R.id.del_favorite:
			mAppDao.delFavoriteFolder(longClickFolder.getPath());
			folderMenuWindow.dismiss();
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && (searching || !currentDir.equals(rootDir))) {
			onClick(findViewById(R.id.local_search_heander_item));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void openFolder(File folder, int type) {
		searching = false;
		currentDir = folder;
		pathTextView.setText(folder.getPath());
		adapter.setmData(listBookFiles(folder), type);
		fileListView.setSelection(0);
	}

	/**
	 * 在 dir 下（含子文件夹）查找名称含 key 的书籍文件，结果逐个加入列表。
	 */
	void search(final File dir, final String key) {
		searching = true;
		pathTextView.setText("搜索结果：" + (key.length() > 0 ? key : dir.getPath()));
		adapter.setmData(new ArrayList<File>(), TYPE_SEARCH);
		final int gen = ++searchGen;
		mApp.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				searchIn(dir, key.toLowerCase(), gen);
			}
		});
	}

	private void searchIn(File dir, String key, final int gen) {
		for (final File f : listBookFiles(dir)) {
			if (gen != searchGen) {
				return;
			}
			if (f.isDirectory()) {
				searchIn(f, key, gen);
			} else if (f.getName().toLowerCase().contains(key)) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (searching && gen == searchGen) {
							adapter.addmData(f);
						}
					}
				});
			}
		}
	}

	private void showFolderMenu(File folder) {
		longClickFolder = folder;
		if (folderMenuWindow == null) {
			View menu = getLayoutInflater().inflate(R.layout.local_file_long_click_menu, null);
			menu.findViewById(R.id.add_favorite).setOnClickListener(this);
			menu.findViewById(R.id.del_favorite).setOnClickListener(this);
			folderMenuWindow = new PopupWindow(menu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			folderMenuWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		boolean favorite = mAppDao.checkingFavoriteFolder(folder.getPath());
		View menu = folderMenuWindow.getContentView();
		menu.findViewById(R.id.add_favorite).setVisibility(favorite ? View.GONE : View.VISIBLE);
		menu.findViewById(R.id.del_favorite).setVisibility(favorite ? View.VISIBLE : View.GONE);
		folderMenuWindow.showAtLocation(fileListView, Gravity.CENTER, 0, 0);
	}

	/**
	 * 文件夹（不含隐藏的）在前，其后是书籍文件，各按名称排序。
	 */
	static List<File> listBookFiles(File dir) {
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null) {
			return list;
		}
		for (File f : files) {
			if ((f.isDirectory() && !f.isHidden()) || LocalFileSearch.isBookFile(f)) {
				list.add(f);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return list;
	}
}
