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

import java.util.List;

/**
 * 分类列表（按分类查看书架）。每行的 tag 为 ViewHolder，带着该行的分类。
 */
public class BookcaseSortAdapter extends BaseAdapter {

	LayoutInflater inflater;
	HomeScreenActivity ac;
	MbookReaderApplication app;
	List<BookSort> data;

	public BookcaseSortAdapter(HomeScreenActivity ac, MbookReaderApplication app, List<BookSort> data) {
		this.ac = ac;
		this.app = app;
		this.data = data;
		this.inflater = ac.getLayoutInflater();
	}

	public void update() {
		this.data = MbookAppDAO.getInstance().getAllBookSort();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public BookSort getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.bookcase_type_sort_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.bookcase_type_sort_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookSort s = data.get(position);
		holder.name.setText(s.name);
		holder.sort = s;
		return convertView;
	}

	public class ViewHolder {
		public BookSort sort;
		public TextView name;
	}
}
