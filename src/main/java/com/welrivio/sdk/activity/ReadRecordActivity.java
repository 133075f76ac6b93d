/*
 * Shows a three-tab screen with the user's reading counts for this month, what each shelf book
 * cost, and the remaining voucher balance, switching tabs through a ViewFlipper whose child index
 * equals the current type value. The reading tab is filled by an AsyncTask from the shelf and
 * local history. The order tab is filled by background threads that fetch and parse consume data
 * into orderMap, then post a message to the UI handler, which turns it into one row per shelf
 * book. When the server answers with a login page, a login activity is started and its result
 * restarts the fetch with the returned order URL. The voucher tab loads a MySpacePage and gets its
 * result through the onDownload callback.
 */
package com.welrivio.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.data.cmread.CmLoginHelper;
import com.welrivio.sdk.data.cmread.MySpacePage;
import com.welrivio.sdk.history.History;
import com.welrivio.sdk.interf.OnBookshelf;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.util.ByteUrl;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.DateFormatUtil;
import com.welrivio.sdk.util.HtmlParser;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;
import com.welrivio.sdk.util.ParserManager;
import com.welrivio.sdk.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadRecordActivity extends IqiyooActivity implements View.OnClickListener, OnDownloader {

    private static final String TAG = ReadRecordActivity.class.getName();

    /**
     * Request codes that onActivityResult uses to tell apart the order-record login, the voucher
     * login and the charge screen.
     */
    private static final int LOGIN_RESQUEST_CODE = 1;
    private static final int ACTIVITY_REQUEST_LOGIN_TICKET = 2;
    private static final int ACTIVITY_REQUEST_CHARGE = 3;

    /**
     * Codes posted by the order-record threads to handler so their results are applied on the UI
     * thread.
     */
    private static final int MSG_LOAD_RESULT = 1;
    private static final int MSG_LOAD_FAILED = 2;

    /**
     * Tab types; each value is also the ViewFlipper child index passed to setDisplayedChild, so
     * the layout's child order must match.
     */
    private static final int TYPE_READ = 0;
    private static final int TYPE_ORDER = 1;
    private static final int TYPE_TICKET = 2;

    // 按钮区
    private int type = TYPE_READ;
    private Button btnReadRecord;
    private Button btnOrderRecord;
    private Button btnTicket;
    private ViewFlipper viewFlipper;

    private TextView monthlyComment; // 月阅读记录

    private TextView nicknameTextView; // 用户昵称以及帐户名
    private TextView ticketTextView; // 剩余书券

    /**
     * Pairs of book name and chapters read this month, replaced as a whole when the load task
     * finishes.
     */
    private List<Pair<String, Integer>> readRecordList; //阅读记录列表
    /**
     * Pairs of book name and fee text, or null fee when no order was found; rebuilt by
     * generateOrderList.
     */
    private List<Pair<String, String>> orderRecordList;

    private ReadRecordAdapter readRecordAdapter;
    private OrderRecordAdapter orderRecordAdapter;

    private MySpacePage mySpacePage;

    private LoadReadRecordAsyncTask loadReadRecordAsyncTask;

    /**
     * Stays null until a server page has been parsed, so clickOrder and dealDialogBack read null
     * as "order data never loaded".
     */
    private String lastMonthNextUrl;
    private String lastMonthName;
    /**
     * Set in the handler on each successful order load and shown as the load time.
     */
    private String downloadTime;
    private String myOrderUrl;

    private Thread loadOrderRecordThread;
    private static HtmlParser htmlParser;

    /**
     * Created lazily and never cleared, so entries from earlier loads stay and a later entry for
     * the same book name overwrites the fee.
     */
    private Map<String, String> orderMap; // <bookName, fee>

    private CustomProgressDialog progressDialog;

    /**
     * Public and static, so the login helper built by the order thread stays reachable from
     * outside this instance.
     */
    public static CmLoginHelper cmLoginHelper;

    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity and order
     * results are applied there, not on the worker threads.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_RESULT:
                // The kk pattern gives hours 1 to 24; the time is taken when the result arrives,
                // not when the request was sent.
                downloadTime = DateFormatUtil.format("yyyy-MM-dd kk:mm", new Date());
                generateOrderList();
                showOrderRecord();
                break;

            case MSG_LOAD_FAILED:
                // The string id is passed as an int, which showOrderRecordFailedRetry hands to
                // setText.
                showOrderRecordFailedRetry(res.getstring("reader_download_error_info"));
                break;

            default:
                break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, and the custom title layout can
        // only be set after it.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(res.getlayout("iqiyoo_read_record"));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));

        // 初始化View
        initViews();

        // 初始化ProgressDialog
        initProgressDialog();

        // initViews must run first, because initData writes into monthlyComment and attaches
        // adapters to the list views.
        initData();

        refreshUI();

        // The reading tab is the default, so its data loads at once; the other tabs load on first
        // click.
        loadReadRecordAsyncTask = new LoadReadRecordAsyncTask();
        loadReadRecordAsyncTask.execute(null, null, null);
    }

    private void initViews() {
        monthlyComment = (TextView) findViewById(res.getid("tv_monthly_comment"));
        btnReadRecord = (Button) findViewById(res.getid("btn_read_record"));
        btnOrderRecord = (Button) findViewById(res.getid("btn_order_record"));
        btnTicket = (Button) findViewById(res.getid("btn_ticket"));
        viewFlipper = (ViewFlipper) findViewById(res.getid("viewflipper"));
        ((TextView) findViewById(res.getid("title"))).setText(res.getstring("order_read_record"));
        findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
        nicknameTextView = (TextView) findViewById(res.getid("nickname"));
        ticketTextView = (TextView) findViewById(res.getid("tv_ticket"));
    }

    /**
     * Pressing back while the dialog is shown both dismisses it and abandons whichever load
     * belongs to the current tab; returning false leaves the key event to normal handling as well.
     */
    private void initProgressDialog() {
        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    dealDialogBack();
                }
                return false;
            }
        });
    }

    /**
     * Abandons the load for the current tab and shows that tab's retry panel, except when the
     * order tab already holds earlier data, which is shown again instead.
     */
    private void dealDialogBack() {
        switch (type) {
        case TYPE_READ:
            if (loadReadRecordAsyncTask != null) {
                // cancel(true) keeps onPostExecute from running, so the partial result never
                // replaces readRecordList.
                loadReadRecordAsyncTask.cancel(true);
                loadReadRecordAsyncTask = null;
            }
            showReadRecordRetry();
            break;

        case TYPE_ORDER:
            if (loadOrderRecordThread != null) {
                // interrupt is overridden in both thread classes to set their canceled flag, which
                // run checks after each request.
                loadOrderRecordThread.interrupt();
                loadOrderRecordThread = null;
            }

            if (lastMonthName == null) {
                showOrderRecordFailedRetry(res.getstring("load_failed"));
            } else {
                showOrderRecord();
            }
            break;

        case TYPE_TICKET:
            if (mySpacePage != null) {
                // Detaching the listener means a late result never reaches onDownload after the
                // user backed out.
                mySpacePage.setOnDownloader(null);
            }
            showTicketRetry(res.getstring("load_failed"));
            break;

        default:
            break;
        }
    }

    private void initData() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added; for example month index 2 shows as 3月.
        monthlyComment.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + "阅读记录(含免费章节)");

        readRecordList = new ArrayList<Pair<String, Integer>>();

        this.setListViewAdapter();

        this.setListener();

        htmlParser = ParserManager.instance(this).getParser("order_record");
    }

    /**
     * Moves the btn_fg marker under the chosen tab button and makes that button's text white while
     * the others go black.
     */
    private void refreshUI() {
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        btnReadRecord.setTextColor(Color.BLACK);
        btnOrderRecord.setTextColor(Color.BLACK);
        btnTicket.setTextColor(Color.BLACK);

        switch (type) {
        case TYPE_READ:
            btnReadRecord.setTextColor(Color.WHITE);
            // -1 is the value RelativeLayout uses for "true" in addRule, turning on parent-left
            // alignment.
            headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            break;

        case TYPE_ORDER:
            btnOrderRecord.setTextColor(Color.WHITE);
            headerParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            break;

        case TYPE_TICKET:
            btnTicket.setTextColor(Color.WHITE);
            // For the third tab the marker is right-aligned with btn_bg rather than with the
            // parent.
            headerParams.addRule(RelativeLayout.ALIGN_RIGHT, res.getid("btn_bg"));
            break;

        default:
            break;
        }
        ((ImageView) findViewById(res.getid("btn_fg"))).setLayoutParams(headerParams);
    }

    /**
     * Callback from MySpacePage.loadFromHttp; the listener is removed first so each load gives
     * exactly one callback here.
     */
    public void onDownload(Boolean result) {
        mySpacePage.setOnDownloader(null);
        progressDialog.dismiss();
        if (result) {
            // When isLogin is true a login screen is opened, and its result comes back as
            // ACTIVITY_REQUEST_LOGIN_TICKET.
            if (mySpacePage.isLogin()) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("fromActivity", 2);
                startActivityForResult(intent, ACTIVITY_REQUEST_LOGIN_TICKET);
            } else {
                // 直接显示昵称和书券
                hideTicketRetry();
                showMySpace();
            }
        } else {
            // 下载失败(可能是网络问题或者是分析错误)
            showTicketRetry(res.getstring("reader_download_error_info"));
        }
    }

    @Override
    protected void onStop() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Runs on the AsyncTask worker thread and fills the list it is given; the count for each book
     * is looked up by the second element of its shelf info, while the first is shown as the name.
     */
    private void loadReadRecord(List<Pair<String, Integer>> readRecordList) {
        OnBookshelf shelf = Iqiyoo.getBookshelf();
        for (int i = 0; i < shelf.getShelfBookCount(); i++) {
            Pair<String, String> bookInfo = shelf.getBookInfo(i);
            readRecordList.add(new Pair<String, Integer>(bookInfo.first, History.fetchReadCountThisMonth(this, bookInfo.second)));
        }
    }

    private void setListener() {
        btnTicket.setOnClickListener(this);
        btnReadRecord.setOnClickListener(this);
        btnOrderRecord.setOnClickListener(this);
        findViewById(res.getid("retry")).setOnClickListener(this);
        findViewById(res.getid("btn_charge")).setOnClickListener(this);
        findViewById(res.getid("retry_ticket")).setOnClickListener(this);
        findViewById(res.getid("retry_read_record")).setOnClickListener(this);
        findViewById(res.getid("btn_order_record_refresh")).setOnClickListener(this);
    }

    private void setListViewAdapter() {
        readRecordAdapter = new ReadRecordAdapter();
        orderRecordAdapter = new OrderRecordAdapter();

        ((ListView) findViewById(res.getid("listview_read"))).setAdapter(readRecordAdapter);
        ((ListView) findViewById(res.getid("listview_order"))).setAdapter(orderRecordAdapter);
    }

    /**
     * Resource ids come from res.getid at run time rather than constants, so an if chain is used
     * instead of a switch.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == res.getid("btn_read_record")) {
            clickRead();
        } else if (id == res.getid("btn_order_record")) {
            clickOrder();
        } else if (id == res.getid("btn_ticket")) {
            clickTicket();
        } else if (id == res.getid("btn_charge")) {
            charge();
        } else if (id == res.getid("btn_order_record_refresh") || id == res.getid("retry")) {
            hideOrderRecordFailedRetry();
            progressDialog.show();
            loadOrderRecordThread = new LoadOrderRecordFromServerThread();
            loadOrderRecordThread.start();
        } else if (id == res.getid("retry_ticket")) {
            hideTicketRetry();
            progressDialog.show();
            loadMySpace();
        } else if (id == res.getid("retry_read_record")) {
            hideReadRecordRetry();
            progressDialog.show();
            loadReadRecordAsyncTask = new LoadReadRecordAsyncTask();
            loadReadRecordAsyncTask.execute(null, null, null);
        }
    }

    private void clickRead() {
        Log.i(TAG, "clickRead()");
        if (type != TYPE_READ) {
            type = TYPE_READ;
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(TYPE_READ);
            refreshUI();
        }
    }

    private void clickOrder() {
        Log.i(TAG, "clickRead()");
        // Order data is fetched only while lastMonthName is null; once a page has been parsed,
        // later visits rebuild the list from orderMap without any network call.
        if (type != TYPE_ORDER) {
            type = TYPE_ORDER;
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(TYPE_ORDER);
            refreshUI();

            hideOrderRecordFailedRetry();

            if (lastMonthName == null) { // 没有加载过数据或者加载失败重试
                if (findViewById(res.getid("ll_order_record_retry")).getVisibility() == View.GONE) {
                    progressDialog.show();
                    loadOrderRecordThread = new LoadOrderRecordFromServerThread();
                    loadOrderRecordThread.start();
                }
            } else { // 已经加载过了，直接显示数据
                if (orderRecordList == null) {
                    generateOrderList();
                }

                showOrderRecord();
            }
        }
    }

    private void clickTicket() {
        Log.i(TAG, "clickTicket()");
        if (type != TYPE_TICKET) {
            type = TYPE_TICKET;
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(TYPE_TICKET);
            refreshUI();

            // Skips loading while the retry panel is visible, so the user's retry click starts the
            // next attempt, and skips it when a voucher value is already known.
            if ((findViewById(res.getid("ll_ticket_retry")).getVisibility()) != View.VISIBLE) {
                if (mySpacePage == null || mySpacePage.getTicket() == null) {
                    loadMySpace();
                }
            }
        }
    }

    /**
     * Needs mySpacePage to have been loaded, because the charge URL comes from it; the charge
     * button is reached on the voucher tab after that load.
     */
    private void charge() {
        // 同步Cookies
        ByteUrl.synCookies(this);

        Intent intent = new Intent(this, ChargeActivity.class);
        intent.putExtra("fromActivity", 0);
        // A successful charge result reloads the page so the balance shown is refreshed.
        intent.putExtra("chargeUrl", mySpacePage.getChargeUrl());
        startActivityForResult(intent, ACTIVITY_REQUEST_CHARGE);
    }

    /**
     * One MySpacePage is kept and reused across retries; each call registers this activity again,
     * since onDownload removes it.
     */
    private void loadMySpace() {
        if (mySpacePage == null) {
            mySpacePage = MySpacePage.instance(Configure.getChannel());
        }
        mySpacePage.setOnDownloader(this);
        mySpacePage.loadFromHttp();

        // The voucher panel stays hidden until showMySpace or hideTicketRetry shows it again.
        findViewById(res.getid("ll_ticket")).setVisibility(View.GONE);
        progressDialog.show();
    }

    private void showMySpace() {
        nicknameTextView.setText("昵称(帐户名)： " + mySpacePage.getNickname());
        ticketTextView.setText("剩余书券： " + mySpacePage.getTicket() + "元");
        findViewById(res.getid("ll_ticket")).setVisibility(View.VISIBLE);
    }

    /**
     * A value of -1 shows the retry panel but keeps the message text it already had.
     */
    private void showTicketRetry(int info) {
        progressDialog.dismiss();

        findViewById(res.getid("ll_ticket")).setVisibility(View.GONE);
        findViewById(res.getid("ll_ticket_retry")).setVisibility(View.VISIBLE);

        if (info != -1) {
            ((TextView) findViewById(res.getid("ticket_failed_info"))).setText(info);
        }
    }

    private void hideTicketRetry() {
        findViewById(res.getid("ll_ticket")).setVisibility(View.VISIBLE);
        findViewById(res.getid("ll_ticket_retry")).setVisibility(View.GONE);
    }

    private void showReadRecordRetry() {
        progressDialog.dismiss();

        findViewById(res.getid("ll_read_record")).setVisibility(View.GONE);
        findViewById(res.getid("ll_read_record_retry")).setVisibility(View.VISIBLE);
    }

    private void hideReadRecordRetry() {
        findViewById(res.getid("ll_read_record")).setVisibility(View.VISIBLE);
        findViewById(res.getid("ll_read_record_retry")).setVisibility(View.GONE);
    }

    /**
     * A response that is empty or begins with an XML prolog is ignored; otherwise each recordList
     * item adds contentName mapped to fee into orderMap. Any parse error, including a missing
     * recordList, is caught and printed, leaving the entries added so far.
     */
    private void parseConsumeData(String result) {
        try {
            if (TextUtils.isEmpty(result) || result.startsWith("<?xml")) {
                return;
            }

            JSONObject consumeObject = new JSONObject(result);
            JSONArray reocrdList = consumeObject.optJSONArray("recordList");

            for (int i = 0; i < reocrdList.length(); i++) {
                JSONObject item = reocrdList.getJSONObject(i);

                String bookName = item.optString("contentName");
                String fee = item.optString("fee");

                if (orderMap == null) {
                    orderMap = new HashMap<String, String>();
                }

                orderMap.put(bookName, fee);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog is dismissed for every returning request before the result is handled.
        progressDialog.dismiss();
        switch (requestCode) {
        case ACTIVITY_REQUEST_LOGIN_TICKET:
            if (resultCode == RESULT_OK) {
                // When the page reports a return to the space page, the data is fetched again;
                // otherwise the login flow is expected to have filled nickname and voucher
                // already.
                if (mySpacePage.isReturnToMySpace()) { // 返回我的空间页面，需要重新下载
                    loadMySpace();
                } else {
                    if (mySpacePage.getNickname() != null && mySpacePage.getTicket() != null) {
                        hideTicketRetry();
                        showMySpace();
                    } else { // 登录成功，但是分析出错
                        showTicketRetry(res.getstring("login_error_info"));
                    }
                }
            } else {
                showTicketRetry(res.getstring("login_error_info"));
            }
            break;

        case LOGIN_RESQUEST_CODE:
            if (resultCode == RESULT_OK) {
                // The login screen returns the order page URL, which the after-login thread
                // fetches and parses.
                myOrderUrl = data.getStringExtra("orderUrl");
                if (myOrderUrl == null) {
                    showOrderRecordFailedRetry(res.getstring("login_error_info"));
                } else {
                    progressDialog.show();
                    loadOrderRecordThread = new LoadOrderRecordFromServerThreadAfterLogin();
                    loadOrderRecordThread.start();
                }
            } else {
                showOrderRecordFailedRetry(res.getstring("login_error_info"));
            }
            break;

        case ACTIVITY_REQUEST_CHARGE:
            if (resultCode == RESULT_OK) {
                loadMySpace();
            }
        }
    }

    
    ///////////////////////////// 订阅记录开始/////////////////////////////////
    private class LoadReadRecordAsyncTask extends AsyncTask<String, Integer, List<Pair<String, Integer>>> {

        @Override
        protected void onPreExecute() {
            hideReadRecordRetry();
            progressDialog.show();
        }

        @Override
        protected List<Pair<String, Integer>> doInBackground(String... arg0) {
            List<Pair<String, Integer>> recordList = new ArrayList<Pair<String, Integer>>();
            loadReadRecord(recordList);
            return recordList;
        }

        @Override
        protected void onPostExecute(List<Pair<String, Integer>> result) {
            progressDialog.dismiss();
            readRecordList = result;
            readRecordAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    protected void showOrderRecord() {
        progressDialog.dismiss();

        hideOrderRecordFailedRetry();

        // With no month name parsed from a server page, the current month is shown, written as
        // year, 年, month from 1 to 12, then 月.
        if (TextUtils.isEmpty(lastMonthName)) {
            Calendar calendar = Calendar.getInstance();
            lastMonthName = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月";
        }

        ((TextView) findViewById(res.getid("order_month"))).setText("统计月份：" + lastMonthName);
        ((TextView) findViewById(res.getid("order_record_download_time"))).setText("加载时间：" + downloadTime);

        orderRecordAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per shelf book in shelf order, taking the fee from orderMap by exact book
     * name; books with no entry, or every book when orderMap is still null, get a null fee shown
     * as 无订购记录.
     */
    private void generateOrderList() {
        orderRecordList = new ArrayList<Pair<String, String>>();
        OnBookshelf shelf = Iqiyoo.getBookshelf();

        for (int i = 0; i < shelf.getShelfBookCount(); i++) {
            String name = shelf.getBookInfo(i).first;
            if(orderMap != null){
                orderRecordList.add(new Pair<String, String>(name, orderMap.get(name)));
            }else{
                orderRecordList.add(new Pair<String, String>(name, null));
            }
        }
    }

    private void showOrderRecordFailedRetry(int info) {
        progressDialog.dismiss();

        findViewById(res.getid("ll_order_record")).setVisibility(View.GONE);
        findViewById(res.getid("ll_order_record_retry")).setVisibility(View.VISIBLE);

        if (info != -1) {
            ((TextView) findViewById(res.getid("failed_info"))).setText(info);
        }
    }

    private void hideOrderRecordFailedRetry() {
        findViewById(res.getid("ll_order_record")).setVisibility(View.VISIBLE);
        findViewById(res.getid("ll_order_record_retry")).setVisibility(View.GONE);
    }

    /**
     * Normalises the next-page link: &amp; is unescaped, a path starting with "/" gets the site
     * host, and "&vt=1" is appended when no vt parameter is present. For example, "/p?a=1&amp;b=2"
     * becomes host + "/p?a=1&b=2&vt=1".
     */
    private void parseMyOrderPage(String page) {
        // Both values are picked from the page by named rules of the order_record parser; a null
        // next-page URL leads the after-login thread to report failure.
        lastMonthName = htmlParser.parse("last month order name for wml", page); // 上个月的名字
        lastMonthNextUrl = htmlParser.parse("last month order url for wml", page); // 上个月的下一页url

        // 处理下一页url
        if (lastMonthNextUrl != null) {
            lastMonthNextUrl = lastMonthNextUrl.replaceAll("&amp;", "&");
            if (lastMonthNextUrl.startsWith("/")) {
                lastMonthNextUrl = "http://wap.cmread.com" + lastMonthNextUrl;
            }
            if (!lastMonthNextUrl.contains("&vt=")) {
                lastMonthNextUrl = lastMonthNextUrl + "&vt=1";
            }
        }

        Log.i(TAG, "parseMyOrderfPage(): lastMonthNextUrl" + lastMonthNextUrl);
    }

    /**
     * Second-stage fetch used after login: it loads the order page, follows its next-page link and
     * posts either MSG_LOAD_RESULT or MSG_LOAD_FAILED.
     */
    private class LoadOrderRecordFromServerThreadAfterLogin extends Thread {

        private boolean canceled = false;

        public void interrupt() {
            super.interrupt();
            canceled = true;
        }

        @Override
        public void run() {
            // 取出所有相关数据，保存到相关map里面
            String page = null;
            if (!canceled) {
                if (myOrderUrl == null) {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                } else {
                    page = Http.httpRequest(myOrderUrl);
                    // interrupt cannot stop a blocking request, so the canceled flag is checked
                    // after each one and a canceled run sends no message.
                    if (canceled) {
                        return;
                    } else {
                        parseMyOrderPage(page); // 拿到上个月的url
                        if (lastMonthNextUrl != null) {
                            try {
                                // An interrupt during this pause is swallowed; the canceled check
                                // at the top of the loop then ends the run.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            // The URL is cleared after the first page, so exactly one consume page
                            // is fetched and parsed.
                            while (lastMonthNextUrl != null) {
                                if (canceled) {
                                    return;
                                }

                                page = Http.httpRequest(lastMonthNextUrl);
                                if (canceled) {
                                    return;
                                }

                                parseConsumeData(page);
                                // 没有更多页面可取
                                lastMonthNextUrl = null;
                            }

                            // 显示订阅记录
                            if (!canceled) {
                                handler.sendEmptyMessage(MSG_LOAD_RESULT);
                            }
                            return;
                        } else {
                            handler.sendEmptyMessage(MSG_LOAD_FAILED);
                        }
                    }
                }
            }
        }
    }

    /**
     * First-stage fetch of this month's consume data; it either posts a result or failure message,
     * or builds a login helper and opens the login screen.
     */
    private class LoadOrderRecordFromServerThread extends Thread {

        private boolean canceled = false;

        public void interrupt() {
            super.interrupt();
            canceled = true;
        }

        @Override
        public void run() {
            // 下载本月订阅记录

            if (!canceled) {
                // Start time is the first day of the current month at 00:00:00; milliseconds are
                // left as they are, since the 14-digit pattern drops them.
                Calendar cal1 = Calendar.getInstance();
                cal1.set(Calendar.DAY_OF_MONTH, 1);
                cal1.set(Calendar.HOUR_OF_DAY, 0);
                cal1.set(Calendar.MINUTE, 0);
                cal1.set(Calendar.SECOND, 0);

                String startTime = DateFormatUtil.format("yyyyMMddHHmmss", cal1.getTime());
                String endTime = DateFormatUtil.format("yyyyMMddHHmmss", new Date());

                String consumeUrl = "http://wap.cmread.com/r/p/consumedata.jsp?vt=9&startTime=" + startTime + "&endTime="
                        + endTime;

                String consumeContent = Http.httpRequest(consumeUrl);

                if (!canceled) {
                    // An empty response is a failed load. A response with "loginSubmitUrl" is a
                    // login page. Anything else is treated as consume data.
                    if (TextUtils.isEmpty(consumeContent)) {
                        handler.sendEmptyMessage(MSG_LOAD_FAILED);
                    } else if (!consumeContent.contains("loginSubmitUrl")) {
                        if (!canceled) {
                            parseConsumeData(consumeContent);
                            handler.sendEmptyMessage(MSG_LOAD_RESULT);
                        }
                    } else {
                        // 需要登录
                        cmLoginHelper = new CmLoginHelper(consumeUrl);
                        cmLoginHelper.setContent(consumeContent);
                        cmLoginHelper.parse();

                        progressDialog.dismiss();
                        Intent intent = new Intent(ReadRecordActivity.this, LoginActivity.class);
                        // The result of this login arrives as LOGIN_RESQUEST_CODE and carries the
                        // orderUrl used by the after-login thread.
                        intent.putExtra("fromActivity", 3);
                        startActivityForResult(intent, LOGIN_RESQUEST_CODE);
                    }
                }
            }
        }
    }

    private class OrderRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 while the list has not been generated, so the ListView can be attached
            // before any data exists.
            return orderRecordList == null ? 0 : orderRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderRecordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the reading-record item layout and view holder, storing the holder in the
            // view's tag so recycled rows skip findViewById.
            ReadRecordViewHolder holder;
            if (convertView == null) {
                holder = new ReadRecordViewHolder();
                convertView = View.inflate(ReadRecordActivity.this, res.getlayout("iqiyoo_read_record_listitem"), null);
                holder.name = (TextView) convertView.findViewById(res.getid("name"));
                holder.record = (TextView) convertView.findViewById(res.getid("read_record"));
                convertView.setTag(holder);
            } else {
                holder = (ReadRecordViewHolder) convertView.getTag();
            }

            Pair<String, String> item = orderRecordList.get(position);
            holder.name.setText("《" + item.first + "》");
            holder.record.setText(item.second == null ? "无订购记录" : item.second + "元");
            // Alternates row backgrounds: odd positions get bg and even positions bg2.
            convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res.getcolor("bg2"));
            return convertView;
        }
    }
    //////////////////////////// 订阅记录结束/////////////////////////////////
    

    //////////////////////////// 阅读记录开始/////////////////////////////////
    private class ReadRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 if the list is null, so an empty list simply shows no rows.
            return readRecordList == null ? 0 : readRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            return readRecordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReadRecordViewHolder holder;
            if (convertView == null) {
                holder = new ReadRecordViewHolder();
                convertView = View.inflate(ReadRecordActivity.this, res.getlayout("iqiyoo_read_record_listitem"), null);
                holder.name = (TextView) convertView.findViewById(res.getid("name"));
                holder.record = (TextView) convertView.findViewById(res.getid("read_record"));
                convertView.setTag(holder);
            } else {
                holder = (ReadRecordViewHolder) convertView.getTag();
            }

            Pair<String, Integer> item = readRecordList.get(position);
            holder.name.setText("《" + item.first + "》");
            // The Integer count is written out with String.valueOf, so a null count would show as
            // the text null.
            holder.record.setText("本月您已阅读" + String.valueOf(item.second) + "章");
            convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res.getcolor("bg2"));
            return convertView;
        }
    }

    /**
     * Holds the two text views of a list row; both adapters share it because they inflate the same
     * item layout.
     */
    private final class ReadRecordViewHolder {

        private TextView name;
        private TextView record;
    }
    //////////////////////////// 阅读记录结束/////////////////////////////////
}
