/*
 * Shows the list of font styles held by FontStyleManager and lets the user download, apply, delete
 * or preview each one. MyAdapter builds each row from its font's state, and one click listener
 * dispatches on the clicked view's id. Downloads run in DownloadFileService, whose finish and
 * progress broadcasts reach mDownloadReceiver; it finds the visible row through the adapter's
 * holder map and updates both that row and the FontStyle. Cover images load one at a time through
 * coverLoaderList, whose head is the load in flight. Applying a font stores its id in shared
 * preferences and finishes with RESULT_OK.
 */
package com.welrivio.sdk.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrivio.sdk.data.DownloadTaskModel;
import com.welrivio.sdk.data.FontStyleManager;
import com.welrivio.sdk.data.FontStyleManager.FontStyle;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.service.DownloadFileService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FontActivity extends IqiyooActivity {
	private static final String TAG = "FontActivity";

	public ListView listview;
	private DisplayMetrics dm;
	private MyAdapter adapter;
	private SharedPreferences sharedPreferences;
	/**
	 * Id of the font currently in use, read once in onCreate, with -1 when none is stored; the row
	 * whose font has this id shows the used label and no delete button.
	 */
	private int oldFontStyleId;

	/**
	 * Maps each row's cover ImageView to the list position it last displayed. Weak keys let
	 * discarded views drop out, and cover loaders compare this value with their own position to
	 * tell whether the view still shows their row.
	 */
	private Map<View, Integer> imageViews = Collections
			.synchronizedMap(new WeakHashMap<View, Integer>());

	/**
	 * Queue of cover loads run one at a time: the element at index 0 is the load in progress, and
	 * each loader, once its result arrives, removes itself and starts the new head.
	 */
	private List<CoverOnHttpRequestResult> coverLoaderList;

	public FontActivity() {
		listview = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets res here, so every res lookup below depends on this call coming
		// first.
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView; setFeatureInt then
		// fills the title area with the title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_font_style"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				res.getlayout("iqiyoo_titlebar"));

		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		initViews();

		sharedPreferences = this.getSharedPreferences(
				this.getString(res.getstring("prefs_iqiyoo")),
				Context.MODE_PRIVATE);
		oldFontStyleId = sharedPreferences.getInt(
				"customizeFontId", -1);
		
		// getView adds loaders to this list, so it must exist before the list lays out its rows.
		coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter
				.addAction("com.welrivio.DOWNLOAD_FILE_FINISH_ACTION");
		myIntentFilter
				.addAction("com.welrivio.DOWNLOAD_FILE_PROGRESS_ACTION");
		// Stays registered for the activity's whole life and is removed in onDestroy; both actions
		// are handled by mDownloadReceiver.
		registerReceiver(mDownloadReceiver, myIntentFilter);

	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if(mDownloadReceiver!=null){
			unregisterReceiver(mDownloadReceiver);
		}
		adapter = null;
		super.onDestroy();
	}

	/**
	 * Sets the title text, hides the book-city button of the shared title bar and attaches the
	 * adapter.
	 */
	private void initViews() {
		TextView title = (TextView) findViewById(res.getid("title"));
		title.setText(res.getstring("font_style_setting"));
		findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
		listview = (ListView) findViewById(res.getid("listview"));
		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);
	}

	/**
	 * Adapter over FontStyleManager's font list; besides building rows it keeps holderMap so a
	 * broadcast about a font id can reach that font's on-screen row.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Keyed by holder identity, so each recycled holder keeps only the id of the font it last
		 * showed.
		 */
		private HashMap<Object, Integer> holderMap;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			holderMap = new HashMap<Object, Integer>();
		}

		@Override
		public int getCount() {
			return FontStyleManager.getFontStyleListSize();
		}

		@Override
		public Object getItem(int position) {
			return FontStyleManager.getFontStyleItem(position);
		}

		@Override
		public void notifyDataSetChanged() {
			// Clearing first drops mappings for rows about to be rebuilt; getView puts them back
			// as each row is drawn.
			holderMap.clear();
			super.notifyDataSetChanged();
		}

		/**
		 * Linear scan returning the first holder mapped to id, or null when the map is empty or no
		 * row shows that font; callers treat null as the row being off screen.
		 */
		public ViewHolder getHolderById(int id) {
			if (holderMap == null || holderMap.size() == 0) {
				return null;
			}
			Iterator<Map.Entry<Object, Integer>> entries = holderMap.entrySet()
					.iterator();
			Map.Entry<Object, Integer> entry;
			while (entries.hasNext()) {
				entry = entries.next();
				if (entry.getValue().equals(id)) {
					return (ViewHolder) entry.getKey();
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return FontStyleManager.getFontStyleItemId(position);
		}

		/**
		 * Each task writes to FONT_STYLE_LIST_FOLDER/<id>.ttf, the same path the delete handler
		 * removes, and carries the font id as its last argument.
		 */
		private void startDownloadFileService(FontStyle font) {
			Intent it = new Intent(FontActivity.this,
					DownloadFileService.class);
			DownloadTaskModel task = new DownloadTaskModel(font.getName(),
					font.getUrl(),
					FontStyleManager.FONT_STYLE_LIST_FOLDER + File.separator
							+ font.getId() + ".ttf", font.getId());
			it.putExtra("param", task);
			FontActivity.this.startService(it);
		}

		/**
		 * One listener serves the download, delete and cover views of every row; each view's tag
		 * holds its row's FontStyle, set in getView.
		 */
		private OnClickListener downloadOnClickListener = new OnClickListener() {
			public void onClick(View v) {
				final FontStyle clickFont = (FontStyle) v.getTag();
				if (v.getId() == res.getid("btn_download")) {
					// A font already on disk is applied: its id is saved as customizeFontId and
					// the screen closes with RESULT_OK.
					if (clickFont.isLocal()) {
						Editor editor = sharedPreferences.edit();
						editor.putInt("customizeFontId",
								clickFont.getId());
						editor.commit();
						Intent intent = new Intent();
						FontActivity.this.setResult(RESULT_OK, intent);
						FontActivity.this.finish();

					} else if (!DownloadFileService.isDownloading(clickFont.getUrl())) {
						// Starts a download only when this url isn't already in progress, and
						// disables the button so a second tap can't queue it again; progress
						// broadcasts then take over the label.
						startDownloadFileService(clickFont);
						v.setEnabled(false);
					}
				} else if (v.getId() == res.getid("btn_delete")) {
					// Deletion asks for confirmation first; cancel only dismisses the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FontActivity.this);
					builder.setMessage(res.getstring("quest_delete"));
					builder.setTitle(res.getstring("info"));
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Removes the .ttf file and its .ttftxt companion, each only
									// if present.
									String path = FontStyleManager.FONT_STYLE_LIST_FOLDER
											+ File.separator
											+ clickFont.getId() + ".ttf";
									File file = new File(path);
									if (file.exists()) {
										file.delete();// 直接删除文件
									}
									path = FontStyleManager.FONT_STYLE_LIST_FOLDER
											+ File.separator
											+ clickFont.getId() + ".ttftxt";
									file = new File(path);
									if (file.exists()) {
										file.delete();// 直接删除文件
									}
									// The font becomes downloadable again; one with no url could
									// never be downloaded, so it is taken out of the list instead.
									clickFont.setIsLocal(false);
									if(TextUtils.isEmpty(clickFont.getUrl())){
										FontStyleManager.removeFontStyleListItem(clickFont);
									}
									(adapter).notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else if (v.getId() == res.getid("cover")) {
					// Tapping a cover opens a full-screen popup showing the larger preview image
					// and the font's name.
					Log.i(TAG, "preview" + clickFont.getId());
					LayoutInflater layoutInflater = LayoutInflater
							.from(FontActivity.this);
					final View popView = layoutInflater.inflate(res.getlayout("iqiyoo_font_style_preview"),
							null);
					final PopupWindow previewWnd = new PopupWindow(popView,
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
							true);
					// A background drawable is set so the popup can receive outside touches; the
					// interceptor below dismisses it on ACTION_OUTSIDE and lets other events
					// through.
					previewWnd.setBackgroundDrawable(new BitmapDrawable());
					previewWnd.setOutsideTouchable(true);
					previewWnd.setFocusable(true);
					previewWnd.setTouchInterceptor(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								previewWnd.dismiss();
								return true;
							}
							return false;
						}
					});

					final ImageView imageview = (ImageView) popView
							.findViewById(res.getid("image"));
					Bitmap previewCover = clickFont.getPreviewCover();
					final ProgressBar progressbar = (ProgressBar) popView
							.findViewById(res.getid("progressBar"));
					// A preview already held by the font is shown at once; otherwise the progress
					// bar stays up until the loader delivers the image.
					if (previewCover != null) {
						imageview.setImageBitmap(previewCover);
						progressbar.setVisibility(View.GONE);
					} else {
						Integer position = imageViews.get(v);
						CoverOnHttpRequestResult coverLoader = 
							new CoverOnHttpRequestResult(position, clickFont,
										imageview, progressbar, true);                       
						
						// With no load running, this loader starts now; otherwise it is inserted
						// at index 1, just behind the load in flight, so it runs before covers
						// queued by the list. Example: queue [A, B, C] becomes [A, P, B, C].
						if (FontActivity.this.coverLoaderList.size() == 0) {
							FontActivity.this.coverLoaderList
									.add(coverLoader);
							coverLoader.download();
						} else {
							FontActivity.this.coverLoaderList.add(1,
									coverLoader);
						}
					}
					TextView name = (TextView) popView
							.findViewById(res.getid("font_style_name"));
					name.setText(clickFont.getName());
					// Centred over the activity's content view.
					previewWnd.showAtLocation(
							(View) FontActivity.this.findViewById(android.R.id.content),
							Gravity.CENTER, 0, 0);
				}
			}
		};

		/**
		 * Builds or refills one row; every call records the cover view's position in imageViews
		 * and the holder's font id in holderMap before choosing the row's state.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(res.getlayout("iqiyoo_font_style_listitem"),
						null);
				holder.cover = (ImageView) convertView
						.findViewById(res.getid("cover"));
				holder.name = (TextView) convertView.findViewById(res.getid("name"));
				holder.size = (TextView) convertView.findViewById(res.getid("size"));
				holder.downloadCount = (TextView) convertView
						.findViewById(res.getid("download_count"));
				holder.button = (Button) convertView.findViewById(res.getid("btn_download"));
				holder.delButton = (Button) convertView.findViewById(res.getid("btn_delete"));
				holder.proBar = (ProgressBar) convertView
						.findViewById(res.getid("progressbar"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recorded on every bind, so a recycled cover view now points at this position and
			// older loads aimed at it will be discarded.
			imageViews.put(holder.cover, position);
			final FontStyle font = (FontStyle) getItem(position);
			final Bitmap cover = font.getCover();
			if (cover != null) {
				holder.cover.setImageBitmap(cover);
			} else {
				// Clears any cover left from the row this view showed before. The loader is
				// appended and started only if it is now the sole entry; otherwise the running
				// load starts it in turn.
				holder.cover.setImageBitmap(null);
				CoverOnHttpRequestResult coverLoader = 
					new CoverOnHttpRequestResult(position, font,
								holder.cover, null, false);
				
				FontActivity.this.coverLoaderList.add(coverLoader);
				if (FontActivity.this.coverLoaderList.size() == 1) {
					coverLoader.download();
				}
			}

			String displayStr = FontActivity.this
					.getString(res.getstring("unknow"));
			if (!TextUtils.isEmpty(font.getName())) {
				displayStr = font.getName();
			}
			holder.name.setText(displayStr);

			holderMap.put(holder, font.getId());
			displayStr = FontActivity.this
					.getString(res.getstring("unknow"));
			// Shown in whole kilobytes by integer division, e.g. 50000 bytes shows as 48KB; a size
			// of zero or less shows the unknow string.
			if (font.getTotalSize() > 0) {
				displayStr = font.getTotalSize() / 1024 + "KB";
			}
			holder.size.setText("大小： " + displayStr);

			displayStr = FontActivity.this
					.getString(res.getstring("unknow"));
			if (font.getDownloadCount() > 0) {
				displayStr = "" + font.getDownloadCount();
			}
			holder.downloadCount.setText("下载次数: " + displayStr);

			// One of four states: the font in use (disabled, no delete), downloaded (apply plus
			// delete), downloading (percentage and progress bar) or not yet downloaded (download
			// button).
			if (font.getId() == oldFontStyleId) {
				holder.button.setText(res.getstring("font_style_used"));
				holder.button.setEnabled(false);
				holder.proBar.setVisibility(View.GONE);
				holder.delButton.setVisibility(View.GONE);
			} else if (font.isLocal()) {

				holder.button.setText(res.getstring("font_style_enable"));
				holder.button.setEnabled(true);
				holder.proBar.setVisibility(View.GONE);
				holder.delButton.setVisibility(View.VISIBLE);
			} else {
				holder.delButton.setVisibility(View.GONE);
				if (!DownloadFileService.isDownloading(font.getUrl())) {
					holder.button.setText(res.getstring("font_style_download"));
					holder.button.setEnabled(true);
					holder.proBar.setVisibility(View.GONE);
				} else {
					long size = font.getTotalSize();
					long curSize = font.getCurDownloadSize();
					// Guarded against a zero total; e.g. 30000 of 120000 bytes gives 25%.
					long percent = size > 0 ? curSize * 100 / size : 0;
					holder.button.setText("  " + percent + "%");
					holder.button.setEnabled(false);
					holder.proBar.setVisibility(View.VISIBLE);
				}
			}

			// Tags are reset on every bind because views are recycled; the click listener reads
			// the font from them.
			holder.button.setTag(font);
			holder.delButton.setTag(font);
			holder.cover.setTag(font);
			holder.button.setOnClickListener(downloadOnClickListener);
			holder.delButton.setOnClickListener(downloadOnClickListener);
			holder.cover.setOnClickListener(downloadOnClickListener);

			 // Alternates row backgrounds: odd positions use bg, even ones bg2.
			 convertView.setBackgroundResource(
				position % 2 == 1 ? res.getcolor("bg"): res.getcolor("bg2"));
			 return convertView;
		}
	}

	/**
	 * Caches a row's child views; stored as the row view's tag and used as the key of holderMap.
	 */
	private final class ViewHolder {
		private TextView name;
		private TextView downloadCount;
		private TextView size;

		private ImageView cover;
		private Button button;
		private Button delButton;
		private ProgressBar proBar;
	}

	/**
	 * Both branches look for a visible row through getHolderById and fall back to FontStyleManager
	 * when the font isn't on screen, so the FontStyle state stays current even with no row showing
	 * it.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.welrivio.DOWNLOAD_FILE_FINISH_ACTION")) {
				// An id below zero, including the default -1 for a missing extra, is ignored.
				int id = intent.getIntExtra("arg", -1);
				boolean ret = intent.getBooleanExtra("result", false);
				if (id >= 0) {
					FontStyle curFont = null;
					ViewHolder holder = ((MyAdapter) adapter).getHolderById(id);
					if (holder != null) {
						// On success the row offers apply and delete; on failure it shows the
						// failed label and is re-enabled so the user can retry.
						holder.button.setText(ret ? res.getstring("font_style_enable")
								: res.getstring("font_style_download_failed"));
						holder.delButton.setVisibility(ret ? View.VISIBLE : View.GONE);
						holder.button.setEnabled(true);
						holder.proBar.setVisibility(View.GONE);
						curFont = (FontStyle) holder.button.getTag();
					}
					if (curFont == null) {
						curFont = FontStyleManager.findFontStyleById(id);
					}
					if (curFont != null) {
						// A finished font counts as fully downloaded; a failed one has its
						// progress reset to zero.
						curFont.setIsLocal(ret);
						curFont.setCurDownloadSize(ret ? curFont.getTotalSize()
								: 0);
					}
				}
			} else if (action
					.equals("com.welrivio.DOWNLOAD_FILE_PROGRESS_ACTION")) {
				int id = intent.getIntExtra("arg", -1);
				int curSize = intent.getIntExtra("curDownloadSize", -1);
				// Widened from the int extra; -1 when absent, which yields 0% below unless the
				// font's own size replaces it.
				long totalSize = intent.getIntExtra("totalSize", -1);
				if (id >= 0) {
					FontStyle curFont = null;
					ViewHolder holder = ((MyAdapter) adapter).getHolderById(id);
					if (holder != null) {
						curFont = (FontStyle) holder.button.getTag();
					}
					if (curFont == null) {
						curFont = FontStyleManager.findFontStyleById(id);
					}
					if (curFont != null) {
						// When the font is found with a known total size, that size replaces the
						// value carried in the broadcast.
						if (curFont.getTotalSize() > 0) {
							totalSize = curFont.getTotalSize();
						}
						// Progress only moves forward: a count smaller than the one already stored
						// is not saved.
						if (curSize >= curFont.getCurDownloadSize()) {
							curFont.setCurDownloadSize(curSize);
						}
					}
					if (holder != null) {
						// Cast to long before multiplying so large byte counts can't overflow int;
						// a total of zero or below shows 0%.
						long percent = totalSize > 0 ? (long) curSize * 100 / totalSize : 0;
						holder.button.setText("  " + percent + "%");
						holder.button.setEnabled(false);
						holder.proBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
	
	/**
	 * Callback for one cover load: index is the list position the load was made for, and
	 * previewCover picks between the row cover and the large preview image. Every result ends with
	 * the loader removing itself from coverLoaderList and, only if it was there, starting the next
	 * head.
	 */
	private class CoverOnHttpRequestResult implements OnHttpImageRequestResult {
		private int index;
		private FontStyle fontStyle;
		private ImageView cover;
		private boolean previewCover;
		private ProgressBar progress;

		public CoverOnHttpRequestResult(int index, FontStyle fontStyle,
				ImageView cover, ProgressBar bar, boolean largeCover) {
			this.index = index;
			this.fontStyle = fontStyle;
			this.cover = cover;
			this.previewCover = largeCover;
			this.progress = bar;
		}

		public void download() {
			// Starts the load through the font, passing this object as the callback.
			fontStyle.loadCover(this, previewCover);
		}

		@Override
		public void onHttpRequestResult(Bitmap result) {
			Log.i(TAG, "onHttpRequestResult:" + previewCover);
			if (!previewCover) {
				Integer position = imageViews.get(cover);
				// The cover view now belongs to another row or has left the map, so the bitmap is
				// dropped; the queue still advances.
				if (position == null || position != index) {
					
					if (coverLoaderList.remove(this)) {
						if (coverLoaderList.size() > 0) {
							CoverOnHttpRequestResult coverLoader = coverLoaderList
									.get(0);
							coverLoader.download();
						}
					}					
					
				} else {
					// A null result leaves the cover blank.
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
			} else {
				// When the preview image can't be loaded the progress bar stays visible.
				if (result != null) {
					cover.setImageBitmap(result);
					this.progress.setVisibility(View.GONE);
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

	}	
}
