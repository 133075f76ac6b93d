/*
 * Builds the bookshelf grid from every stored Bookcase in the shelf's sequence mode, moves books
 * with three fixed book numbers to the front and ends the list with a null entry. getView draws
 * real entries with their name and a cover from BookshelfBaseAdapter.loadCoverView, and draws the
 * trailing null as the add-book tile.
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

import java.util.ArrayList;
import java.util.List;

public class BookcaseAllAdapter extends BookshelfBaseAdapter {

	public BookcaseAllAdapter(HomeScreenActivity ac, MbookReaderApplication app) {
		super(ac, app);
		updateData();
	}

	public void updateData() {
		// Pinned entries are collected in the order they appear in the DAO list, not in the order
		// of the checks below. For example, [A, B(1281587), C(1629883)] gives the pinned list [B,
		// C].
		List<Bookcase> orderBookList = new ArrayList<Bookcase>();
		List<Bookcase> bookcaseList = MbookAppDAO.getInstance().getAllBookcase(mApp.getBookshelfSetting().sequenceMode);
        for(Bookcase bookcase:bookcaseList)
        {
            if(bookcase.bookNo ==1629883)
            {
                orderBookList.add(bookcase);
                continue;
            }
            if(bookcase.bookNo ==1281587)
            {
                orderBookList.add(bookcase);
                continue;
            }
            if(bookcase.bookNo ==1625663)
            {
                orderBookList.add(bookcase);
                continue;
            }
        }
        // removeAll drops the pinned objects from the full list before it is appended, so each
        // book shows once; the example ends as [B, C, A, null].
        bookcaseList.removeAll(orderBookList);
        orderBookList.addAll(bookcaseList);
        bookList=orderBookList;
		bookList.add(null); // 添加用于展现添加书籍图标
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.bookcase_all_item, null);
			holder.bookName = (TextView) convertView.findViewById(R.id.bookcaseAll_bookNameText);
			holder.coverImgView = (ImageView) convertView.findViewById(R.id.bookcaseAll_Cover_img);
			holder.coverFrameImg = (ImageView) convertView.findViewById(R.id.coverFrameImg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Bookcase bookcase = this.getItem(position);
		// Only the trailing null reaches this branch; the cover image is cleared so a recycled
		// view does not keep a previous book's cover.
		if (bookcase == null) {
			holder.bookName.setText("");
			holder.coverFrameImg.setImageResource(R.drawable.add_book);
			holder.coverImgView.setImageDrawable(null);
		} else {
			holder.bookName.setText(bookcase.bookName);
			holder.coverFrameImg.setImageResource(R.drawable.cover_all_backdrop);
			loadCoverView(bookcase, holder.coverImgView);
		}
		return convertView;
	}

	private final class ViewHolder extends Holder {
		TextView bookName;
		ImageView coverFrameImg;
	}
}
