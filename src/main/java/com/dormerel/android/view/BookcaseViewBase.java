package com.dormerel.android.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.dormerel.android.event.BookshelfImageLoader;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.LocalSearchActivity;
import com.dormerel.android.reader.MbookReaderActivity;
import com.dormerel.android.reader.MbookReaderApplication;

/**
 * 书架视图的基类：点击书籍进入阅读（空项进入添加书籍），长按弹出书籍菜单，滚动时暂停封面加载。
 */
public abstract class BookcaseViewBase {
	View bookcaseView;
	HomeScreenActivity mActivity;
	MbookReaderApplication mApp;
	LayoutInflater inflater;
	BookcaseMenuView bookcaseMenuView;

	public BookcaseViewBase(HomeScreenActivity ac, LayoutInflater inflater) {
		this.mActivity = ac;
		this.inflater = inflater;
		this.mApp = ac.getMBookApplication();
	}

	protected void makeViewTouchEvents(AbsListView v) {
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemClick((Bookcase) parent.getItemAtPosition(position));
			}
		});
		v.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Bookcase bookcase = (Bookcase) parent.getItemAtPosition(position);
				if (bookcase == null) {
					return false;
				}
				if (bookcaseMenuView == null) {
					bookcaseMenuView = new BookcaseMenuView(mActivity, inflater, mApp);
				}
				bookcaseMenuView.buildPopupWindow(bookcase);
				bookcaseMenuView.showPopWindow();
				return true;
			}
		});
		v.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_FLING) {
					BookshelfImageLoader.getInstance().lock();
				} else {
					BookshelfImageLoader.getInstance().unlock();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 空项为“添加书籍”，否则打开该书阅读。
	 */
	public void handleItemClick(Bookcase bookcase) {
		Intent intent = new Intent();
		if (bookcase == null) {
			intent.setClass(mActivity, LocalSearchActivity.class);
		} else {
			intent.setClass(mActivity, MbookReaderActivity.class);
			intent.setAction(String.valueOf(bookcase.id));
		}
		mActivity.startActivity(intent);
	}

	public abstract void updateBookcase();

	public View getView() {
		return bookcaseView;
	}
}
