/*
 * Lists local files and folders so the user can tick files to put on the shelf. Each checkbox
 * starts ticked when MbookAppDAO already has a Bookcase for that path, and user toggles wait in
 * changelist, keyed by File. saveAdapterChange then adds ticked files to the shelf and removes
 * unticked ones. Folder rows show counts that countFolders reads from LocalFileSearch into arrays
 * parallel to mData, so mData, checkBoxesStatus and those arrays are rebuilt together when the
 * list is replaced.
 */
package com.dormerel.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.MbookReaderApplication;
import com.dormerel.android.utils.FileUtil;
import com.dormerel.android.utils.LocalFileSearch;
import com.evtetro.novel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LocalFileAdapter extends BaseAdapter {

	List<File> mData;
	/**
	 * Tick state by position, kept the same length as mData.
	 */
	public List<Boolean> checkBoxesStatus;
	/**
	 * Pending edits not yet written to the shelf; in getView an entry here overrides
	 * checkBoxesStatus.
	 */
	public HashMap<File, Boolean> changelist;
	/**
	 * Per-position folder and book counts, filled by setmData for every list type; getView reads
	 * them for every directory row.
	 */
	public int[] howManyDirectorys;
	public int[] howManyBooks;
	LayoutInflater inflater;
	int type;
	Context context;
	MbookAppDAO mAppDao;

	public LocalFileAdapter(Context context, List<File> data, int type, MbookAppDAO mAppDao) {
		this.mData = data;
		this.inflater = LayoutInflater.from(context);
		this.type = type;
		this.context = context;
		this.mAppDao = mAppDao;
		this.changelist = new HashMap<>();
		// setmData assigns mData again and builds the tick states and folder counts that getView
		// depends on.
		setmData(data, type);
	}

	/**
	 * Unlike setmData, this discards pending changes.
	 */
	public void updateAdapter(List<File> data) {
		this.mData = data;
		this.checkBoxesStatus = new ArrayList<Boolean>(getCount());
		this.changelist = new HashMap<>();
		for (int i = 0; i < mData.size(); i++) {
			Bookcase bookcase = mAppDao.getBookcaseByPath(mData.get(i).getPath());
			if (bookcase != null) {
				checkBoxesStatus.add(true);
			} else {
				checkBoxesStatus.add(false);
			}
		}
		countFolders();
		notifyDataSetChanged();
	}

	/**
	 * Sets every row to checked but records only files in changelist and returns their number; for
	 * example, 2 folders and 3 files return 3. Folders still get a status so positions stay
	 * aligned with mData.
	 */
	public int allSelected(boolean checked) {
		int num = 0;
		this.checkBoxesStatus = new ArrayList<Boolean>(getCount());
		for (int i = 0; i < mData.size(); i++) {
			if (!(mData.get(i).isDirectory())) {
				changelist.put(mData.get(i), checked);
				num++;
			}
			this.checkBoxesStatus.add(checked);
		}
		notifyDataSetChanged();
		return num;
	}

	public void saveAdapterChange() {
		Set<File> keys = changelist.keySet();
		int num = 0;
		for (File key : keys) {
			boolean isChecked = changelist.get(key);
			if (isChecked) {
				String name = key.getName();
				// Strips the last extension only when a dot follows the first character, so
				// book.part1.txt becomes book.part1 and a name starting with a dot is kept whole.
				if (name.indexOf(".") > 0) {
					name = name.substring(0, name.lastIndexOf("."));
				}
				Log.i("路径:", key.getPath());
				// Paths already on the shelf are skipped, so num counts only new additions.
				if (!mAppDao.bookcaseExists(key.getPath())) {
					int sourceType = 0;
					// Any name containing .mbk, in any letter case, gets sourceType 4.
					if (key.getName().toLowerCase().indexOf(".mbk") > -1) {
						sourceType = 4;
					}
					mAppDao.addBookcase(new Bookcase(key.getPath(), 0, name, "佚名", sourceType));
					num++;
				}
			} else {
				// Unticked entries are deleted by path whether or not they were on the shelf.
				mAppDao.delBookcaseByFilePath(key.getPath());
			}
		}

		if (num > 0) {
			((MbookReaderApplication) context.getApplicationContext()).appendIntSetting("storedBookAmount", num);

		}
		// Pending edits are cleared, while checkBoxesStatus keeps the saved state for the rows
		// still shown.
		changelist = new HashMap<>();
	}

	public void setmData(List<File> data, int type) {
		this.mData = data;
		this.type = type;
		this.checkBoxesStatus = new ArrayList<Boolean>(getCount());
		for (int i = 0; i < mData.size(); i++) {
			Bookcase bookcase = mAppDao.getBookcaseByPath(mData.get(i).getPath());
			if (bookcase != null) {
				checkBoxesStatus.add(true);
			} else {
				checkBoxesStatus.add(false);
			}
		}
		countFolders();
		notifyDataSetChanged();

	}

	/** Fills the per-position folder and book counts for mData. */
	private void countFolders() {
		// howManySubfile must run first; the two getters then return the arrays it computed for
		// this list.
		LocalFileSearch.howManySubfile(mData);
		howManyDirectorys = LocalFileSearch.getHowManyDirectorys();
		howManyBooks = LocalFileSearch.getHowManyBooks();
	}

	/**
	 * Keeps changelist and the old folder counts and does not notify; addmData can then append to
	 * the fresh LinkedList.
	 */
	public void clearData() {
		mData = new LinkedList<>();
		checkBoxesStatus = new ArrayList<>();

	}

	/**
	 * Appended entries start unchecked without a shelf lookup. Folder counts are recomputed
	 * when a directory is appended.
	 */
	public void addmData(File data) {
		mData.add(data);
		checkBoxesStatus.add(false);
		if (data.isDirectory()) {
			countFolders();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.local_search_rest_list_items, null);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.viewChe = (CheckBox) convertView.findViewById(R.id.view_che);
			holder.itemTitle = (TextView) convertView.findViewById(R.id.title);
			holder.itemInfo = (TextView) convertView.findViewById(R.id.info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.fileName = mData.get(position).getName();
		holder.filePath = mData.get(position).getPath();
		holder.fileSize = mData.get(position).length();
		// Type 1 marks a file row with a checkbox, and type 0 marks a folder row with counts.
		String type = "1";
		if (mData.get(position).isDirectory()) {
			type = "0";
		}
		holder.fileType = type;
		holder.position = position;
		holder.itemTitle.setText(mData.get(position).getName());
		holder.file = mData.get(position);
		if (holder.fileType.equals("1")) {
			holder.viewChe.setVisibility(View.VISIBLE);
			String fileInfo = mData.get(position).getPath();
			// Shows the text after the last dot of the path, so /sdcard/a.txt gives txt; with no
			// dot, lastIndexOf gives -1 and the whole path is shown.
			fileInfo = fileInfo.substring(fileInfo.lastIndexOf(".") + 1, fileInfo.length());
			holder.itemInfo.setText(fileInfo + " " + FileUtil.getSizeStr(holder.fileSize));
			holder.viewChe.setId(position);
			// The stored state is set before the new listener is attached. A recycled view's old
			// listener shares this holder, whose position was just updated, so it sees no
			// difference and records nothing.
			holder.viewChe.setChecked(checkBoxesStatus.get(position));
			holder.viewChe.setOnCheckedChangeListener(new BookcaseOnCheckedChangeListener(holder));
			holder.fileIcon.setImageResource(R.drawable.book_icon);
			// A pending edit then wins over the stored state and goes through the new listener.
			Boolean change = changelist.get(mData.get(position));
			if (change != null) {
				holder.viewChe.setChecked(change);
			}
		} else {
			holder.viewChe.setVisibility(View.GONE);
			// A book count of exactly 200 shows a fixed label instead of the counts; otherwise the
			// folder count is shown only when it is above 0.
			if (howManyBooks[position] == 200) {
				holder.itemInfo.setText("大数据文件夹");
			} else {
				if (howManyDirectorys[position] > 0) {
					holder.itemInfo.setText(howManyDirectorys[position] + "个文件夹   " + howManyBooks[position] + "本书籍");
				} else {
					holder.itemInfo.setText(howManyBooks[position] + "本书籍");
				}
			}

			if (mAppDao.checkingFavoriteFolder(mData.get(position).getPath())) {
				holder.fileIcon.setImageResource(R.drawable.favorite);
			} else {
				holder.fileIcon.setImageResource(R.drawable.folder_icon);
			}
		}
		return convertView;
	}

	public final class ViewHolder {
		public ImageView fileIcon;
		public CheckBox viewChe;
		public TextView itemTitle;
		public TextView itemInfo;
		public String fileName;
		public String filePath;
		public Long fileSize;
		public String fileType;
		public File file;
		private int position;
	}

	/**
	 * Unlike the listener, this records the change even when the state is unchanged.
	 */
	public void updateCheckBoxesStatus(File file, int position, boolean isChecked) {
		checkBoxesStatus.set(position, isChecked);
		changelist.put(file, isChecked);
	}

	class BookcaseOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		ViewHolder holder;

		public BookcaseOnCheckedChangeListener(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (checkBoxesStatus.get(holder.position) != isChecked) {
				checkBoxesStatus.set(holder.position, isChecked);
				changelist.put(mData.get(holder.position), isChecked);
			}
		}

	}

}
