/*
 * Drives a shelf view filtered either by read state or by sort category; each list is ordered by
 * the shelf's sequence mode and ends with a null add-book entry. Each filter has a setter variant
 * that stores its argument and a refresh variant that reuses the stored field. Callers therefore
 * change the filter through the setter and later reload through the matching refresh. getView
 * shows real books with name and cover, and shows the null entry as the add-book tile.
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

public class BookcaseTypeAdapter extends BookshelfBaseAdapter {
    /**
     * The last read-state filter, set by the constructor and by updateDataByReadState.
     */
    int readState;
    /**
     * The last sort filter; it stays 0 until updateDataBySort(int) is called.
     */
    int sort;

    public BookcaseTypeAdapter(HomeScreenActivity ac, MbookReaderApplication app, int readState) {
        super(ac, app);
        this.readState = readState;
        updateDataByReadState(readState);
    }

    /**
     * Refreshes by the stored readState, even if the list was last filtered by sort.
     */
    public void updateData() {
        bookList = MbookAppDAO.getInstance().getBookcaseByReadState(mApp.getBookshelfSetting().sequenceMode, readState);
        // The list the DAO returns must accept add, since the null add-book entry is appended to
        // it directly.
        bookList.add(null);
        notifyDataSetChanged();
    }

    public void updateDataByReadState(int readState) {
        this.readState = readState;
        bookList = MbookAppDAO.getInstance().getBookcaseByReadState(mApp.getBookshelfSetting().sequenceMode, readState);
        bookList.add(null);
        notifyDataSetChanged();
    }

    public void updateDataBySort(int sort) {
        this.sort = sort;
        bookList = MbookAppDAO.getInstance().getBookcaseBySort(sort, mApp.getBookshelfSetting().sequenceMode);
        bookList.add(null);
        notifyDataSetChanged();
    }

    public void updateDataBySort() {
        bookList = MbookAppDAO.getInstance().getBookcaseBySort(sort, mApp.getBookshelfSetting().sequenceMode);
        bookList.add(null);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bookcase_type_item, null);

            holder.bookName = (TextView) convertView.findViewById(R.id.bookcase_type_bookNameText);
            holder.coverImgView = (ImageView) convertView.findViewById(R.id.bookcase_type_cover_img);
            holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bookcase bookcase = this.getItem(position);
        if (bookcase == null) {
            holder.bookName.setText("");
            holder.coverImgView.setVisibility(View.GONE);
            holder.imageView1.setImageResource(R.drawable.add_book_list);
        } else {
            holder.imageView1.setImageResource(R.drawable.cover_type_dropback1);
            // Rows are recycled, so the real-book branch makes the cover visible again after a
            // null row hid it.
            holder.coverImgView.setVisibility(View.VISIBLE);
            holder.bookName.setText(bookcase.bookName);
            loadCoverView(bookcase, holder.coverImgView);
        }
        return convertView;
    }

    private final class ViewHolder extends Holder {
        ImageView imageView1;
        TextView bookName;

    }
}
