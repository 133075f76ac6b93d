/*
 * Shows the screen a reader reaches after the last chapter of a book, with wording for either a
 * serial or a finished book, a link to search the author's other works, and a list of recommended
 * books. initData reads the intent extras, fills the header views, attaches the adapter and starts
 * LoadFromServerAsyncTask. That task fetches JSON off the UI thread, parses it into Ranking
 * objects, then either shows the retry row or hands the list to listRankings and refreshes the
 * adapter. While binding rows the adapter queues cover downloads in coverLoaderList so only one
 * runs at a time, and imageViews records which position each cover view shows so late results for
 * recycled rows are dropped.
 */
package com.welrivio.sdk.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.sdk.data.cmread.Ranking;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 连载完结提示界面
 */
public class BookFinishedPromptActivity extends IqiyooActivity 
implements AdapterView.OnItemClickListener, View.OnClickListener {	
			
	/**
	 * Filled from intent extras in initData; bid and classification become path segments of the
	 * recommendation request, and author feeds the search link.
	 */
	private String bid = "";
	private String author = "";
	private String classification = "";
	
	private ListView listview;
	private MyAdapter adapter;
	
	/**
	 * Maps each cover ImageView to the list position it was last bound to, with weak keys so views
	 * that are collected drop out; wrapped as synchronized in onCreate.
	 */
	private Map<View, Integer> imageViews;
	/**
	 * Queue of pending cover loads; only the head is downloading, and each finished loader removes
	 * itself and starts the new head.
	 */
	private List<CoverOnHttpRequestResult> coverLoaderList;
	
	/**
	 * Stays null until a load yields at least one book, and the adapter reports zero rows while it
	 * is null.
	 */
	private List<Ranking> listRankings;			
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_book_finished_prompt"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
		
		// Must exist before initData attaches the adapter, because getView writes into it for
		// every row.
		imageViews = Collections.synchronizedMap(new WeakHashMap<View, Integer>());
		
		initData();
	}
	
	
	private void initData(){		
		Intent intent = getIntent();
		bid = intent.getStringExtra("bid");
		author = intent.getStringExtra("author");
		classification = intent.getStringExtra("classification");
		// A missing extra counts as false, so the finished-book title and prompt are shown.
		boolean isSerial = intent.getBooleanExtra("isSerial", false);
				
		// 1、显示标题
		int stringId = res.getstring(isSerial ? "book_serial":"book_finished");
		TextView title = (TextView)findViewById(res.getid("title"));
		title.setText(stringId);
				
		// 2、去书城按钮隐藏
		View btnBookCity = findViewById(res.getid("btn_bookcity"));
		btnBookCity.setVisibility(View.GONE);
		
		// 3、显示顶部说明信息
		if (isSerial) {
			TextView serialPrompt = (TextView)findViewById(res.getid("serial_prompt"));
			serialPrompt.setVisibility(View.VISIBLE);
			serialPrompt.setOnClickListener(this);
		} else {
			TextView prompt = (TextView)findViewById(res.getid("prompt"));
			prompt.setText(res.getstring("is_last_chapter_by_over"));
		}
		
		// 4、显示最后一行作者信息与搜索自己点击的span超链接
		TextView tvAuthor = (TextView)findViewById(res.getid("author"));
		if (TextUtils.isEmpty(author)){
			tvAuthor.setVisibility(View.GONE);
		} else {
			// The fixed prefix is 11 characters including the full-width colon, so the name starts
			// at index 11; for a 3-character author the span covers 11 to 14.
			String str = "搜索本书作者其他作品：" + author;
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			ClickableSpan span = new MyClickableSpan();
			style.setSpan(span, 11, 11 + author.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);	
			tvAuthor.setText(style);
			// Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
			tvAuthor.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		adapter = new MyAdapter();
		listview = (ListView)findViewById(res.getid("listview"));
		listview.setAdapter(adapter);		
		listview.setOnItemClickListener(this);
		
		// 5、获取热门推荐列表
		coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
		// The Boolean argument is never read by doInBackground.
		new LoadFromServerAsyncTask().execute(true);		
	}	
	
	
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == res.getid("serial_prompt")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("连载作品追更说明");
			String message = "1、很多优质作品都是连载的，作者一边写，读者一边看，勤奋的作者一天更新3～5章，一般的作者一天更新1～2章，看到最新章节的读者只能等待作者更新章节之后才能继续看，这叫做追更！" +
					"\n\n2、掌上阅读软件采用智能算法自动获取作品更新状态，但为了节省手机流量，并非时时刻刻去连接网络服务器的，所以会造成作品更新上有几个小时的延迟。也即作者更新章节了，但软件会过几个小时才提示“新”。" +
					"\n\n3、追更小技巧：书友可以不必等待“新”字出现，而是点击书架上自己正在追更的作品，进入阅读页面之后，点击菜单，菜单上有一项叫章节目录，点击章节目录之后可以实时查到作品的最新章节。" +
					"\n\n4、不想追更的书友最好看全本作品。";  
			builder.setMessage(message);
			builder.setNegativeButton("确定", null);
			builder.show();
		} else if (viewId == res.getid("retry")) {
			// A new task is needed for each attempt; its onPreExecute hides the retry row and
			// shows the loading animation again.
			new LoadFromServerAsyncTask().execute(true);	
		}				
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, DetailActivity.class);
		// The row position indexes listRankings directly, matching the adapter's getItem.
		intent.putExtra("bid", listRankings.get(position).getBid());
		startActivity(intent);
	}
	
	
	private class LoadFromServerAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {
		
		/**
		 * Built by parseResult on the background thread and read by onPostExecute on the UI
		 * thread; starts null for each attempt.
		 */
		private List<Ranking> list;
		
		 protected void onPreExecute() {
			 // 显示loading正在动画加载
			 findViewById(res.getid("ll_retry")).setVisibility(View.GONE);
			 findViewById(res.getid("ll_loading")).setVisibility(View.VISIBLE);
			 
			 ImageView iv = (ImageView)findViewById(res.getid("iv_loading"));
		     AnimationDrawable anim = (AnimationDrawable)iv.getBackground();
		     anim.start();		
		     
			 list = null;
		 }
		 
		@Override
		protected Boolean doInBackground(Boolean... params) {
			String classificationStr = "http://wap.bookstore.example/cmbooks/twenty_book/" + bid + "/" + classification;
			String result = Http.httpRequest(classificationStr);	
			// A null or empty response skips parsing. onPostExecute ignores this Boolean and
			// decides from the contents of list.
			return !TextUtils.isEmpty(result) ? parseResult(result) : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// 取消loading动画
			ImageView iv = (ImageView)findViewById(res.getid("iv_loading"));
		    AnimationDrawable anim = (AnimationDrawable)iv.getBackground();
		    anim.stop();	
			findViewById(res.getid("ll_loading")).setVisibility(View.GONE);			
			
			// Books parsed before an exception in parseResult stay in list, so a partly failed
			// parse still shows them instead of the retry row.
			if (list == null || list.isEmpty()) {
				// 服务器异常
				findViewById(res.getid("ll_retry")).setVisibility(View.VISIBLE);
				findViewById(res.getid("retry")).setOnClickListener(BookFinishedPromptActivity.this);
			} else {
				// The list reference is replaced whole, and notifyDataSetChanged makes the adapter
				// rebind from it.
				listRankings = list;
				adapter.notifyDataSetChanged();
			}								
		}
		
		/**
		 * Expects a JSON array whose elements each hold a "Cmbook" object; getJSONObject throws if
		 * that key is missing, which ends the whole parse and returns false.
		 */
		private boolean parseResult(String result) {
			try {
				JSONArray books = new JSONArray(result);
				for (int i = 0; i < books.length(); i++) {
					JSONObject book = books.getJSONObject(i);
					JSONObject cmbook = book.getJSONObject("Cmbook");
	
					String bid = cmbook.optString("bid");
					String name = cmbook.optString("name");
					int status = cmbook.optInt("status"); 
					String author = cmbook.optString("author"); 
	                String words = cmbook.optString("word_num");
	                String coverUrl = cmbook.optString("cover_url");
	                String introduction = cmbook.optString("introduction");
	                
	                // Keeps only the text before the first space, so "350000 words" becomes
	                // "350000"; text without a space is kept as is.
	                if (words != null) {
	                	int blankIndex = words.indexOf(" ");
	                	if (blankIndex != -1) {
	                		words = words.substring(0, blankIndex);
	                	}
	                }
	                
	                // A book missing any of these five fields is skipped; status and word count
	                // are not checked.
	                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(bid)
	                		|| TextUtils.isEmpty(author) || TextUtils.isEmpty(coverUrl)
	                		|| TextUtils.isEmpty(introduction)) {
	                	continue;
	                }	                
	                
	                // The first argument is the index in the JSON array, not in list, so skipped
	                // books leave gaps in that numbering.
	                Ranking ranking = new Ranking(i, name, bid, status, words, author, coverUrl, introduction);
					if (list == null) {
						list = new ArrayList<Ranking>();
					}
					list.add(ranking);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}			
			return true;
		}		
	}
	
	
	/**
	 * Stored as the row's tag so each inflated row looks up its child views only once.
	 */
	private final class ViewHolder {
		private ImageView cover;        //封面
		private TextView name;          //书名
		private ImageView status;		//更新状态
		private TextView words;//字数
		private TextView author;//作者
		private TextView introduction;//简介
	}
	
	
	private class MyAdapter extends BaseAdapter{
		
		public int getCount() {
			return listRankings == null ? 0 : listRankings.size();
		}

		public Object getItem(int position) {
			return listRankings.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(), res.getlayout("iqiyoo_bookcover_listitem"), null);
				holder.cover = (ImageView)convertView.findViewById(res.getid("cover"));
				holder.name = (TextView)convertView.findViewById(res.getid("name"));				
				holder.status = (ImageView)convertView.findViewById(res.getid("status"));
				holder.words = (TextView)convertView.findViewById(res.getid("words"));
				holder.author = (TextView)convertView.findViewById(res.getid("author"));
				holder.introduction = (TextView)convertView.findViewById(res.getid("introduction"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Records the position this cover view now shows; a cover callback compares its own
			// index against this before drawing.
			imageViews.put(holder.cover, position);
			
			Ranking ranking = listRankings.get(position);			
			
			// 封面
			Bitmap cover = ranking.getCover();
			if (cover != null) {
				holder.cover.setImageBitmap(cover);
			} else {
				// Clears a recycled view so the previous row's cover does not stay visible while
				// this one loads.
				holder.cover.setImageBitmap(null);
				CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(position, ranking, holder.cover);
				coverLoaderList.add(coverLoader);
				// Starts the download only when the queue was empty before this add; otherwise the
				// running loader's callback starts it in turn.
				if (coverLoaderList.size() == 1) {
					coverLoader.download();
				}					
			}
						
			// 书名
			holder.name.setText("《" + ranking.getName() + "》");			
			
			// 更新状态
			int status = ranking.getStatus();
			// Status 1 shows the serial badge and 2 the finished badge; any other value hides the
			// badge.
			if (status == 1) {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_serial"));
			} else if (status == 2) {
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_finished"));
			} else {
				holder.status.setVisibility(View.GONE);
			}
			
			// 字数、作者、简介
			int textColor = getResources().getColor(res.getcolor("textcolor3"));
			holder.words.setText(ranking.getWords());
			
			String str = "[作者]: " + ranking.getAuthor();
			Spannable authorSpan = new SpannableStringBuilder(str);
			// Indices 0 to 4 cover just "[作者]", so only the label takes textColor and the author
			// name keeps the view's own color.
			authorSpan.setSpan(new ForegroundColorSpan(textColor), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.author.setText(authorSpan);
			
			str = "[简介]: " + ranking.getIntroduction();
			Spannable introductionSpan = new SpannableStringBuilder(str);
			introductionSpan.setSpan(new ForegroundColorSpan(textColor), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.introduction.setText(introductionSpan);
			
			// 背景色
			convertView.setBackgroundResource( position % 2 == 1 ? res.getcolor("bg") : res.getcolor("bg"));
			
			return convertView;
		}		 		
	}
	
	
	/**
	 * Loads one row's cover through Ranking.loadCover, which reports back through
	 * onHttpRequestResult.
	 */
	private class CoverOnHttpRequestResult implements OnHttpImageRequestResult {
		
		private int index;
		private Ranking ranking;
		private ImageView cover;
		
		public CoverOnHttpRequestResult (int index, Ranking ranking, ImageView cover) {
			this.index = index;
			this.ranking = ranking;
			this.cover = cover;
		}
		
		public void download(){
			ranking.loadCover(this);
		}
		
		public void onHttpRequestResult(Bitmap bitmap) {
			// If the view was rebound in the meantime, for example a loader for position 3 whose
			// view now shows position 12, the bitmap is dropped and only the queue is advanced.
			Integer object = imageViews.get(cover);
			if (object.intValue() != index) {				
				// Only a loader still in the queue advances it, and the next download always comes
				// from the head of the queue.
				if (coverLoaderList.remove(this)) {
					if (coverLoaderList.size() > 0) {
						CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
						coverLoader.download();
					}
				}							
				return;
			}
			
			// A null bitmap leaves the image cleared in getView, but the queue still advances
			// below.
			if (bitmap != null) {
				cover.setImageBitmap(bitmap);						
			}
			
			if (coverLoaderList.remove(this)) {
				if (coverLoaderList.size() > 0) {
					CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
					coverLoader.download();
				}
			}
		}
	}
	
	
	private class MyClickableSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(BookFinishedPromptActivity.this, SearchActivity.class);
			// Reads the activity's author field as it is when the link is tapped.
			intent.putExtra("author", author);
			startActivity(intent);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) { 
	        ds.setColor(-16777009); 
	        // Draws the author name underlined like a link.
	        ds.setUnderlineText(true);     
	    }
		
	}
}
