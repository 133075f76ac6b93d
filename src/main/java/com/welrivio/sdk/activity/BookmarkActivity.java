/*
 * Shows the saved bookmarks of one book and lets the user add one at the reading position given in
 * the launching Intent, delete rows in edit mode, or pick a row to go back to the reader. onCreate
 * builds the views first, then turns the Intent extras into a Bookmark, which holds the current
 * position and also loads and returns the list in listBookmark. The adapter reads listBookmark and
 * the editBookmark flag on every redraw, so each change ends with notifyDataSetChanged. Choosing a
 * row returns RESULT_OK with that row's cid and position and closes the screen.
 */
package com.welrivio.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.data.Bookmark;
import com.welrivio.sdk.util.DateFormatUtil;

import java.util.Date;
import java.util.List;

public class BookmarkActivity extends IqiyooActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView listviewBookmark;
	private Bookmark bookmark;
	private String cid;
	private int position;
	private Button btnEditBookmark;
	private boolean editBookmark = false;
	private List<Bookmark> listBookmark;
	private BookmarkAdapter bookmarkAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, so that setFeatureInt
		// can install the title bar layout afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_activity_bookmark"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				res.getlayout("iqiyoo_titlebar"));

		// The order matters: initViews finds the list and the button that later steps use, and
		// initBook must create bookmark before initBookmark loads from it.
		initViews();
		setListeners();
		initBook();
		initBookmark();
	}

	private void initViews() {
		btnEditBookmark = (Button) findViewById(res.getid("btn_bookcity"));
		btnEditBookmark.setText(res.getstring("edit"));
		TextView title = (TextView) findViewById(res.getid("title"));
		title.setText(res.getstring("bookmark"));
		listviewBookmark = (ListView) findViewById(res.getid("listview_bookmark"));
	}

	private void setListeners() {
		btnEditBookmark.setOnClickListener(this);
		findViewById(res.getid("add_bookmark")).setOnClickListener(this);
	}

	private void initBook() {
		Intent intent = getIntent();
		String bid = intent.getStringExtra("bid");
		cid = intent.getStringExtra("cid");
		// If the extra is missing, position defaults to 0.
		position = intent.getIntExtra("position", 0);
		String bookName = intent.getStringExtra("bookName");
		String chapterName = intent.getStringExtra("chapterName");
		bookmark = new Bookmark(bookName, cid, position, new Date(),
				chapterName, bid);
	}

	private void initBookmark() {
		bookmark.loadBookmark();
		listBookmark = bookmark.getBookmarks();
		bookmarkAdapter = new BookmarkAdapter();
		listviewBookmark.setAdapter(bookmarkAdapter);
		listviewBookmark.setOnItemClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == res.getid("add_bookmark")) {
			addBookmark();
		} else if (v.getId() == res.getid("delete_bookmark")) {
			// The delete icon carries its row index as its tag, and getView sets that tag only in
			// edit mode.
			Integer index = (Integer) v.getTag();
			deleteBookmark(index);
		} else if (v.getId() == res.getid("btn_bookcity")) {
			switchEditBookmark();
		}
	}

	private void switchEditBookmark() {
		// With an empty list, edit mode cannot be turned on, so the button does nothing.
		if (listBookmark.size() <= 0) {
			return;
		}
		editBookmark = !editBookmark;
		bookmarkAdapter.notifyDataSetChanged();
	}

	private void deleteBookmark(int position) {
		bookmark.removeBookmark(position);
		bookmarkAdapter.notifyDataSetChanged();
		Toast.makeText(this, res.getstring("delete_bookmark_success"),
				Toast.LENGTH_LONG).show();
	}

	private void addBookmark() {
		// The bookmark stores the cid and position from the Intent, and the list is fetched again
		// so the adapter shows the new entry.
		bookmark.addBookmark(cid, position);
		listBookmark = bookmark.getBookmarks();
		bookmarkAdapter.notifyDataSetChanged();
		Toast.makeText(this, getString(res.getstring("add_bookmark_success")),
				Toast.LENGTH_LONG).show();
	}

	private class BookmarkAdapter extends BaseAdapter {

		public int getCount() {
			// A null list counts as zero rows, so the list can be drawn before any load.
			return listBookmark == null ? 0 : listBookmark.size();
		}

		public Object getItem(int position) {
			return listBookmark.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			BookmarkViewHolder holder = null;

			// A row view is inflated only when none is recycled, and its children are cached in
			// the view's tag so reused rows skip findViewById.
			if (convertView == null) {
				holder = new BookmarkViewHolder();

				convertView = View
						.inflate(
								BookmarkActivity.this,
								res.getlayout("iqiyoo_activity_bookmark_listitem"),
								null);

				holder.name = (TextView) convertView.findViewById(res
						.getid("name"));
				holder.date = (TextView) convertView.findViewById(res
						.getid("date"));
				holder.delete = (ImageView) convertView.findViewById(res.getid("delete_bookmark"));
				convertView.setTag(holder);
			} else {
				holder = (BookmarkViewHolder) convertView.getTag();
			}

			Bookmark bookmark = listBookmark.get(position);

			holder.name.setText(bookmark.getChapterName());
			holder.date.setText(DateFormatUtil.format(
					"yyyy-MM-dd kk:mm:ss", bookmark.getDate()));
			// The tag is set again on every bind, because a recycled icon may still hold another
			// row's index.
			if (editBookmark == true) {
				holder.delete.setTag(position);
				holder.delete.setOnClickListener(BookmarkActivity.this);
				holder.delete.setVisibility(View.VISIBLE);
			}else {
				holder.delete.setVisibility(View.GONE);
			}
			convertView.setPadding(0, 5, 0, 5);
			// Rows alternate backgrounds: row 0 uses bg2, row 1 uses bg, row 2 uses bg2, and so
			// on.
			convertView.setBackgroundResource(position % 2 == 1 ? res
					.getcolor("bg") : res.getcolor("bg2"));
			return convertView;
		}
	}

	/**
	 * 书签列表项视图缓存类
	 * 
	 */
	private final class BookmarkViewHolder {
		private TextView name;
		private TextView date;
		private ImageView delete;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The Intent goes back to the caller through setResult, carrying the chosen bookmark's cid
		// and position.
		Intent data = new Intent(this, ReaderActivity.class);
		Bookmark bookmark = listBookmark.get(position);
		data.putExtra("cid", bookmark.getCid());
		data.putExtra("position", bookmark.getPosition());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
