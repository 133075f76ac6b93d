/*
 * Shows a four-tab book ranking screen: three tabs list fixed category names, and the fourth lists
 * downloaded books with covers, each tab being one ViewFlipper child whose index equals the type
 * value. Tab buttons and horizontal flings both go through boy(), girl(), traditional() or
 * quanben(), which save the old list's scroll position, drop queued cover loads, set type and
 * refresh the header. Only the fourth tab loads data, through NewRankingListManager; when no valid
 * list is cached it starts a download and RankingOnDownloader later fills the list, closes the
 * loading popup or shows a retry panel. Book covers are fetched one at a time through the
 * coverLoaderList queue, and the selected type is read from shared preferences in onCreate and
 * written back in onDestroy.
 */
package com.welrivio.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrivio.sdk.data.NewRankingListManager;
import com.welrivio.sdk.data.cmread.Ranking;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RankingActivity extends IqiyooActivity implements
		OnClickListener, OnItemClickListener, OnGestureListener {

	private static final String TAG = "RankingActivity";
	private static final int TYPE_BOY = 0;
	private static final int TYPE_GIRL = 1;
	private static final int TYPE_TRADITIONAL = 2;
	private static final int TYPE_QUANBEN = 3;
	private static final String[] rankingTrditionalName = {"出版总榜", "影视剧本榜", "生活休闲榜", "经管励志榜", "灵异悬疑榜", "文学小说榜", "文史传记榜", "教育教辅榜", "社科科普榜"};
	private static final String[] rankingTrditionalEnglishName = {"ranking", "script", "life", "encourage", "cliffhang", "short", "masterpiece", "education", "science"};
	private static final String[] rankingBoysName = {"男生总榜", "现代都市榜", "玄幻奇幻榜", "历史军事榜", "武侠仙侠榜", "游戏竞技榜", "科幻小说榜", "官场职场榜", "连载精品榜"};
	private static final String[] rankingBoysEnglishName =
			{"boys", "city", "occult", "history", "faery", "game", "sci-fi", "official", "serialize"};
	private static final String[] rankingGirlsName = {"女生总榜", "现代言情榜", "古装言情榜", "幻想言情榜", "穿越重生榜", "青春校园榜"};
	private static final String[] rankingGirlsEnglishName =
			{"girls", "sensation", "Ancient_costume_romance", "Fantasy_love", "fancy", "youth"};
	/**
	 * Rows are indexed by type and exist only for the three category tabs; there is no row for
	 * TYPE_QUANBEN, so code indexing these with type must treat that tab separately, as
	 * ClassificationAdapter does. Within a row, the display name at index i and the English name
	 * at index i describe the same category.
	 */
	private static final String rankingName[][] = {rankingBoysName, rankingGirlsName, rankingTrditionalName};
	private static final String rankingEnglishName[][] = {rankingBoysEnglishName, rankingGirlsEnglishName, rankingTrditionalEnglishName};
	private NewRankingListManager rankingListManager;
	/**
	 * Books of the fourth tab, replaced wholesale by loadData and onDownload; MyAdapter reads it
	 * directly and treats null as an empty list.
	 */
	private List<Ranking> listRankings = null;
	private ListView listview1;
	private ListView listview2;
	private ListView listview3;
	private ListView listview4;
	private ViewFlipper viewFlipper;
	/**
	 * Current tab, and also the ViewFlipper child index and the index into listviewPosition;
	 * stored under "RankingActivity.type".
	 */
	private int type = TYPE_BOY;
	/**
	 * One slot per type 0..3, written by saveListviewPosition before a switch.
	 */
	private int []listviewPosition = {0, 0, 0, 0}; // 保存切换榜单时，列表的位置
	private Handler handler;
	/**
	 * Gates showLoading; set true by any download callback, success or failure, and set false
	 * again by loadData while the cache is still missing or invalid.
	 */
	private boolean rankingLoaded = false; // 全本榜单是否已加载
	private RankingOnDownloader rankingOnDownloader;
	/**
	 * FIFO queue of pending cover requests; only its head is downloading, and each finished
	 * request starts the next.
	 */
	private List<CoverOnHttpRequestResult> coverLoaderList;
	/**
	 * Maps each cover ImageView to the list position it was last bound to, so a late cover result
	 * can tell whether its view was recycled; weak keys let discarded row views be collected.
	 */
	private Map<View, Integer> imageViews = Collections
			.synchronizedMap(new WeakHashMap<View, Integer>());
	private GestureDetector gestureDetector;
	private OnTouchListener onTouchListener;
	private MyAdapter adapter;
	private ClassificationAdapter classificationAdapter;

	private PopupWindow popupWindow;
	private View popView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(res.getlayout("iqiyoo_ranking"));
		disableNightMode = true;
		// Must exist before setAdapter, because MyAdapter.getView adds to it.
		coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
		handler = new Handler();
		rankingOnDownloader = new RankingOnDownloader();

		initViews();
		// setAdapter must run before refreshUI below, which calls notifyDataSetChanged on
		// classificationAdapter.
		setAdapter();

		listview1.setOnItemClickListener(this);
		listview2.setOnItemClickListener(this);
		listview3.setOnItemClickListener(this);
		// MyAdapter.getItem returns null, so the book id is read from listRankings by position.
		listview4.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(RankingActivity.this,
						DetailActivity.class);
				String bid = listRankings.get(position).getBid();
				intent.putExtra("bid", bid);
				startActivity(intent);
			}

		});
		gestureDetector = new GestureDetector(this);
		// The same listener is put on all four lists so a fling over a list still switches tabs.
		onTouchListener = new OnTouchListener(){

			@Override
            public boolean onTouch(View v, MotionEvent event) {
	            // 将事件转发给手势处理类
				return gestureDetector.onTouchEvent(event);
            }
			
		};
		listview1.setOnTouchListener(onTouchListener);
		listview2.setOnTouchListener(onTouchListener);
		listview3.setOnTouchListener(onTouchListener);
		listview4.setOnTouchListener(onTouchListener);

        viewFlipper.setLongClickable(true);
        SharedPreferences sp = getSharedPreferences(getString(res.getstring("prefs_iqiyoo")), Context.MODE_PRIVATE);
		// Defaults to the boy tab on first launch.
		type = sp.getInt("RankingActivity.type", TYPE_BOY);
		refreshUI();

		// loadData runs before the popup exists; closeLoading checks popupWindow for null, so an
		// early download callback does not fail.
		loadData();
		// Animations are cleared so the restored tab appears without a slide.
		viewFlipper.setInAnimation(null);
		viewFlipper.setOutAnimation(null);
		viewFlipper.setDisplayedChild(type);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        popView = layoutInflater.inflate(res.getlayout("iqiyoo_loading"), null);
        popupWindow = new PopupWindow(popView,
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // Showing a PopupWindow at a view needs that view attached to a window, which is not yet
        // the case inside onCreate, hence the delay.
        if(type == TYPE_QUANBEN && !rankingLoaded){
        	handler.postDelayed(new Runnable(){
        		@Override
        		public void run() {
        			showLoading();
        		}
        	}, 200);
        }
        ((Button) findViewById(res.getid("boy"))).setOnClickListener(this);
		((Button) findViewById(res.getid("girl"))).setOnClickListener(this);
		((Button) findViewById(res.getid("traditional"))).setOnClickListener(this);
        ((Button)findViewById(res.getid("quanben"))).setOnClickListener(this);
    }

	@Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Intent intent = new Intent(this, RankingDetailActivity.class);
		intent.putExtra("name", rankingName[type][i]);
		intent.putExtra("englishName", rankingEnglishName[type][i]);
		startActivity(intent);
    }

	@Override
    public boolean onDown(MotionEvent e) {
		return true;
    }

	@Override
    public void onShowPress(MotionEvent e) {
    }

	@Override
    public boolean onSingleTapUp(MotionEvent e) {
	    return false;
    }

	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
	    return false;
    }

	@Override
    public void onLongPress(MotionEvent e) {
    }

	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Switches tabs on a mostly horizontal fling and reports whether it did.
		Log.i(TAG, "onFling()");
		//垂直移动距离超过60不处理
		boolean ret = false;
		// Example: a fling from (300, 100) to (200, 130) moves 30 vertically, passes this test,
		// and its 100 horizontal move counts as a left fling.
		if(Math.abs(e1.getY() - e2.getY()) > 60){
			return ret;
		}
		
		int target = -1; //目标type
		// The flipper animates one step itself; target tracks the matching type, wrapping from
		// TYPE_QUANBEN to TYPE_BOY.
		if(e1.getX() - e2.getX() > 30){ // 向左滑到下一个type
			Log.i(TAG, "onFling() left");
			viewFlipper.setInAnimation(this, res.getxml("iqiyoo_in_righttoleft"));
			viewFlipper.setOutAnimation(this, res.getxml("iqiyoo_out_righttoleft"));
			viewFlipper.showNext();
			ret = true;
			target = type + 1;
			if(target > TYPE_QUANBEN){
				target = TYPE_BOY;
			}
		}else if(e2.getX() - e1.getX() > 30){ // 向右滑动到前一个type
			Log.i(TAG, "onFling() right");
			viewFlipper.setInAnimation(this, res.getxml("iqiyoo_in_lefttoright"));
			viewFlipper.setOutAnimation(this, res.getxml("iqiyoo_out_lefttoright"));
			viewFlipper.showPrevious();
			ret = true;
			target = type - 1;
			if(target < TYPE_BOY){
				target = TYPE_QUANBEN;
			}
		}
    	// target is always type plus or minus one with wrap-around, so it differs from type and
    	// the chosen method always performs the switch, clearing the animations set above before
    	// calling setDisplayedChild(target).
    	if(ret){ // 从指定类型切换到target
    		switch(target){
    		case TYPE_BOY:
    			boy();
    			break;
    		case TYPE_GIRL:
    			girl();
    			break;
    		case TYPE_TRADITIONAL:
    			traditional();
    			break;
    		case TYPE_QUANBEN:
    			quanben();
    			break;
    		}
    	}
    	return ret;
    }
	
	
    /**
     * The three category lists share one adapter whose rows follow the current type, so one
     * notifyDataSetChanged in refreshUI re-renders all of them.
     */
    private void setAdapter(){
		adapter = new MyAdapter();
        classificationAdapter = new ClassificationAdapter();
        listview1.setAdapter(classificationAdapter);
        listview2.setAdapter(classificationAdapter);
        listview3.setAdapter(classificationAdapter);
        listview4.setAdapter(adapter);
	}

	private void initViews() {
		listview1 = (ListView) findViewById(res.getid("listview"));
		listview2 = (ListView) findViewById(res.getid("listview2"));
		listview3 = (ListView) findViewById(res.getid("listview3"));
		listview4 = (ListView) findViewById(res.getid("listview4"));
		viewFlipper = (ViewFlipper) findViewById(res.getid("viewflipper"));
	}

	/**
	 * Caches the child views of one inflated book row; stored as the row's tag and reused when the
	 * row is recycled.
	 */
	private final class ViewHolder {
		private ImageView cover;
		private TextView name;
		private ImageView status;
		private TextView words;
		private TextView author;
		private TextView introduction;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		// Detaching stops a pending download from calling back into this destroyed activity.
		if(rankingListManager != null){
			rankingListManager.setOnDownloader(null);
		}
		SharedPreferences sp = getSharedPreferences(getString(res.getstring("prefs_iqiyoo")), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Saved here so the next onCreate reopens the same tab.
		editor.putInt("RankingActivity.type", type);
		editor.commit();
		if(popupWindow != null){
			Log.i(TAG, "onDestroy() dismiss popupwindow");
			popupWindow.dismiss();
			popupWindow = null;
		}
		if(handler != null){
			// With handler null, showLoading does nothing, so the delayed showLoading posted in
			// onCreate cannot pop up after destruction.
			handler = null;
		}
		super.onDestroy();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTuchEvent(): event: " + event.toString());
	    return gestureDetector.onTouchEvent(event);
    }

	/**
	 * One queued cover request for a list position, bound to the ImageView that showed that
	 * position when queued.
	 */
	private class CoverOnHttpRequestResult implements OnHttpImageRequestResult {

		private int index;
		private ImageView cover;
		private Ranking ranking;

		public CoverOnHttpRequestResult(int position, Ranking ranking,
				ImageView imageView) {
			this.index = position;
			this.ranking = ranking;
			cover = imageView;
		}

		public void download() {
			ranking.loadCover(this);
		}

		@Override
		public void onHttpRequestResult(Bitmap result) {
			// If the view has since been rebound, e.g. queued for position 3 but now showing 12,
			// the bitmap is dropped; either way the queue advances.
			Integer i = imageViews.get(cover);
			if (i != index) {
				// remove returns false when a tab switch has already cleared the queue; the chain
				// then stops, and the next getView starts a fresh one.
				if (coverLoaderList.remove(this)) {
					if (coverLoaderList.size() > 0) {
						CoverOnHttpRequestResult coverLoader = coverLoaderList
								.get(0);
						coverLoader.download();
					}
				}

				return;
			}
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
		}

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listRankings == null ? 0 : listRankings.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(RankingActivity.this,
						res.getlayout("iqiyoo_bookcover_listitem"), null);
				viewHolder.cover = (ImageView) convertView
						.findViewById(res.getid("cover"));
				viewHolder.name = (TextView) convertView
						.findViewById(res.getid("name"));
				viewHolder.status = (ImageView) convertView
						.findViewById(res.getid("status"));
				viewHolder.words = (TextView) convertView
						.findViewById(res.getid("words"));
				viewHolder.author = (TextView) convertView
						.findViewById(res.getid("author"));
				viewHolder.introduction = (TextView) convertView
						.findViewById(res.getid("introduction"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Ranking ranking = listRankings.get(position);

			// Recorded before any request so a later result can compare against the view's newest
			// position.
			imageViews.put(viewHolder.cover, position);
			Bitmap cover = ranking.getCover();
			if (cover != null) {
				viewHolder.cover.setImageBitmap(cover);
			} else {
				viewHolder.cover.setImageBitmap(null);
				CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(
						position, ranking, viewHolder.cover);
				coverLoaderList.add(coverLoader);
				// Starts downloading only when the queue was empty; otherwise the running request
				// starts this one when it finishes.
				if (coverLoaderList.size() == 1) {
					coverLoader.download();
				}
			}
			// Example: position 0 with name "A" shows "1.A".
			viewHolder.name.setText(position + 1 + "." + ranking.getName());
			int s = ranking.getStatus();
			// 1: 连载中, 2: 已完结
			if (s == 1) {
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status
						.setImageResource(res.getdrawable("iqiyoo_ranking_status_serial"));
			} else if (s == 2) {
				viewHolder.status.setVisibility(View.VISIBLE);
				viewHolder.status
						.setImageResource(res.getdrawable("iqiyoo_ranking_status_finished"));
			} else {
				viewHolder.status.setVisibility(View.GONE);
			}
			viewHolder.author
					.setText("作者: " + ranking.getAuthor());
			viewHolder.words.setText(ranking.getWords());
			viewHolder.introduction.setText("简介: " + ranking.getIntroduction());
			convertView.setPadding(0, 5, 0, 5);
			// Alternates row backgrounds: odd positions use "bg", even positions "bg2".
			convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res
					.getcolor("bg2"));
			return convertView;
		}

	}

	/**
	 * Same sequence as boy() and girl(): saving the position must come before type changes, since
	 * saveListviewPosition picks the list by type.
	 */
	private void traditional() {
		Log.i(TAG, "traditional() type: " + type);
	    if(type != TYPE_TRADITIONAL){ // 避免在同一个榜单列表重复切换
	    	saveListviewPosition(); // 切换榜单前保存当前榜单位置信息
			// Drops queued cover requests for rows the user is leaving.
			coverLoaderList.clear();
			type = TYPE_TRADITIONAL; // 设置新的榜单类型
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
			viewFlipper.setDisplayedChild(TYPE_TRADITIONAL);
			refreshUI();
	    }
    }

	/**
	 * Hides all four tab markers and blackens all four labels first, so only the current tab ends
	 * up white with its marker visible.
	 */
	private void refreshUI(){
		ImageView imageBtnFg1 = (ImageView) findViewById(res.getid("btn_fg1"));
		ImageView imageBtnFg2 = (ImageView) findViewById(res.getid("btn_fg2"));
		ImageView imageBtnFg3 = (ImageView) findViewById(res.getid("btn_fg3"));
		ImageView imageBtnFg4 = (ImageView) findViewById(res.getid("btn_fg4"));
		imageBtnFg1.setVisibility(View.GONE);
		imageBtnFg2.setVisibility(View.GONE);
		imageBtnFg3.setVisibility(View.GONE);
		imageBtnFg4.setVisibility(View.GONE);
		// 根据type显示标题栏被选中标签效果

		Button btnTraditional = (Button) findViewById(res.getid("traditional"));
		Button btnBoy = (Button) findViewById(res.getid("boy"));
		Button btnGirl = (Button) findViewById(res.getid("girl"));
        Button btnQuanben = (Button)findViewById(res.getid("quanben"));
		btnTraditional.setTextColor(Color.BLACK);
		btnBoy.setTextColor(Color.BLACK);
		btnGirl.setTextColor(Color.BLACK);
        btnQuanben.setTextColor(Color.BLACK);
        
		Log.i(TAG, "refreshUI(): type: " + type);
		classificationAdapter.notifyDataSetChanged();
		switch(type){
		case TYPE_BOY:
			btnBoy.setTextColor(Color.WHITE);
			imageBtnFg1.setVisibility(View.VISIBLE);
			break;
		case TYPE_GIRL:
			btnGirl.setTextColor(Color.WHITE);
			imageBtnFg2.setVisibility(View.VISIBLE);
			break;
		case TYPE_TRADITIONAL:
			btnTraditional.setTextColor(Color.WHITE);
			imageBtnFg3.setVisibility(View.VISIBLE);
			break;
		case TYPE_QUANBEN:
			btnQuanben.setTextColor(Color.WHITE);
			imageBtnFg4.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Stores the first visible row of the list belonging to the current type; must be called while
	 * type still names the tab being left.
	 */
	private void saveListviewPosition(){
		switch(type){
		case TYPE_BOY:
			listviewPosition[type] = listview1.getFirstVisiblePosition();
			break;
		case TYPE_GIRL:
			listviewPosition[type] = listview2.getFirstVisiblePosition();
			break;
		case TYPE_TRADITIONAL:
			listviewPosition[type] = listview3.getFirstVisiblePosition();
			break;
		case TYPE_QUANBEN:
			listviewPosition[type] = listview4.getFirstVisiblePosition();
			break;
		}
	}
	
	/**
	 * Called only on the fourth tab's load paths, after new data is in listRankings.
	 */
	private void restoreListviewPosition(){
		switch(type){
		case TYPE_BOY:
			listview1.setSelection(listviewPosition[type]);
			break;
		case TYPE_GIRL:
			listview2.setSelection(listviewPosition[type]);
			break;
		case TYPE_TRADITIONAL:
			listview3.setSelection(listviewPosition[type]);
			break;
		case TYPE_QUANBEN:
			listview4.setSelection(listviewPosition[type]);
			break;
		}
	}

	private void boy() {
		Log.i(TAG, "boy() type: " + type);
		if(type != TYPE_BOY){ // 避免在同一个榜单列表重复切换
			saveListviewPosition(); // 切换榜单前保存当前榜单位置信息
			coverLoaderList.clear();
			type = TYPE_BOY;
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
			viewFlipper.setDisplayedChild(TYPE_BOY);
			refreshUI();
		}
	}

	private void girl() {
		Log.i(TAG, "girl() type: " + type);
		if(type != TYPE_GIRL){ // 避免在同一个榜单列表重复切换
			saveListviewPosition(); // 切换榜单前保存当前榜单位置信息
			coverLoaderList.clear();
			type = TYPE_GIRL; // 设置新的榜单类型
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
			viewFlipper.setDisplayedChild(TYPE_GIRL);
			refreshUI();
		}
	}

	private void quanben() {
		Log.i(TAG, "quanben() type: " + type);
		if (type != TYPE_QUANBEN) { // 避免在同一个榜单列表重复切换
			// A retry panel left from an earlier failed load is hidden on entering this tab.
			findViewById(res.getid("retry_layout")).setVisibility(View.GONE);
			
			saveListviewPosition(); // 切换榜单前保存当前榜单位置信息
			coverLoaderList.clear();
			type = TYPE_QUANBEN; // 设置新的榜单类型
			viewFlipper.setInAnimation(null);
			viewFlipper.setOutAnimation(null);
			viewFlipper.setDisplayedChild(TYPE_QUANBEN);
			refreshUI();
			// loadData runs first: if it finds a valid cache it sets rankingLoaded to true, and
			// showLoading then shows nothing.
			loadData();
			showLoading();
		}
	}

	private void showLoading(){
		if(!rankingLoaded){
			// Both can be null after onDestroy, or the popup before onCreate reaches its creation.
			if(popupWindow != null && handler != null){
				popupWindow.showAtLocation((View) findViewById(res.getid("total")), Gravity.CENTER, 0, 0);
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// The animation is started 100 ms after the popup is shown, reading the
						// background of the popup's loading view.
						ImageView loadingAnim = (ImageView)popView.findViewById(res.getid("loading_anim"));
				        AnimationDrawable anim = 
				        		(AnimationDrawable)loadingAnim.getBackground(); 
				        anim.start();
					}
				}, 100);
			}
		}
	}
	
	private void closeLoading(){
		// Stops the animation and dismisses the popup; safe to call when no popup was ever shown.
		if(popupWindow != null && popView != null){
			ImageView loadingAnim = (ImageView)popView.findViewById(res.getid("loading_anim"));
	        AnimationDrawable anim = 
	        		(AnimationDrawable)loadingAnim.getBackground(); 
	        anim.stop();
	        if(popupWindow != null){
	        	popupWindow.dismiss();
	        }
		}
	}
	
	private void showRetry(){
		Log.i(TAG, "showRetry()");
		((RelativeLayout)findViewById(res.getid("retry_layout"))).setVisibility(View.VISIBLE);
		// The retry view is handled in onClick, which hides the panel, reloads and shows the
		// loading popup.
		findViewById(res.getid("retry")).setOnClickListener(this);
	}
	
	/**
	 * Does nothing for the three category tabs, whose rows are the static name arrays.
	 */
	private void loadData(){
		Log.i(TAG, "loadData() type: " + type);
		if (type == TYPE_QUANBEN) {
			rankingListManager = NewRankingListManager.instance();
			listRankings = rankingListManager.getRankingList("quanben", true);
			// A missing or invalid cached list triggers a download; the downloader is registered
			// before loadFromHttp so the result reaches onDownload.
			if (listRankings == null || !rankingListManager.validList("quanben")) {
				rankingLoaded = false;
				String name = this.getString(res.getstring("new_rankings")) + "quanben";
				rankingOnDownloader.setName("quanben");
				rankingOnDownloader.setType(type);
				rankingListManager.setOnDownloader(rankingOnDownloader);
				rankingListManager.loadFromHttp("quanben", name);
			} else {
				rankingLoaded = true;
				// The divider below the list is shown only for a non-empty list.
				findViewById(res.getid("list_footer_drivider")).setVisibility(
						listRankings.size() > 0 ? View.VISIBLE : View.GONE);
				restoreListviewPosition();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Receives the fourth tab's download result. Its type field shadows the activity's:
	 * listviewPosition[type] uses the value given to setType, while restoreListviewPosition reads
	 * the activity's current type.
	 */
	private class RankingOnDownloader implements OnDownloader{
		private String name;
		private int type;
		@Override
		public void onDownload(Boolean result) {
			Log.i(TAG, "onDownload(): " + result + " type: " + type);
			// Set on failure too, so a failed load does not reopen the loading popup until
			// loadData resets it.
			rankingLoaded = true;
			if(result){ // 下载成功
				listRankings = rankingListManager.getRankingList(name, false);
				findViewById(res.getid("list_footer_drivider")).setVisibility(
						((listRankings != null && listRankings.size()>0) ?
								View.VISIBLE : View.GONE));
				// Fresh data starts scrolled to the top.
				listviewPosition[type] = 0;
		        	restoreListviewPosition();
				adapter.notifyDataSetChanged();
				closeLoading();
			}else{ // 下载失败
				// 如果有可用的排行榜数据，则使用过期排行榜数据
				listRankings = rankingListManager.getRankingList(name, false);
				// On failure, any non-empty list the manager still returns is shown in place of
				// the retry panel.
				if(listRankings != null && listRankings.size() > 0){
					findViewById(res.getid("list_footer_drivider")).setVisibility(View.VISIBLE);
					listviewPosition[type] = 0;
		            	restoreListviewPosition();
					adapter.notifyDataSetChanged();
					closeLoading();
				} else { // 没可用的离线排行榜列表，显示重新加载提示
					// With no list at all, the popup is closed before the retry panel is shown.
					findViewById(res.getid("list_footer_drivider")).setVisibility(View.GONE);
					closeLoading();
					showRetry();
				}
			}
		}
		
		public void setName(String name){
			this.name = name;
		}
		
		public void setType(int type){
			this.type = type;
		}
	}

	@Override
    public void onClick(View v) {
		int id = v.getId();
		if(id == res.getid("traditional")){
			traditional();
		}else if(id == res.getid("boy")){
			boy();
		}else if(id == res.getid("girl")){
			girl();
		}else if(id == res.getid("quanben")){
			quanben();
		}else if(id == res.getid("retry")){
			((RelativeLayout)findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
			loadData();
			showLoading();
		}
    }

	private class ClassificationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// On the fourth tab rankingName[3] would be out of bounds, so the boys' row is used
			// instead, e.g. 9 rows.
			return type == TYPE_QUANBEN ? rankingName[0].length : rankingName[type].length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated every call and convertView is ignored, so the bold paint set
			// on row 0 cannot carry over to a reused row.
			ViewHolderClasscification viewHolder = new ViewHolderClasscification();
			convertView = View.inflate(RankingActivity.this, res.getlayout("iqiyoo_listview_class"), null);
			viewHolder.name = (TextView) convertView.findViewById(res.getid("name"));
			convertView.setTag(viewHolder);
			if(type == TYPE_QUANBEN){
				viewHolder.name.setText(rankingName[0][position]);
			}else{
				viewHolder.name.setText(rankingName[type][position]);
    			// The first entry of each category row is drawn bold.
    			if(position == 0){
    				TextPaint tp = viewHolder.name.getPaint(); 
    				tp.setFakeBoldText(true);
    			}
			}
			convertView.setPadding(0, 15, 0, 15);
			convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res
					.getcolor("bg2"));
			return convertView;
		}
	}

	/**
	 * Holds the single label of a category row; set as the row's tag but never read back by the
	 * adapter.
	 */
	private final class ViewHolderClasscification {
		public TextView name;
	}

}
