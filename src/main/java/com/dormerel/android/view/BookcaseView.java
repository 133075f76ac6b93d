/*
 * Hosts the bookshelf screen: a frame showing one of three bookshelf views chosen by the saved
 * styleMode (1 all, 2 list, 3 category), plus a search field, a settings panel and a banner image.
 * The app's refresh handler reads showBookcaseView at message time, so refreshes reach whichever
 * view is current. The settings panel is wired on its first opening; choosing a sort order saves
 * it and refreshes once the panel has hidden, and choosing a style replaces the view in the frame
 * and saves the mode. Typing in the search field swaps the frame to a filtered list, and clearing
 * it restores the current view.
 */
package com.dormerel.android.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.dormerel.android.utils.adv_download.DownMySelfAdvUtil;
import com.welrivio.sdk.demo.BookshelfActivity;
import com.evtetro.novel.R;
import com.umeng.analytics.MobclickAgent;

public class BookcaseView implements View.OnClickListener {
	public MenuItem selectedItem;
	/**
	 * True while the frame shows the regular bookshelf view, false while search results are shown.
	 */
	public boolean bookcaseShow = true;
	MbookReaderApplication mApp;
	HomeScreenActivity mActivity;
	LayoutInflater mInflater;
	public View mBookCaseView;
	public FrameLayout bookCaseFrameLayout;
	View lotBookshelfSetting;
	private Button orderBtn;
	private Button bookCityBtn;
	EditText keyEditTextView;
	private ImageView myselfAdv;
	private RelativeLayout adContainer;

	/**
	 * The current bookshelf view; replaced on each style switch and read by the refresh handler
	 * and the search watcher.
	 */
	BookcaseViewBase showBookcaseView;

	public BookcaseView(HomeScreenActivity ac, MbookReaderApplication app) {
		mApp = app;
		mActivity = ac;
		mInflater = ac.getLayoutInflater();
		mBookCaseView = mInflater.inflate(R.layout.bookcase, null);
		bookCaseFrameLayout = (FrameLayout) mBookCaseView.findViewById(R.id.bookcaseFrame);
		// styleMode must be 1, 2 or 3; any other value leaves showBookcaseView null and the next
		// line fails.
		switch(mApp.getBookshelfSetting().styleMode){
			case 1 : {showBookcaseView = new BookcaseAllView(ac, mInflater);break;}
			case 2 : {showBookcaseView = new BookcaseListView(ac, mInflater,null);break;}
			case 3 : {showBookcaseView = new BookcaseTypeView(ac, mInflater);break;}
		}
		bookCaseFrameLayout.addView(showBookcaseView.getView());
		orderBtn = (Button) mBookCaseView.findViewById(R.id.orderBut);
		bookCityBtn = (Button)mBookCaseView.findViewById(R.id.bookcity_btn);
		bookCityBtn.setOnClickListener(this);
		orderBtn.setOnClickListener(this);
		keyEditTextView = (EditText)mBookCaseView.findViewById(R.id.keyEditTextView);
		keyEditTextView.addTextChangedListener(new myTextWatcher());
		// The no-argument Handler binds to the constructing thread's looper, so refresh messages
		// are handled there.
		mApp.setBookShelfRefreshHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showBookcaseView.updateBookcase();
			}
		});
		initADV();
	}
	
	public void setBookcaseShow(){
		// Clearing the text fires the watcher, which puts the regular view back in the frame.
		keyEditTextView.setText("");
		bookcaseShow = true;
	}


	private void showBookshelfSetting() {
		// The panel's rows and listeners are built only on the first call; later calls just replay
		// the show animation.
		if (this.lotBookshelfSetting == null) {
			final View lotBookshelfSetting = this.lotBookshelfSetting = this.mBookCaseView.findViewById(R.id.lotBookshelfSetting);

			LinearLayout lotBookSequenceMode = (LinearLayout) lotBookshelfSetting.findViewById(R.id.lotBookSequenceMode);
			// Each pair is a setting key, saved as sequenceMode and used as the toggle's tag, plus
			// the label shown to the user.
			final String[][] items = { { "author", "按作者名" }, { "book_name", "按书籍名" }, { "create_time", "按添加时间" }, {"last_read_time","按最近阅读"}};

			View.OnClickListener clickEvents = new View.OnClickListener() {
				@Override
				public void onClick(View sequenceModeView) {
					ToggleButton buttonView = (ToggleButton) sequenceModeView.findViewById(R.id.btnToggle);

					// Tapping the already checked order does nothing; otherwise each toggle is
					// found by its tag and only the tapped one stays checked.
					if (!buttonView.isChecked()) {
						for (int i = 0; i < items.length; i++) {
							ToggleButton btn = (ToggleButton) lotBookshelfSetting.findViewWithTag(items[i][0]);
							btn.setChecked(btn == buttonView);
						}

						mApp.getBookshelfSetting().sequenceMode = buttonView.getTag().toString();
						mApp.putStringSetting("bookshelfSequenceMode", mApp.getBookshelfSetting().sequenceMode);
						// Hiding with needRefresh sends the refresh message when the hide
						// animation ends, so the shelf reloads in the new order.
						hideBookshelfSetting(true);
					}
				}
			};

			for (int i = 0; i < items.length; i++) {
				// Rows are inserted at index 0, so they appear reversed: i=0 author goes in first,
				// and each later key is added above it, ending as last_read_time, create_time,
				// book_name, author; the author row, at the bottom, has its divider hidden.
				View sequenceModeView = mInflater.inflate(R.layout.choice_settings_item, null);

				TextView nameView = (TextView) sequenceModeView.findViewWithTag("itemName");
				nameView.setText(items[i][1]);

				ToggleButton tgleButton = (ToggleButton) sequenceModeView.findViewById(R.id.btnToggle);
				tgleButton.setChecked(mApp.getBookshelfSetting().sequenceMode.equals(items[i][0]));
				tgleButton.setTag(items[i][0]);
				// The toggle is made non-clickable so taps go to the row listener, which sets the
				// checked state itself.
				tgleButton.setClickable(false);

				if (i == 0) {
					sequenceModeView.findViewWithTag("division").setVisibility(View.GONE);
				}

				sequenceModeView.setOnClickListener(clickEvents);

				lotBookSequenceMode.addView(sequenceModeView, 0);
			}

			final ToggleButton btnGalleryStyleBookshelf = (ToggleButton) mBookCaseView.findViewById(R.id.btnGalleryStyleBookshelf);
			final ToggleButton btnDetailStyleBookshelf = (ToggleButton) mBookCaseView.findViewById(R.id.btnDetailStyleBookshelf);
			final ToggleButton btnStateStyleBookshelf = (ToggleButton) mBookCaseView.findViewById(R.id.btnStateStyleBookshelf);
			final TextView txtGalleryStyleBookshelf = (TextView) mBookCaseView.findViewById(R.id.txtGalleryStyleBookshelf);
			final TextView txtDetailStyleBookshelf = (TextView) mBookCaseView.findViewById(R.id.txtDetailStyleBookshelf);
			final TextView txtStateStyleBookshelf = (TextView) mBookCaseView.findViewById(R.id.txtStateStyleBookshelf);

			// The style toggle and green label that start marked follow the saved styleMode.
			switch (mApp.getBookshelfSetting().styleMode) {
			case 1:
				btnGalleryStyleBookshelf.setChecked(true);
				txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#006400"));
				break;
			case 2:
				btnDetailStyleBookshelf.setChecked(true);
				txtDetailStyleBookshelf.setTextColor(Color.parseColor("#006400"));
				break;
			case 3:
				btnStateStyleBookshelf.setChecked(true);
				txtStateStyleBookshelf.setTextColor(Color.parseColor("#006400"));
				break;
			}

			View.OnClickListener clickEvent = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tapped parent group is searched for its toggle tagged "btnToggle";
					// tapping the already chosen style does nothing.
					CompoundButton buttonView = (CompoundButton) view.findViewWithTag("btnToggle");

					if (!buttonView.isChecked()) {
						buttonView.setChecked(true);

						if (buttonView == btnGalleryStyleBookshelf) {
							btnDetailStyleBookshelf.setChecked(false);
							btnStateStyleBookshelf.setChecked(false);
							txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#006400"));
							txtDetailStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							txtStateStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							mApp.getBookshelfSetting().styleMode = 1;
							// Each switch builds a new view instance, which the lines below put
							// into the frame in place of the old one.
							showBookcaseView = new BookcaseAllView(mActivity, mInflater);
						} else if (buttonView == btnDetailStyleBookshelf) {
							btnGalleryStyleBookshelf.setChecked(false);
							btnStateStyleBookshelf.setChecked(false);
							txtDetailStyleBookshelf.setTextColor(Color.parseColor("#006400"));
							txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							txtStateStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							mApp.getBookshelfSetting().styleMode = 2;
							showBookcaseView = new BookcaseListView(mActivity, mInflater,null);
						} else if (buttonView == btnStateStyleBookshelf) {
							btnGalleryStyleBookshelf.setChecked(false);
							btnDetailStyleBookshelf.setChecked(false);
							txtStateStyleBookshelf.setTextColor(Color.parseColor("#006400"));
							txtGalleryStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							txtDetailStyleBookshelf.setTextColor(Color.parseColor("#515643"));
							mApp.getBookshelfSetting().styleMode = 3;
							showBookcaseView = new BookcaseTypeView(mActivity, mInflater);
						}
						// The panel hides without the refresh message, then the frame swaps to the
						// new view and the mode is saved.
						hideBookshelfSetting(false);
						bookCaseFrameLayout.removeAllViews();
						bookCaseFrameLayout.addView(showBookcaseView.getView());
						mApp.putIntSetting("bookshelfStyleMode", mApp.getBookshelfSetting().styleMode);
					}
				}
			};

			((ViewGroup) btnGalleryStyleBookshelf.getParent()).setOnClickListener(clickEvent);
			((ViewGroup) btnDetailStyleBookshelf.getParent()).setOnClickListener(clickEvent);
			((ViewGroup) btnStateStyleBookshelf.getParent()).setOnClickListener(clickEvent);

			// Tapping the dim background closes the panel without a refresh.
			this.mBookCaseView.findViewById(R.id.lotDisableScreenBg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideBookshelfSetting(false);
				}
			});

			// Setting any click listener, even null, makes the panel clickable, so taps on it are
			// consumed and do not reach the dim background.
			lotBookshelfSetting.setOnClickListener(null);
		}

		// Every opening plays the scale-in animation and shows both the panel and the dim
		// background.
		Animation anim = AnimationUtils.loadAnimation(this.mActivity, R.anim.scale_middle_to_edge_in);
		this.lotBookshelfSetting.setAnimation(anim);
		this.lotBookshelfSetting.setVisibility(View.VISIBLE);
		this.mBookCaseView.findViewById(R.id.lotDisableScreenBg).setVisibility(View.VISIBLE);
	}

	public boolean hideBookshelfSetting(boolean needRefresh) {
		boolean hidden;

		// Returns true only when the panel exists and is visible; the dim background is hidden and
		// any refresh sent when the hide animation ends.
		if (this.lotBookshelfSetting != null && this.lotBookshelfSetting.isShown()) {
			Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_edge_to_middle_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (needRefresh) {
						mApp.sendBookShelfRefreshMessage();
					}
					mBookCaseView.findViewById(R.id.lotDisableScreenBg).setVisibility(View.GONE);
				}
			});
			this.lotBookshelfSetting.setAnimation(anim);
			this.lotBookshelfSetting.setVisibility(View.GONE);
			hidden = true;
		} else {
			hidden = false;
		}

		return hidden;
	}


	@Override
	public void onClick(View v) {
		// Three sources share this listener: the order button opens the settings panel, the
		// book-city button starts BookshelfActivity as a new task with come_from_local set, and
		// the banner image opens the download dialog.
		if (v==orderBtn) {
			this.showBookshelfSetting();
		} else if (v == bookCityBtn) {
			Intent intent = new Intent(mActivity, BookshelfActivity.class);
			intent.putExtra("come_from_local", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);	
		} else if (v == myselfAdv) {
			// An analytics event is begun before the download dialog is shown.
			MobclickAgent.onEventBegin(mActivity, "click_adv");
			DownMySelfAdvUtil.showDownloadDialog(mActivity);		
		}
	}
	

	/**
	 * 初始化广告
	 */
	private void initADV() {
		// The banner image routes its taps to this class's onClick.
		myselfAdv = (ImageView)mBookCaseView.findViewById(R.id.bannerViewMyself);
		myselfAdv.setOnClickListener(this);
		adContainer = (RelativeLayout) mBookCaseView.findViewById(R.id.banner_adcontainer);
	}
	
	
	class myTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable edt) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		}
		@Override
		public void onTextChanged(CharSequence key, int start, int before,int count) {
			// The frame is cleared on every change; an empty key restores the regular view, and
			// otherwise a new BookcaseListView is built for the key, so typing "ab" builds one for
			// "a" and then another for "ab".
			bookCaseFrameLayout.removeAllViews();
			if(key.toString().length()==0){
				bookCaseFrameLayout.addView(showBookcaseView.getView());
				bookcaseShow = true;
			}else{
				bookCaseFrameLayout.addView(new BookcaseListView(mActivity, mInflater,key.toString()).getView());
				bookcaseShow = false;
			}
		}
	}
}
