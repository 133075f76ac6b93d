/*
 * Book store home screen that hosts four child activities as tabs and switches between them from a
 * RadioGroup instead of the tab indicators. onCreate sets the custom title bar, reads the tab
 * labels from string resources, then runs initViews, initTabHost and setListeners in that order:
 * initTabHost needs radioGroup from initViews, and the listeners are attached last. The title-bar
 * button, relabelled as the bookshelf button, closes this screen.
 */
package com.welrivio.sdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.welrivio.sdk.util.Log;

/**
 * 书城首页
 */
public class BookcityActivity extends IqiyooTabActivity
implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private final static String TAG = "BookCityActivity";
	
	public TabHost mth;    
	public RadioGroup radioGroup;
	/**
	 * Each label also serves as its tab's tag, so onCheckedChanged finds tabs by these same
	 * localized strings.
	 */
	public String TAB_CHOICE;
	public String TAB_RANKING;
	public String TAB_CLASS;
	public String TAB_SEARCH;
	public String TAB_MONTHLY_PAYMENT;

	
	private Button returnMain;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(res.getlayout("iqiyoo_activity_bookcity"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
		
		TAB_CHOICE = getString(res.getstring("choice"));
		TAB_RANKING = getString(res.getstring("ranking"));
		TAB_CLASS = getString(res.getstring("classification"));
		TAB_SEARCH = getString(res.getstring("search"));
		TAB_MONTHLY_PAYMENT = getString(res.getstring("monthly_payment"));
		
		initViews();
		initTabHost();
		setListeners();
	}
	
	
	private void initViews(){
		// The shared title bar's book-store button is reused here and labelled as the bookshelf
		// button.
		returnMain = (Button)findViewById(res.getid("btn_bookcity"));
		returnMain.setText(res.getstring("my_bookshelf"));
		radioGroup = (RadioGroup) findViewById(res.getid("main_radio"));
		
		View backBtn = findViewById(res.getid("btn_back"));
		backBtn.setVisibility(View.GONE);
		
		TextView title = (TextView)findViewById(res.getid("title"));
		title.setText(res.getstring("network_bookstore"));
	}
	
	private void initTabHost(){
		mth = getTabHost();        
		setupTab(TAB_CHOICE, TAB_CHOICE, RecommendationActivity.class);
		setupTab(TAB_RANKING, TAB_RANKING, RankingActivity.class);
		setupTab(TAB_CLASS, TAB_CLASS, ClassificationEntryActivity.class);
		setupTab(TAB_SEARCH, TAB_SEARCH, SearchActivity.class);
		// Runs before setListeners, so this check does not reach onCheckedChanged; the choice tab
		// shows because it was added first.
		radioGroup.check(res.getid("radio_btn_choice"));
	}
	
	private void setupTab(final String tag, final String label, final Class<?> cls){
		TabHost.TabSpec ts = mth.newTabSpec(tag).setIndicator(label);
    	// Each tab hosts a whole activity started from this intent.
    	Intent intent = new Intent(this, cls);
        ts.setContent(intent);
        mth.addTab(ts);		
	}
	
	private void setListeners(){
		returnMain.setOnClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == res.getid("btn_bookcity")) {
			// Closing this screen goes back to whatever started it.
			finish();
		}		
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any radio id other than these four leaves the current tab unchanged.
		if (checkedId == res.getid("radio_btn_choice")) {			
			mth.setCurrentTabByTag(TAB_CHOICE);      		
		} else if(checkedId == res.getid("radio_btn_ranking")){			
			mth.setCurrentTabByTag(TAB_RANKING);
		} else if(checkedId == res.getid("radio_btn_class")){
			mth.setCurrentTabByTag(TAB_CLASS);
		} else if(checkedId == res.getid("radio_btn_search")){
			mth.setCurrentTabByTag(TAB_SEARCH);
		}		
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}
}
