/*
 * Bookshelf page that shows every book in a grid. It inflates bookcase_all, binds a
 * BookcaseAllAdapter built from the base class's activity and application, and hands the grid to
 * the base touch handling. updateBookcase just asks the adapter to reload its data.
 */
package com.dormerel.android.view;

import android.view.LayoutInflater;
import android.widget.GridView;

import com.dormerel.android.adapters.BookcaseAllAdapter;
import com.dormerel.android.reader.HomeScreenActivity;
import com.evtetro.novel.R;

public class BookcaseAllView extends BookcaseViewBase {
	private GridView bookcaseAllGrid;

	private BookcaseAllAdapter mAdapter;

	public BookcaseAllView(HomeScreenActivity ac, LayoutInflater inflater) {
		super(ac, inflater);
		
		bookcaseView = inflater.inflate(R.layout.bookcase_all, null);
		bookcaseAllGrid = (GridView) bookcaseView.findViewById(R.id.bookcase_all_grid);
		mAdapter = new BookcaseAllAdapter(mActivity, mApp);
		bookcaseAllGrid.setAdapter(mAdapter);
		
		makeViewTouchEvents(bookcaseAllGrid);
	}

	@Override
	public void updateBookcase() {
		mAdapter.updateData();
	}

}
