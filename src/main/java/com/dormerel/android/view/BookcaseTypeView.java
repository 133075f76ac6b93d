/*
 * Builds the category-style bookshelf: a book grid beside a filter list whose header holds three
 * read-state labels and whose rows are user-made categories. Tapping a label or a row refills the
 * grid adapter, and setItemBackdroid moves the highlight. The selectView field keeps the current
 * filter so updateBookcase can refresh the grid in the same mode. The list footer opens a reusable
 * dialog that adds a category through the DAO. A long press on a row opens a full-screen popup
 * whose delete button removes that category.
 */
package com.dormerel.android.view;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerel.android.adapters.BookcaseSortAdapter;
import com.dormerel.android.adapters.BookcaseTypeAdapter;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.event.BookshelfImageLoader;
import com.dormerel.android.pojo.BookSort;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.view.dialog.AlertDialog;
import com.evtetro.novel.R;

/**
 * The no-argument BitmapDrawable constructor used for the popup background is deprecated, which
 * this suppression covers.
 */
@SuppressWarnings("deprecation")
public class BookcaseTypeView extends BookcaseViewBase implements View.OnClickListener{
	ListView sortList;
	View sortHeadView;
	View sortFootView;
	TextView sortNotText;
	TextView sortGotText;
	TextView sortNowText;
	GridView bookcaseTypeGrid;
	/**
	 * The highlighted label: one of the three header TextViews or a category row's name TextView;
	 * updateBookcase compares it by identity against the header fields.
	 */
	TextView selectView;
	BookcaseTypeAdapter mAdapter;
	/**
	 * Holds the categories read from the DAO at construction; update() is called after each add or
	 * delete to reload them.
	 */
	BookcaseSortAdapter sortAdapter;
	AlertDialog alertDialog;
	PopupWindow sortPopupWindow;
	/**
	 * One delete button serves every long press; its listener is replaced on each press so it acts
	 * on the last pressed category.
	 */
	Button delbut;

	public BookcaseTypeView(HomeScreenActivity ac, LayoutInflater inflater) {
		super(ac, inflater);
		bookcaseView = inflater.inflate(R.layout.bookcase_type, null);
		bookcaseTypeGrid = (GridView) bookcaseView.findViewById(R.id.bookcase_type_grid);
		mAdapter = new BookcaseTypeAdapter(mActivity,mApp,1);
		bookcaseTypeGrid.setAdapter(mAdapter);
		makeViewTouchEvents(bookcaseTypeGrid);
		sortAdapter = new BookcaseSortAdapter(ac, mApp, MbookAppDAO.getInstance().getAllBookSort());
		sortList = (ListView) bookcaseView.findViewById(R.id.bookcase_sort_list);
		sortHeadView = inflater.inflate(R.layout.bookcase_type_sort_head, null);
		sortFootView = inflater.inflate(R.layout.bookcase_type_sort_foot, null);
		sortNotText = (TextView) sortHeadView.findViewById(R.id.bookcase_type_sort_not_text);
		sortGotText = (TextView) sortHeadView.findViewById(R.id.bookcase_type_sort_got_text);
		sortNowText = (TextView) sortHeadView.findViewById(R.id.bookcase_type_sort_now_text);
		sortNotText.setOnClickListener(this);
		sortGotText.setOnClickListener(this);
		sortNowText.setOnClickListener(this);
		// selectView has no initializer and is still null here, and setItemBackdroid restyles the
		// old selection first, so it is set beforehand; passing the same view leaves "now"
		// highlighted as the default filter.
		if(selectView==null){
			selectView = sortNowText;
			setItemBackdroid(sortNowText);
		}
		
		// Header and footer are added as non-selectable so they are not reported to the item
		// listeners, and before setAdapter as older Android versions require.
		sortList.addHeaderView(sortHeadView, null, false);
		sortList.addFooterView(sortFootView, null, false);
		sortList.setAdapter(sortAdapter);
		sortList.setOnItemClickListener(new SortOnItemClickListener());
		sortList.setOnItemLongClickListener(new SortOnItemLongClickListener());
		
		sortFootView.findViewById(R.id.bookcase_type_sort_foot).setOnClickListener(this);
		// The dialog is built once and reused; the positive button reads the EditText afresh on
		// each tap, so the dialog stays open after either failure toast.
		alertDialog  = new AlertDialog(mActivity,"添加分类",null);
		alertDialog.setCustomizeView(R.layout.bookcase_type_sort_add_input_panel);
		alertDialog.setPositiveButton("添加", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						EditText sort = (EditText)alertDialog.findViewById(R.id.sort_add_edit);
						if(sort.getText().toString().equals("")){
							mApp.showToastMsg("添加失败！分类名不为空");
						}else if(MbookAppDAO.getInstance().addBookSort(sort.getText().toString())){
							sortAdapter.update();
							alertDialog.cancel();
						}else{
							mApp.showToastMsg("添加失败！分类名不能重复.");
						}
					}
				});
		alertDialog.setNegativeButton("取消", null);
		View duPop = inflater.inflate(R.layout.sort_long_click_menu, null,true);
		delbut = (Button) duPop.findViewById(R.id.sort_del_but);
		// -1 for width and height is MATCH_PARENT, and the popup takes focus.
		sortPopupWindow = new PopupWindow(duPop, -1, -1, true);
		// A background drawable is set so touches outside and the back key can dismiss the popup
		// on older platforms.
		sortPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sortPopupWindow.setAnimationStyle(R.style.PopupAnimation);
	}

	@Override
	public void updateBookcase(){
		// With a header label selected the grid reloads through updateData; after a category row,
		// the no-argument updateDataBySort is used instead.
		if(selectView == sortNotText || selectView == sortGotText || selectView == sortNowText){
			mAdapter.updateData();
		}else{
			mAdapter.updateDataBySort();
		}
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			// The footer returns early so the highlight and grid scroll stay as they are; the
			// header labels map to read states not 0, now 1, got 2.
			case R.id.bookcase_type_sort_foot : { alertDialog.show(); return;}
			case R.id.bookcase_type_sort_not_text	: { mAdapter.updateDataByReadState(0); break;}
			case R.id.bookcase_type_sort_got_text	: { mAdapter.updateDataByReadState(2); break;}
			case R.id.bookcase_type_sort_now_text	: { mAdapter.updateDataByReadState(1); break;}
		}
		// After refilling, the image loader is unlocked and the grid scrolled back to the top
		// before the tapped label is highlighted.
		BookshelfImageLoader.getInstance().unlock();
		bookcaseTypeGrid.scrollTo(0, 0);
		setItemBackdroid((TextView)v);
	}

	public void setItemBackdroid(TextView v){
		// Both branches give the old selection the normal selector and grey text, then make v the
		// selection with the pressed background and white text.
		if(selectView == sortNotText || selectView == sortGotText || selectView == sortNowText){
			selectView.setTextColor(Color.parseColor("#717171"));
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_selector);
			selectView =  v;
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_press);
			selectView.setTextColor(Color.parseColor("#ffffff"));
		}else{
			selectView.setTextColor(Color.parseColor("#717171"));
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_selector);
			selectView =  v;
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_press);
			selectView.setTextColor(Color.parseColor("#ffffff"));
		}
	}
	
	class SortOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The row's tag is the adapter's ViewHolder; filtering by its sort id and highlighting
			// its name makes selectView a non-header view, so updateBookcase switches to category
			// mode.
			BookcaseSortAdapter.ViewHolder holder = (BookcaseSortAdapter.ViewHolder) view.getTag();
			mAdapter.updateDataBySort(holder.sort.id);
			setItemBackdroid(holder.name);
		}
	}

	class SortOnItemLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			BookcaseSortAdapter.ViewHolder holder = (BookcaseSortAdapter.ViewHolder) view.getTag();
			final BookSort sort = holder.sort;
			// When the row carries no category the delete button keeps its earlier listener, yet
			// the popup is still shown.
			if(sort != null){
				delbut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MbookAppDAO.getInstance().delBookSortById(sort.id);
						sortAdapter.update();
						// After deletion the filter falls back to the "now" label and read state
						// 1, since the removed category may have been the active one.
						setItemBackdroid(sortNowText);
						mAdapter.updateDataByReadState(1);
						sortPopupWindow.dismiss();
					}
				});
			}
			// The popup is centred over the activity's content root.
			sortPopupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
			sortPopupWindow.update();
			// The long click is reported as consumed.
			return true;
		}
	}
}
