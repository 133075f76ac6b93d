/*
 * Shows a recommendation screen with four categories: a rotating banner of image recommendations
 * and a scrolling list of subject classes and subjects whose covers download lazily. The chosen
 * category is kept in shared preferences, and each category's data comes from its own manager
 * singleton. A load method for the current type starts the flow; when data is ready, through a 100
 * ms posted runnable or a downloader callback, showSubject builds the rows and
 * loadImageRecommendation fetches the banner once. The banner then advances every 5 seconds until
 * a fling restarts the timer or onDestroy cancels it. Cover downloads run one at a time through a
 * shared queue.
 */
package com.welrivio.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrivio.sdk.data.ImageRecommendation;
import com.welrivio.sdk.data.ImageRecommendationManager;
import com.welrivio.sdk.data.RecommendationManager;
import com.welrivio.sdk.data.RecommendationManagerBoy;
import com.welrivio.sdk.data.RecommendationManagerGirl;
import com.welrivio.sdk.data.RecommendationManagerPublish;
import com.welrivio.sdk.data.Subject;
import com.welrivio.sdk.data.SubjectClass;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RecommendationActivity extends IqiyooActivity {
	private static final String TAG = "RecommendationActivity";
	private RelativeLayout headview; // 报存查找到的控件
	private View.OnClickListener onClickListener;
	private int type = TYPE_NORMAL;
	private List<ImageRecommendation> imageRecommendationList;
	private List<SubjectClass> subjectList;
	private View.OnClickListener classificationOnClickListener;
	private View.OnClickListener subjectOnClickListener;
	/**
	 * Flattened row order built by generateSubjectShowList: each pair is (class index, subject
	 * index), and a second value of -1 marks the class header row.
	 */
	private List<Pair<Integer, Integer>> subjectShowList = null;
	/**
	 * Set once a subject load finishes; showLoading starts its animation only while this is false,
	 * and only the retry handlers set it back to false.
	 */
	private boolean subjectListLoaded = false;
	private ViewFlipper viewFlipper;
	/**
	 * Maps each class-header cover view to the row position it was bound to, so a late cover
	 * result can tell whether its view still shows that row; weak keys let dropped views fall out,
	 * and the map is synchronized.
	 */
	private Map<View, Integer> imageViews = Collections.synchronizedMap(new WeakHashMap<View, Integer>());
	/**
	 * Queue of pending cover downloads; only the head is downloading, and each result starts the
	 * next one.
	 */
	private List<CoverOnHttpRequestResult> coverLoaderList;
	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the
	 * activity, and every runnable posted here runs on the UI thread.
	 */
	private Handler handler = new Handler();
	// 定时轮撥线程
	private Runnable autoShowImageRecommendationRunnable = new Runnable() {

		@Override
		public void run() {
			authoShowNextImageRecommendation();
		}
	};

	// 手动轮撥
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			Log.i(TAG, "onDown():  " + e.getX() + "," + e.getY());
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The displayed child index maps straight into imageRecommendationList because
			// showImageRecom adds flipper children in list order; type 0 opens the detail screen
			// with the content as book id, other types are ignored.
			ImageRecommendation recom = imageRecommendationList.get(viewFlipper.getDisplayedChild());
			Log.i(TAG, "onSingleTapUp() recom: " + recom.getType() + ":" + recom.getContent());
			switch (recom.getType()) {
			case 0:
				startCmbook(recom.getContent());
				break;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.i(TAG, "onFling()");
			// Cancels the pending auto-advance so a fling is not followed at once by an automatic
			// page; it is reposted below, so the 5 second wait restarts from this fling.
			handler.removeCallbacks(autoShowImageRecommendationRunnable);
			boolean ret = false;
			// e1 is where the fling started and e2 where it ended. Example: start x 300, end x 200
			// gives 100 > 30, a left swipe, so showNext; travel of 30 pixels or less either way
			// changes nothing, but the timer still restarts.
			if (e1.getX() - e2.getX() > 30) {
				Log.i(TAG, "onFling() left");
				viewFlipper.setInAnimation(RecommendationActivity.this, res.getxml("iqiyoo_in_righttoleft"));
				viewFlipper.setOutAnimation(RecommendationActivity.this, res.getxml("iqiyoo_out_righttoleft"));

				viewFlipper.showNext();
				ret = true;
			} else if (e2.getX() - e1.getX() > 30) {
				Log.i(TAG, "onFling() right");
				viewFlipper.setInAnimation(RecommendationActivity.this, res.getxml("iqiyoo_in_lefttoright"));
				viewFlipper.setOutAnimation(RecommendationActivity.this, res.getxml("iqiyoo_out_lefttoright"));
				viewFlipper.showPrevious();
				ret = true;
			}
			// Dots are updated only when the page actually changed.
			if (ret)
				showBanner();
			handler.postDelayed(autoShowImageRecommendationRunnable, 5000);
			return ret;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(res.getlayout("iqiyoo_recommendation"));
		coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
		disableNightMode = true;
		// Handles the four category buttons; tapping the category already selected does nothing.
		// The type is set before the load call because showSubject reads type to choose which
		// manager to read.
		onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == res.getid("rl_recommdation_class_normal")) {
					if (type != TYPE_NORMAL) {
						type = TYPE_NORMAL;
						refreshRecommendationClassSelect();
						loadSubjectNormal(); // 综合
					}
				} else if (id == res.getid("rl_recommdation_class_boy")) {
					if (type != TYPE_BOY) {
						type = TYPE_BOY;
						refreshRecommendationClassSelect();
						loadSubjectBoy(); // 男生
					}
				} else if (id == res.getid("rl_recommdation_class_girl")) {
					if (type != TYPE_GIRL) {
						type = TYPE_GIRL;
						refreshRecommendationClassSelect();
						loadSubjectGirl(); // 女生
					}
				} else if (id == res.getid("rl_recommdation_class_publish")) {
					if (type != TYPE_PUBLISH) {
						type = TYPE_PUBLISH;
						refreshRecommendationClassSelect();
						loadSubjectPublish(); // 出版
					}
				}
			}
		};

		// 综合按纽
		RelativeLayout llNormal = (RelativeLayout) findViewById(res.getid("rl_recommdation_class_normal"));
		llNormal.setOnClickListener(onClickListener);
		// 男生按纽
		RelativeLayout llBoy = (RelativeLayout) findViewById(res.getid("rl_recommdation_class_boy"));
		llBoy.setOnClickListener(onClickListener);
		// 女生按纽
		RelativeLayout llGirl = (RelativeLayout) findViewById(res.getid("rl_recommdation_class_girl"));
		llGirl.setOnClickListener(onClickListener);
		// 出版按纽
		RelativeLayout llPublish = (RelativeLayout) findViewById(res.getid("rl_recommdation_class_publish"));
		llPublish.setOnClickListener(onClickListener);

		// Must run before the highlight refresh and loadSubject, since both read type.
		loadType(); // 获得当前选择的类型
		// 设置外层 imageView背景
		refreshRecommendationClassSelect();
		loadSubject(); // 加载分类
		// showSubject attaches these two listeners to rows, so they must be assigned before it
		// runs; the cached path reaches showSubject only through a posted runnable, which runs
		// after onCreate returns.
		classificationOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the (class index, subject index) pair set on the row in showSubject.
				Pair<Integer, Integer> pair = (Pair<Integer, Integer>) v.getTag();
				Log.i(TAG, "classification on click: " + pair.first + ":" + pair.second);
				startSubject(pair);
			}
		};

		subjectOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Pair<Integer, Integer> pair = (Pair<Integer, Integer>) v.getTag();
				Log.i(TAG, "subject on click: " + pair.first + ":" + pair.second);
				// Uses the pair against the current subjectList: a subject with a bid opens its
				// detail, a single-book subject opens the detail with getBids(), and any other
				// subject opens SubjectActivity.
				SubjectClass subjectClass = subjectList.get(pair.first);
				Subject subject = subjectClass.getSubjects().get(pair.second);
				if (subject != null) {
					String bid = subject.getBid();
					if (!TextUtils.isEmpty(bid)) {
						startCmbook(bid);
					} else {
						if (subject.isSingleBook()) {
							startCmbook(subject.getBids());
						} else {
							startSubject(pair);
						}
					}
				}
			}
		};
	}

	/**
	 * Resets all four category buttons to their unselected look, then highlights only the one
	 * matching type; a type outside the four constants leaves all four unselected.
	 */
	private void refreshRecommendationClassSelect() {
		ImageView ivNormal = (ImageView) findViewById(res.getid("iv_recommendation_class_normal"));
		ImageView ivBoy = (ImageView) findViewById(res.getid("iv_recommendation_class_boy"));
		ImageView ivGirl = (ImageView) findViewById(res.getid("iv_recommendation_class_girl"));
		ImageView ivPublish = (ImageView) findViewById(res.getid("iv_recommendation_class_publish"));

		ImageView ivNormalSelect = (ImageView) findViewById(res.getid("iv_recommend_zonghe"));
		ImageView ivBoySelect = (ImageView) findViewById(res.getid("iv_recommend_nansheng"));
		ImageView ivGrilSelect = (ImageView) findViewById(res.getid("iv_recommend_nvsheng"));
		ImageView ivChubanSelect = (ImageView) findViewById(res.getid("iv_recommend_chuban"));

		TextView normalView = (TextView) findViewById(res.getid("tv_zonghe_text"));
		TextView boyView = (TextView) findViewById(res.getid("tv_boy_text"));
		TextView girlView = (TextView) findViewById(res.getid("tv_girl_text"));
		TextView chuBanView = (TextView) findViewById(res.getid("tv_chuban_text"));

		// 主页圆点，侧边栏标识
		ivNormal.setVisibility(View.GONE);
		ivBoy.setVisibility(View.GONE);
		ivGirl.setVisibility(View.GONE);
		ivPublish.setVisibility(View.GONE);

		ivNormalSelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_zonghe"));
		ivBoySelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_nansheng"));
		ivGrilSelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_nvsheng"));
		ivChubanSelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_chuban"));

		// 推荐类型分类标识设置
		normalView.setTextColor(getResources().getColor(res.getcolor("white")));
		boyView.setTextColor(getResources().getColor(res.getcolor("white")));
		girlView.setTextColor(getResources().getColor(res.getcolor("white")));
		chuBanView.setTextColor(getResources().getColor(res.getcolor("white")));

		switch (type) {
		case TYPE_NORMAL:
			ivNormal.setVisibility(View.VISIBLE);
			ivNormalSelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_zonghe_select"));
			normalView.setTextColor(getResources().getColor(res.getcolor("recomend_zonghe_select_text_color")));
			break;
		case TYPE_BOY:
			ivBoy.setVisibility(View.VISIBLE);
			ivBoySelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_nansheng_select"));
			boyView.setTextColor(getResources().getColor(res.getcolor("recomend_boy_select_text_color")));
			break;
		case TYPE_GIRL:
			ivGirl.setVisibility(View.VISIBLE);
			ivGrilSelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_nvsheng_select"));
			girlView.setTextColor(getResources().getColor(res.getcolor("recomend_girl_select_text_color")));
			break;
		case TYPE_PUBLISH:
			ivPublish.setVisibility(View.VISIBLE);
			ivChubanSelect.setBackgroundResource(res.getdrawable("iqiyoo_recommdation_class_chuban_select"));
			chuBanView.setTextColor(getResources().getColor(res.getcolor("recomend_publish_select_text_color")));
			break;
		}
	}

	/**
	 * Example: classes with 2 and 0 subjects give (0,-1),(0,0),(0,1),(1,-1). A null or empty
	 * subjectList leaves the previous list unchanged.
	 */
	private void generateSubjectShowList() {
		if (subjectList != null && !subjectList.isEmpty()) {
			subjectShowList = new LinkedList<Pair<Integer, Integer>>();
			for (int i = 0; i < subjectList.size(); i++) {
				SubjectClass subjectClass = subjectList.get(i);
				subjectShowList.add(new Pair<Integer, Integer>(i, -1));
				List<Subject> subjects = subjectClass.getSubjects();
				for (int j = 0; j < subjects.size(); j++)
					subjectShowList.add(new Pair<Integer, Integer>(i, j));
			}
		}
	}

	/**
	 * Runs 100 ms after showSubjectLayout and from the retry buttons; the flag check keeps the
	 * animation from starting after a load has already finished.
	 */
	private void showLoading() {
		Log.i(TAG, "showLoading(): " + subjectListLoaded);
		if (!subjectListLoaded) {
			((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE); // 隐藏重新连接
			ImageView loadingAnim = (ImageView) findViewById(res.getid("loading_anim"));
			// The cast assumes the loading_anim background is an AnimationDrawable.
			AnimationDrawable anim = (AnimationDrawable) loadingAnim.getBackground(); // 加载动画
			anim.start();
		}
	}

	/**
	 * Stops the animation and hides the whole loading container, not just the image.
	 */
	private void closeLoading() {
		Log.i(TAG, "closeLoading()");
		ImageView loadingAnim = (ImageView) findViewById(res.getid("loading_anim"));
		AnimationDrawable anim = (AnimationDrawable) loadingAnim.getBackground();
		anim.stop();
		LinearLayout loadingLaout = (LinearLayout) findViewById(res.getid("loading"));
		loadingLaout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		// Stops the banner loop so it does not touch views after destroy; the downloaders are
		// cleared so the manager singletons stop calling back into this activity, and the type is
		// saved before super runs.
		handler.removeCallbacks(autoShowImageRecommendationRunnable);
		ImageRecommendationManager.instance().setOnDownloader(null);
		RecommendationManager.instance().setOnDownloader(null);
		RecommendationManagerBoy.instance().setOnDownloader(null);
		RecommendationManagerGirl.instance().setOnDownloader(null);
		RecommendationManagerPublish.instance().setOnDownloader(null);
		saveType(); // 保持当前列表类型
		super.onDestroy();
	}

	/**
	 * Does nothing if the banner list already has entries or if the manager already holds a
	 * downloader, meaning a load is in flight; because of this, switching categories after the
	 * first load does not rebuild the banner. The callback ignores its result, detaches itself and
	 * lets showImageRecom handle an empty list.
	 */
	private void loadImageRecommendation() {
		Log.i(TAG, "loadImageRecommendation()");
		if (imageRecommendationList == null || imageRecommendationList.isEmpty()) {
			final ImageRecommendationManager manager = ImageRecommendationManager.instance();
			if (manager.getOnDownloader() == null) {
				manager.setOnDownloader(new OnDownloader() {
					public void onDownload(Boolean result) {
						manager.setOnDownloader(null);
						imageRecommendationList = manager.getImageRecommendations();
						showImageRecom();
					}
				});
				manager.loadImageRecommendation();
			} else
				Log.i(TAG, "loadImageRecommendation() onDownloader not empty return");
		} else
			Log.i(TAG, "loadImageRecommendation() imageRecommendationList not empty return");
	}

	OnDownloader onDownloader;
	/**
	 * Callbacks for the boy, girl and publish loads; each is built once on first use and then
	 * reused on later loads and retries.
	 */
	OnDownloader onDownloaderBoy;
	OnDownloader onDownloaderGirl;
	OnDownloader onDownloaderPublish;

	/**
	 * Clears the subject area and shows loading, then finishes from cache or from the server. The
	 * cached path posts with the same 100 ms delay as the showLoading post made by
	 * showSubjectLayout, and is posted after it, so it runs after it and closeLoading hides the
	 * loader. On failure the callback stays attached so the retry button's server load reports
	 * back to it; the list still shows any older data the manager holds, and the retry button
	 * appears only when there is none.
	 */
	private void loadSubjectBoy() {
		showSubjectLayout();
		if (onDownloaderBoy == null) {
			onDownloaderBoy = new OnDownloader() {
				public void onDownload(Boolean result) {
					subjectListLoaded = true;
					closeLoading();
					if (result) {
						managerBoy.setOnDownloader(null);
						showSubject();
						loadImageRecommendation();
					} else {
						showSubject();
						if (subjectList == null || subjectList.size() == 0) {
							((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.VISIBLE);
							((Button) findViewById(res.getid("retry"))).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { // 重新连接
									subjectListLoaded = false;
									showLoading();
									((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
									managerBoy.loadSubjectFromServer();
								}
							});
						} else
							loadImageRecommendation();
					}
				}
			};
		}
		// The callback reads managerBoy when it fires, not when it is created, so assigning the
		// field here, after building the callback, is enough.
		managerBoy = RecommendationManagerBoy.instance();
		if (!RecommendationManagerBoy.isLoadSubjectFromServerAgain()) {
			Log.i(TAG, "loadSubject() no need loadSubject from server");
			handler.postDelayed(new Runnable() {
				public void run() {
					subjectListLoaded = true;
					closeLoading();
					showSubject();
					loadImageRecommendation();
				}
			}, 100);
		} else {
			managerBoy.setOnDownloader(onDownloaderBoy);
			managerBoy.loadSubjectFromServer();
		}
	}

	/**
	 * Same flow as loadSubjectBoy, using the girl manager and its cached callback.
	 */
	private void loadSubjectGirl() {
		showSubjectLayout();
		if (onDownloaderGirl == null) {
			onDownloaderGirl = new OnDownloader() {
				public void onDownload(Boolean result) {
					subjectListLoaded = true;
					closeLoading();
					if (result) {
						managerGirl.setOnDownloader(null);
						showSubject();
						loadImageRecommendation();
					} else {
						showSubject();
						if (subjectList == null || subjectList.size() == 0) {
							((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.VISIBLE);
							((Button) findViewById(res.getid("retry"))).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { // 重新连接
									subjectListLoaded = false;
									showLoading();
									((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
									managerGirl.loadSubjectFromServer();
								}
							});
						} else
							loadImageRecommendation();
					}
				}
			};
		}
		managerGirl = RecommendationManagerGirl.instance();
		if (!RecommendationManagerGirl.isLoadSubjectFromServerAgain()) {
			Log.i(TAG, "loadSubject() no need loadSubject from server");
			handler.postDelayed(new Runnable() {
				public void run() {
					subjectListLoaded = true;
					closeLoading();
					showSubject();
					loadImageRecommendation();
				}
			}, 100);
		} else {
			managerGirl.setOnDownloader(onDownloaderGirl);
			managerGirl.loadSubjectFromServer();
		}
	}

	/**
	 * Same flow as loadSubjectBoy, using the publish manager and its cached callback.
	 */
	private void loadSubjectPublish() {
		showSubjectLayout();
		if (onDownloaderPublish == null) {
			onDownloaderPublish = new OnDownloader() {
				public void onDownload(Boolean result) {
					subjectListLoaded = true;
					closeLoading();
					if (result) {
						managerPublish.setOnDownloader(null);
						showSubject();
						loadImageRecommendation();
					} else {
						showSubject();
						if (subjectList == null || subjectList.size() == 0) {
							((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.VISIBLE);
							((Button) findViewById(res.getid("retry"))).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { // 重新连接
									subjectListLoaded = false;
									showLoading();
									((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
									managerPublish.loadSubjectFromServer();
								}
							});
						} else
							loadImageRecommendation();
					}
				}
			};
		}
		managerPublish = RecommendationManagerPublish.instance();
		if (!RecommendationManagerPublish.isLoadSubjectFromServerAgain()) {
			Log.i(TAG, "loadSubject() no need loadSubject from server");
			handler.postDelayed(new Runnable() {
				public void run() {
					subjectListLoaded = true;
					closeLoading();
					showSubject();
					loadImageRecommendation();
				}
			}, 100);
		} else {
			managerPublish.setOnDownloader(onDownloaderPublish);
			managerPublish.loadSubjectFromServer();
		}
	}

	/**
	 * Runs the load for the saved type; a value outside the four constants loads nothing.
	 */
	private void loadSubject() {
		switch (type) {
		case TYPE_NORMAL:
			loadSubjectNormal();
			break;
		case TYPE_BOY:
			loadSubjectBoy();
			break;
		case TYPE_GIRL:
			loadSubjectGirl();
			break;
		case TYPE_PUBLISH:
			loadSubjectPublish();
			break;
		}
	}

	/**
	 * Set by loadSubjectNormal; showSubject reads it when type is TYPE_NORMAL.
	 */
	RecommendationManager manager = null;

	/**
	 * Same flow as loadSubjectBoy, but the server path builds a new callback on every call instead
	 * of reusing one.
	 */
	private void loadSubjectNormal() {
		showSubjectLayout();
		manager = RecommendationManager.instance();
		if (!RecommendationManager.isLoadSubjectFromServerAgain()) {
			handler.postDelayed(new Runnable() {
				public void run() {
					subjectListLoaded = true;
					closeLoading();
					showSubject();
					loadImageRecommendation();
				}
			}, 100);
		} else {
			manager.setOnDownloader(new OnDownloader() {
				public void onDownload(Boolean result) {
					subjectListLoaded = true;
					closeLoading();
					if (result) {
						manager.setOnDownloader(null);
						showSubject();
						loadImageRecommendation();
					} else {
						showSubject(); // 加载数据错误显示旧数据
						if (subjectList == null || subjectList.isEmpty()) {
							((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.VISIBLE);
							((Button) findViewById(res.getid("retry"))).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { // 重新连接
									subjectListLoaded = false;
									showLoading();
									((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
									manager.loadSubjectFromServer();
								}
							});
						} else
							loadImageRecommendation();
					}
				}
			});
			manager.loadSubjectFromServer();
		}
	}

	// 显示图片推荐
	private void showImageRecom() {
		Log.i(TAG, "showImageRecom()");
		ImageRecommendationManager manager = ImageRecommendationManager.instance();
		imageRecommendationList = manager.getImageRecommendations();
		if (imageRecommendationList == null || imageRecommendationList.size() == 0) {
			Log.i(TAG, "showImageRecom() list empty");
			((TextView) findViewById(res.getid("loading_image"))).setText(res.getstring("loading_image_failed"));
			return;
		}

		findViewById(res.getid("ll_loading_image")).setVisibility(View.GONE);
		headview = (RelativeLayout) findViewById(res.getid("recommendation_releativelayout"));
		viewFlipper = (ViewFlipper) headview.findViewById(res.getid("viewflipper"));
		LinearLayout linearLayout = (LinearLayout) headview.findViewById(res.getid("recommendation_banner"));

		if (imageRecommendationList.size() > 0) {
			// A view's findViewById checks its own id first, so this lookup returns headview
			// itself.
			headview.findViewById(res.getid("recommendation_releativelayout")).setVisibility(View.VISIBLE);
		}

		for (int index = 0; index < imageRecommendationList.size(); index++) {
			ImageRecommendation imageRecom = imageRecommendationList.get(index);
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(imageRecom.getImage());

			// The height depends on screen width. At exactly 480 it stays wrap_content with
			// FIT_XY. Wider screens use CENTER_CROP at width/3, for example 720 gives 240.
			// Narrower ones use CENTER_INSIDE, for example 320/3 gives 106 through integer
			// division. The flipper and the outer layout get the same height on every pass.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (dm.widthPixels == 480) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (dm.widthPixels > 480) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				height = dm.widthPixels / 3;
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				height = dm.widthPixels / 3;
			}
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(res.getid("recommendation_releativelayout"));
			viewFlipper.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
			relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
			viewFlipper.addView(imageView);

			ImageView bannerView = new ImageView(this);
			bannerView.setBackgroundResource(index == 0 ? res.getdrawable("iqiyoo_recommendation_active_banner")
					: res.getdrawable("iqiyoo_recommendation_deactive_banner"));
			bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 6 pixels of space on each side of a dot.
			lp.setMargins(6, 0, 6, 0);
			bannerView.setLayoutParams(lp);
			linearLayout.addView(bannerView);
		}
		// Passes the flipper's touches to gestureDetector.
		viewFlipper.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// onDown returns false, so the listener does not consume the down event; being
		// long-clickable makes the flipper's own touch handling take it, so the detector keeps
		// getting the later events it needs for taps and flings.
		viewFlipper.setLongClickable(true);

		// Starts the auto-advance loop; showImageRecom is reached only from the
		// loadImageRecommendation callback, which is attached only while the list is empty.
		handler.postDelayed(autoShowImageRecommendationRunnable, 5000);
		headview.setVisibility(View.VISIBLE);
	}

	/**
	 * Always moves forward with the right-to-left animation, updates the dots, then schedules
	 * itself again in 5 seconds.
	 */
	private void authoShowNextImageRecommendation() {
		viewFlipper.setInAnimation(this, res.getxml("iqiyoo_in_righttoleft"));
		viewFlipper.setOutAnimation(this, res.getxml("iqiyoo_out_righttoleft"));
		viewFlipper.showNext();
		showBanner();
		handler.postDelayed(autoShowImageRecommendationRunnable, 5000);
	}

	/**
	 * Removes old rows before any category load, hides retry and shows the loading container at
	 * once, but starts the animation only 100 ms later through showLoading.
	 */
	private void showSubjectLayout() {
		Log.i(TAG, "showSubjectLayout(): ");
		LinearLayout subjectLinearLayout = (LinearLayout) findViewById(res.getid("subjects"));
		subjectLinearLayout.removeAllViews();
		((LinearLayout) findViewById(res.getid("retry_layout"))).setVisibility(View.GONE);
		((LinearLayout) findViewById(res.getid("loading"))).setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			public void run() {
				showLoading();
			}
		}, 100);
	}

	/**
	 * Takes the subject list from the manager matching type, so that manager field must already be
	 * set by its load method. It then builds one row per subjectShowList entry, in that order,
	 * into the subjects container.
	 */
	private void showSubject() {
		Log.i(TAG, "showSubject() type: " + type);
		LinearLayout subjectLinearLayout = (LinearLayout) findViewById(res.getid("subjects"));
		switch (type) {
		case TYPE_NORMAL:
			subjectList = manager.getSubject();
			break;
		case TYPE_BOY:
			subjectList = managerBoy.getSubject();
			break;
		case TYPE_GIRL:
			subjectList = managerGirl.getSubject();
			break;
		case TYPE_PUBLISH:
			subjectList = managerPublish.getSubject();
			break;
		}

		if (subjectList == null || subjectList.isEmpty()) {
			Log.i(TAG, "showSubject() subjectList is empty return");
			return;
		}

		generateSubjectShowList();
		if (subjectShowList == null || subjectShowList.size() == 0)
			return;

		Iterator<Pair<Integer, Integer>> ite = subjectShowList.iterator();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Starts at -1 so the first row counts as position 0; the position is the key stored in
		// imageViews and checked by cover results.
		int position = -1;
		while (ite.hasNext()) {
			position++;
			Pair<Integer, Integer> pair = ite.next();
			SubjectClass subjectClass = subjectList.get(pair.first);
			LinearLayout linearLayout;
			if (pair.second == -1) {
				// Class header row: icon plus class name; only these covers are recorded in
				// imageViews.
				linearLayout = (LinearLayout) inflater.inflate(res.getlayout("iqiyoo_subject_class_listitem"), null);
				ImageView imageView = (ImageView) linearLayout.findViewById(res.getid("cover"));
				imageViews.put(imageView, position);
				Bitmap icon = subjectClass.getIcon();
				if (icon != null)
					imageView.setImageBitmap(icon);
				else {
					imageView.setImageBitmap(null);
					CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(imageView, position, subjectClass, null);
					coverLoaderList.add(coverLoader);
					// Downloads at once only when this loader is alone in the queue; otherwise the
					// running chain reaches it when earlier ones finish.
					if (coverLoaderList.size() == 1)
						coverLoader.download();
				}
				TextView textView = (TextView) linearLayout.findViewById(res.getid("name"));
				textView.setText(subjectClass.getName());
			} else {
				List<Subject> listSubjects = subjectClass.getSubjects();
				Subject subject = listSubjects.get(pair.second);
				// A subject with a cover gets a cover row showing the brief introduction, or the
				// full one when the brief is empty, and the whole row opens the subject.
				if (subject.hasCover()) {
					linearLayout = (LinearLayout) inflater.inflate(res.getlayout("iqiyoo_subject_cover_listitem"), null);
					ImageView imageView = (ImageView) linearLayout.findViewById(res.getid("cover"));
					Bitmap icon = subject.getImage();
					if (icon != null) {
						imageView.setImageBitmap(icon);
					} else {
						imageView.setImageBitmap(null);
						CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(imageView, position, null, subject);
						coverLoaderList.add(coverLoader);
						if (coverLoaderList.size() == 1)
							coverLoader.download();
					}

					TextView textView = (TextView) linearLayout.findViewById(res.getid("introduction"));
					String intro = subject.getBrefIntroduction();
					if (intro == null || intro.length() == 0)
						intro = subject.getIntroduction();
					textView.setText(intro);
					linearLayout.setTag(pair);
					linearLayout.setOnClickListener(subjectOnClickListener);
				} else {
					// A subject without a cover gets a row whose HTML classification text is
					// hidden, together with its divider, when empty; for a subject that is not a
					// single book it is recolored and opens SubjectActivity.
					linearLayout = (LinearLayout) inflater.inflate(res.getlayout("iqiyoo_subject_no_cover_listitem"), null);
					TextView textView = (TextView) linearLayout.findViewById(res.getid("classification"));
					String classification = subject.getClassification();
					if (classification == null || classification.length() == 0) {
						linearLayout.findViewById(res.getid("classification")).setVisibility(View.GONE);
						linearLayout.findViewById(res.getid("divider")).setVisibility(View.GONE);
					} else
						textView.setText(Html.fromHtml(classification));
					if (!subject.isSingleBook()) {
						textView.setTextColor(Color.rgb(23, 65, 173));
						textView.setTag(pair);
						textView.setOnClickListener(classificationOnClickListener);
					}
				}
				// Both subject row kinds show a clickable name, with the brief name preferred and
				// the full name used when it is empty.
				TextView textView = (TextView) linearLayout.findViewById(res.getid("name"));
				String name = subject.getBrefName();
				if (name == null || name.length() == 0)
					name = subject.getName();
				textView.setText(Html.fromHtml(name));
				textView.setTag(pair);
				textView.setOnClickListener(subjectOnClickListener);

				// Adds 12 pixels above the first and below the last no-cover subject of a class.
				// setPadding replaces all four values, so for a class with one subject the second
				// call wins and only the bottom padding stays.
				if (!subject.hasCover()) {
					if (pair.second == 0)
						linearLayout.setPadding(0, 12, 0, 0);
					if (listSubjects.size() - 1 == pair.second)
						linearLayout.setPadding(0, 0, 0, 12);
				}
			}
			subjectLinearLayout.addView(linearLayout);
		}
	}

	/**
	 * One queued cover download, for a class icon when subject is null or a subject cover when
	 * subjectClass is null. Its result is applied to the bound view, then it removes itself from
	 * coverLoaderList and starts the new head.
	 */
	private class CoverOnHttpRequestResult implements OnHttpImageRequestResult {
		private ImageView cover;
		private int index;
		private Subject subject;
		private SubjectClass subjectClass;

		public CoverOnHttpRequestResult(ImageView cover, int index, SubjectClass subjectClass, Subject subject) {
			this.cover = cover;
			this.index = index;
			this.subject = subject;
			this.subjectClass = subjectClass;
		}

		/**
		 * Requests nothing when both or neither of subject and subjectClass are set.
		 */
		public void download() {
			if (subject == null && subjectClass != null) {
				subjectClass.loadIcon(this);
			} else if (subjectClass == null && subject != null) {
				subject.loadCover(this);
			}
		}

		@Override
		public void onHttpRequestResult(Bitmap result) {
			// The result is shown only if the view has no recorded position, as with subject
			// covers, or still maps to this loader's row; the queue advances either way.
			Integer position = imageViews.get(cover);
			if (position == null || position.intValue() == index) {
				if (result != null)
					cover.setImageBitmap(result);
				// remove returns false when this loader is no longer queued, and then no next
				// download is started from here.
				if (coverLoaderList.remove(this) && coverLoaderList.size() > 0) {
					CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
					coverLoader.download();
				}
			} else {
				if (coverLoaderList.remove(this) && coverLoaderList.size() > 0) {
					CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
					coverLoader.download();
				}
			}
		}
	}

	/**
	 * Opens DetailActivity with the book id under the key "bid".
	 */
	private void startCmbook(String bid) {
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("bid", bid);
		startActivity(intent);
	}

	/**
	 * Passes the current type and both pair indices so SubjectActivity can find the same class and
	 * subject.
	 */
	private void startSubject(Pair<Integer, Integer> pair) {
		Intent intent = new Intent(this, SubjectActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("subjectClassIndex", pair.first);
		intent.putExtra("subjectIndex", pair.second);
		startActivity(intent);
	}

	/**
	 * Highlights the dot whose index equals the shown page; this works because dot i and flipper
	 * page i are added in the same loop in showImageRecom.
	 */
	private void showBanner() {
		int index = viewFlipper.getDisplayedChild();
		LinearLayout linearLayout = (LinearLayout) findViewById(res.getid("recommendation_banner"));
		for (int i = 0; i < imageRecommendationList.size(); i++) {
			ImageView bannerView = (ImageView) linearLayout.getChildAt(i);
			bannerView.setBackgroundResource(i == index ? res.getdrawable("iqiyoo_recommendation_active_banner")
					: res.getdrawable("iqiyoo_recommendation_deactive_banner"));
		}
	}

	/**
	 * Falls back to TYPE_NORMAL when nothing is saved yet.
	 */
	private void loadType() {
		SharedPreferences prefs = getSharedPreferences(getString(res.getstring("prefs_iqiyoo")), Context.MODE_PRIVATE);
		type = prefs.getInt("recommendation_type", TYPE_NORMAL);
	}

	private void saveType() {
		SharedPreferences prefs = getSharedPreferences(getString(res.getstring("prefs_iqiyoo")), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("recommendation_type", type);
		// commit writes synchronously, so the type is stored before onDestroy goes on; its boolean
		// result is ignored.
		editor.commit();
	}

	/**
	 * These values are stored in preferences and passed to SubjectActivity as "type", so changing
	 * them changes the meaning of saved choices.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_BOY = 1;
	public static final int TYPE_GIRL = 2;
	public static final int TYPE_PUBLISH = 3;

	/**
	 * Each is assigned by its category's load method and read by showSubject and by that
	 * category's callbacks.
	 */
	RecommendationManagerBoy managerBoy = null;
	RecommendationManagerGirl managerGirl = null;
	RecommendationManagerPublish managerPublish = null;

}
