/*
 * Shows shelf books as rows with name, last read time, reading progress and cover, ordered by the
 * shelf's sequence mode. The list holds either all books or those matched by a book-name keyword.
 * The constructor picks the source by whether keyword is null, and both public refresh methods
 * pass their list to the private updateData, which swaps the list and notifies the view.
 */
package com.dormerel.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.evtetro.novel.R;

import java.util.List;

public class BookcaseListAdapter extends BookshelfBaseAdapter {
	public BookcaseListAdapter(HomeScreenActivity ac, MbookReaderApplication app, String keyword) {
		super(ac, app);
		// A null keyword loads the whole shelf; any non-null value is passed to the name search as
		// is.
		if (keyword == null) {
			updateData();
		} else {
			updateDataByKey(keyword);
		}
	}

	public void updateData() {
		updateData(MbookAppDAO.getInstance().getAllBookcase(mApp.getBookshelfSetting().sequenceMode));
	}

	public void updateDataByKey(String key) {
		updateData(MbookAppDAO.getInstance().getBookcaseByBookName(mApp.getBookshelfSetting().sequenceMode, key));
	}

	/**
	 * Unlike the grid adapters, no null add-book entry is appended here, so getView reads every
	 * item's fields directly.
	 */
	private void updateData(List<Bookcase> bookList) {
		this.bookList = bookList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.bookcase_list_item, null);
			holder.coverImgView = (ImageView) convertView.findViewById(R.id.bookcase_list_Cover_img);
			holder.bookName = (TextView) convertView.findViewById(R.id.bookcase_list_bookNameText);
			holder.LastReadTime = (TextView) convertView.findViewById(R.id.bookcase_list_last_readTime);
			holder.readProgress = (TextView) convertView.findViewById(R.id.bookcase_list_readProgress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Bookcase bookcase = this.getItem(position);
		holder.bookName.setText(bookcase.bookName);
		holder.LastReadTime.setText(bookcase.lastReadTime);
		// Progress is shown as a percentage; for example, readingProgress 42 gives the label
		// followed by 42%.
		holder.readProgress.setText("阅读进度：" + bookcase.readingProgress + "%");
		loadCoverView(bookcase, holder.coverImgView);
		return convertView;
	}

	private final class ViewHolder extends Holder {
		TextView bookName;
		TextView LastReadTime;
		TextView readProgress;
	}
}
