package com.welrivio.sdk.demo;

import static com.evtetro.novel.MainLooper.waitFor;
import static com.welrivio.sdk.demo.ShelfSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

import com.evtetro.novel.R;
import com.welrivio.sdk.activity.DetailActivity;
import com.welrivio.sdk.activity.ReaderActivity;
import com.welrivio.sdk.data.cmread.BookUpdateManager;

/** The SDK shelf (BookshelfActivity with BookshelfView). */
@RunWith(RobolectricTestRunner.class)
public class BookshelfActivityTest {
	private ActivityController<BookshelfActivity> controller;

	private BookshelfActivity open() throws Exception {
		controller = Robolectric.buildActivity(BookshelfActivity.class).setup();
		return controller.get();
	}

	@Before
	public void freshShelf() {
		// singletons outlive the activities of earlier tests
		Bookshelf.instance().destroy();
		BookUpdateManager.destroy();
	}

	@After
	public void close() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void showsBooksAddedInBookCityWithCoversAndTapOpensReader() throws Exception {
		server.BookServer.start();
		shelf("[{bid:'1002',name:'青锋问道',status:1}]");
		BookshelfActivity a = open();
		final Bookshelf shelf = Bookshelf.instance();
		// the book city's detail page adds a book
		Intent toDetail = new Intent(a, DetailActivity.class).putExtra("bid", "1001");
		ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, toDetail).setup();
		waitFor(() -> detail.get().findViewById(R.id.btn_add_bookshelf) != null);
		detail.get().findViewById(R.id.btn_add_bookshelf).performClick();
		detail.pause().stop().destroy();
		controller.pause().resume();

		assertEquals(2, shelf.size());
		assertEquals("1001", shelf.getItem(0).bid);
		// laid out again on the refresh broadcast of the detail page
		waitFor(() -> shelf.getItem(0).cover != null && shelf.getItem(0).rect != null);
		assertNull(shelf.getItem(1).cover);

		View view = a.findViewById(R.id.bookshelfview);
		tap(view, shelf.getItem(1));
		Intent reader = shadowOf(a).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1002", reader.getStringExtra("bid"));
		assertEquals("1002", shelf.getItem(0).bid);
		ActivityController<ReaderActivity> r = Robolectric.buildActivity(ReaderActivity.class, reader).setup();
		assertFalse(r.get().isFinishing());
		r.pause().stop().destroy();
	}

	@Test
	public void manageModeChecksAndDeletesBooks() throws Exception {
		shelf("[{bid:'1001',name:'山河',status:0},{bid:'1002',name:'远行',status:1}]");
		cover("1001");
		BookshelfActivity a = open();
		Bookshelf shelf = Bookshelf.instance();
		View view = a.findViewById(R.id.bookshelfview);
		a.findViewById(R.id.btn_back).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.manage_buttons).getVisibility());
		tap(view, shelf.getItem(0));
		assertTrue(shelf.getItem(0).checked);
		assertNull(shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.layout_delete).performClick();
		waitFor(() -> "已删除1本书".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shelf.size());
		assertEquals("1002", shelf.getItem(0).bid);
		assertFalse(new File(root(), "1001").exists());
		assertEquals(View.GONE, a.findViewById(R.id.manage_buttons).getVisibility());
	}

	@Test
	public void detailOpensFirstCheckedBookAndBatchDownloadNeedsOrders() throws Exception {
		shelf("[{bid:'1001',name:'山河',status:0},{bid:'1002',name:'远行',status:1}]");
		book("1002", "{bid:'1002',name:'远行',currentCid:'5',orderCount:0}");
		BookshelfActivity a = open();
		Bookshelf shelf = Bookshelf.instance();
		View view = a.findViewById(R.id.bookshelfview);
		a.findViewById(R.id.btn_back).performClick();
		tap(view, shelf.getItem(1));
		a.findViewById(R.id.layout_download_batch).performClick();
		assertEquals(a.getString(R.string.download_batch_need_ordered), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.layout_detail).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1002", detail.getStringExtra("bid"));
	}

	@Test
	public void updateAsksServerForCheckedSerialBooksAndShowsCounts() throws Exception {
		server.BookServer.start();
		shelf("[{bid:'1001',name:'星河旅人',status:0},{bid:'1003',name:'都市夜行',status:0},"
				+ "{bid:'2002',name:'青春不散场',status:0},{bid:'1002',name:'青锋问道',status:0},"
				+ "{bid:'3001',name:'山居笔记',status:1}]");
		BookshelfActivity a = open();
		final Bookshelf shelf = Bookshelf.instance();
		// the reader has since reached the newest chapters of two books
		book("1001", "{bid:'1001',currentCid:'100102',haveReadedLastChapter:true}");
		book("1003", "{bid:'1003',currentCid:'100302',haveReadedLastChapter:false}");
		book("1002", "{bid:'1002',currentCid:'100203',haveReadedLastChapter:true}");
		a.findViewById(R.id.btn_back).performClick();
		((android.widget.CheckBox) a.findViewById(R.id.check_select_all)).setChecked(true);
		a.findViewById(R.id.layout_update).performClick();
		assertEquals("已选5本书，其中4本连载书正在检查更新", ShadowToast.getTextOfLatestToast());
		waitFor(() -> shelf.getItem(3).updateCount == 1);
		assertEquals(10, shelf.getItem(0).updateCount); // 1001 has twelve chapters
		assertEquals(0, shelf.getItem(1).updateCount);
		assertEquals(1, shelf.getItem(3).status);
	}
}
