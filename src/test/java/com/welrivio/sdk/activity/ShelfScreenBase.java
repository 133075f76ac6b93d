package com.welrivio.sdk.activity;

import static com.welrivio.sdk.activity.SdkScreens.openShelf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.welrivio.sdk.demo.BookshelfActivity;

/** Test base: each test runs with the SDK shelf open (it runs Iqiyoo.init), closed afterwards. */
@RunWith(RobolectricTestRunner.class)
abstract class ShelfScreenBase {
	ActivityController<BookshelfActivity> shelf;

	@Before
	public void openTheShelf() {
		shelf = openShelf();
	}

	@After
	public void closeTheShelf() {
		shelf.destroy();
	}
}
