/*
 * Shows one page of up to twenty books from a category fetched over HTTP, lets the user move
 * between pages with previous and next buttons or a page spinner, and opens a book's detail screen
 * on tap. Each page change sets currentPageIndex and currentOffset, shows the progress dialog and
 * posts MSG_LOAD; the handler starts LoadFromServerAsyncTask, which empties the list, fetches and
 * parses the page into bookList, then posts MSG_LOAD_RESULT to rebuild the spinner and show either
 * the list or the retry panel. The first load waits for the first window focus. Missing covers
 * download one at a time through a queue of loaders, and a weak map from cover view to list
 * position lets late bitmaps for recycled rows be dropped.
 */
package com.welrivio.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.data.cmread.Ranking;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassificationDetailActivity extends IqiyooActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	private final static String TAG = "ClassificationDetailActivity";

	/**
	 * Stays null until the first valid book is parsed; the adapter and the result handler treat
	 * null and empty alike.
	 */
	private List<Ranking> bookList = null;

	private ClassificationAdapter classificationAdapter = null;
	private ListView listviewClassification = null;

	private CustomProgressDialog progressDialog = null;

	private int totalCount = 0;
	/**
	 * Total at the last successful load, compared with totalCount in refreshJumpTo to decide
	 * whether the spinner's page list must be rebuilt.
	 */
	private int oldTotalCount;

	/**
	 * Index of the first book on the page; callers keep it equal to currentPageIndex * PAGE_COUNT,
	 * and parseResult overwrites it with the server's offset.
	 */
	private int currentOffset = 0;

	private String id;
	private int currentPageIndex = 0;

	private final static int MSG_LOAD = 0;
	private final static int MSG_LOAD_RESULT = 1;

	/**
	 * Maps each cover ImageView to the list position it last showed; weak keys let discarded views
	 * drop out.
	 */
	private Map<View, Integer> imageViews;
	/**
	 * Pending cover downloads in request order; the head is the one in flight, and each finished
	 * download starts the next.
	 */
	private List<CoverOnHttpRequestResult> coverLoaderList;

	private boolean firstWindowFocus;

	private final static int PAGE_COUNT = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_classification_detail"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				res.getlayout("iqiyoo_titlebar"));

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		String thirdName = intent.getStringExtra("third_name");
		TextView title = (TextView) findViewById(res.getid("title"));
		title.setText(thirdName);

		View btnBookcity = findViewById(res.getid("btn_bookcity"));
		btnBookcity.setVisibility(View.GONE);
		Button btnBack = (Button) findViewById(res.getid("btn_back"));
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		init();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD:
				// The Boolean argument is not read by the task.
				new LoadFromServerAsyncTask().execute(true);
				break;
			case MSG_LOAD_RESULT:
				Log.i(TAG, "handleMessage(): MSG_LOAD_RESULT");
				progressDialog.dismiss();

				// Both a null list and a list where every entry was skipped or none arrived count
				// as a failed load.
				boolean result = !(bookList == null || bookList.isEmpty());

				if (result) {
					findViewById(res.getid("bottom")).setVisibility(
							View.VISIBLE);
					refreshJumpTo();
					classificationAdapter.notifyDataSetChanged();
					listviewClassification.setSelection(0);

					// Set only after refreshJumpTo has compared the old and new totals.
					oldTotalCount = totalCount;
				} else {
					findViewById(res.getid("bottom")).setVisibility(View.GONE);
					showRetry();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged(): " + hasFocus);
		// Only the first gain of focus starts the initial load; later focus changes, such as
		// coming back from the detail screen, do nothing.
		if (hasFocus && firstWindowFocus) {
			firstWindowFocus = false;
			progressDialog.show();
			handler.sendEmptyMessage(MSG_LOAD);
		}
	}

	// 刷新跳转选择
	private void refreshJumpTo() {
		// Ceiling division: a total of 45 gives (45 + 19) / 20 = 3 pages, 40 gives 2, and 0 gives
		// 0.
		int oldPageCount = (oldTotalCount + PAGE_COUNT - 1) / PAGE_COUNT;

		int pageCount = (totalCount + PAGE_COUNT - 1) / PAGE_COUNT;
		// Derived from the server's offset, so an offset of 40 selects the third entry, index 2.
		int currentPageIndex = currentOffset / PAGE_COUNT;

		Spinner spinner = (Spinner) findViewById(res.getid("spinner_jump_to"));
		// With the same page count the existing adapter is kept and only the selection moves;
		// onItemSelected ignores a position equal to the field currentPageIndex, so this does not
		// start another load while the two agree.
		if (oldPageCount == pageCount) {
			spinner.setSelection(currentPageIndex);
		} else if (pageCount <= 0) {
			spinner.setEnabled(false);
		} else {
			// Labels read "Page 1", "Page 2" and so on.
			String[] pageCountStrings = new String[pageCount];
			for (int i = 0; i < pageCount; ++i) {
				pageCountStrings[i] = "第" + (i + 1) + "页";
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					res.getlayout("iqiyoo_spinner"), pageCountStrings);
			adapter.setDropDownViewResource(res
					.getlayout("iqiyoo_spinner_listitem"));
			spinner.setAdapter(adapter);
			spinner.setSelection(currentPageIndex);
		}
	}

	private void showRetry() {
		Log.i(TAG, "showRetry()");
		findViewById(res.getid("ll_retry")).setVisibility(View.VISIBLE);
	}

	/**
	 * Appends parsed books to bookList without clearing it, since onPreExecute already emptied it.
	 * Returns false on a JSONException, keeping any books added before the failing element.
	 */
	private boolean parseResult(String res) {
		boolean result = true;
		try {
			JSONObject root = new JSONObject(res);

			// getInt and getJSONArray throw when the key is missing, so a response without these
			// fields adds no books.
			totalCount = root.getInt("total_count");
			currentOffset = root.getInt("offset");
			JSONArray booksArray = root.getJSONArray("book");
			for (int i = 0; i < booksArray.length(); ++i) {
				JSONObject bookJsonObject = ((JSONObject) booksArray.get(i))
						.getJSONObject("Cmbook");
				String name = bookJsonObject.optString("name");
				int status = bookJsonObject.optInt("status");
				String bid = bookJsonObject.optString("bid");
				String words = bookJsonObject.optString("word_num");

				// Keeps only the text before the first space, so "120000 words" becomes "120000".
				if (words != null) {
					int blankIndex = words.indexOf(" ");
					if (blankIndex != -1) {
						words = words.substring(0, blankIndex);
					}
				}
				String author = bookJsonObject.optString("author");
				String coverUrl = bookJsonObject.optString("cover_url");
				String introduction = bookJsonObject.optString("introduction");

				Log.i(TAG, "parseResult(): name" + name);
				// optString yields an empty string for a missing key, so an entry lacking any of
				// these five fields is skipped; the stored index is the array position i, which
				// leaves gaps after a skip.
				if (!(TextUtils.isEmpty(name) || TextUtils.isEmpty(bid)
						|| TextUtils.isEmpty(author)
						|| TextUtils.isEmpty(coverUrl) || TextUtils
							.isEmpty(introduction))) {
					Ranking book = new Ranking(i, name, bid, status, words,
							author, coverUrl, introduction);
					if (bookList == null) {
						bookList = new ArrayList<Ranking>();
					}

					bookList.add(book);
				}
			}
		} catch (JSONException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Must run after setContentView, since it looks up views, and before the first focus, since
	 * that triggers the first load.
	 */
	private void init() {
		firstWindowFocus = true;
		currentPageIndex = 0;
		currentOffset = 0;

		imageViews = Collections.synchronizedMap(new WeakHashMap<View, Integer>());
		coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
		progressDialog = CustomProgressDialog.createDialog(this);
		progressDialog.setTitle(getString(res.getstring("loading")));
		progressDialog.setMessage(getString(res.getstring("waiting")));
		// Back hides the dialog and offers retry, but the running task is not cancelled, so its
		// result still arrives through MSG_LOAD_RESULT. Returning false leaves the key unconsumed.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					progressDialog.dismiss();
					showRetry();
				}

				return false;
			}
		});

		findViewById(res.getid("btn_prev_page")).setOnClickListener(this);
		findViewById(res.getid("btn_next_page")).setOnClickListener(this);
		findViewById(res.getid("retry")).setOnClickListener(this);

		bookList = null;
		classificationAdapter = new ClassificationAdapter();
		listviewClassification = (ListView) findViewById(res.getid("listview"));
		listviewClassification.setAdapter(classificationAdapter);
		listviewClassification.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Log.i(TAG, "onItemClick():position: " + position);
				jumpBook(position);
			}
		});

		Spinner spinner = (Spinner) findViewById(res.getid("spinner_jump_to"));
		spinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "onItemSelected(): " + position);
		if (position != currentPageIndex) {
			currentPageIndex = position;
			// Choosing the fourth entry, position 3, loads from offset 60.
			currentOffset = currentPageIndex * PAGE_COUNT;
			progressDialog.show();
			handler.sendEmptyMessage(MSG_LOAD);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void jumpBook(int index) {
		Log.i(TAG, "jumpBook(): index: " + index);
		Intent intent = new Intent(this, DetailActivity.class);
		// List positions map directly to bookList indices because the adapter reads the same list.
		intent.putExtra("bid", bookList.get(index).getBid());
		startActivity(intent);
	}

	private class ClassificationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bookList == null ? 0 : bookList.size();
		}

		@Override
		public Object getItem(int position) {
			return bookList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassificationViewHolder viewHolder;
			// Reuses a recycled row's holder when there is one, so the view lookups run only once
			// per inflated row.
			if (convertView == null) {
				viewHolder = new ClassificationViewHolder();
				convertView = View.inflate(ClassificationDetailActivity.this,
						res.getlayout("iqiyoo_bookcover_listitem"), null);
				viewHolder.rl = (RelativeLayout) convertView
						.findViewById(res.getid("RL_cover"));
				viewHolder.cover = (ImageView) convertView
						.findViewById(res.getid("cover"));
				viewHolder.status = (ImageView) convertView
						.findViewById(res.getid("status"));
				viewHolder.name = (TextView) convertView
						.findViewById(res.getid("name"));
				viewHolder.words = (TextView) convertView
						.findViewById(res.getid("words"));
				viewHolder.author = (TextView) convertView
						.findViewById(res.getid("author"));
				viewHolder.introduction = (TextView) convertView
						.findViewById(res.getid("introduction"));

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ClassificationViewHolder) convertView.getTag();
			}

			Ranking ranking = (Ranking) bookList.get(position);

			viewHolder.rl.setVisibility(View.VISIBLE);
			// Recorded before any download so the callback can check that this view still shows
			// this position.
			imageViews.put(viewHolder.cover, position);
			Bitmap cover = ranking.getCover();
			if (cover != null) {
				viewHolder.cover.setImageBitmap(cover);
			} else {
				// Clears a bitmap left from the row's previous use until the cover arrives.
				viewHolder.cover.setImageBitmap(null);

				CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(
						position, ranking, viewHolder.cover);
				coverLoaderList.add(coverLoader);
				// A download starts here only when the queue was empty; otherwise the running
				// loader starts the next when it finishes.
				if (coverLoaderList.size() == 1) {
					coverLoader.download();
				}
			}

			// Numbering restarts at 1 on each page because position is relative to the page.
			viewHolder.name.setText((position + 1) + "." + ranking.getName());
			int status = ranking.getStatus();
			// Status 1 shows the serial badge, status 2 the finished badge, and any other value
			// hides the badge.
			if (status == 1) {
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status
						.setImageResource(res
								.getdrawable("iqiyoo_ranking_status_serial"));
			} else if (status == 2) {
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status
						.setImageResource(res
								.getdrawable("iqiyoo_ranking_status_finished"));
			} else {
				viewHolder.status.setVisibility(View.GONE);
			}
			// Prefixes read "Author: " and "Introduction: ".
			viewHolder.author.setText("作者: " + ranking.getAuthor());
			viewHolder.words.setText(ranking.getWords());
			viewHolder.introduction.setText("简介: " + ranking.getIntroduction());

			// Odd rows use one background colour and even rows the other.
			convertView.setBackgroundResource((position % 2 == 1) ? res
					.getcolor("bg") : res.getcolor("bg2"));

			return convertView;
		}
	}

	private final class ClassificationViewHolder {
		private RelativeLayout rl;
		private ImageView cover;
		private ImageView status;
		private TextView name;
		private TextView words;
		private TextView author;
		private TextView introduction;
	}

	private class LoadFromServerAsyncTask extends
			AsyncTask<Boolean, Integer, Boolean> {
		private String response;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			// Runs off the main thread with id and currentOffset as they stand when the task runs.
			String res = Http
					.httpRequest("http://wap.bookstore.example/ebook/classes/getbook/"
							+ id + "/" + currentOffset + "/" + PAGE_COUNT);
			Log.i(TAG, "doInBackground(): " + res);
			response = res;

			// The returned value is not read by onPostExecute, which checks the response instead.
			return true;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request: hides retry and empties the list at
			// once.
			findViewById(res.getid("ll_retry")).setVisibility(View.GONE);

			if (bookList != null) {
				bookList.clear();
			}
			classificationAdapter.notifyDataSetChanged();

			// Clearing these makes callbacks from downloads still in flight find no position, or
			// find themselves no longer queued, so they neither set a bitmap nor start another
			// download.
			imageViews.clear();
			coverLoaderList.clear();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null or empty response skips parsing, leaving bookList empty so the result handler
			// shows retry.
			if (!TextUtils.isEmpty(response)) {
				parseResult(response);
			}
			classificationAdapter.notifyDataSetChanged();

			handler.sendEmptyMessage(MSG_LOAD_RESULT);
		}
	}

	/**
	 * Callback for one row's cover download, remembering the position, book and view it was queued
	 * for.
	 */
	private class CoverOnHttpRequestResult implements
			OnHttpImageRequestResult {
		private int index;
		private ImageView cover;
		private Ranking ranking;

		public CoverOnHttpRequestResult(int index, Ranking ranking,
				ImageView cover) {
			this.index = index;
			this.ranking = ranking;
			this.cover = cover;
		}

		public void download() {
			// Hands this loader to the book as the callback for its cover bitmap.
			ranking.loadCover(this);
		}

		@Override
		public void onHttpRequestResult(Bitmap result) {
			// A null position means the map was cleared for a new page, so the result is dropped
			// and the queue is not advanced.
			Integer position = imageViews.get(cover);
			if (position != null) {
				// The view's position matches and the loader is still queued, so it still shows
				// this book and the bitmap can be applied. A null bitmap leaves the cover blank but
				// still advances the queue.
				if (position == index && coverLoaderList.contains(this)) {
					if (result != null) {
						cover.setImageBitmap(result);
					}

					if (coverLoaderList.remove(this)) {
						if (coverLoaderList.size() > 0) {
							CoverOnHttpRequestResult coverLoader = coverLoaderList
									.get(0);
							coverLoader.download();
						}
					}
				} else {
					// The row was reused for another position, so the bitmap is discarded but the
					// queue still moves on.
					if (coverLoaderList.remove(this)) {
						if (coverLoaderList.size() > 0) {
							CoverOnHttpRequestResult coverLoader = coverLoaderList
									.get(0);
							coverLoader.download();
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == res.getid("btn_prev_page")) {
			if (currentPageIndex == 0) {
				Toast.makeText(ClassificationDetailActivity.this,
						res.getstring("already_first_page"), Toast.LENGTH_LONG)
						.show();
			} else {
				currentPageIndex--;
				currentOffset -= PAGE_COUNT;
				progressDialog.show();
				handler.sendEmptyMessage(MSG_LOAD);
			}
		} else if (id == res.getid("btn_next_page")) {
			// The last page index is (totalCount - 1) / PAGE_COUNT, so 45 books give 2; with a
			// total of 0, integer division gives 0 and page 0 is treated as the last.
			if (currentPageIndex >= (totalCount - 1) / PAGE_COUNT) {
				Toast.makeText(ClassificationDetailActivity.this,
						res.getstring("already_last_page"), Toast.LENGTH_LONG)
						.show();
			} else {
				currentPageIndex++;
				currentOffset += PAGE_COUNT;
				progressDialog.show();
				// The load is posted with a 100 ms delay rather than at once.
				handler.sendEmptyMessageDelayed(MSG_LOAD, 100);
			}
		} else if (id == res.getid("retry")) {
			// Retry reloads the same offset and page.
			progressDialog.show();
			handler.sendEmptyMessageDelayed(MSG_LOAD, 100);
		} else if (id == res.getid("btn_back")) {
			finish();
		}
	}
}
