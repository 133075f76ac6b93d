/*
 * Near-full-screen reader dialog with two tabs: the current book's chapter list and its bookmarks,
 * both read from the local database. The constructor inflates the layout, sizes it to 95% of the
 * display each way, has the reading board recalculate the reading position, and then wires the
 * chapter tab, the bookmark tab and the empty-state panel. show() selects the chapter tab and,
 * when asked to, runs a background task that rebuilds the chapter list. Picking a chapter or a
 * bookmark moves the activity's reading position and closes the dialog. A long press on a bookmark
 * asks for confirmation before deleting it.
 */
package com.dormerel.android.view.dialog;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.net.NetService;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookmark;
import com.dormerel.android.protobuf.MbookCmreadProtobuf;
import com.dormerel.android.reader.MbookReaderActivity;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;
import com.evtetro.novel.R;

import java.io.File;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class ReadingChapterListDialog extends AbsDialog {

	private ScrollView mBookinfoScroll_Reading;
	/**
	 * Loaded once from the database. The bookmark adapter works on this same list, so deleting an
	 * entry from it here changes what the rows show.
	 */
	private List<Bookmark> mBookmarkList;
	private ListView mBookmarkListView;
	private TextView mBookmarkTextMenu;
	private List<BookChapter> mChapterList;
	private ListView mChapterListView;
	private TextView mChapterTextMenu;
	TextView bookNameText = null;
	TextView bookAuthorText = null;
	TextView bookBewriteText = null;
	TextView bookSizeText = null;
	TextView bookTypeText = null;
	TextView latestChapter = null;
	TextView bookStatusText = null;
	
	private NetService netService = null;
	private HttpGet httpGet = null;
	
	private LinearLayout haveNothing;
	private ImageView haveNothingImg;
	private TextView haveNothingTxt1;
	private TextView haveNothingTxt2;
	private TextView haveNothingTxt3;
	
	String bewrite;
	private int mBookId;
	/**
	 * Cache folder for this book; a chapter's cached file is this path followed by its index,
	 * formatted by StringUtil.
	 */
	private String mBookDirectoryPath;
	private MbookReaderActivity mActivity;
	private boolean needLoadRemoteChapter;
	boolean bookBewrite_outspread_state;
	
	public ReadingChapterListDialog(MbookReaderActivity activity, int bookId, boolean needLoadRemoteChapter){
		super(activity);
		mBookId = bookId;
		this.mActivity = activity;
		mContentView = getLayoutInflater().inflate(R.layout.reading_book_chapter, null);
		initContentView(0.95f, 0.95f);
		
		mBookDirectoryPath = Paths.getCacheDirectorySubFolderPath(mBookId);
		// Called before the chapter list is built, because that list's reading marker and first
		// scroll position read the book case's reading fields.
		mActivity.getReadingBoard().calculateReadingPosition();
		initChapterView();
		initBookmarkView();
		initHaveNothing();
		// Kept for show(), which decides there whether to start the remote load.
		this.needLoadRemoteChapter = needLoadRemoteChapter;
		
		
	}
	
	@Override
	public void show(){
		super.show();
		// Clicks the chapter tab in code so the chapter list is the visible tab when the dialog
		// opens. The listener acts only if the list is not already on screen.
		mChapterTextMenu.performClick();
		if(needLoadRemoteChapter){
			loadRemoteChapter();
		}
	}
	
	private void initHaveNothing() {
		haveNothing = (LinearLayout) findViewById(R.id.haveNothing);
		haveNothingImg = (ImageView) findViewById(R.id.haveNothingImg);
		haveNothingTxt1 = (TextView) findViewById(R.id.haveNothingTxt1);
		haveNothingTxt3 = (TextView) findViewById(R.id.haveNothingTxt3);
		haveNothingTxt3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(haveNothing.isShown()){
					haveNothing.setVisibility(View.GONE);
				}
				// The info image comes back only when the book case's bookNo is zero or less;
				// otherwise the panel stays hidden.
				int bookNo = mActivity.getBookCase().bookNo;
					if(bookNo <= 0){
						showHaveNothingImg(2);
					}
			}
		});
	}
	
	/**
	 * Type 1 is the no-bookmarks state: the mark image and the first text line. Any other value
	 * shows the info image with the second and third text lines. Both cases end by making the
	 * panel visible.
	 */
	private void showHaveNothingImg(int type) {
		if(type == 1){
			haveNothingImg.setImageResource(R.drawable.not_have_mark);
			haveNothingTxt1.setVisibility(View.VISIBLE);
			haveNothingTxt3.setVisibility(View.GONE);
		}else{
			haveNothingImg.setImageResource(R.drawable.not_have_info);
			haveNothingTxt1.setVisibility(View.GONE);
			haveNothingTxt2.setVisibility(View.VISIBLE);
			haveNothingTxt3.setVisibility(View.VISIBLE);
		}
		haveNothing.setVisibility(View.VISIBLE);
	}
	
	private void initChapterView(){
		mChapterListView = (ListView)findViewById(R.id.chapterListView);
		mChapterTextMenu = (TextView)findViewById(R.id.chapterTextMenu);
		mChapterTextMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown is false while the list or any ancestor is hidden, so the tab switch
				// runs only when the chapter list is off screen.
				if(!mChapterListView.isShown()){
					if(haveNothing.isShown()){
						haveNothing.setVisibility(View.GONE);
					}
					mBookmarkListView.setVisibility(View.GONE);
					mBookmarkTextMenu.setTextColor(Color.WHITE);
					mBookmarkTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);

					mChapterListView.setVisibility(View.VISIBLE);
					// The selected tab gets grey text 0xff606060 and no background; the other tab
					// gets white text on the tab background.
					mChapterTextMenu.setTextColor(0xff606060);
					mChapterTextMenu.setBackgroundResource(0);
				}
			}
		});
		
		mChapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The row position is passed to the activity as the chapter index, together with
				// that chapter's start offset.
				mActivity.adjustReadingProgress(mChapterList.get(index).beginPosition, index);
				cancel();
			}
		});
		
		// Read from the DAO during construction for the current book case's id.
		mChapterList = MbookAppDAO.getInstance().getBookAllChapterList(mActivity.getBookCase().id);
		refreshChapterListView();
		
	}
	
	private void refreshChapterListView(){
		// Resource id 0 is passed because getView inflates the row layout itself. The adapter
		// reads mChapterList directly.
		mChapterListView.setAdapter(new ArrayAdapter<BookChapter>(getContext(), 0, mChapterList){
			@Override
			public View getView(int position, View convertView, ViewGroup parentView) {
				BookChapterHolder holder;
				// Rows are recycled. A new row stores its child views in a holder set as its tag,
				// and a reused row reads that holder back instead of searching again.
				if(convertView == null){
					convertView = getLayoutInflater().inflate(R.layout.reading_book_chapter_item, null);
					holder = new BookChapterHolder();
					holder.chapterTitleTxtView = (TextView)convertView.findViewById(R.id.tvChapterTitle);
					holder.readingMarkImgView = (ImageView)convertView.findViewById(R.id.ivReadingMark);
					holder.dotMarkImgView = (ImageView)convertView.findViewById(R.id.imvDotMark);
					convertView.setTag(holder);
				}else{
					holder = (BookChapterHolder) convertView.getTag();
				}

				BookChapter chapter = getItem(position);
				holder.chapterTitleTxtView.setText(chapter.title);
				holder.readingMarkImgView.setVisibility(isNowReadingPosition(position) ? View.VISIBLE : View.GONE);
				// An online chapter gets the selected dot only when its cached file holds at least
				// 100 bytes. File.length() returns 0 for a missing file, so a missing file gets
				// the plain dot. A local chapter always gets the selected dot.
				if(chapter.isOnlineChapter()){
					File chapterFile = new File(mBookDirectoryPath + StringUtil.intToLessthanLength(position, 3));
					holder.dotMarkImgView.setImageResource(chapterFile.length() < 100 ? 
							R.drawable.reading_chapter_list_dot_mark : R.drawable.reading_chapter_list_dot_mark_selected);
				}else{
					holder.dotMarkImgView.setImageResource(R.drawable.reading_chapter_list_dot_mark_selected);
				}
				return convertView;
			}
			
			class BookChapterHolder{
				TextView chapterTitleTxtView;
				ImageView readingMarkImgView;
				ImageView dotMarkImgView; 
			}
			
		});
		
		// Stays 0, the first chapter, when no match is found.
		int position = 0;
		if(StringUtil.endsWithIgnoreCase(mActivity.getBookCase().filePath, ".txt")){//TXT书籍 根据偏移量
			// For TXT books, the scan runs from the end to find the last chapter starting at or
			// before the reading offset. Example: with starts 0, 5000 and 12000 and an offset of
			// 8000, pos 2 fails and pos 1 matches, so position is 1.
			for(int pos = mChapterList.size() - 1 ; pos > -1 ; pos--){
				if(mChapterList.get(pos).beginPosition <= mActivity.getBookCase().readingBeginPosition){
					position = pos;
					break;
				}
			}
		}else{//其他书籍 根据章节序号
			// For other books, position becomes readingChapterIndex when that index is inside the
			// list, and otherwise stays 0.
			for(int pos = 0 ; pos < mChapterList.size() ; pos++){
				if(mActivity.getBookCase().readingChapterIndex == pos){
					position = pos;
					break;
				}
			}
		}
		// Scrolls so two earlier chapters show above the current one: position 10 selects row 8.
		// Positions 0 to 2 leave the list at the top.
		if(position > 2){//往前多显示两个Item
			mChapterListView.setSelection(position - 2);
		}
	}
	
	private boolean isNowReadingPosition(int pos){
		boolean isNowReading = true;
		// An index past the end of the list marks no row, whatever the book type.
		if(mChapterList.size() <= mActivity.getBookCase().readingChapterIndex){
			isNowReading = false;
		}else{
			if(StringUtil.endsWithIgnoreCase(mActivity.getBookCase().filePath, ".txt")){//TXT书籍 根据偏移量，不符合时按章节序号
				// A TXT row matches when the offset equals its start, or when the offset lies
				// after its start and before the next chapter's start (or the row is the last
				// chapter), or when the row is the stored chapter index. Example: with starts 0,
				// 5000 and 12000, offset 5000 matches row 1 exactly, and offset 13000 matches row
				// 2 as the last chapter.
				isNowReading =  (mActivity.getBookCase().readingBeginPosition == mChapterList.get(pos).beginPosition || 
						(mActivity.getBookCase().readingBeginPosition > mChapterList.get(pos).beginPosition && 
								(pos +1  >= mChapterList.size() ||  mActivity.getBookCase().readingBeginPosition < mChapterList.get(pos + 1).beginPosition)))
						|| mActivity.getBookCase().readingChapterIndex == pos;
			}else{//其他书籍 根据章节序号
				isNowReading = mActivity.getBookCase().readingChapterIndex == pos;
			}
		}
		return isNowReading; 
	}
	
	private void loadRemoteChapter(){
		AsyncTask<Void, Void, Void> ayncTask = new AsyncTask<Void, Void, Void>(){
			ProgressDialog loadingDialog;
			
			@Override
			protected void onPreExecute() {
				// Shown with no title, not indeterminate, and cancelable by the user.
				loadingDialog = ProgressDialog.show(mActivity, null, "正在读取章节列表...", false, true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				if(mChapterList.size() > 0){
					long chapterId = mChapterList.get(mChapterList.size() - 1).chapterId;
				}
				
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the background step. It rebuilds the adapter and the
				// scroll position from mChapterList, then closes the progress dialog.
				refreshChapterListView();
				loadingDialog.cancel();
			}
		};
		ayncTask.execute(null, null, null);
	}
	
	private void initBookmarkView(){
		// The DAO is queried only when no list is held yet.
		if(mBookmarkList == null){
			mBookmarkList = MbookAppDAO.getInstance().getBookmarkList(mActivity.getBookCase().id);
		}
		
		mBookmarkListView = (ListView)findViewById(R.id.bookmarkListView);
		mBookmarkTextMenu = (TextView)findViewById(R.id.bookmarkTextMenu);
		mBookmarkTextMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mBookmarkListView.isShown()){
					mChapterListView.setVisibility(View.GONE);
					mChapterTextMenu.setTextColor(Color.WHITE);
					mChapterTextMenu.setBackgroundResource(R.drawable.reading_chapter_list_tab_bg);
					// With no bookmarks the list stays hidden and the empty-bookmark panel shows
					// instead.
					if(mBookmarkList.size() == 0){
						showHaveNothingImg(1);
					}else{
						if(haveNothing.isShown()){
							haveNothing.setVisibility(View.GONE);
						}
						mBookmarkListView.setVisibility(View.VISIBLE);
					}
					mBookmarkTextMenu.setTextColor(0xff606060);
					mBookmarkTextMenu.setBackgroundResource(0);
				}
			}
		});
		
		// The adapter and listeners are attached only when bookmarks exist at build time, so an
		// empty list leaves the ListView with no adapter.
		if (mBookmarkList.size() != 0) {
			mBookmarkListView.setAdapter(new ArrayAdapter<Bookmark>(getContext(), 0, mBookmarkList){
				@Override
				public View getView(int position, View convertView, ViewGroup parentView) {
					BookmarkHolder holder;
					if(convertView == null){
						convertView = getLayoutInflater().inflate(R.layout.reading_bookmark_item, null);
						holder = new BookmarkHolder();
						holder.titleTxtView = (TextView)convertView.findViewById(R.id.bookmarkTitle);
						holder.percentageTxtView = (TextView)convertView.findViewById(R.id.bookmarkPercentage);
						holder.timeStampTxtView = (TextView)convertView.findViewById(R.id.bookmarkTimestamp);
						convertView.setTag(holder);
					}else{
						holder = (BookmarkHolder) convertView.getTag();
					}
					
					Bookmark bookmark = getItem(position);
					holder.titleTxtView.setText((bookmark.summary));
					// Example: a percentage of 42 is shown as 42%.
					holder.percentageTxtView.setText(bookmark.percentage + "%");
					holder.timeStampTxtView.setText(StringUtil.formatDateTime(bookmark.createTime));
					return convertView;
				}
				
				class BookmarkHolder{
					TextView titleTxtView;
					TextView percentageTxtView;
					TextView timeStampTxtView;
				}
				
			});
			
			mBookmarkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
					// Captured as final so the confirm handler deletes this exact object, even if
					// the list changes before the user confirms.
					final Bookmark bookmark = mBookmarkList.get(index);
					final AlertDialog alertDialog = new AlertDialog(mActivity, "删除书签", "是否确认删除书签：" + bookmark.summary);
					alertDialog.setPositiveButton("确认删除", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletes the bookmark from the database, then removes it from the
							// shared list the adapter reads, then redraws the visible rows.
							MbookAppDAO.getInstance().deleteBookmark(bookmark);
							mBookmarkList.remove(bookmark);
							mBookmarkListView.invalidateViews();
							alertDialog.cancel();
						}
					});
					// A null listener makes AlertDialog's negative button simply cancel the
					// confirmation.
					alertDialog.setNegativeButton("取消返回", null);
					alertDialog.show();
					return true;
				}
			});
			
			mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					// Bookmarks carry their own offset and chapter index, and these are passed to
					// the activity as they are.
					mActivity.adjustReadingProgress(mBookmarkList.get(index).beginPosition, mBookmarkList.get(index).chapterIndex);
					cancel();
				}
			});
		}
	}
	
	class coverRun implements Runnable {
		MbookCmreadProtobuf.BookInfo book ;
		public coverRun(
				MbookCmreadProtobuf.BookInfo book) {
			this.book= book;
		}
		@Override
		public void run() {
			File destination = Paths.getCoversDirectory();
			// The file name is built from the book number: number 17 gives cover_17.gif in the
			// covers directory. A fresh HttpGet and the book's cover path are then handed to
			// netService.
			File coverFile = new File(destination, "cover_" + book.getNo() + ".gif");
			HttpGet coverRequest = new HttpGet();
			netService.downloadFileByUrl(coverRequest,
					this.book.getCoverPath(), coverFile, null);
		}
	}
}
