/*
 * Shows an array of BMenuItem entries as rows with a name and icon, reusing inflated rows through
 * a ViewHolder kept in each view's tag. updateData swaps in a new array and notifies the list, and
 * a null array counts as empty.
 */
package com.dormerel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.android.pojo.BMenuItem;
import com.evtetro.novel.R;

public class MenuAdapter extends BaseAdapter {
	LayoutInflater inflater;
	BMenuItem[] objects;

	public MenuAdapter(Context context, BMenuItem[] objects) {
		this.inflater = LayoutInflater.from(context);
		this.objects = objects;
	}

	public void updateData(BMenuItem[] objects) {
		this.objects = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return objects != null ? objects.length : 0;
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
			convertView = inflater.inflate(R.layout.menu_item, null);
			holder.menuItemName = (TextView) convertView.findViewById(R.id.menu_name_text);
			holder.menuItemIcon = (ImageView) convertView.findViewById(R.id.menu_icon_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null entry is skipped, so the row keeps whatever a recycled view last showed, and
		// holder.item keeps the earlier item.
		BMenuItem bMenuitem = objects[position];
		if (bMenuitem != null) {
			holder.menuItemName.setText(bMenuitem.name);
			holder.menuItemIcon.setImageResource(bMenuitem.iconID);
			holder.item = bMenuitem;
		}
		return convertView;
	}

	public class ViewHolder {
		TextView menuItemName;
		ImageView menuItemIcon;
		/**
		 * Public so code holding a row view can read the shown menu item from its tag.
		 */
		public BMenuItem item;
	}
}
