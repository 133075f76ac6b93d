/*
 * Lets the user search books by name, author or keyword, and shows paged results in a list.
 * onCreate builds the views and starts LoadSearchWordTask, which fills the suggestion panel with
 * words from local storage and then from the server. A suggestion click or the search button runs
 * search(word), which resets the state and starts a SearchTask for page 1. showResult appends each
 * fetched page from the shared Search object to allSearchList, advances currentPage, and adds or
 * removes the footer that lets a scroll to the end fetch the next page. MyAdapter renders the rows
 * and queues cover downloads, which run one at a time.
 */
package com.welrivio.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.data.Search;
import com.welrivio.sdk.data.Search.SearchItem;
import com.welrivio.sdk.data.search.SearchWords;
import com.welrivio.sdk.data.search.SearchwordManager;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.view.CustomProgressDialog;
import com.welrivio.sdk.view.SearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SearchActivity extends IqiyooActivity 
                            implements OnClickListener,
                                       OnScrollListener,
                                       OnItemClickListener,
                                       OnCheckedChangeListener {

	private static final String TAG = "SearchActivity";

	private RadioGroup radioGroup;
	private CustomProgressDialog progressDialog;
	private ScrollView scrollView;
	private SearchView searchView;
	private ListView listview;

	/**
	 * Next page to request. search(word) sets it to 1, and showResult increments it after each
	 * non-empty page, so scroll-triggered loads ask for page 2, 3 and so on.
	 */
	private int currentPage;
	private int type;
	private String word;
	
	private Search search;
	/**
	 * Maps each row's cover ImageView to the position it currently shows. onCoverDownloaded checks
	 * this so that a recycled view is not given a cover for an earlier row; weak keys let
	 * discarded views drop out.
	 */
	private Map<View, Integer> imageViews = Collections.synchronizedMap(new WeakHashMap<View, Integer>());
	/**
	 * Queue of pending cover loaders. Only the head is downloading; each finished loader removes
	 * itself and starts the new head.
	 */
	private List<CoverOnHttpRequestResult> coverLoaderList;

	private List<SearchItem> allSearchList;
	/**
	 * Non-null while a page fetch is running. onScrollStateChanged uses it to avoid starting a
	 * second fetch, and SearchTask.onPostExecute clears it.
	 */
	private SearchTask searchTask;

	private MyAdapter adapter;
	private View footerView;
	/**
	 * Set when back is pressed on the progress dialog, so showResult drops the result that arrives
	 * later. Each new search resets it.
	 */
	private boolean isCancel = false;
	
	private SearchwordManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
		disableNightMode = true;
		manager = SearchwordManager.instance();
		search = new Search();
		// An "author" extra turns the screen into an author search: custom title bar, author
		// pre-filled in the query field, and a button to the book city screen.
		String author = getIntent().getStringExtra("author");
		// The custom title feature has to be requested before setContentView, so its layout is
		// only set after the content is in place.
		if (!TextUtils.isEmpty(author))
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_activity_search"));
		if (!TextUtils.isEmpty(author)) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
			findViewById(res.getid("btn_bookcity")).setOnClickListener(this);
		}
		progressDialog = CustomProgressDialog.createDialog(this);
		// Back on the progress dialog hides it and marks the pending search as cancelled;
		// returning false leaves the key to the dialog's own handling.
		progressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					progressDialog.dismiss();
					isCancel = true;
				}
				return false;
			}
		});
		scrollView = (ScrollView) findViewById(res.getid("scroll"));
		searchView = (SearchView) findViewById(res.getid("search_words"));
		searchView.setOnClickListener(this);

		if (!TextUtils.isEmpty(author)) {
			RadioButton rb = (RadioButton) findViewById(res.getid("radiobtn_author"));
			rb.setChecked(true);
			EditText et = (EditText) findViewById(res.getid("word"));
			et.setText(author);
			et.setSelection(author.length());
			((TextView) findViewById(res.getid("title"))).setText(res.getstring("search"));
		}
		radioGroup = (RadioGroup) findViewById(res.getid("searchRadioGroup"));
		// If suggestion lists are already held for the checked tab, they are shown now and
		// refreshed from the server. Otherwise they are loaded from local storage first, and that
		// load chains a server load.
		List<SearchWords> list = getSearchWordList();
		if (list != null && !list.isEmpty()) {
			searchView.setKeywords(list);
 			searchView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			searchView.invalidate();
			new LoadSearchWordTask().execute(true);
		} else {
			new LoadSearchWordTask().execute(false);
		}
		radioGroup.setOnCheckedChangeListener(this);
		findViewById(res.getid("btn_search")).setOnClickListener(this);
		
		// No footer is attached here; showResult adds one only when more pages exist.
		adapter = new MyAdapter();
        footerView = View.inflate(this, res.getlayout("iqiyoo_book_listview_footer"), null);
		listview = (ListView) findViewById(res.getid("listview"));
        listview.setAdapter(adapter);
        listview.setOnScrollListener(this);
        listview.setOnItemClickListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fetches the next page when the last row is visible, a footer is attached (more pages
        // remain) and no fetch is running. Example: after a 20-item page with a footer, getCount
        // is 21, so showing position 20 starts SearchTask with currentPage 2.
        if(view.getLastVisiblePosition() == (view.getCount() - 1) && listview.getFooterViewsCount() > 0 && searchTask == null){
        	searchTask = new SearchTask();
        	searchTask.execute(currentPage);
        }
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent intent = new Intent(SearchActivity.this, DetailActivity.class);
		// The position indexes allSearchList directly. The footer was added as not selectable, so
		// clicks on it never arrive here.
		intent.putExtra("bid", allSearchList.get(position).bid);
		startActivity(intent);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching the search type brings the suggestion panel back with the words for the new
		// tab.
		scrollView.setVisibility(View.VISIBLE);
		searchView.setKeywords(getSearchWordList());
		searchView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		searchView.invalidate();
	}

	/**
	 * Returns the suggestion list for the checked radio button, or null when none of the three is
	 * checked.
	 */
	private List<SearchWords> getSearchWordList(){
		List<SearchWords> list = null;
		int id = radioGroup.getCheckedRadioButtonId();
		if (id == res.getid("radiobtn_name"))
			list = manager.getBooknameList();
		else if (id == res.getid("radiobtn_author"))
			list = manager.getAuthorList();
		else if (id == res.getid("radiobtn_keyword"))
			list = manager.getKeywordList();
		return list;
	}

	private void search(String word) {
		RadioGroup rg = (RadioGroup) findViewById(res.getid("searchRadioGroup"));
		int id = rg.getCheckedRadioButtonId();
		// 1: book name, 2: author, 3: keyword
		type = 1;
		if (id == res.getid("radiobtn_author"))
			type = 2;
		else if (id == res.getid("radiobtn_keyword"))
			type = 3;
		Log.i(TAG, "search(): " + word + " type: " + type);
		// These two exact inputs switch Log.save2file on or off instead of running a search.
		if (word.equals("*#iqiyoolog2file.txt#*")) {
			Log.save2file = true;
		} else if (word.equals("*#canceliqiyoolog2file.txt#*")) {
			Log.save2file = false;
		} else {
			// Old results are cleared and the footer removed before notifying the adapter, so the
			// list shows no stale rows and no page load starts during the new search.
			if (allSearchList != null) {
				allSearchList.clear();
				if (listview.getFooterViewsCount() > 0)
					listview.removeFooterView(footerView);
				// Right after clear() the size is 0, so this branch hides the divider.
				if (allSearchList.size() > 0)
					findViewById(res.getid("list_footer_drivider")).setVisibility(View.VISIBLE);
				else
					findViewById(res.getid("list_footer_drivider")).setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
			this.word = word;
			currentPage = 1;
			isCancel = false;
			progressDialog.show();
			// Cancelling the running task means its onPostExecute is not called (AsyncTask calls
			// onCancelled instead), so its page never reaches showResult.
			if (searchTask != null)
				searchTask.cancel(false);
			searchTask = new SearchTask();
			searchTask.execute(1);
		}
	}

	/**
	 * An empty query only shows a toast. Otherwise the keyboard is hidden and the result summary
	 * stays hidden until showResult shows it again.
	 */
	private void search() {
		EditText word = (EditText) findViewById(res.getid("word"));
		if (word.getText().length() == 0) {
			Toast.makeText(this, res.getstring("input_search_word"), Toast.LENGTH_LONG).show();
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(word.getWindowToken(), 0);
			findViewById(res.getid("search_result")).setVisibility(View.GONE);
			search(word.getText().toString());
		}
	}

	/**
	 * Runs on the main thread after each SearchTask. A cancelled search shows nothing. An empty
	 * page shows a "no result" toast and leaves currentPage and the list unchanged.
	 */
	public void showResult() {
		if (isCancel == false) {
			List<SearchItem> list = search.getList();
			Log.i(TAG, "showResult(): " + (list == null ? 0 : list.size()));
			if (list == null || list.isEmpty()) {
				Toast.makeText(this, getString(res.getstring("search_null")), Toast.LENGTH_LONG).show();
			} else {
				currentPage++;
				scrollView.setVisibility(View.GONE);
				if(allSearchList == null)
					allSearchList = new ArrayList<Search.SearchItem>();
				allSearchList.addAll(list);
				
				// On the last page the footer is removed, which also stops further scroll loads.
				// Otherwise the footer is added once and the adapter is set again so the list
				// includes it.
				if (search.isLastPage()){
					if (listview.getFooterViewsCount() > 0)
						listview.removeFooterView(footerView);
				}else{
					if(listview.getFooterViewsCount()==0){
						listview.addFooterView(footerView, null, false);
						listview.setAdapter(adapter);
					}
				}
				
				findViewById(res.getid("list_footer_drivider")).setVisibility(allSearchList.size() > 0 ? View.VISIBLE : View.GONE);
				((TextView) findViewById(res.getid("search_count"))).setText("共" + search.getTotalCount() + "条结果");
				findViewById(res.getid("search_result")).setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fetches one page into the shared search object on a background thread, using the current
	 * word and type; the single argument is the page number.
	 */
	private class SearchTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... page) {
			search.search(word, type, page[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing searchTask first re-enables scroll-triggered paging.
			searchTask = null;
			progressDialog.dismiss();
			showResult();
		}
	}

	/**
	 * An argument of true loads suggestion words from the server and false loads them from local
	 * storage. The result pairs that flag with whether the load succeeded.
	 */
	private class LoadSearchWordTask extends AsyncTask<Boolean, Integer, Pair<Boolean, Boolean>> {
		@Override
		protected Pair<Boolean, Boolean> doInBackground(Boolean... loadFromServer) {
			Boolean ret = loadFromServer[0] ? manager.loadFromServer() : manager.loadFromLocal();
			return new Pair<Boolean, Boolean>(loadFromServer[0], ret);
		}

		@Override
		protected void onPostExecute(Pair<Boolean, Boolean> p) {
			// A local load is always followed by a server load.
			if (!p.first) {
				new LoadSearchWordTask().execute(true);
			}
			// The panel is refreshed only when the load succeeded and the panel is still visible,
			// that is, when results are not being shown.
			if (p.second && scrollView.getVisibility() == View.VISIBLE) {
				List<SearchWords> list = null;
				int id = radioGroup.getCheckedRadioButtonId();
				if (id == res.getid("radiobtn_name"))
					list = manager.getBooknameList();
				else if (id == res.getid("radiobtn_author"))
					list = manager.getAuthorList();
				else if (id == res.getid("radiobtn_keyword"))
					list = manager.getKeywordList();
				searchView.setKeywords(list);
	 			searchView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				searchView.invalidate();
			}
		}
	}
	
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		private ImageView cover;
		private TextView name;
		private ImageView status;
		private TextView author;
		private TextView words;
		private TextView introduction;
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allSearchList == null ? 0 : allSearchList.size();
		}

		@Override
		public Object getItem(int position) {
			return allSearchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        if (convertView == null) {
                holder= new ViewHolder();
	        	convertView = View.inflate(SearchActivity.this, res.getlayout("iqiyoo_bookcover_listitem"), null);
	        	holder.cover = (ImageView) convertView.findViewById(res.getid("cover"));
	        	holder.name = (TextView) convertView.findViewById(res.getid("name"));
	        	holder.status = (ImageView) convertView.findViewById(res.getid("status"));
	        	holder.words = (TextView)convertView.findViewById(res.getid("words"));
	        	holder.author = (TextView) convertView.findViewById(res.getid("author"));
	        	holder.introduction = (TextView) convertView.findViewById(res.getid("introduction"));
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
	        SearchItem search =  allSearchList.get(position);
	        // The position this cover view now shows is recorded before any download is queued, so
	        // a late download for an earlier position is ignored.
	        imageViews.put(holder.cover, position);
        	Bitmap cover = search.cover;
        	// A cached bitmap is shown directly. Otherwise the view is cleared and a loader is
        	// queued; it starts only if the queue was empty.
        	if (cover != null) {
	        	holder.cover.setImageBitmap(cover);
        	} else {
	        	holder.cover.setImageBitmap(null);
	        	CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(position, search, holder.cover);
	        	coverLoaderList.add(coverLoader);
	        	if (coverLoaderList.size() == 1)
	        		coverLoader.download();
        	}

	        holder.name.setText((position + 1) + "." + search.name);
		    int status = search.status;
		    // 0: serial, 1: finished
		    if (status == 0) {
		    	holder.status.setVisibility(View.VISIBLE);
		    	holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_serial"));
		    } else if (status == 1) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_finished"));
		    } else {
            	holder.status.setVisibility(View.GONE);
            }
            holder.author.setText("作者: " + search.author);
            String words = "";
		    // A non-serial item with a known chapter count shows its chapter total; otherwise the
		    // update time is shown if there is one, else blank.
		    if (status != 0 && search.totalChapterCount > 0) {
		    	words = "共" + search.totalChapterCount + "章";
		    } else if(!TextUtils.isEmpty(search.updateTime)){
            	words = search.updateTime + "更";
            }
            if (!TextUtils.isEmpty(words))
                holder.words.setText(words);
            else
                holder.words.setText("");
            String intro = search.introduction;
    		if (TextUtils.isEmpty(intro)){
    			intro = "无";
    		}else{
    			// An intro longer than 60 characters is cut to its first 60 plus "..."; for
    			// example, a 75-character intro shows characters 0–59.
    			intro = search.introduction.length() > 60 ? search.introduction.substring(0, 60) + "..." : search.introduction;
    		}
            holder.introduction.setText("简介: " + intro);
			// Row backgrounds alternate: odd positions use bg and even positions use bg2.
			convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res.getcolor("bg2"));
		    return convertView;
	    }
	}

	/**
	 * One queued cover download for the item at index, bound to the ImageView it was requested
	 * for.
	 */
	private class CoverOnHttpRequestResult {

		private int index;
		private SearchItem search;
		private ImageView cover;

		public CoverOnHttpRequestResult(int index, SearchItem search, ImageView cover) {
			this.index = index;
			this.search = search;
			this.cover = cover;
		}

		public void download() {
			new LoadCoverTask().execute(search.coverUrl);
		}

		public void onCoverDownloaded(Bitmap result) {
			// The result is applied only if imageViews still maps this view to index. In either
			// case this loader leaves the queue and the next head starts downloading.
			Integer i = imageViews.get(cover);
			if (i.intValue() == index) {
				if (result != null) {
					// Storing the bitmap on the item lets getView show it later without
					// downloading again. A null result stores nothing, so the cover is requested
					// again next time.
					search.cover = result;
					cover.setImageBitmap(result);
				}
				if (coverLoaderList.remove(this) && coverLoaderList.size() > 0) {
					CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
					coverLoader.download();
				}
			} else if (coverLoaderList.remove(this) && coverLoaderList.size() > 0) {
				CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
				coverLoader.download();
			}
		}

		/**
		 * Downloads the image with Http.httpRequestImage off the main thread and hands the bitmap,
		 * which may be null, back on the main thread.
		 */
		private class LoadCoverTask extends AsyncTask<String, Void, Bitmap> {
			@Override
			protected Bitmap doInBackground(String... url) {
				return Http.httpRequestImage(url[0]);
			}

			@Override
			protected void onPostExecute(Bitmap cover) {
				onCoverDownloaded(cover);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown()");
		boolean ret;
		// While results are shown (suggestion panel hidden), back returns to the suggestion panel
		// instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && scrollView.getVisibility() == View.GONE) {
			scrollView.setVisibility(View.VISIBLE);
			searchView.setKeywords(getSearchWordList());
 			searchView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			searchView.invalidate();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == res.getid("btn_bookcity")) {
		    startActivity(new Intent(this, BookcityActivity.class));
		    finish();
		} else if (id == res.getid("btn_search")) {
			search();
		} else if (id == res.getid("search_words")) {
			// The suggestion view carries the clicked word in its tag; that word is put into the
			// query field and searched straight away.
			String word = (String)v.getTag();
			Log.i(TAG, "click: " + word);
			EditText et = (EditText) findViewById(res.getid("word"));
			et.setText(word);
			et.setSelection(word.length());
			search(word);
		}
	}

}
