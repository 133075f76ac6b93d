/*
 * Bookshelf page that lists books in a ListView, optionally filtered by a search keyword passed to
 * BookcaseListAdapter. Without a keyword a footer row is added and every item click reaches the
 * base class. updateBookcase reloads the adapter.
 */
package com.dormerel.android.view;

import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.android.adapters.BookcaseListAdapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.evtetro.novel.R;

public class BookcaseListView extends BookcaseViewBase {
	TextView bookcase_Search_footText;
	ListView bookcaseListView;
	
	BookcaseListAdapter mAdapter;
	String keyword;
	

	public BookcaseListView(HomeScreenActivity ac, LayoutInflater inflater, String keyword) {
		super(ac, inflater);
		this.keyword = keyword;
		
		bookcaseView = inflater.inflate(R.layout.bookcase_list, null);
		bookcaseListView = (ListView) bookcaseView.findViewById(R.id.bookcase_list_listView);
		
		// The footer goes in before setAdapter, which older ListView versions require. Search
		// results, where the keyword is non-null, get no footer.
		if (keyword == null) {
			bookcaseListView.addFooterView(inflater.inflate(R.layout.bookcase_list_foot, null));
		}

		mAdapter = new BookcaseListAdapter(mActivity, mApp, keyword);
		bookcaseListView.setAdapter(mAdapter);
		makeViewTouchEvents(bookcaseListView);
	}
	
	@Override
	public void handleItemClick(Bookcase bookcase) {
		if (bookcase == null && keyword != null) {
			return;
		}
		
		super.handleItemClick(bookcase);
	}
	
	public void updateBookcase() {
		mAdapter.updateData();
	}

}
