/*
 * Shared base for the bookshelf adapters: it holds the Bookcase list, answers count, item and id
 * from it, and gives subclasses loadCoverView to fill a cover image. A cover comes from the image
 * cache, from a BookshelfImageLoader load of the book's cover file, or from one of ten default
 * drawables chosen by book id. A decoded placeholder bitmap is shown while a file cover loads or
 * when cover loading is off.
 */
package com.dormerel.android.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dormerel.android.event.BookshelfImageLoader;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.evtetro.novel.R;

import java.io.File;
import java.util.List;

public abstract class BookshelfBaseAdapter extends BaseAdapter {
	public static final int[] coverResources = new int[] { 
		R.drawable.default_cover_1, 
		R.drawable.default_cover_2, 
		R.drawable.default_cover_3,
		R.drawable.default_cover_4, 
		R.drawable.default_cover_5, 
		R.drawable.default_cover_6,
		R.drawable.default_cover_7, 
		R.drawable.default_cover_8, 
		R.drawable.default_cover_9, 
		R.drawable.default_cover_10,
	};

	LayoutInflater inflater;
	MbookReaderApplication mApp;
	HomeScreenActivity mActivity;
	/**
	 * Set by subclasses; getCount treats null as empty, while getItem expects the list to be set.
	 */
	List<Bookcase> bookList;
	Bitmap mPlaceHolderBitmap;

	public BookshelfBaseAdapter(HomeScreenActivity ac, MbookReaderApplication app) {
		this.mApp = app;
		this.mActivity = ac;
		this.inflater = LayoutInflater.from(ac);
		this.mPlaceHolderBitmap = BitmapFactory.decodeResource(ac.getResources(), R.drawable.default_cover2);
	}

	@Override
	public int getCount() {
		return bookList != null ? bookList.size() : 0;
	}

	@Override
	public Bookcase getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	protected void loadCoverView(Bookcase bookcase, ImageView coverView) {
		if (!mApp.getBookshelfSetting().bookCoverLoading) {
			coverView.setImageBitmap(mPlaceHolderBitmap);
		} else {
			Bitmap cacheBitmap = BookshelfImageLoader.getInstance().getImageCache(bookcase.id);
			if (cacheBitmap != null) {
				coverView.setImageBitmap(cacheBitmap);
			} else {
				String coverPath = bookcase.getCoverPath();
				// File.length() is 0 for a missing or empty file, so either case falls to the
				// default cover. The placeholder is set first so a recycled view shows it until
				// the loader fills the view.
				if (coverPath != null && new File(coverPath).length() > 0) {// 有封面
					coverView.setImageBitmap(mPlaceHolderBitmap);
					BookshelfImageLoader.getInstance().loadImage(bookcase.id, coverPath, coverView);
				}else{
					coverView.setImageResource(getCoverResourceID(bookcase.id));
				}
			}
		}
	}

	/**
	 * Picks a default cover by book id modulo 10; for positive ids both branches give the same
	 * index. For example, id 3 and id 13 both give index 3, default_cover_4, while ids of 0 or
	 * below return 0.
	 */
	public static final int getCoverResourceID(int bookid) {
		int coverResourceID = 0;
		if (bookid > 0) { // 没有封面
			if (bookid < coverResources.length) {
				coverResourceID = coverResources[bookid];
			} else {
				coverResourceID = coverResources[bookid % coverResources.length];
			}
		}
		return coverResourceID;
	}

	public class Holder {
		public ImageView coverImgView;
	}
}
