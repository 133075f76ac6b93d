/*
 * Shows one ranking list, named by the "name" and "englishName" intent extras. Each row opens
 * DetailActivity for that book's bid. loadData takes the list from NewRankingListManager's cache
 * when it is valid. Otherwise it starts an HTTP load whose completion reaches RankingOnDownloader,
 * which closes the loading popup and either refreshes the list or shows the retry view. Missing
 * cover images are fetched one at a time through coverLoaderList: getView queues a loader, only
 * the head downloads, and each finished loader starts the next. imageViews records the row each
 * cover ImageView was last bound to, so a bitmap that arrives after its view was recycled is not
 * drawn.
 */
package com.welrivio.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class RankingDetailActivity extends IqiyooActivity
	implements OnClickListener, OnItemClickListener{
    
    private static final String TAG = "RankingDetailActivity";
    private String name;
    /**
     * Key for the manager's lists; it is also appended to the ranking URL.
     */
    private String englishName;
    private ListView listview;
    /**
     * Null until a list is obtained; the adapter reports zero rows while it is null.
     */
    private List<Ranking> listRankings;
    private MyAdapter adapter;
    private NewRankingListManager rankingListManager;
    private RankingOnDownloader rankingOnDownloader;
    
    private View popView;
    private PopupWindow popupWindow;
    private Handler handler;
    
    /**
     * Becomes true on a cache hit or when RankingOnDownloader fires; showLoading checks it so the
     * popup is not shown after data has arrived.
     */
    private boolean rankingLoaded = false;
    
    /**
     * FIFO queue of pending cover downloads; only the head is downloading at any time.
     */
    private List<CoverOnHttpRequestResult> coverLoaderList;
    /**
     * Maps each cover ImageView to the row position it was last bound to. The weak keys let
     * discarded views drop out of the map.
     */
    private Map<View, Integer> imageViews = Collections
	    .synchronizedMap(new WeakHashMap<View, Integer>());
    
    @Override
    public void onCreate(Bundle savedInstanceState){
	Log.i(TAG, "onCreate()");
	
	super.onCreate(savedInstanceState);
	
	// name & EnglishName
	Intent intent = getIntent();
	name = intent.getStringExtra("name");
	englishName = intent.getStringExtra("englishName");
	
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(res.getlayout("iqiyoo_ranking_detail"));
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		res.getlayout("iqiyoo_titlebar"));

	// TitleBar
	TextView title = (TextView) findViewById(res.getid("title"));
	title.setText(name);
	
	View btnBookcity = findViewById(res.getid("btn_bookcity"));
	btnBookcity.setVisibility(View.GONE);

	Button returnBack = (Button) findViewById(res.getid("btn_back"));
	returnBack.setVisibility(View.VISIBLE);
	returnBack.setOnClickListener(this);
	
	// handler
	handler = new Handler();
	
	// Must exist before the adapter's getView can run.
	coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
	
	// load ranking
	rankingOnDownloader = new RankingOnDownloader();
	
	// list view
	adapter = new MyAdapter();
	listview = (ListView)findViewById(res.getid("listview"));
	listview.setAdapter(adapter);
	listview.setOnItemClickListener(this);

	// Runs before the popup exists. A cache hit sets rankingLoaded, so the delayed showLoading
	// below is never scheduled.
	loadData();
	
	// loading
	popView = View.inflate(this, res.getlayout("iqiyoo_loading"), null);
	popupWindow = new PopupWindow(popView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	// 显示等待对话框
	if(!rankingLoaded){
	    // Posted 100 ms later instead of shown at once. showLoading rechecks rankingLoaded, so a
	    // load that finishes within the delay suppresses the popup.
	    handler.postDelayed(new Runnable(){
		@Override
		public void run(){
		    showLoading();
		}
		
	    }, 100);
	}
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
	Intent intent = new Intent(this, DetailActivity.class);
	// Row position maps straight to listRankings, because adapter item i is listRankings.get(i).
	Ranking bookCover = listRankings.get(position);
	intent.putExtra("bid", bookCover.getBid());
	startActivity(intent);
    }
    
    @Override
    protected void onDestroy(){
	Log.i(TAG, "onDestroy()");
	
	// Dismisses the popup so it does not outlive the activity. Nulling the field makes later
	// showLoading and closeLoading calls do nothing.
	if(popupWindow != null){
	    Log.i(TAG, "onDestroy() dismiss popupwindow");
	    popupWindow.dismiss();
	    popupWindow = null;
	}
	
	super.onDestroy();
    }
    
    private void showLoading(){
	if(!rankingLoaded && popupWindow != null){
	    popupWindow.showAtLocation((View) findViewById(res.getid("total")), Gravity.CENTER, 0, 0);
	    // Starts the frame animation 100 ms after the popup is shown. The background of
	    // loading_anim must be an AnimationDrawable, or the cast throws.
	    handler.postDelayed(new Runnable(){
		@Override
		public void run(){
		    ImageView loadingAnim = (ImageView) popView
			    .findViewById(res.getid("loading_anim"));
		    AnimationDrawable anim = (AnimationDrawable) loadingAnim.getBackground();
		    anim.start();
		}
		
	    }, 100);
	}
    }
    
    private void closeLoading(){
	// Can be called when the popup was never shown; it stops the animation and dismisses in either
	// case.
	if(popupWindow != null && popView != null){
	    ImageView loadingAnim = (ImageView) popView.findViewById(res.getid("loading_anim"));
	    AnimationDrawable anim = (AnimationDrawable) loadingAnim.getBackground();
	    anim.stop();
	    if(popupWindow != null){
		popupWindow.dismiss();
	    }
	}
    }
    
    private void showRetry(){
	((ListView) findViewById(res.getid("listview"))).setVisibility(View.GONE);
	((RelativeLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.VISIBLE);
	findViewById(res.getid("retry")).setOnClickListener(this);
    }
    
    private void loadData(){
	Log.i(TAG, "loadData()");
	
	rankingListManager = NewRankingListManager.instance();
	listRankings = rankingListManager.getRankingList(englishName, true);
	// The cache path is used only when a list came back and the manager's validList accepts this
	// key. Inside it listRankings is non-null, so the divider shows exactly when the list is
	// non-empty.
	if(listRankings != null && rankingListManager.validList(englishName)){
	    rankingLoaded = true;
	    findViewById(res.getid("list_footer_drivider")).setVisibility(
		    listRankings == null || listRankings.size() <= 0 ? View.GONE : View.VISIBLE);
	    adapter.notifyDataSetChanged();
	}else{
	    rankingLoaded = false;
	    // cache not exists, load from http
	    String url = getString(res.getstring("new_rankings")) + englishName;
	    // Gives the callback the same key, so it reads back the list this request fills.
	    rankingOnDownloader.setName(englishName);
	    rankingListManager.setOnDownloader(rankingOnDownloader);
	    rankingListManager.loadFromHttp(englishName, url);
	}
    }
    
    @Override
    public void onClick(View v){
	if(v.getId() == res.getid("btn_back")){
	    finish();
	}else if(v.getId() == res.getid("retry")){
	    ((ListView) findViewById(res.getid("listview"))).setVisibility(View.VISIBLE);
	    ((RelativeLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
	    // loadData's HTTP branch resets rankingLoaded to false, so the following showLoading shows
	    // the popup again. A cache hit keeps it true and suppresses the popup.
	    loadData();
	    showLoading();
	}
    }
    
    private class MyAdapter extends BaseAdapter{
	@Override
	public int getCount(){
	    // A null list yields an empty ListView rather than an exception.
	    return listRankings == null ? 0 : listRankings.size();
	}
	
	@Override
	public Object getItem(int position){
	    return listRankings.get(position);
	}
	
	@Override
	public long getItemId(int position){
	    return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
	    ViewHolder holder;
	    if(convertView == null){
		holder = new ViewHolder();
		convertView = View.inflate(getApplicationContext(),
			res.getlayout("iqiyoo_bookcover_listitem"), null);
		holder.cover = (ImageView) convertView.findViewById(res.getid("cover"));
		holder.name = (TextView) convertView.findViewById(res.getid("name"));
		holder.status = (ImageView) convertView.findViewById(res.getid("status"));
		holder.words = (TextView) convertView.findViewById(res.getid("words"));
		holder.author = (TextView) convertView.findViewById(res.getid("author"));
		holder.introduction = (TextView) convertView.findViewById(res
			.getid("introduction"));
		convertView.setTag(holder);
	    }else{
		holder = (ViewHolder) convertView.getTag();
	    }
	    // Records the current row for this ImageView before any loader is queued. Loaders still
	    // queued for the view's previous row will then see a mismatch.
	    imageViews.put(holder.cover, position);
	    Ranking ranking = listRankings.get(position);
	    
	    Bitmap cover = ranking.getCover();
	    if(cover != null){
		holder.cover.setImageBitmap(cover);
	    }else{
		// Clears the bitmap left from the recycled row while the cover loads.
		holder.cover.setImageBitmap(null);
		
		// 加入一个下载任务
		CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(
			position, ranking, holder.cover);
		coverLoaderList.add(coverLoader);
		// 只有第一个加入的需要调用。当onHttpRequestResult()时，发现还有任务，则会调用下一个。
		if(coverLoaderList.size() == 1){
		    coverLoader.download();
		}
	    }
	    
	    // Numbering is 1-based: position 0 shows as "1.".
	    holder.name.setText((position + 1) + "." + ranking.getName());
	    int status = ranking.getStatus();
	    // Status 1 and 2 each get an icon; any other value hides the icon.
	    if(status == 1){
		holder.status.setVisibility(View.VISIBLE);
		holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_serial"));
	    }else if(status == 2){
		holder.status.setVisibility(View.VISIBLE);
		holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_finished"));
	    }else{
		holder.status.setVisibility(View.GONE);
	    }
	    holder.author.setText("作者: " + ranking.getAuthor());
	    holder.words.setText(ranking.getWords());
	    holder.introduction.setText("简介: " + ranking.getIntroduction());
	    
	    // Odd positions use "bg" and even positions use "bg2", giving alternating row colours.
	    convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res
		    .getcolor("bg2"));
	    return convertView;
	}
    }
    
    private final class ViewHolder{
	private ImageView cover;
	private TextView name;
	private ImageView status;
	private TextView words;
	private TextView author;
	private TextView introduction;
    }
    
    /**
     * One queued cover download, tied to the row index and the ImageView it was created for.
     */
    private class CoverOnHttpRequestResult implements OnHttpImageRequestResult{
	private int index;
	private Ranking ranking;
	private ImageView cover;
	
	public CoverOnHttpRequestResult(int index, Ranking ranking, ImageView cover){
	    this.index = index;
	    this.ranking = ranking;
	    this.cover = cover;
	}
	
	public void download(){
	    // Passes this loader as the callback, so the result comes back to onHttpRequestResult
	    // below.
	    ranking.loadCover(this);
	}
	
	public void onHttpRequestResult(Bitmap bitmap){
	    Integer position = imageViews.get(cover);
	    // A mismatch means the view has since been bound to another row. Example: a view bound at
	    // row 3 and then recycled for row 12 maps to 12, so row 3's bitmap is dropped.
	    if(position != index){
		if(coverLoaderList.remove(this) && coverLoaderList.size() > 0){
		    // 开始下一个下载任务
		    CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
		    coverLoader.download();
		}
	    }else{
		// A null bitmap leaves the cover blank; the queue still advances.
		if(bitmap != null){
		    cover.setImageBitmap(bitmap);
		}
		// remove returns true only if this loader was still queued, so the next one starts at most
		// once per finished loader.
		if(coverLoaderList.remove(this) && coverLoaderList.size() > 0){
		    // 开始下一个下载任务
		    CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
		    coverLoader.download();
		}
	    }
	}
    }
    
    /**
     * Completion callback registered on the manager by loadData before loadFromHttp.
     */
    private class RankingOnDownloader implements OnDownloader{
	private String name;
	
	@Override
	public void onDownload(Boolean success){
	    Log.i("RankingDetailActivity", "onDownload(): " + success);
	    
	    // Set first so a still-pending delayed showLoading will not open the popup after the data
	    // has arrived.
	    rankingLoaded = true;
	    closeLoading();
	    if(success){
		// Both branches reread the list from the manager. The only difference is that failure
		// refreshes the adapter only when the list is non-empty, while success always refreshes
		// it.
		listRankings = rankingListManager.getRankingList(name, false);
		if(listRankings == null || listRankings.size() <= 0){
		    findViewById(res.getid("list_footer_drivider")).setVisibility(View.GONE);
		    showRetry();
		}else{
		    findViewById(res.getid("list_footer_drivider")).setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	    }else{
		listRankings = rankingListManager.getRankingList(name, false);
		if(listRankings == null || listRankings.size() <= 0){
		    findViewById(res.getid("list_footer_drivider")).setVisibility(View.GONE);
		    showRetry();
		}else{
		    findViewById(res.getid("list_footer_drivider")).setVisibility(View.VISIBLE);
		    adapter.notifyDataSetChanged();
		}
	    }
	}
	
	public void setName(String name){
	    this.name = name;
	}
    }
}
