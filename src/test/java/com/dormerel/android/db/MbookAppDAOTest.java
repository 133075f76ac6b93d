package com.dormerel.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.BookSort;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.pojo.Bookmark;
import com.dormerel.android.pojo.ReadingStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MbookAppDAOTest {
	private MbookAppDAO dao;

	@Before
	public void setUp() {
		MbookAppDAO.init(RuntimeEnvironment.getApplication());
		dao = MbookAppDAO.getInstance();
	}

	private Bookcase add(String path, String name, String author) {
		Bookcase b = new Bookcase(path, 0, name, author, 0);
		dao.addBookcase(b);
		return b;
	}

	private static List<String> names(List<Bookcase> list) {
		List<String> names = new ArrayList<String>();
		for (Bookcase b : list) {
			names.add(b.bookName);
		}
		return names;
	}

	private void read(Bookcase b) throws InterruptedException {
		dao.persistReadingStatistics(b, new ReadingStatistics());
		Thread.sleep(1001); // last_read_time counts whole seconds
	}

	@Test
	public void sortsByTheFourModesAndSearchesByName() throws Exception {
		Bookcase b = add("/s/b.txt", "b", "z");
		Bookcase a = add("/s/a.txt", "a", "y");
		Bookcase c = add("/s/c.txt", "c", "x");
		read(c);
		read(b);
		read(a);

		assertEquals(Arrays.asList("c", "a", "b"), names(dao.getAllBookcase("author")));
		assertEquals(Arrays.asList("a", "b", "c"), names(dao.getAllBookcase("book_name")));
		assertEquals(Arrays.asList("c", "a", "b"), names(dao.getAllBookcase("create_time")));
		assertEquals(Arrays.asList("a", "b", "c"), names(dao.getAllBookcase("last_read_time")));
		// Only the four column names are used in the query; anything else sorts by create_time.
		assertEquals(Arrays.asList("c", "a", "b"), names(dao.getAllBookcase("id; DROP TABLE bookcase")));

		add("/s/d.txt", "第一部", "w");
		assertEquals(Arrays.asList("第一部"), names(dao.getBookcaseByBookName("book_name", "一")));
		assertTrue(dao.getBookcaseByBookName("book_name", "%").isEmpty());
		// Callers append the add-book tile to the returned lists.
		dao.getAllBookcase("author").add(null);
	}

	@Test
	public void categoriesAddFilterDelete() {
		Bookcase a = add("/s/a.txt", "a", "x");
		add("/s/b.txt", "b", "x");
		assertTrue(dao.addBookSort("武侠"));
		assertFalse(dao.addBookSort("武侠"));
		BookSort sort = dao.getAllBookSort().get(0);
		assertEquals("武侠", sort.name);

		dao.setBookcaseSort(a.id, sort.id);
		assertEquals(Arrays.asList("a"), names(dao.getBookcaseBySort(sort.id, "book_name")));
		assertEquals(Arrays.asList("b"), names(dao.getBookcaseBySort(0, "book_name")));

		dao.delBookSortById(sort.id);
		assertTrue(dao.getAllBookSort().isEmpty());
		assertEquals(Arrays.asList("a", "b"), names(dao.getBookcaseBySort(0, "book_name")));
	}

	@Test
	public void renameWritesTheNameOnly() {
		Bookcase a = add("/s/a.txt", "a", "x");
		a.bookName = "新名";
		a.filePath = "";
		dao.renameBookcase(a);
		Bookcase stored = dao.getBookcaseById(a.id);
		assertEquals("新名", stored.bookName);
		assertEquals("/s/a.txt", stored.filePath);
	}

	@Test
	public void deleteAndClear() {
		Bookcase a = add("/s/a.txt", "a", "x");
		Bookcase b = add("/s/b.txt", "b", "x");
		add("/s/c.txt", "c", "x");
		dao.saveBookChapterList(a.id, Arrays.asList(new BookChapter()));
		Bookmark m = new Bookmark();
		m.bookId = a.id;
		dao.addBookmark(m);

		assertTrue(dao.delBookcase(a.id));
		assertFalse(dao.delBookcase(a.id));
		assertNull(dao.getBookcaseById(a.id));
		assertTrue(dao.getBookAllChapterList(a.id).isEmpty());
		assertTrue(dao.getBookmarkList(a.id).isEmpty());

		dao.delBookcaseByFilePath(b.filePath);
		assertFalse(dao.bookcaseExists(b.filePath));
		assertEquals(1, dao.getAllBookcase("author").size());

		dao.delAllBookcase();
		assertTrue(dao.getAllBookcase("author").isEmpty());
	}

	@Test
	public void bookmarkAtTheSamePlaceIsNotAddedTwice() {
		Bookmark m = new Bookmark();
		m.bookId = 7;
		m.chapterIndex = 2;
		m.beginPosition = 300;
		m.summary = "开头";
		assertTrue(dao.addBookmark(m));
		Bookmark again = new Bookmark();
		again.bookId = 7;
		again.chapterIndex = 2;
		again.beginPosition = 300;
		assertFalse(dao.addBookmark(again));
		Bookmark other = new Bookmark();
		other.bookId = 7;
		other.chapterIndex = 3;
		other.beginPosition = 300;
		assertTrue(dao.addBookmark(other));

		List<Bookmark> list = dao.getBookmarkList(7);
		assertEquals(2, list.size());
		dao.deleteBookmark(list.get(1));
		list = dao.getBookmarkList(7);
		assertEquals(1, list.size());
		assertEquals(3, list.get(0).chapterIndex);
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

	@Test
	public void readingPositionAndStateArePersisted() {
		Bookcase a = add("/s/a.txt", "a", "x");
		add("/s/b.txt", "b", "x");
		assertEquals(2, dao.getBookcaseByReadState("author", 0).size());

		a.readingBeginPosition = 1234;
		a.readingChapterIndex = 5;
		a.readingProgress = 40;
		dao.persistReadingStatistics(a, new ReadingStatistics());
		Bookcase stored = dao.getBookcaseById(a.id);
		assertEquals(1234, stored.readingBeginPosition);
		assertEquals(5, stored.readingChapterIndex);
		assertEquals(40, stored.readingProgress);
		assertNotNull(stored.lastReadTime);
		assertEquals(Arrays.asList("a"), names(dao.getBookcaseByReadState("author", 1)));

		ReadingStatistics stat = new ReadingStatistics();
		a.readingProgress = 100;
		stat.setAlreadyReadBook(a.id);
		dao.persistReadingStatistics(a, stat);
		assertEquals(Arrays.asList("a"), names(dao.getBookcaseByReadState("author", 2)));
		assertTrue(dao.getBookcaseByReadState("author", 1).isEmpty());
	}
}
