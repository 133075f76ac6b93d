/*
 * Feeds a spinner of book sort categories whose first entry is a synthetic category with id 0.
 * After it come the categories passed in or, after update, those from MbookAppDAO.getAllBookSort.
 * getPosition maps a sort id back to a spinner position, and each row's ViewHolder keeps the
 * BookSort it shows.
 */
package com.dormerel.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.BookSort;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.evtetro.novel.R;

import java.util.ArrayList;
import java.util.List;

public class BookcaseSortSpinnerAdapter extends BaseAdapter {

	LayoutInflater inflater;
	HomeScreenActivity ac;
	MbookReaderApplication app;
	List<BookSort> data;

	public BookcaseSortSpinnerAdapter(HomeScreenActivity ac, MbookReaderApplication app, List<BookSort> mdata) {
	
		this.ac = ac;
		this.app = app;
		// The categories are copied into a fresh ArrayList after the id-0 entry, so mdata itself
		// is left unchanged; mdata must not be null for addAll.
		this.data = new ArrayList<BookSort>();
		BookSort s = new BookSort();
		s.id = 0;
		s.name = "未分类";
		data.add(s);
		data.addAll(mdata);
		this.inflater = ac.getLayoutInflater();
	}

	public void update() {
		this.data = new ArrayList<BookSort>();
		BookSort s = new BookSort();
		s.id = 0;
		s.name = "未分类";
		data.add(s);
		data.addAll(MbookAppDAO.getInstance().getAllBookSort());
		notifyDataSetChanged();
	}

	/**
	 * A linear scan returns the first matching position, and an unknown id falls back to 0, the
	 * id-0 entry. For example, ids [0, 5, 9] with sortId 9 give 2, and sortId 7 gives 0.
	 */
	public int getPosition(int sortId) {
		int positon = 0;
		for (int i = 0; i < data.size(); i++) {
			BookSort s = data.get(i);
			if (s.id == sortId) {
				positon = i;
				break;
			}
		}
		return positon;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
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
			convertView = inflater.inflate(R.layout.bookcase_type_sort_spinner_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.bookcase_type_sort_spinner_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookSort s = data.get(position);
		if (s != null) {
			holder.name.setText(s.name);
			holder.sort = s;
		}
		return convertView;
	}

	public class ViewHolder {
		TextView name;
		/**
		 * Public so code holding a row view can read the shown BookSort from its tag.
		 */
		public BookSort sort;
	}
}
