package com.dormerel.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.BookSort;
import com.dormerel.android.pojo.Bookcase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DAO rules that the screens' tests don't reach. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MbookAppDAOTest {
	private MbookAppDAO dao;

	@Before
	public void setUp() {
		MbookAppDAO.init(RuntimeEnvironment.getApplication());
		dao = MbookAppDAO.getInstance();
	}

	private static List<String> names(List<Bookcase> list) {
		List<String> names = new ArrayList<String>();
		for (Bookcase b : list) {
			names.add(b.bookName);
		}
		return names;
	}

	@Test
	public void aCategoryNameIsAddedOnceAndItsDeleteGivesItsBooksBack() {
		Bookcase a = new Bookcase("/s/a.txt", 0, "a", "x", 0);
		dao.addBookcase(a);
		dao.addBookcase(new Bookcase("/s/b.txt", 0, "b", "x", 0));
		assertTrue(dao.addBookSort("武侠"));
		assertFalse(dao.addBookSort("武侠"));
		BookSort sort = dao.getAllBookSort().get(0);
		dao.setBookcaseSort(a.id, sort.id);
		assertEquals(Arrays.asList("b"), names(dao.getBookcaseBySort(0, "book_name")));

		dao.delBookSortById(sort.id);
		assertEquals(Arrays.asList("a", "b"), names(dao.getBookcaseBySort(0, "book_name")));
	}

	@Test
	public void chaptersAreStoredInOrder() {
		BookChapter one = new BookChapter();
		one.title = "第一章";
		BookChapter two = new BookChapter();
		two.title = "第二章";
		two.beginPosition = 5000;
		dao.saveBookChapterList(4, Arrays.asList(one, two));
		dao.saveBookChapterList(4, Arrays.asList(one, two));

		List<BookChapter> list = dao.getBookAllChapterList(4);
		assertEquals(2, list.size());
		assertEquals("第二章", list.get(1).title);
		assertEquals(5000, list.get(1).beginPosition);
		assertEquals(0, list.get(1).getOnlineChapter());
	}
}
