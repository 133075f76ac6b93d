/*
 * Shows the user's saved books as a shelf and handles opening, updating, deleting and
 * batch-downloading them. onCreate loads the shared Bookshelf, builds the option popup, wires the
 * views to this one click listener, registers a refresh receiver and queues an update check for
 * serial books. A "manage" mode shows extra buttons: each action reads the items' checked flags
 * and cancelManageMode clears them afterward. onResume restores the night/day label from
 * preferences and starts a chain of background tasks that load covers one book at a time. The
 * option popup toggles night mode by swapping the reader-mode preference and saving the previous
 * mode under a second key.
 */
package com.welrivio.sdk.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.activity.DetailActivity;
import com.welrivio.sdk.activity.DownloadBatchActivity;
import com.welrivio.sdk.activity.IqiyooActivity;
import com.welrivio.sdk.activity.ReadRecordActivity;
import com.welrivio.sdk.activity.ReaderActivity;
import com.welrivio.sdk.chapter.Chapter;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.data.cmread.BookUpdateManager;
import com.welrivio.sdk.demo.Bookshelf.BookshelfItem;
import com.welrivio.sdk.view.CustomProgressDialog;
import com.evtetro.novel.R;

import java.util.LinkedList;
import java.util.List;

public class BookshelfActivity extends IqiyooActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Boolean extra key; when true, onCreate opens the book city a second after the shelf starts.
	 */
	public static final String COME_ROME_LOCAL_STRING = "come_from_local";
	private static final String REFRESH_BOOKSHELF_ACTION = "refresh_book_shelf";
	/**
	 * Shares the handler's message code space with SHOW_NIGHT (0) and SHOW_DAY (1), so it must
	 * stay distinct from both.
	 */
	private static final int REFRESH_BOOK_SHELF = 2;
	private BookshelfView bookshelfView;
	private RefreshShelfReceiver rShelfReceiver;
	private Button btnBookCity;
	private Button btnManage;
	private CheckBox check_select_all;
	private LinearLayout manageButtonslayout;
	private Bookshelf bookshelf;
	private final static int SHOW_NIGHT = 0;
	private final static int SHOW_DAY = 1;
	/**
	 * Assigned in onResume; switchNightDay reads it, so it relies on the activity having been
	 * resumed at least once.
	 */
	private SharedPreferences prefs;
	private Chapter currentChapter;
	private PopupWindow optionMenu;
	private View popView;
	public CustomProgressDialog progressDialog;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// popView is looked up before the switch, even for REFRESH_BOOK_SHELF, so
			// initOptionMenu must run before any message is sent.
			TextView modeText = (TextView) popView
					.findViewById(R.id.tv_night_mode);
			switch (msg.what) {
			case SHOW_NIGHT:
				modeText.setText(getString(R.string.reader_option_night));
				break;
			case SHOW_DAY:
				modeText.setText(getString(R.string.reader_option_normal));
				break;
			case REFRESH_BOOK_SHELF:
				refreshBookShelf();
				break;
			}

		}

	};

	/**
	 * Queues update checks for every item with status 0 and an updateCount below 99. Example:
	 * items with (status, updateCount) of (0, 5), (1, 0) and (0, 120) queue only the first.
	 * updateBook then skips books that are not serial.
	 */
	private void refreshBookShelf() {
		int count = bookshelf.size();
		if(count > 0){
			for (int i = 0; i < count; i++) {
				Bookshelf.BookshelfItem item = bookshelf.getItem(i);
				if(item.status == 0 && item.updateCount < 99)
					updateBook(item.bid);
			}
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookshelf = Bookshelf.instance();
		// Receives the bookshelf before load() runs, so the SDK holds the same shared instance the
		// activity fills.
		Iqiyoo.init(this, "YOUR_FORM_ID",
				"YOUR_CHANNEL_ID", bookshelf);
		bookshelf.load();
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.iqiyoo_activity_bookshelf);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.iqiyoo_titlebar);
		((TextView) findViewById(R.id.title)).setText(R.string.my_bookshelf);

		 // Creates the cookie sync singleton, which must exist before any
		 // CookieSyncManager.getInstance call.
		 CookieSyncManager.createInstance(this);

		// Runs before any handler message is sent, because handleMessage reads views from popView.
		initOptionMenu();

		initViews();

		setListeners();

		registerForContextMenu(bookshelfView);

		rShelfReceiver = new RefreshShelfReceiver();
		IntentFilter intentFilter = new IntentFilter(REFRESH_BOOKSHELF_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(rShelfReceiver, intentFilter);
		//启动后立即刷新一次书架
		handler.sendEmptyMessage(REFRESH_BOOK_SHELF);
		// The delay lets the shelf finish starting before the book city opens over it.
		if(getIntent().getBooleanExtra(COME_ROME_LOCAL_STRING, false))
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					 Iqiyoo.startBookcityActivity(BookshelfActivity.this); 
				}
			}, 1000);
		
		
	}

	private void initViews() {
		btnBookCity = (Button) findViewById(R.id.btn_bookcity);
		btnManage = (Button) findViewById(R.id.btn_back);
		btnManage.setVisibility(View.VISIBLE);
		btnManage.setText(getString(R.string.manage));
		bookshelfView = (BookshelfView) findViewById(R.id.bookshelfview);
		check_select_all = (CheckBox) findViewById(R.id.check_select_all);
		manageButtonslayout = (LinearLayout) findViewById(R.id.manage_buttons);
	}

	private void setListeners() {
		btnBookCity.setOnClickListener(this);
		btnManage.setOnClickListener(this);
		bookshelfView.setOnClickListener(this);
		check_select_all.setOnCheckedChangeListener(this);
		findViewById(R.id.layout_detail).setOnClickListener(this);
		findViewById(R.id.layout_delete).setOnClickListener(this);
		findViewById(R.id.layout_update).setOnClickListener(this);
		findViewById(R.id.layout_download_batch).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		prefs = getSharedPreferences(getString(R.string.prefs_iqiyoo),
				Context.MODE_PRIVATE);
		// Stored mode 1 means night mode is on; any other value, including the default 2 when
		// unset, means day. The label shows the mode the user can switch to.
		int oldReadMode = prefs.getInt(
				getString(R.string.prefs_reader_mode_key), 2);
		handler.sendEmptyMessage(oldReadMode == 1 ? SHOW_DAY
				: SHOW_NIGHT);

		// Starts a cover-loading chain from the first item; LoadCoverTask moves on to the
		// following items, so this runs again on every resume.
		if (bookshelf.size() > 0) {
			new LoadCoverTask().execute(bookshelf.getItem(0));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookshelfview:
			// The view's tag holds the item that was tapped.
			BookshelfItem bookItem = (BookshelfItem) v.getTag();
			// 打开Reader
			Intent intent = new Intent(this, ReaderActivity.class);
			intent.putExtra("bid", bookItem.bid);
			startActivity(intent);
			// 使最新阅读的书排在最前
			bookshelf.moveToHead(bookItem);
			// Persists the new order so the moved book stays first after a restart.
			bookshelf.save();
			break;
		case R.id.layout_update:
			updateSelectedBooks();
			break;
		case R.id.layout_detail:
			openDetail();
			break;
		case R.id.layout_download_batch:
			downLoadBatch();
			break;
		case R.id.layout_delete:
			int deleteBookCount = 0;
			// Only counts selections here; the actual removal happens off the UI thread in
			// DeleteSelectedBooksTask.
			for (int i = 0; i < bookshelf.getShelfBookCount(); i++) {
				if (bookshelf.getItem(i).isChecked()) {
					deleteBookCount++;
				}
			}
			if (deleteBookCount == 0) {
				showToast(getString(R.string.select_books_empty));
			} else {
				// Dismisses any dialog still showing so that only one delete dialog is on screen
				// at a time.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = CustomProgressDialog.createDialog(this);
				progressDialog.setTitle(R.string.books_deleting);
				progressDialog.setMessage(getString(R.string.handling));
				progressDialog.show();
				new DeleteSelectedBooksTask().execute(new Object[] { null });
			}
			break;
		case R.id.btn_back:
			if (bookshelfView.isManageMode()) {
				cancelManageMode();
			} else {
				enterManageMode();
			}
			break;
		case R.id.btn_bookcity:
			Iqiyoo.startBookcityActivity(this);
			break;

		case R.id.read_record:
			optionMenu.dismiss();
			if (bookshelf.size() > 0) {
				startActivity(new Intent(this, ReadRecordActivity.class));
			} else {
				Toast.makeText(this, R.string.read_record_no_book,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.night_mode:
			optionMenu.dismiss();
			switchNightDay();
			break;

		default:
			break;
		}

	}

	/**
	 * Uses only the first checked book; the loop breaks at the first match, so the count is at
	 * most 1. The book must have a nonzero order count before DownloadBatchActivity is opened with
	 * its bid, current cid and chapter index.
	 */
	private void downLoadBatch() {
		int selectDownloadBatchBookCount = 0;
		BookshelfItem bookshelfItem = null;
		for (int i = 0; i < bookshelf.size(); i++) {
			bookshelfItem = bookshelf.getItem(i);
			if (bookshelfItem.isChecked()) {
				selectDownloadBatchBookCount++;
				break;
			}
		}
		if (selectDownloadBatchBookCount != 0) {
			Book book = new Book();
			book.setBid(bookshelfItem.bid);
			book.load();
			if (book.getOrderCount() == 0) {
				showToast(getString(R.string.download_batch_need_ordered));
			} else {
				Intent intent = new Intent(this, DownloadBatchActivity.class);
				intent.putExtra("bid", book.getBid());
				intent.putExtra("cid", book.getCurrentCid());
				currentChapter = new ContentChapter();
				currentChapter.setBid(book.getBid());
				currentChapter.setCid(book.getCurrentCid());
				((ContentChapter) currentChapter).load();
				if (currentChapter instanceof ContentChapter) {
					intent.putExtra("chapterIndex",
							((ContentChapter) currentChapter).getIndex());
				}
				startActivity(intent);
				cancelManageMode();
			}
		}else{
			showToast(getString(R.string.select_books_empty));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for (int i = 0; i < bookshelf.size(); i++) {
			bookshelf.getItem(i).setChecked(isChecked);
		}
		bookshelfView.postInvalidate();
	}

	/**
	 * Counts every checked book but queues only those with status 0. Example: 4 checked books, 3
	 * of them with status 0, queue 3 updates, and the toast is formatted with 4 and 3.
	 */
	private void updateSelectedBooks() {

		int selectUpdateBookCount = 0;
		List<String> updateBooks = new LinkedList<String>();
		Bookshelf bookshelf = Bookshelf.instance();
		for (int i = 0; i < bookshelf.size(); i++) {
			BookshelfItem bookShelfItem = bookshelf.getItem(i);
			if (bookShelfItem.isChecked()) {
				selectUpdateBookCount++;
				if (bookShelfItem.status == 0)
					updateBooks.add(bookShelfItem.bid);
			}
		}
		if (selectUpdateBookCount == 0) {
			showToast(getString(R.string.select_books_empty));
		} else if (updateBooks.isEmpty()) {
			showToast(getString(R.string.books_select_no_update));
		} else {
			for (String bid : updateBooks) {
				updateBook(bid);
			}
			cancelManageMode();
			showToast(String.format(getString(R.string.books_updated), selectUpdateBookCount,updateBooks.size()));
		}
	}

	/**
	 * Returns false without queuing anything when the book is not serial; otherwise it adds the
	 * book to the update manager and triggers an update.
	 */
	private boolean updateBook(String bid) {

		boolean ret = false;
		if (!bookshelf.isSerial(bid))
			return ret;

		ret = true;
		BookUpdateManager mananger = BookUpdateManager.instance();
		mananger.addBook(bid);
		mananger.update();
		return ret;
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private void openDetail() {
		BookshelfItem book = null;
		boolean selectBook = false;
		for (int i = 0; i < bookshelf.size(); i++) {
			book = bookshelf.getItem(i);
			if (book.isChecked()) {
				selectBook = true;
				break;
			}
		}
		if (selectBook) {
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("bid", book.bid);
			startActivity(intent);
			cancelManageMode();
		} else {
			showToast(getString(R.string.select_books_empty));
		}
	}

	private void enterManageMode() {
		// Unchecking select-all here fires onCheckedChanged when it was checked, so every item
		// starts unchecked.
		check_select_all.setChecked(false);
		manageButtonslayout.setVisibility(View.VISIBLE);
		bookshelfView.requestFocus();
		bookshelfView.setManageMode(true);
		btnManage.setText(R.string.cancel);
		btnBookCity.setVisibility(View.GONE);

		bookshelfView.postInvalidate();
	}

	private void cancelManageMode() {
		manageButtonslayout.setVisibility(View.GONE);
		bookshelfView.setManageMode(false);
		// Clears every checked flag so the next manage session and the next action start with
		// nothing selected.
		for (int i = 0; i < bookshelf.getShelfBookCount(); i++) {
			bookshelf.getItem(i).setChecked(false);
		}
		btnManage.setText(R.string.manage);
		btnBookCity.setVisibility(View.VISIBLE);
		bookshelfView.postInvalidate();
		findViewById(R.id.main).postInvalidate();
	}

	private void initOptionMenu() {
		popView = View.inflate(this, R.layout.iqyiyoo_bookshelf_optionmenu, null);

		optionMenu = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		// With the background drawable set below, touches outside the popup can dismiss it.
		optionMenu.setOutsideTouchable(true);

		ColorDrawable cd = new ColorDrawable(0x000000);
		optionMenu.setBackgroundDrawable(cd);

		popView.setFocusableInTouchMode(true);
		// The popup is focusable, so menu key presses reach this listener rather than the
		// activity; it closes the popup on key down.
		popView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rtn = false;
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					optionMenu.dismiss();
					rtn = true;

				}
				return rtn;
			}
		});
		popView.findViewById(R.id.read_record).setOnClickListener(this);
		popView.findViewById(R.id.night_mode).setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private void switchNightDay() {
		SharedPreferences.Editor editor = prefs.edit();
		int oldReadMode = prefs.getInt(
				getString(R.string.prefs_reader_mode_key), 2);
		if (oldReadMode == 1) {
			day();
			handler.sendEmptyMessage(SHOW_NIGHT);
			int newReadMode = prefs.getInt("read_mode_before_night",
					2);
			editor.putInt(getString(R.string.prefs_reader_mode_key),
					newReadMode);
		} else {
			editor.putInt("read_mode_before_night", oldReadMode);
			editor.putInt(getString(R.string.prefs_reader_mode_key),
					1);
			night();
			handler.sendEmptyMessage(SHOW_DAY);
		}
		// Writes synchronously so the new mode is stored before the reader next reads it.
		editor.commit();
	};

	/**
	 * Loads one cover per task and then starts a new task for the next item, so covers load one
	 * after another, never in parallel. Example: a shelf of three books runs three tasks in turn
	 * and stops when getNext returns null.
	 */
	private class LoadCoverTask extends
			AsyncTask<BookshelfItem, Void, BookshelfItem> {

		@Override
		protected BookshelfItem doInBackground(BookshelfItem... items) {
			Bookshelf.loadCover(items[0]);
			return items[0];
		}

		@Override
		protected void onPostExecute(BookshelfItem item) {
			if (item.cover != null) {
				// Only the item's own rectangle is redrawn, not the whole shelf.
				bookshelfView.invalidate(item.rect);
			}
			BookshelfItem nextItem = bookshelf.getNext(item.bid);
			if (nextItem != null) {
				new LoadCoverTask().execute(nextItem);
			}
		}

	}

	private class DeleteSelectedBooksTask extends
			AsyncTask<Object, Integer, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {

			// Runs deleteSelectedBooks on a background thread, so the bookshelf is changed and
			// saved off the UI thread.
			return deleteSelectedBooks();
		}

		@Override
		protected void onPostExecute(Integer result) {
			showToast(String.format(getString(R.string.books_deleted), result));
			// Relies on onClick having created and shown the dialog before starting this task.
			progressDialog.dismiss();
			progressDialog = null;
			cancelManageMode();
		}

	}

	private int deleteSelectedBooks() {
		// Collects the checked items first and removes them afterward, because removing inside the
		// index loop would shift later items and skip some.
		List<BookshelfItem> deleteBooks = new LinkedList<BookshelfItem>();
		for (int i = 0; i < bookshelf.size(); i++) {
			BookshelfItem bookItem = bookshelf.getItem(i);
			if (bookItem.isChecked()) {
				deleteBooks.add(bookItem);
			}
		}

		for (BookshelfItem bookd : deleteBooks) {
			bookshelf.remove(bookd);
		}
		bookshelf.save();

		return deleteBooks.size();
	}

	@Override
	public void onDestroy() {
		// Unregisters first so that no refresh broadcast arrives while the SDK and bookshelf are
		// being torn down.
		unregisterReceiver(rShelfReceiver);
		Iqiyoo.destroy();
		bookshelf.destroy();
		super.onDestroy();
	}

	private class RefreshShelfReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (REFRESH_BOOKSHELF_ACTION.equals(action)) {
				// Re-measures and then redraws the shelf so that added or removed books change its
				// layout.
				bookshelfView.requestLayout();
				bookshelfView.invalidate();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (optionMenu != null && optionMenu.isShowing()) {
				optionMenu.dismiss();
				rtn = true;
			} else if (bookshelfView.isManageMode()) {
				cancelManageMode();
				rtn = true;
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0){
			if (!bookshelfView.isManageMode()) {
				if (optionMenu != null && optionMenu.isShowing()) {
					optionMenu.dismiss();
					rtn = true;
				} else {
					optionMenu.showAtLocation(bookshelfView, Gravity.BOTTOM, 0,
							0);
				}
			}
			rtn = true;
		}

		if (!rtn) {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}
}
