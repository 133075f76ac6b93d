/*
 * Shows one subject's name, introduction and book list, and opens a book's detail screen when a
 * row is tapped. onCreate finds the subject through the recommendation manager picked by the
 * intent's type, then starts loadbook; a loading indicator is posted 100 ms later and appears only
 * if the books have not arrived by then. The load callback hides the indicator and either fills
 * the list through MyAdapter or shows a retry control. Book covers are fetched one at a time
 * through the coverLoaderList queue. The imageViews map records which row each cover view was last
 * bound to, so a late image for a recycled row is discarded.
 */
package com.welrivio.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.sdk.data.RecommendationManager;
import com.welrivio.sdk.data.RecommendationManagerBoy;
import com.welrivio.sdk.data.RecommendationManagerGirl;
import com.welrivio.sdk.data.RecommendationManagerPublish;
import com.welrivio.sdk.data.Subject;
import com.welrivio.sdk.data.SubjectClass;
import com.welrivio.sdk.data.cmread.Ranking;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SubjectActivity extends IqiyooActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private final static String TAG = "SubjectActivity";

    /**
     * Set true by the load callback and reset by retry; showLoading checks it so the delayed
     * indicator does not appear after a load that already finished.
     */
    private boolean booklistLoaded = false;

    private ListView bookListView;

    /**
     * Null until showBooks runs; the adapter reports zero rows while it is null.
     */
    private List<Ranking> bookList;

    /**
     * Created while the activity is constructed, so its posts run on the main thread's looper.
     */
    private Handler handler = new Handler();

    private MyAdapter adapter;

    /**
     * Maps each cover ImageView to the list position it was last bound to; weak keys let discarded
     * row views drop out.
     */
    private Map<View, Integer> imageViews = Collections.synchronizedMap(new WeakHashMap<View, Integer>());

    /**
     * Queue of pending cover downloads; the head is the one in flight, and each finished loader
     * starts the next head.
     */
    private List<CoverOnHttpRequestResult> coverLoaderList;

    Subject subject;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(res.getlayout("iqiyoo_subject"));
        // Applied after setContentView, because the custom title layout is installed only after
        // the content is set.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, res.getlayout("iqiyoo_titlebar"));
        coverLoaderList = new LinkedList<CoverOnHttpRequestResult>();
        TextView title = (TextView) findViewById(res.getid("title"));
        title.setText(res.getstring("subject"));
        findViewById(res.getid("btn_bookcity")).setVisibility(View.GONE);
        Intent intent = getIntent();

        boolean advertisementSubject = intent.getBooleanExtra("advertisementSubject", false);
        // Only the non-advertisement path resolves subject from the three index extras.
        if (advertisementSubject == false) {

            int type = intent.getIntExtra("type", -1);
            int subjectClassIndex = intent.getIntExtra("subjectClassIndex", -1);
            int subjectIndex = intent.getIntExtra("subjectIndex", -1);
            SubjectClass sc = getSubjectClass(type, subjectClassIndex);
            // For example, type 2, subjectClassIndex 0 and subjectIndex 3 select the fourth
            // subject of the first class held by the girl manager.
            subject = sc.getSubjects().get(subjectIndex);
        }
        ((TextView) findViewById(res.getid("name"))).setText(Html.fromHtml(subject.getName()));
        ((TextView) findViewById(res.getid("introduction"))).setText(subject.getIntroduction());
        Button returnBack = (Button) findViewById(res.getid("btn_back"));
        returnBack.setVisibility(View.VISIBLE);
        returnBack.setOnClickListener(this);
        adapter = new MyAdapter();
        bookListView = (ListView) findViewById(res.getid("listview"));
        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(this);
        // If the load completes within 100 ms, booklistLoaded is already true and showLoading does
        // nothing, so the indicator never flashes.
        handler.postDelayed(new Runnable() {
            public void run() {
                showLoading();
            }
        }, 100);
        loadbook();
    }

    /**
     * Type codes 0 to 3 select the general, boy, girl and publish managers; any other type leaves
     * the result null.
     */
    private SubjectClass getSubjectClass(int type, int subjectClassIndex)
    {
        SubjectClass sc = null;
        switch (type) {
        case 0:
            sc = RecommendationManager.instance().getSubject().get(subjectClassIndex);
            break;
        case 1:
            sc = RecommendationManagerBoy.instance().getSubject().get(subjectClassIndex);
            break;
        case 2:
            sc = RecommendationManagerGirl.instance().getSubject().get(subjectClassIndex);
            break;
        case 3:
            sc = RecommendationManagerPublish.instance().getSubject().get(subjectClassIndex);
            break;
        }
        return sc;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position indexes bookList directly because the list has no header rows added here.
        startCmbook(bookList.get(position).getBid());
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

    }

    private void showLoading()
    {
        Log.i(TAG, "showLoading(): " + booklistLoaded);
        if (booklistLoaded == false) {
            findViewById(res.getid("loading")).setVisibility(View.VISIBLE);
            ImageView loadingAnim = (ImageView) findViewById(res.getid("loading_anim"));
            // The loading_anim view's background must be an AnimationDrawable for this cast to
            // succeed.
            AnimationDrawable anim = (AnimationDrawable) loadingAnim.getBackground();
            anim.start();
        }
    }

    private void closeLoading()
    {
        Log.i(TAG, "closeLoading()");
        ImageView loadingAnim = (ImageView) findViewById(res.getid("loading_anim"));
        AnimationDrawable anim = (AnimationDrawable) loadingAnim.getBackground();
        anim.stop();
        findViewById(res.getid("loading")).setVisibility(View.GONE);
    }

    private void loadbook()
    {
        Log.i(TAG, "loadboook()");
        // The callback sets booklistLoaded before it closes the indicator, so a delayed
        // showLoading that is still pending stays a no-op.
        subject.loadBooks(new OnDownloader() {
            public void onDownload(Boolean reseult) {
                booklistLoaded = true;
                closeLoading();
                if (reseult.booleanValue() == true) {
                    showBooks();
                }
                else {
                    findViewById(res.getid("retry_layout")).setVisibility(View.VISIBLE);
                    // SubjectActivity.this is needed because, inside the anonymous callback, this
                    // refers to the OnDownloader.
                    findViewById(res.getid("retry")).setOnClickListener(SubjectActivity.this);
                }
            }
        });
    }

    private void showBooks()
    {
        // Re-reads the subject's list on each load; notifyDataSetChanged then makes the adapter
        // recount and redraw its rows.
        bookList = subject.getBookList();
        Log.i(TAG, "showBooks(): " + bookList.size());
        // The footer divider shows only when at least one book is listed.
        findViewById(res.getid("list_footer_drivider")).setVisibility(bookList.size() > 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void startCmbook(String bid)
    {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("bid", bid);
        startActivity(intent);
    }

    public void onClick(View v)
    {
        if (v.getId() == res.getid("btn_back")) {
            finish();
        }
        else if (v.getId() == res.getid("retry")) {
            // Retry clears the flag first so showLoading shows the indicator immediately, then
            // hides the retry layout and loads again.
            booklistLoaded = false;
            showLoading();
            findViewById(res.getid("retry_layout")).setVisibility(View.GONE);
            loadbook();
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder
    {
        private ImageView cover;

        private TextView name;

        private ImageView status;

        private TextView words;

        private TextView author;

        private TextView introduction;
    }

    private class MyAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return bookList == null ? 0 : bookList.size();
        }

        public Object getItem(int position)
        {
            return bookList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            final Ranking ranking = bookList.get(position);
            // Inflates only when the list offers no recycled row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(SubjectActivity.this, res.getlayout("iqiyoo_bookcover_listitem"), null);
                holder.cover = (ImageView) convertView.findViewById(res.getid("cover"));
                holder.name = (TextView) convertView.findViewById(res.getid("name"));
                holder.status = (ImageView) convertView.findViewById(res.getid("status"));
                holder.words = (TextView) convertView.findViewById(res.getid("words"));
                holder.author = (TextView) convertView.findViewById(res.getid("author"));
                holder.introduction = (TextView) convertView.findViewById(res.getid("introduction"));
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Records the bound position before any download starts, so the callback can tell
            // whether this view still shows that row.
            imageViews.put(holder.cover, position);
            Bitmap bitmap = ranking.getCover();
            if (bitmap != null) {
                holder.cover.setImageBitmap(bitmap);
            }
            else {
                // Clears the old image so a recycled view does not show another row's cover while
                // it waits.
                holder.cover.setImageBitmap(null);
                CoverOnHttpRequestResult coverLoader = new CoverOnHttpRequestResult(position, ranking, holder.cover);
                coverLoaderList.add(coverLoader);
                // Downloads only when the queue was empty; otherwise a finishing loader starts
                // this one. For example, if rows 0, 1 and 2 lack covers, three loaders queue and
                // only row 0's download starts at first.
                if (coverLoaderList.size() == 1) {
                    coverLoader.download();
                }
            }
            // Numbering is 1-based: position 0 shows as "1." followed by the name.
            holder.name.setText((position + 1) + "." + ranking.getName());
            int status = ranking.getStatus();
            // Status 1 shows the serial icon, 2 the finished icon, and any other value hides it;
            // visibility is set on every bind because rows are recycled.
            if (status == 1) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_serial"));
            }
            else if (status == 2) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setImageResource(res.getdrawable("iqiyoo_ranking_status_finished"));
            }
            else {
                holder.status.setVisibility(View.GONE);
            }
            holder.words.setText(ranking.getWords());
            // Fixed label prefixes go before the author and introduction text.
            holder.author.setText("作者: " + ranking.getAuthor());
            holder.introduction.setText("简介: " + ranking.getIntroduction());
            // Rows alternate backgrounds: odd positions use bg and even positions use bg2, so
            // position 0 gets bg2.
            convertView.setBackgroundResource(position % 2 == 1 ? res.getcolor("bg") : res.getcolor("bg2"));
            return convertView;
        }
    }

    /**
     * One queued cover download, tied to the position, book and view it was created for.
     */
    private class CoverOnHttpRequestResult implements OnHttpImageRequestResult
    {
        private int index;

        private Ranking ranking;

        private ImageView cover;

        public CoverOnHttpRequestResult(int index, Ranking ranking, ImageView cover)
        {
            this.index = index;
            this.ranking = ranking;
            this.cover = cover;
        }

        public void download() {
            ranking.loadCover(this);
        }

        /**
         * If the view is now bound to another position, the bitmap is dropped. In both branches
         * the loader removes itself and starts the new queue head.
         */
        public void onHttpRequestResult(Bitmap bitmap)
        {
            Integer tag = imageViews.get(cover);
            if (tag.intValue() != index) {
                Log.i(TAG, "onHttpRequestResult() not index return");
                // The chain continues only when this loader was still queued and others remain
                // behind it.
                if (coverLoaderList.remove(this) && coverLoaderList.size() > 0) {
                    CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
                    coverLoader.download();
                }
            }
            else {
                // A null bitmap leaves the view cleared.
                if (bitmap != null) {
                    cover.setImageBitmap(bitmap);
                }
                if (coverLoaderList.remove(this) && coverLoaderList.size() > 0) {
                    CoverOnHttpRequestResult coverLoader = coverLoaderList.get(0);
                    coverLoader.download();
                }
            }
        }
    }
}
