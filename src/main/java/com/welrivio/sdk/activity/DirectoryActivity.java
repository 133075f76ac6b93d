/*
 * Shows a book's chapter directory ten entries per page, loaded in the background. A tapped
 * chapter is either returned to a reader, opened in a new reader, or used to pick the first and
 * last chapters of a download range. onCreate wires the views, reads the intent extras (mode, book
 * id, current chapter id, chapter index), builds the list adapter, then loads the page holding the
 * current chapter. Every page change goes through loadDirectory, whether from the prev/next
 * buttons, the page spinner or retry. Its task replaces the shared directory field, then the list,
 * spinner and bottom bar are refreshed on the UI thread. In download-batch mode, taps set first
 * the start and then the end chapter, and finishing orders the pair and returns it as the result.
 */
package com.welrivio.sdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.chapter.ContentChapter;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.data.Directory;
import com.welrivio.sdk.data.Directory.DirectoryItem;
import com.welrivio.sdk.data.DownLoadBatchModel;
import com.welrivio.sdk.view.CustomProgressDialog;

import java.util.List;

/**
 * 跟直接阅读相关的图书目录
 */
public class DirectoryActivity extends IqiyooActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * Values for the "fromActivity" extra, which pick what a chapter tap does and which title and
     * panels show; FROM_READER is the default.
     */
    public static final int FROM_READER = 0;
    public static final int FROM_INDEX = 1;
    public static final int FROM_DOWNLOAD_BATCH = 2;

    /**
     * Entries of the page now shown; null until the first non-empty page arrives, which the
     * adapter counts as zero rows.
     */
    private List<DirectoryItem> directoryList = null;
    private ListView listviewDirectory = null;
    private DirectoryAdapter directoryAdapter = null;
    /**
     * Replaced by each LoadDirectoryTask run and read on the UI thread once the task finishes.
     */
    private Directory directory = null;
    private CustomProgressDialog progressDialog = null;
    private LinearLayout ll;
    private int fromActivity;
    private Book book;
    /**
     * 1-based page number; the spinner position is this minus one.
     */
    private int currentPageIndex;
    private String bid;
    private String currentCid;
    private TextView endTextView;
    private TextView beginTextView;
    /**
     * Start and end of the chosen download range, in tap order until exchangeSelectChapter puts
     * them in directory order.
     */
    private DirectoryItem beginSelect;
    private DirectoryItem endSelect;
    private Button btnReselect;
    private Spinner spinner;
    private TextView title;
    private Button btnFinishSelect;
    private ContentChapter contentChapter;
    private int chapterIndex;
    /**
     * Page count of the last shown load; -1 makes the first load rebuild the spinner.
     */
    private int oldPageCount = -1;
    private LinearLayout bottom;
    /**
     * Page and in-page position of each picked end, recorded at tap time so the two can be ordered
     * across pages.
     */
    private int selectBeginPageIndex;
    private int selectEndPageIndex;
    private int selectBeginIndex;
    private int selectEndIndex;
    /**
     * Broadcast action sent when the user leaves with the back key.
     */
    private static final String ADD_SHELF_ACTION = "add_shelf";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and its layout set after it, so
        // these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(res.getlayout("iqiyoo_activity_directory"));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
        initViews();
        // getInitData sets the title text, so the views must exist first; init needs bid and
        // chapterIndex from it, and loadDirectory needs the page that init computes.
        getInitData();
        init();
        loadDirectory();
    }

    private void initViews() {
        listviewDirectory = (ListView) findViewById(res.getid("listview"));
        endTextView = (TextView) findViewById(res.getid("select_download_batch_end"));
        beginTextView = (TextView) findViewById(res.getid("select_download_batch_begin"));
        btnReselect = (Button) findViewById(res.getid("btn_reselect"));
        title = (TextView) findViewById(res.getid("title"));
        spinner = (Spinner) findViewById(res.getid("spinner_jump_to"));
        ll = (LinearLayout) findViewById(res.getid("ll_retry"));
        bottom = (LinearLayout) findViewById(res.getid("bottom"));
        btnFinishSelect = (Button) findViewById(res.getid("btn_finish_select"));
        findViewById(res.getid("btn_back")).setVisibility(View.GONE);
    }

    private void getInitData() {
        Intent intent = getIntent();
        fromActivity = intent.getIntExtra("fromActivity", FROM_READER);
        bid = intent.getStringExtra("bid");
        currentCid = intent.getStringExtra("cid");
        // The current chapter is loaded so its index can stand in when the intent carries no
        // chapterIndex.
        contentChapter = new ContentChapter();
        contentChapter.setBid(bid);
        contentChapter.setCid(currentCid);
        contentChapter.load();
        chapterIndex = intent.getIntExtra("chapterIndex", 0);
        // A passed index of 0 is treated as missing and replaced by the loaded chapter's index.
        chapterIndex = (chapterIndex == 0 ? contentChapter.getIndex() : chapterIndex);
        int res_id;
        if (fromActivity == FROM_DOWNLOAD_BATCH) {
            res_id = res.getstring("download_batch");
            // Only download-batch mode shows the start/end selection panel.
            findViewById(res.getid("ll_select_download_batch_begin")).setVisibility(View.VISIBLE);
        } else {
            res_id = res.getstring("directory");
        }
        title.setText(res_id);
        findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
    }

    private void init() {
        // Ten chapters per page: 9/10+1 = 1, 10/10+1 = 2, 23/10+1 = 3; the next line lifts results
        // below 1, e.g. -15/10+1 = 0, to page 1.
        currentPageIndex = chapterIndex / 10 + 1;
        currentPageIndex = currentPageIndex >= 1 ? currentPageIndex : 1;
        book = new Book();
        book.setBid(bid);
        book.load();
        initLoadingProgressDialog();
        directoryList = null;
        directoryAdapter = new DirectoryAdapter();
        listviewDirectory.setAdapter(directoryAdapter);
        setlisteners();
    }

    private void loadDirectory() {
        // Hides the retry panel before each load; showDirectory shows it again if the page comes
        // back empty.
        ll.setVisibility(View.GONE);
        new LoadDirectoryTask().execute(new Integer[] { currentPageIndex });
    }

    private void setlisteners() {
        spinner.setOnItemSelectedListener(this);
        listviewDirectory.setOnItemClickListener(this);
        findViewById(res.getid("retry")).setOnClickListener(this);
        findViewById(res.getid("btn_next_page")).setOnClickListener(this);
        findViewById(res.getid("btn_prev_page")).setOnClickListener(this);
    }

    /**
     * Keeps the spinner in step with currentPageIndex. An unchanged page count only moves the
     * selection, while a new count rebuilds the labels. Either way the page is clamped to the
     * count, e.g. page 7 of 5 becomes 5 at spinner position 4.
     */
    private void refreshJumpTo() {
        int pageCount = directory.getPageCount();
        if (oldPageCount == pageCount) {
            if (spinner.getSelectedItemPosition() != currentPageIndex - 1) {
                currentPageIndex = (currentPageIndex > pageCount ? pageCount : currentPageIndex);
                // setSelection triggers onItemSelected, but position+1 now equals
                // currentPageIndex, so no second load starts.
                spinner.setSelection(currentPageIndex - 1);
            }
        } else {
            // With no pages the spinner is disabled and keeps its previous adapter.
            if (pageCount <= 0) {
                spinner.setEnabled(false);
            } else {
                String[] pages = new String[pageCount];
                for (int i = 0; i < pageCount; i++) {
                    pages[i] = "第" + (i + 1) + "页";
                }
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, res.getlayout("iqiyoo_spinner"),
                        pages);
                spinnerAdapter.setDropDownViewResource(res.getlayout("iqiyoo_spinner_listitem"));
                spinner.setAdapter(spinnerAdapter);
                currentPageIndex = (currentPageIndex > pageCount ? pageCount : currentPageIndex);
                spinner.setSelection(currentPageIndex - 1);
            }
        }
    }

    private void showDirectory() {
        // An empty page leaves the old list and spinner untouched and shows only the retry panel.
        if (!directory.isEmpty()) {
            directoryList = directory.getList();
            bottom.setVisibility(View.VISIBLE);
            refreshJumpTo();
            directoryAdapter.notifyDataSetChanged();
            // Recorded after refreshJumpTo so its comparison sees the previous load's count.
            oldPageCount = directory.getPageCount();
        } else {
            bottom.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);
        }
    }

    private void initLoadingProgressDialog() {
        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setTitle(getString(res.getstring("loading")));
        progressDialog.setMessage(getString(res.getstring("waiting")));
        // Back on the dialog closes it and shows the retry panel; the load task keeps running and
        // still calls showDirectory when done.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    progressDialog.dismiss();
                    ll.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == res.getid("btn_prev_page")) {
            // Page 1 is the lower bound.
            if (currentPageIndex == 1) {
                Toast.makeText(this, res.getstring("already_first_page"), Toast.LENGTH_LONG).show();
                return;
            }
            currentPageIndex--;
            loadDirectory();
        } else if (vid == res.getid("btn_next_page")) {
            // The upper bound comes from the last loaded directory's page count.
            if (currentPageIndex >= directory.getPageCount()) {
                Toast.makeText(this, res.getstring("already_last_page"), Toast.LENGTH_LONG).show();
                return;
            }
            currentPageIndex++;
            loadDirectory();
        } else if (vid == res.getid("retry")) {
            loadDirectory();
        } else if (vid == res.getid("btn_reselect")) {
            reselect();
        } else if (vid == res.getid("btn_finish_select")) {
            // finishSelect sets the result before finish closes the activity.
            finishSelect();
            finish();
        }
    }

    /**
     * Orders the two picks, stores them on the book, and returns them as serializable
     * "downloadBegin" and "downloadEnd" extras. The intent names DownloadBatchActivity but is only
     * passed to setResult. Both picks are non-null here because the finish button appears only
     * after an end pick, which needs a start pick first.
     */
    private void finishSelect() {
        exchangeSelectChapter();
        book.setDownloadBatchBegin(beginSelect.cid, beginSelect.name, beginSelect.index);
        book.setDownloadBatchEnd(endSelect.cid, endSelect.name, endSelect.index);
        Intent intent = new Intent(DirectoryActivity.this, DownloadBatchActivity.class);
        Bundle bundle = new Bundle();
        DownLoadBatchModel downLoadBegin = new DownLoadBatchModel(beginSelect.cid, beginSelect.name, beginSelect.index);
        DownLoadBatchModel downLoadEnd = new DownLoadBatchModel(endSelect.cid, endSelect.name, endSelect.index);
        bundle.putSerializable("downloadBegin", downLoadBegin);
        bundle.putSerializable("downloadEnd", downLoadEnd);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    private void exchangeSelectChapter() {
        // Keeps the pair when the start is on an earlier page, or on the same page at an earlier
        // or equal position. Otherwise only the two items swap, not the stored page and position
        // fields. Example: start page 3 position 2, end page 1 position 5 swaps.
        if (selectBeginPageIndex < selectEndPageIndex
                || (selectBeginPageIndex == selectEndPageIndex && selectBeginIndex <= selectEndIndex)) {
            return;
        } else {
            DirectoryItem temp = beginSelect;
            beginSelect = endSelect;
            endSelect = temp;
        }
    }

    /**
     * Hiding endTextView returns select to its start-picking state, so the next tap picks a start
     * again.
     */
    private void reselect() {
        beginSelect = null;
        endSelect = null;
        btnReselect.setVisibility(View.GONE);
        beginTextView.setText(res.getstring("select_download_batch_begin"));
        endTextView.setVisibility(View.GONE);
        endTextView.setText(res.getstring("select_download_batch_end"));
        btnFinishSelect.setVisibility(View.GONE);
        directoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skips the reload when the spinner only reflects the page already shown, as after
        // refreshJumpTo's setSelection.
        if (position + 1 != currentPageIndex) {
            currentPageIndex = position + 1;
            loadDirectory();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // A registered global book callback takes every tap, download-batch mode included, and the
        // activity then closes.
        if (Iqiyoo.bookInter != null) {
            DirectoryItem chapter = directoryList.get(position);
            Iqiyoo.bookInter.jumpDirectoryToRead(chapter.cid, bid);
        } else {
            if (fromActivity == FROM_DOWNLOAD_BATCH) {
                select(position);
                // In download-batch mode the activity stays open after a pick.
                return;
            } else {
                jumpDirectory(position);
            }
        }

        finish();
    }

    private void select(int position) {
        // The visibility of endTextView is the picking state: hidden means this tap sets the
        // start, visible means it sets or replaces the end. Later taps change only the end until
        // reselect.
        if (endTextView.getVisibility() == View.VISIBLE) {
            selectEndPageIndex = currentPageIndex;
            selectEndIndex = position;
            endSelect = directoryList.get(position);
            endTextView.setText(getString(res.getstring("selected_download_batch_end")) + endSelect.name);
            btnFinishSelect.setOnClickListener(this);
            btnFinishSelect.setVisibility(View.VISIBLE);
        } else {
            selectBeginPageIndex = currentPageIndex;
            selectBeginIndex = position;
            beginSelect = directoryList.get(position);
            beginTextView.setText(getString(res.getstring("selected_download_batch_begin")) + beginSelect.name);
            endTextView.setVisibility(View.VISIBLE);
            btnReselect.setVisibility(View.VISIBLE);
            btnReselect.setOnClickListener(this);
        }
        directoryAdapter.notifyDataSetChanged();
    }

    private void jumpDirectory(int index) {
        DirectoryItem chapter = directoryList.get(index);
        // From the reader the chapter goes back as a result; from the index a new reader starts
        // with the book id too. Any other mode starts nothing before the activity closes.
        if (fromActivity == FROM_READER) {
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("cid", chapter.cid);
            intent.putExtra("name", chapter.name);
            setResult(RESULT_OK, intent);
        } else if (fromActivity == FROM_INDEX) {
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("bid", bid);
            intent.putExtra("cid", chapter.cid);
            intent.putExtra("name", chapter.name);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private final class DirectoryViewHolder {
        private TextView name;
    }

    private class DirectoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list, before the first non-empty load, shows no rows.
            return directoryList == null ? 0 : directoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return directoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DirectoryViewHolder holder = null;
            if (convertView == null) {
                holder = new DirectoryViewHolder();
                convertView = View.inflate(DirectoryActivity.this, res.getlayout("iqiyoo_directory_listitem"), null);
                holder.name = (TextView) convertView.findViewById(res.getid("name"));
                convertView.setTag(holder);
            } else {
                holder = (DirectoryViewHolder) convertView.getTag();
            }

            DirectoryItem chapter = directoryList.get(position);
            holder.name.setText(chapter.name);
            // The current chapter is tested first, so it keeps its own colour even when it is also
            // a range end; isSelected's own isCurrentRead test therefore never decides the colour
            // here.
            if (isCurrentRead(chapter.cid)) {
                holder.name.setTextColor(0xff0000cf);
            } else if (isSelected(chapter.cid)) {
                holder.name.setTextColor(0xffcf3030);
            } else {
                holder.name.setTextColor(getResources().getColor(res.getcolor("textcolor2")));
            }

            // Odd and even rows alternate between two background colours.
            convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res.getcolor("bg2"));
            return convertView;
        }
    }

    private class LoadDirectoryTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Integer... page) {
            // Fetches one page of ten entries for the book; showDirectory reads the result after
            // onPostExecute.
            directory = BookHelper.loadDir(bid, page[0], 10, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog may already be closed if back was pressed while loading.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showDirectory();
        }
    }

    /**
     * A null chapter id never counts as selected.
     */
    private boolean isSelected(String cid) {
        if (cid != null) {
            return isCurrentRead(cid) || isDownloadBatchBegin(cid) || isDownloadBatchEnd(cid);
        } else {
            return false;
        }
    }

    /**
     * True only when a start is picked, its id is non-null and equals cid.
     */
    private boolean isDownloadBatchBegin(String cid) {
        if (beginSelect != null) {
            String currentCid = beginSelect.cid;
            if (currentCid != null) {
                return currentCid.equals(cid);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isDownloadBatchEnd(String cid) {
        if (endSelect != null) {
            String currentCid = endSelect.cid;
            if (currentCid != null) {
                return currentCid.equals(cid);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Empty ids on either side never match, so a chapter without an id is never marked as current.
     */
    private boolean isCurrentRead(String cid) {
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(currentCid)) {
            return currentCid.equals(cid);
        } else {
            return false;
        }
    }

    @Override
    protected void onStop() {
        // Closes a dialog still showing when the activity stops so it is not left on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the add-shelf broadcast and finishes before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(ADD_SHELF_ACTION);
            sendBroadcast(intent);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
