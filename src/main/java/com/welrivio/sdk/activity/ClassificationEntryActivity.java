/*
 * Shows a three-page category browser: a ViewFlipper with one page per top-level group, each
 * filled with headed grids of third-level entries taken from ClassificationManager. On create it
 * restores the last page index from shared preferences, then chooses server or local loading by
 * the age of a stored download time. Loading runs in an AsyncTask that reports back through the
 * handler, which either renders all pages or tries the other source once before showing a retry
 * panel. Pages change through the three tab buttons or horizontal flings, which keep the type
 * field equal to the displayed child, and tapping a grid cell opens ClassificationDetailActivity.
 */
package com.welrivio.sdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrivio.sdk.data.ClassificationManager;
import com.welrivio.sdk.data.SecondClassification;
import com.welrivio.sdk.data.ThirdClassification;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.view.CustomProgressDialog;

import java.util.Date;
import java.util.List;

public class ClassificationEntryActivity extends IqiyooActivity implements
        AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener {
    /**
     * TAG also builds the preference key TAG + ".type" under which the current page is saved in
     * onDestroy and restored in init().
     */
    private static final String TAG = "ClassificationEntryActivity";
    /**
     * The two *_RESULT codes carry the Boolean fallback flag back from a finished task;
     * MSG_LOAD_LOCAL and MSG_LOAD_SERVER start a task with that flag.
     */
    private static final int MSG_LOAD_SERVER_RESULT = 0;
    private static final int MSG_LOAD_LOCAL_RESULT = 1;
    private static final int MSG_LOAD_LOCAL = 2;
    private static final int MSG_LOAD_SERVER = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a stored download time older than this sends
     * load() to the server.
     */
    private static final long DOWNLOAD_TIME_EXPIRE = 24 * 60 * 60 * 1000;

    /**
     * Index of both the displayed flipper child and the highlighted tab; the tab methods and the
     * fling wraparound keep it within 0..2.
     */
    private int type = 0;
    private ClassificationManager manager;
    private Button btnBoy;
    private Button btnGirl;
    private ImageView imageBtnFg;
    private Button btnTraditional;
    /**
     * Replaced for every second-level group in addThirdClassification, so it ends up referring to
     * the last grid's adapter.
     */
    private MyAdapter adapter;
    private ViewFlipper viewFlipper;
    private CustomProgressDialog progressDialog = null;

    /**
     * Built with the no-argument constructor during activity construction, so messages are handled
     * on that thread's looper; msg.obj is the fallback flag for every message this class sends.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Boolean failedLoad = (Boolean) msg.obj;
            switch (msg.what) {
            case MSG_LOAD_SERVER_RESULT:
                boolean res = manager.isDataValid();
                if (res) {
                    show();
                } else {
                    // When the flag is true, invalid server data sends the load to local storage
                    // once, with the flag cleared. Otherwise the retry panel is shown.
                    if (failedLoad) {
                        // Trace: load() sends MSG_LOAD_SERVER with true; invalid server data runs
                        // the local task with false; if local data is also invalid, the local
                        // result sees false and shows retry, so one attempt makes at most two
                        // loads.
                        new LoadFromLocalAsyncTask().execute(false);
                    } else {
                        showRetry();
                    }
                }
                break;
            case MSG_LOAD_LOCAL_RESULT:
                if (manager.isDataValid()) {
                    show();
                } else {
                    // This mirrors the server case: when the flag is true, invalid local data
                    // sends the load to the server once, with the flag cleared.
                    if (failedLoad) {
                        new LoadFromServerAsyncTask().execute(false);
                    } else {
                        showRetry();
                    }
                }
                break;
            case MSG_LOAD_LOCAL:
                new LoadFromLocalAsyncTask().execute(failedLoad);
                break;
            case MSG_LOAD_SERVER:
                new LoadFromServerAsyncTask().execute(failedLoad);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(res.getlayout("iqiyoo_classification_entry"));
        
        disableNightMode = true;
        // Views must be found before init(), because init() calls refreshUI, which colors the
        // buttons and moves imageBtnFg.
        initViews();

        setListeners();

        init();
        // load() shows progressDialog, which init() creates, so init() has to run first.
        load();
    }

    private void initViews() {
        btnBoy = (Button) findViewById(res.getid("boy"));
        btnGirl = (Button) findViewById(res.getid("girl"));
        imageBtnFg = (ImageView) findViewById(res.getid("btn_fg"));
        btnTraditional = (Button) findViewById(res.getid("traditional"));

    }

    private void setListeners() {
        findViewById(res.getid("retry")).setOnClickListener(this);
        ((Button) findViewById(res.getid("boy"))).setOnClickListener(this);
        ((Button) findViewById(res.getid("girl"))).setOnClickListener(this);
        ((Button) findViewById(res.getid("traditional")))
                .setOnClickListener(this);
    }

    private void init() {
        manager = ClassificationManager.instance();
        // Mode 0 is Context.MODE_PRIVATE; the same preference file is read by load() and written
        // by onDestroy.
        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(res.getstring("prefs_iqiyoo")), 0);
        // Falls back to the first page when no index has been saved.
        type = sharedPreferences.getInt(TAG + ".type", 0);

        initLoadingProgressDialog();
        viewFlipper = (ViewFlipper) findViewById(res.getid("viewflipper"));
        viewFlipper.setLongClickable(true);

        // Animations are cleared so restoring the saved page switches without a transition;
        // onFling sets them again before each swipe.
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);

        viewFlipper.setDisplayedChild(type);
        refreshUI();
    }

    private void initLoadingProgressDialog() {
        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Back while loading hides the dialog and shows the retry panel; returning false
                // leaves the key event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    progressDialog.dismiss();
                    showRetry();
                }
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        // The tag is the SecondClassification stored on the grid in addThirdClassification, and
        // position indexes the same third list the grid's adapter shows.
        SecondClassification second = (SecondClassification) adapterView
                .getTag();
        Log.i(TAG, "onItemClick(): second: " + second.getName() + "position:"
                + position);
        ThirdClassification third = (ThirdClassification) second.getThirdList()
                .get(position);
        // The detail screen receives the third-level entry's id and name as the extras "id" and
        // "third_name".
        Intent intent = new Intent(this, ClassificationDetailActivity.class);
        intent.putExtra("id", third.getId());
        intent.putExtra("third_name", third.getName());
        startActivity(intent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Headers and grids send their touches here too, so a fling over content also turns the
        // page; the detector returns false unless a fling was handled, letting grid clicks go
        // through.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Resource ids come from res.getid at runtime, which is why an if-chain is used: a switch
        // needs constant case labels.
        if (id == res.getid("traditional")) {
            traditional();
        } else if (id == res.getid("boy")) {
            boy();
        } else if (id == res.getid("girl")) {
            girl();
        } else if (id == res.getid("retry")) {
            ((RelativeLayout) findViewById(res.getid("ll_retry")))
                    .setVisibility(View.GONE);
            // Retry always starts at the server with the fallback flag true, the same path as an
            // expired cache in load().
            progressDialog.show();
            handler.sendMessageDelayed(
                    handler.obtainMessage(MSG_LOAD_SERVER, true), 100);
        }
    }

    private void load() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(res.getstring("prefs_iqiyoo")), 0);
        // Reads 0 when no download time has been stored.
        long classificationDownloadTime = sharedPreferences.getLong(
                "classification_download_time", 0);
        long now = new Date().getTime();

        progressDialog.show();
        // Server is chosen when no time is stored, when the stored time is not before now, or when
        // it is over a day old; e.g. a time stored 25 hours ago gives 90,000,000 > 86,400,000.
        // Otherwise local data is used.
        if (classificationDownloadTime == 0
                || (now <= classificationDownloadTime)
                || (now - classificationDownloadTime > DOWNLOAD_TIME_EXPIRE)) {
            handler.sendMessageDelayed(
                    handler.obtainMessage(MSG_LOAD_SERVER, true), 100);

        } else {
            handler.sendMessageDelayed(
                    handler.obtainMessage(MSG_LOAD_LOCAL, true), 100);
        }

    }

    /**
     * Each call clears content1..3 and then appends rows to them. Indexes 0, 1 and 2 match
     * the flipper children and the values of type.
     */
    private void show() {
        progressDialog.dismiss();
        ((LinearLayout) findViewById(res.getid("content1"))).removeAllViews();
        ((LinearLayout) findViewById(res.getid("content2"))).removeAllViews();
        ((LinearLayout) findViewById(res.getid("content3"))).removeAllViews();
        // All three pages are rebuilt on each successful load, not only the page being shown.
        addSecondClassification(0, manager.getSecondList(0));
        addSecondClassification(1, manager.getSecondList(1));
        addSecondClassification(2, manager.getSecondList(2));
    }

    private void showRetry() {
        Log.i(TAG, "showRetry()");
        progressDialog.dismiss();
        findViewById(res.getid("ll_retry")).setVisibility(View.VISIBLE);
    }

    /**
     * Renders each second-level group of one page in list order, each as a header followed by a
     * grid.
     */
    private void addSecondClassification(int type,
            List<SecondClassification> list) {
        for (int i = 0; i < list.size(); ++i) {
            addThirdClassification(type, list.get(i));
        }
    }

    private void addThirdClassification(int type,
            SecondClassification secondClassification) {
        LinearLayout llContent = null;
        // Each page has its own color for the header line; the default stays only when type is
        // outside 0..2.
        int color = 0xff333333;
        switch (type) {
        case 0:
            llContent = (LinearLayout) findViewById(res.getid("content1"));
            color = 0xff466ac4;

            break;
        case 1:
            llContent = (LinearLayout) findViewById(res.getid("content2"));
            color = 0xffff03c1;
            break;
        case 2:
            llContent = (LinearLayout) findViewById(res.getid("content3"));
            color = 0xff089931;
            break;
        default:
            break;
        }
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with a null parent, so layout attributes on the layout's root are ignored and
        // addView later gives it default params.
        LinearLayout ll = (LinearLayout) inflater.inflate(
                res.getlayout("iqiyoo_classification_second"), null);
        ll.findViewById(res.getid("line")).setBackgroundColor(color);

        TextView tvName = (TextView) ll.findViewById(res.getid("name"));
        tvName.setText(secondClassification.getName());
        // The header forwards touches to onTouch so a fling started on it also switches pages.
        ll.setOnTouchListener(this);
        llContent.addView(ll);

        // MyGridView measures all rows, so each grid shows at full height inside the page's
        // LinearLayout.
        MyGridView gridView = new MyGridView(this);
        // The tag lets onItemClick find the group from the clicked AdapterView.
        gridView.setTag(secondClassification);
        // setPadding takes raw pixels, not density-independent units.
        gridView.setPadding(0, 8, 0, 8);
        gridView.setNumColumns(3);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setBackgroundColor(0xfff7f7f7);
        adapter = new MyAdapter(this, secondClassification.getThirdList());

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnTouchListener(this);

        llContent.addView(gridView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself go through the same detector.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Only onFling acts; every other callback returns false or does nothing.
     */
    private GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                        float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {
                    Log.i(TAG, "onFling()");
                    boolean ret = false;
                    // More than 30 pixels of horizontal travel between the down and up events
                    // counts as a page swipe; vertical distance and velocity are not checked.
                    if (e1.getX() - e2.getX() > 30) {
                        Log.i(TAG, "onFling() left");
                        viewFlipper.setInAnimation(ClassificationEntryActivity.this, res.getxml("iqiyoo_in_righttoleft"));
                        viewFlipper.setOutAnimation(ClassificationEntryActivity.this, res.getxml("iqiyoo_out_righttoleft"));
                        // showNext wraps from the last child to the first, and type wraps 2 to 0
                        // to match, so the two stay equal.
                        viewFlipper.showNext();
                        type++;
                        if (type > 2) {
                            type = 0;
                        }
                        ret = true;
                    } else if (e2.getX() - e1.getX() > 30) {
                        Log.i(TAG, "onFling() right");
                        viewFlipper.setInAnimation(ClassificationEntryActivity.this, res.getxml("iqiyoo_in_lefttoright"));
                        viewFlipper.setOutAnimation(ClassificationEntryActivity.this, res.getxml("iqiyoo_out_lefttoright"));
                        // showPrevious wraps from the first child to the last, matched by type
                        // wrapping 0 to 2.
                        viewFlipper.showPrevious();
                        type--;
                        if (type < 0) {
                            type = 2;
                        }
                        ret = true;
                    }

                    if (ret) {
                        refreshUI();
                    }

                    return ret;
                }
            });

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(res.getstring("prefs_iqiyoo")), 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The saved index is restored by init() when the activity is next created.
        editor.putInt(TAG + ".type", type);
        // commit() writes the preferences synchronously before the activity goes away.
        editor.commit();

        // Called after the page is saved; init() asks ClassificationManager.instance() for a
        // manager again on the next create.
        ClassificationManager.destroy();

        super.onDestroy();
    }

    private void traditional() {
        Log.i(TAG, "traditional()");
        // Does nothing when this page is already shown; otherwise switches without animation, like
        // boy() and girl().
        if (type != 2) {
            type = 2;
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(2);
            refreshUI();
        }
    }

    private void refreshUI() {
        // New params are built on each call so alignment rules from the previous tab do not carry
        // over.
        android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // All three labels are reset before the selected one is highlighted.
        btnTraditional.setTextColor(0xFF000000);
        btnBoy.setTextColor(0xFF000000);
        btnGirl.setTextColor(0xFF000000);

        switch (type) {
        case 0:
            btnBoy.setTextColor(0xFFFFFFFF);
            // -1 is RelativeLayout.TRUE for rules without an anchor; ALIGN_RIGHT below instead
            // takes the id of the view to align with.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            break;
        case 1:
            btnGirl.setTextColor(0xFFFFFFFF);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            break;
        case 2:
            btnTraditional.setTextColor(0xFFFFFFFF);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, res.getid("btn_bg"));
            break;
        default:
            break;
        }
        // imageBtnFg is placed at the left, center or right according to the selected tab.
        imageBtnFg.setLayoutParams(layoutParams);
        // Shown on every refresh, whatever page is selected.
        findViewById(res.getid("list_footer_drivider")).setVisibility(View.VISIBLE);
    }

    private void boy() {
        Log.i(TAG, "boy()");
        if (type != 0) {
            type = 0;
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(0);
            refreshUI();
        }
    }

    private void girl() {
        if (type != 1) {
            type = 1;
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(1);
            refreshUI();
        }
    }

    /**
     * Holds the name TextView of a grid cell so a recycled cell skips findViewById.
     */
    private final class ViewHolder {
        private TextView name;
    }

    private class MyGridView extends GridView {
        public MyGridView(Context context) {
            super(context);
        }

        public MyGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MyGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int expandSpec = heightMeasureSpec;

            // A vertical LinearLayout gives added views wrap_content height by default, so this
            // branch applies; AT_MOST with the largest size fitting MeasureSpec's 30 size bits
            // makes GridView measure every row instead of scrolling.
            if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                expandSpec = MeasureSpec.makeMeasureSpec(
                        Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<ThirdClassification> thirdList;

        public MyAdapter(Context context, List<ThirdClassification> thirdList) {
            mInflater = LayoutInflater.from(context);
            this.thirdList = thirdList;
        }

       
        public int getCount() {
            // A null list yields an empty grid instead of an exception.
            return thirdList == null ? 0 : thirdList.size();
        }

        public Object getItem(int position) {
            return thirdList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, since onItemClick looks entries up by position.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new cell is inflated only when no recycled view is offered; otherwise its holder
            // is taken from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(res.getlayout("iqiyoo_classification_third"), null);
                holder.name = (TextView) convertView.findViewById(res.getid("name"));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(thirdList.get(position).getName());
            return convertView;
        }

    }
    /**
     * Loads on a background thread and returns the flag it was given unchanged, so onPostExecute
     * on the main thread passes the same flag to the handler.
     */
    private class LoadFromLocalAsyncTask extends
            AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            manager.loadFromLocal();
            return params[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handler.sendMessage(handler.obtainMessage(MSG_LOAD_LOCAL_RESULT,
                    result));
        }
    }

    private class LoadFromServerAsyncTask extends
            AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // The timestamp is taken from local storage first when the manager has none, before
            // the server request.
            if (manager.getTimeStamp() == null) {
                manager.loadTimeStampFromLocal();
            }
            manager.loadFromServer();
            return params[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handler.sendMessage(handler.obtainMessage(MSG_LOAD_SERVER_RESULT,
                    result));
        }
    }

}
