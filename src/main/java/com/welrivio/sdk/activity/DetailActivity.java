/*
 * Shows one book's detail page: it loads the book named by the "bid" extra on a background task,
 * shows a loading animation, then swaps in the detail layout and fills it with cover, author link,
 * description, counts, status and read or add-to-shelf buttons. A ViewFlipper switches between the
 * introduction (child 0, which also gets related books appended) and a short chapter list (child
 * 1), and handlerShow resizes the flipper to the chosen child's measured height. Shelf and reading
 * actions either run locally or go to Iqiyoo.bookInter when that static field is set. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy keeps the buttons in step with
 * shelf changes made elsewhere. On destroy, local files for a book that never reached the shelf
 * are deleted.
 */
package com.welrivio.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welrivio.sdk.BookHelper;
import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.data.Detail;
import com.welrivio.sdk.data.Directory;
import com.welrivio.sdk.interf.OnBookshelf;
import com.welrivio.sdk.util.ByteUtil;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.view.CustomProgressDialog;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class DetailActivity extends IqiyooActivity implements OnClickListener {
    /**
     * Handler message codes; the handler's switch dispatches on these values.
     */
    private static final int MSG_SHOW_LONG_INTRODUCTION = 2;
    private static final int SHOW_DIRECTORY = 3;
    private static final String ADD_SHELF_ACTION = "add_shelf";
    private static final String ADD_SHELF_SUCCESS = "add_shelf_success";
    /**
     * Used both as the request code when opening a related book and as the "fromActivity" extra
     * sent to DirectoryActivity.
     */
    public static final int START_NEW_BOOK_INDEX = 1;
    /**
     * Book id taken from the launching intent in onCreate and passed to LoadBookTask.
     */
    private String bid;
    /**
     * Filled by LoadBookTask on a background thread; null until then, and most handlers after
     * showDetail assume it is set.
     */
    private Detail detail;
    /**
     * Cached chapter list; null means not loaded yet, while an empty list means a load came back
     * with nothing.
     */
    private Directory directory;
    private ViewFlipper viewFlipper;
    private CustomProgressDialog progressDialog;
    private OnClickListener directoryOnClickListener;
    private OnClickListener relatedBookOnClickListener;
    private AddShelfReceiver addShelfReceiver;
    /**
     * Set by the "add_shelf" broadcast and consumed in onResume, so the shelf check runs once when
     * the user returns to this screen.
     */
    private boolean isReceivered;
    /**
     * Handles two actions: "add_shelf" only raises the flag for onResume, while
     * "add_shelf_success" switches the page to its on-shelf state at once, hiding the add button
     * and relabelling btn_read.
     */
    private class AddShelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ADD_SHELF_ACTION.equals(intent.getAction())) {
                if (!isReceivered) {
                    isReceivered = true;
                }
            } else if (ADD_SHELF_SUCCESS.equals(intent.getAction())) {
                Button btnRead = (Button) findViewById(res.getid("btn_read"));
                btnRead.setOnClickListener(DetailActivity.this);
                findViewById(res.getid("addShelf")).setVisibility(View.GONE);
                btnRead.setText(res.getstring("view_book"));
            }
        }
    }
    /**
     * Starts the loading frame animation; it is posted with a delay from loadDetail so it runs
     * after the window is attached, since an AnimationDrawable started during onCreate may not
     * animate.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ImageView loadingAnim = (ImageView) findViewById(res.getid("loading_anim"));
            if (loadingAnim != null) {
                AnimationDrawable drawable = (AnimationDrawable) loadingAnim.getBackground();
                drawable.start();
            }
        }
    };
    /**
     * Created on the main thread, so messages and posted runnables run on the UI thread where
     * views can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LONG_INTRODUCTION:
                    ((TextView) findViewById(res.getid("introduction"))) .setText((String) msg.obj);
                    break;
                case SHOW_DIRECTORY:
                    // The resize is skipped if the user switched back to the introduction during
                    // the 100 ms delay, so the flipper is not sized to a hidden child.
                    if (viewFlipper.getDisplayedChild() == 1) {
                        handlerShow(res.getid("ll_directory"));
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt with
        // the title layout must follow it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The loading layout is shown first; showDetail later replaces it with the detail layout
        // once data arrives.
        setContentView(res.getlayout("iqiyoo_loading"));// 這裏是布局的ID
         // 这里是标题栏的ID
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,res.getlayout("iqiyoo_titlebar"));
        initOnClickListener();
        IntentFilter intentFilter = new IntentFilter(ADD_SHELF_ACTION);
        intentFilter.addAction(ADD_SHELF_SUCCESS);
        addShelfReceiver = new AddShelfReceiver();
        // Registered here and unregistered in onDestroy, so the pair spans the whole life of the
        // activity.
        registerReceiver(addShelfReceiver, intentFilter);
        bid = getIntent().getStringExtra("bid");
        loadDetail(bid);
        // The title bar's book-city button is hidden and the back button shown instead; both ids
        // lead to finish in onClick.
        findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
        Button returnBack = (Button)(findViewById(res.getid("btn_back")));
        returnBack.setVisibility(View.VISIBLE);
        returnBack.setOnClickListener(this);
    }

    /**
     * Creates the progress dialog once and reuses it on later calls, then starts the detail
     * download and schedules the loading animation 100 ms later.
     */
    private void loadDetail(String bid) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Key code 4 closes the dialog and the activity; returning false leaves the
                    // event unconsumed either way.
                    if (keyCode == 4) {
                        progressDialog.dismiss();
                        finish();
                    }
                    return false;
                }
            });
        }
        new LoadBookTask().execute(bid);
        handler.postDelayed(showLoadingRunnable, 100);// show loading
    }

    private void initOnClickListener() {
        // Directory rows carry their Directory.DirectoryItem as the view tag, set in
        // showDirectory; opening a chapter requires mounted external storage, otherwise only a
        // toast is shown.
        directoryOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(DetailActivity.this,res.getstring("sdcard_not_available"), Toast.LENGTH_SHORT).show();
                } else {
                    Directory.DirectoryItem item = (Directory.DirectoryItem) v.getTag();
                    jumpDirectoryRead(detail.getBid(), item.cid, item.name,detail.getName());
                }
            }
        };
        // Related-book rows carry a Detail.RelatedBook tag; each opens a new DetailActivity for
        // that book with a request code so onActivityResult can react when it closes.
        relatedBookOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Detail.RelatedBook book = (Detail.RelatedBook) v.getTag();
                Intent intent = new Intent(DetailActivity.this,DetailActivity.class);
                intent.putExtra("bid", book.bid);
                startActivityForResult(intent, START_NEW_BOOK_INDEX);
            }
        };
    }

    /**
     * Only writes local state when add2Bookshelf reports success; then it saves a Book record
     * starting at the first chapter, persists the shelf, turns the page into its on-shelf state
     * and broadcasts "refresh_book_shelf" so other screens reload.
     */
    private void addToShelf() {
        if (add2Bookshelf()) {
            Toast.makeText(this, res.getstring("cmbook_add_to_bookself"),Toast.LENGTH_LONG).show();
            Book book = new Book();
            book.setBid(detail.getBid());
            book.setCurrentCid(detail.getFirstCid());
            book.setName(detail.getName());
            book.setAuthor(detail.getAuthor());
            book.setClassification(detail.getClassification());
            // A status of 0 marks the book as serial; any other status saves it as not serial.
            book.setSerial(detail.getStatus() == 0);
            book.save();
            OnBookshelf bookshelf = Iqiyoo.getBookshelf();
            bookshelf.save();
            Button btnRead = (Button) findViewById(res.getid("btn_read"));
            btnRead.setOnClickListener(this);
            findViewById(res.getid("addShelf")).setVisibility(View.GONE);
            btnRead.setText(res.getstring("view_book"));
            Intent intent = new Intent("refresh_book_shelf");
            sendBroadcast(intent);
        } else {
            Toast.makeText(this, res.getstring("cmbook_is_exits"),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches by view id; each resource id is looked up through res on every click rather than
     * cached.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == res.getid("author")) {
            String author = detail.getAuthor();
            if (!TextUtils.isEmpty(author)) {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("author", author);
                startActivity(intent);
            }
        } else if (id == res.getid("btn_bookcity") || id == res.getid("btn_back")) {
            this.finish();
        } else if (id == res.getid("btn_add_bookshelf")) {
            // When Iqiyoo.bookInter is set, adding to the shelf is handed to it with the book's
            // id, first chapter, name, status and cover URL, and nothing is written here.
            if (Iqiyoo.bookInter == null) {
                addToShelf();
            } else {
                Iqiyoo.bookInter.addToShelf(detail.getBid(),detail.getFirstCid(), this, detail.getName(),
                        detail.getStatus(), detail.getCoverUrl());
            }
        } else if (id == res.getid("btn_read")) {
            // Reading needs mounted external storage; the check comes before both the local and
            // delegated paths.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this,res.getstring("sdcard_not_available"),Toast.LENGTH_LONG).show();
            } else if (Iqiyoo.bookInter == null) {
                read();
            } else {
                Iqiyoo.bookInter.readNow(detail.getBid(),detail.getFirstCid(), this, detail.getName(), detail.getStatus(), detail.getCoverUrl());
            }
        } else if (id == res.getid("btn_introduction")) {
            // Tab clicks act only when switching children, so pressing the active tab again does
            // nothing.
            if (viewFlipper.getDisplayedChild() != 0) {
                refreshMiddleButton(res.getid("btn_introduction"));
                viewFlipper.setDisplayedChild(0);
                handlerShow(res.getid("ll_introduction"));
            }
        } else if (id == res.getid("btn_directory")) {
            if (viewFlipper.getDisplayedChild() != 1) {
                refreshMiddleButton(res.getid("btn_directory"));
                // loadDirectory itself flips to child 1, so there is no setDisplayedChild call
                // here as in the introduction branch.
                loadDirectory();
            }
        }
    }

    /**
     * Routes a chapter click either to Iqiyoo.bookInter with only chapter and book ids, or to
     * ReaderActivity with ids plus chapter and book names.
     */
    private void jumpDirectoryRead(String bid, String cid, String chapterName,String bookName) {
        if (Iqiyoo.bookInter != null) {
            Iqiyoo.bookInter.jumpDirectoryToRead(cid, bid);
        } else {
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("bid", bid);
            intent.putExtra("cid", cid);
            intent.putExtra("name", chapterName);
            intent.putExtra("bookName", bookName);
            startActivity(intent);
        }
    }

    /**
     * Returns false without touching the shelf when the detail has no book id; otherwise the
     * shelf's own add result decides whether addToShelf goes on.
     */
    private boolean add2Bookshelf() {
        boolean added = false;
        if (detail.getBid() != null) {
            OnBookshelf bookshelf = Iqiyoo.getBookshelf();
            added = bookshelf.add(detail.getBid(), detail.getName(),
                    detail.getCover(), false, 0, detail.getStatus());
        }
        return added;
    }

    /**
     * Asks whether to add the book to the shelf; "yes" runs addToShelf, "no" only closes the
     * dialog.
     */
    protected void addBookselfQuestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getstring("add_to_bookself_confirm"));
        builder.setTitle(res.getstring("info"));
        builder.setPositiveButton(res.getstring("yes"),new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        addToShelf();
                    }
                });
        builder.setNegativeButton(res.getstring("no"),new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Resets both tab labels to opaque black, whitens the chosen one and moves the btn_fg
     * highlight under it; a fresh LayoutParams each call drops the previous rule so the two
     * placements never combine.
     */
    private void refreshMiddleButton(int id) {
        ImageView imageBtnFg = (ImageView) findViewById(res.getid("btn_fg"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        Button btnIntroduction = (Button) findViewById(res.getid("btn_introduction"));
        Button btnDirectory = (Button) findViewById(res.getid("btn_directory"));
        btnIntroduction.setTextColor(0xFF000000);
        btnDirectory.setTextColor(0xFF000000);
        if (id == res.getid("btn_introduction")) {
            btnIntroduction.setTextColor(0xFFFFFFFF);
            // -1 is the value RelativeLayout treats as true for a verb rule, pinning the highlight
            // to the parent's left edge.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        } else if (id == res.getid("btn_directory")) {
            btnDirectory.setTextColor(0xFFFFFFFF);
            // For the directory tab the highlight's right edge is aligned with btn_bg instead.
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT,res.getid("btn_bg"));
        }
        imageBtnFg.setLayoutParams(layoutParams);
    }

    /**
     * Shows child 1, then fills it only when ll_directory holds at most one child; once filled it
     * holds far more, so later visits just resize the flipper.
     */
    private void loadDirectory() {
        LinearLayout llDirectory = (LinearLayout) findViewById(res.getid("ll_directory"));
        viewFlipper.setDisplayedChild(1);
        if (llDirectory.getChildCount() <= 1) {
            // An empty cached list shows a failure toast and is not reloaded; a non-empty list is
            // drawn from cache; only a null directory starts a download.
            if (directory != null && directory.getList().isEmpty()) {
                Toast.makeText(this, res.getstring("download_failed"),Toast.LENGTH_LONG).show();
            } else if (directory != null && !directory.getList().isEmpty()) {
                showDirectory();
            } else {
                new LoadDirectoryTask().execute();
            }
        } else {
            handler.sendEmptyMessageDelayed(SHOW_DIRECTORY, 100);
        }
    }

    private class LoadDirectoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            // Runs off the UI thread and assigns the shared field, which onPostExecute then reads
            // on the UI thread.
            directory = BookHelper.loadDir(detail.getBid(), 1, 10, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showDirectory();
        }
    }

    /**
     * Rebuilds the list from scratch: one text row plus one divider per chapter, then a "more"
     * button. With 3 chapters that gives 3 + 3 + 1 = 7 children, well above the threshold
     * loadDirectory tests.
     */
    private void showDirectory() {
        LinearLayout llDirectory = (LinearLayout) findViewById(res.getid("ll_directory"));
        llDirectory.removeAllViews();
        int textColor = getResources().getColor(res.getcolor("textcolor2"));
        List<Directory.DirectoryItem> dirList = directory.getList();
        for (Iterator<Directory.DirectoryItem> ite = dirList.iterator(); ite.hasNext();) {
            Directory.DirectoryItem directoryItem = ite.next();
            TextView textViewDirItem = new TextView(this);
            textViewDirItem.setTextColor(textColor);
            textViewDirItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewDirItem.setText(directoryItem.name);
            // The item is stored as the tag so directoryOnClickListener can read its cid and name
            // back.
            textViewDirItem.setTag(directoryItem);
            textViewDirItem.setOnClickListener(directoryOnClickListener);
            textViewDirItem.setPadding(5, 15, 5, 15);
            llDirectory.addView(textViewDirItem);
            ImageView seprateView = new ImageView(this);
            seprateView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
            seprateView.setImageResource(res.getdrawable("iqiyoo_divider"));
            llDirectory.addView(seprateView);
        }
        Button moreDirectory = new Button(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        moreDirectory.setLayoutParams(layoutParams);
        moreDirectory.setPadding(20, 0, 20, 0);
        moreDirectory.setText(res.getstring("more_directory"));
        moreDirectory.setTextColor(getResources().getColor(res.getcolor("white")));
        moreDirectory.setBackgroundResource(res.getdrawable("iqiyoo_btn_bookcity"));
        moreDirectory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full chapter list opens in DirectoryActivity, passing START_NEW_BOOK_INDEX
                // as "fromActivity" along with the book id.
                Intent intent = new Intent(DetailActivity.this,DirectoryActivity.class);
                intent.putExtra("fromActivity", START_NEW_BOOK_INDEX);
                intent.putExtra("bid", detail.getBid());
                startActivity(intent);
            }
        });
        llDirectory.setGravity(Gravity.CENTER);
        llDirectory.addView(moreDirectory);
        // The resize is delayed 100 ms so the newly added views have been laid out and getHeight
        // returns their real height.
        handler.sendEmptyMessageDelayed(SHOW_DIRECTORY, 100);
    }

    /**
     * Needs a detail with both a book id and a first chapter id, otherwise only a toast is shown.
     * A book not on the shelf still gets a Book record saved at its first chapter before the
     * reader starts.
     */
    private void read() {
        if (detail != null && detail.getBid() != null && detail.getFirstCid() != null) {
            OnBookshelf bookshelf = Iqiyoo.getBookshelf();
            if (!bookshelf.contains(detail.getBid())) {
                Book book = new Book();
                book.setBid(detail.getBid());
                book.setCurrentCid(detail.getFirstCid());
                book.setName(detail.getName());
                book.setAuthor(detail.getAuthor());
                book.setClassification(detail.getClassification());
                book.setSerial(detail.getStatus() == 0);
                book.save();
            }
            Intent intent = new Intent(this,ReaderActivity.class);
            // The on-shelf branch sends only the book id; the other branch adds the first chapter
            // id as "cid".
            if (bookshelf.contains(detail.getBid())) {
                intent.putExtra("bid", detail.getBid());
            } else {
                intent.putExtra("bid", detail.getBid());
                intent.putExtra("cid", detail.getFirstCid());
            }
            startActivity(intent);
        } else {
            Toast.makeText(this, "data invalid!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The receiver is removed before super.onDestroy; unregistering it twice or never registering
     * it would throw.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(addShelfReceiver);
        if (detail != null) {
            String bid = detail.getBid();
            if (bid != null) {
                // 未加入书架时删除该书的本地目录
                OnBookshelf bookshelf = Iqiyoo.getBookshelf();
                if (!bookshelf.contains(bid)) {
                    // The book's folder is the configured root directory plus a separator and the
                    // book id, e.g. root "/x" and bid "42" give "/x/42".
                    ByteUtil.delDir(new File(Configure.getRootdir()
                            + File.separator + bid));
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Must run before showDetail replaces the layout, after which loading_anim is no longer found
     * and the null check skips the stop.
     */
    private void stopLoading() {
        ImageView loadingAnim = (ImageView) findViewById(res.getid("loading_anim"));
        if (loadingAnim != null) {
            AnimationDrawable drawable = (AnimationDrawable) loadingAnim.getBackground();
            drawable.stop();
        }
    }

    /**
     * Swaps the loading layout for the detail layout, so every later findViewById targets the new
     * views; viewFlipper is only assigned from here on.
     */
    private void showDetail() {
        setContentView(res.getlayout("iqiyoo_activity_detail"));//這裏是布局的ID
        viewFlipper = (ViewFlipper) findViewById(res.getid("viewflipper"));
        ImageView ivCover = (ImageView) findViewById(res.getid("cover"));
        Bitmap cover = detail.getCover();
        // A cover already held by the detail is shown directly; otherwise LoadCoverTask downloads
        // it and sets it later.
        if (cover != null) {
            ivCover.setImageBitmap(cover);
        } else {
            new LoadCoverTask().execute();
        }
        TextView name = (TextView) findViewById(res.getid("name"));
        name.setText(detail.getName());
        name.requestFocus();

        if (detail.getAuthor() != null) {
            TextView author = (TextView) findViewById(res.getid("author"));
            // The author is drawn underlined in blue as a link and made clickable; onClick then
            // searches by author in SearchActivity.
            author.setText(Html.fromHtml("<u><font color=\""
                    + "#0000cf" + "\">" + detail.getAuthor()
                    + "</font></u>"));
            author.setOnClickListener(this);
        }
        TextView tvIntroduction = (TextView) findViewById(res.getid("introduction"));
        String desc = detail.getDesc();
        // The description falls back to the introduction text when the detail has no desc.
        if (desc == null) {
            desc = detail.getIntroduction();
        }
        tvIntroduction.setText(desc);
        if (detail.getClick() != null) {
            TextView click = (TextView) findViewById(res.getid("click"));
            click.setText(detail.getClick());
        }
        // Builds the size line from the word text and chapter count; e.g. no word text and 30
        // chapters give " 共30章", with a leading space. When both are missing the view keeps its
        // layout text.
        String word = "";
        if (detail.getWord() != null) {
            word += detail.getWord();
        }
        if (detail.getTotalChapterCount() > 0) {
            word += " 共" + detail.getTotalChapterCount() + "章";
        }
        if (!TextUtils.isEmpty(word)) {
            TextView wordView = (TextView) findViewById(res.getid("word"));
            wordView.setText(word);
        }
        int bookStatus = detail.getStatus();
        // Only statuses 1 and 0 set an icon, 1 the finished drawable and 0 the other; any other
        // value leaves the image as laid out.
        if (bookStatus == 1 || bookStatus == 0) {
            ImageView status = (ImageView) findViewById(res.getid("status"));
            status.setImageResource(bookStatus == 1 ? res.getdrawable("iqiyoo_status_finished")
                    : res.getdrawable("iqiyoo_status_lianzai"));
        }

        TextView updateDate = (TextView) findViewById(res.getid("update_date"));
        String updateDateString = detail.getUpdateDate();
        // An empty or null update date hides its whole row rather than showing a blank value.
        if (TextUtils.isEmpty(updateDateString)) {
            findViewById(res.getid("update_date_layout")).setVisibility(View.GONE);
        } else {
            updateDate.setText(updateDateString);
        }
        OnBookshelf bookshelf = Iqiyoo.getBookshelf();
        LinearLayout readButtonLayout = (LinearLayout) findViewById(res.getid("layout_read_button"));
        readButtonLayout.setVisibility(View.VISIBLE);
        LinearLayout addShelfLayout = (LinearLayout) findViewById(res.getid("addShelf"));
        Button addToShelf = (Button) findViewById(res.getid("btn_add_bookshelf"));
        Button btnRead = (Button) findViewById(res.getid("btn_read"));
        btnRead.setOnClickListener(this);
        // A book already on the shelf hides the add button and labels btn_read "view_book";
        // otherwise the add button is shown and wired and btn_read reads "view_online".
        if (detail != null && bookshelf.contains(detail.getBid())) {
            addShelfLayout.setVisibility(View.GONE);
            btnRead.setText(res.getstring("view_book"));
        } else {
            addShelfLayout.setVisibility(View.VISIBLE);
            btnRead.setText(res.getstring("view_online"));
            addToShelf.setOnClickListener(this);
        }
        findViewById(res.getid("btn_directory")).setOnClickListener(this);
        findViewById(res.getid("btn_introduction")).setOnClickListener(this);
        // Related books are fetched last, after the detail layout exists, because the task finds
        // ll_introduction when it is constructed.
        new LoadRelatedBook().execute();
    }

    /**
     * Downloads the cover into the detail object off the UI thread; the result is read back from
     * detail in onPostExecute rather than returned.
     */
    private class LoadCoverTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            if (detail != null) {
                detail.loadCoverFromServer();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Bitmap cover = detail.getCover();
            if (cover != null) {
                ImageView ivCover = (ImageView) findViewById(res.getid("cover"));
                // The view lookup is checked against null before the bitmap is set.
                if (ivCover != null) {
                    ivCover.setImageBitmap(cover);
                }
            }
        }
    }

    /**
     * Appends a "same recommendation" header and one clickable row per related book to
     * ll_introduction, each row preceded by a divider.
     */
    private class LoadRelatedBook extends AsyncTask<Void, Void, List<Detail.RelatedBook>> {
        /**
         * Evaluated when the task is constructed on the UI thread, after showDetail has set the
         * detail layout.
         */
        LinearLayout linearLayoutFrame = (LinearLayout) findViewById(res.getid("ll_introduction"));
        TextView addTextView = null;
        ImageView addImageView = null;
        ImageView seprateView;

        @Override
        protected List<Detail.RelatedBook> doInBackground(Void... params) {
            return detail.loadRelatedBooks();
        }

        @Override
        protected void onPostExecute(List<Detail.RelatedBook> result) {
            int textColor = getResources().getColor(res.getcolor("textcolor"));
            int textColor2 = getResources().getColor(
                    res.getcolor("textcolor2"));
            // A null or empty result adds nothing, not even the header.
            if (result != null && result.size() > 0) {
                addTextView = new TextView(DetailActivity.this);
                addTextView.setTextColor(textColor);
                addTextView.setText(getString(res.getstring("same_recommendation"))
                        + ":");
                addTextView.setPadding(0, 0, 0, 8);
                linearLayoutFrame.addView(addTextView);
                Detail.RelatedBook temp_book;
                Iterator<Detail.RelatedBook> ite = result.iterator();
                // One LayoutParams object is shared by every arrow icon, placing it at the row's
                // right edge, centered vertically.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.leftMargin = 6;
                layoutParams.rightMargin = 20;
                RelativeLayout relativeLayoutBook = null;
                while (ite.hasNext()) {
                    temp_book = (Detail.RelatedBook) ite.next();
                    addTextView = new TextView(
                            DetailActivity.this);
                    addTextView.setTextColor(textColor2);
                    addTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    addTextView.setPadding(10, 15, 10, 15);
                    addTextView.setText(temp_book.name + "("
                            + temp_book.author + ")");
                    addImageView = new ImageView(DetailActivity.this);
                    addImageView.setBackgroundResource(res.getdrawable("iqiyoo_listitem_go"));
                    // setMargins overwrites the margins set before the loop, so each arrow ends
                    // with a left margin of 5 and right margin of 0; the earlier 6 and 20 do not
                    // survive.
                    layoutParams.setMargins(5, 0, 0, 0);
                    addImageView.setLayoutParams(layoutParams);
                    relativeLayoutBook = new RelativeLayout(DetailActivity.this);
                    relativeLayoutBook.addView(addTextView);
                    // The book is stored as the row's tag for relatedBookOnClickListener to read
                    // its bid.
                    relativeLayoutBook.setTag(temp_book);
                    relativeLayoutBook.setOnClickListener(relatedBookOnClickListener);
                    relativeLayoutBook.addView(addImageView);
                    seprateView = new ImageView(DetailActivity.this);
                    seprateView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
                    seprateView.setImageResource(res.getdrawable("iqiyoo_divider"));
                    linearLayoutFrame.addView(seprateView);
                    linearLayoutFrame.addView(relativeLayoutBook);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the detail for the id passed to execute, using only the first argument.
     */
    private class LoadBookTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... bids) {
            detail = BookHelper.loadDetail(bids[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopLoading();
            // A failed load shows a toast and closes the activity, so showDetail never runs with a
            // null detail.
            if (detail == null) {
                Toast.makeText(DetailActivity.this,res.getstring("download_failed"),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                showDetail();
            }
        }
    }

    /**
     * Sets the flipper's height to the current measured height of the given child layout; called
     * with a delay after content changes so the height is up to date.
     */
    private void handlerShow(int LayoutID) {
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) viewFlipper.getLayoutParams();
        params.height = ((LinearLayout) findViewById(LayoutID)).getHeight();
        viewFlipper.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        // The flag is cleared after the check, so one "add_shelf" broadcast causes at most one
        // prompt or delegated call.
        if (isReceivered) {
            judgeBookShelfState();
            isReceivered = false;
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        switch (requestCode) {
            case START_NEW_BOOK_INDEX:
                // A related-book page that finishes without RESULT_OK, including the default
                // canceled result, closes this page too.
                if (Activity.RESULT_OK != resultCode) {
                    finish();
                }
                break;
        }
    }

    /**
     * Without a delegate, asks to add the book only if it is not already on the shelf; with
     * Iqiyoo.bookInter set, the decision is handed over with the book's id, first chapter, name,
     * status and cover URL.
     */
    private void judgeBookShelfState() {
        OnBookshelf bookshelf = Iqiyoo.getBookshelf();
        if (Iqiyoo.bookInter == null) {
            if (!bookshelf.contains(detail.getBid())) {
                addBookselfQuestDialog();
            }
        } else {
            Iqiyoo.bookInter.judgeBookShelfState(detail.getBid(),detail.getFirstCid(), this, detail.getName(),
                    detail.getStatus(), detail.getCoverUrl());
        }
    }
}
