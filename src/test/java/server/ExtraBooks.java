package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Test data: books that a paging test adds to the replacement server's catalogue (enough for more
 * than one page) and takes out again afterwards.
 */
public class ExtraBooks {
	/** Adds n books of third-level class cls named name1..nameN, by the given author; odd ones finished. */
	public static List<String> add(String cls, String name, String author, int n) {
		List<String> bids = new ArrayList<String>();
		for (int i = 1; i <= n; i++) {
			Catalog.Book b = new Catalog.Book();
			b.bid = "9" + cls + String.format("%02d", i);
			b.name = name + i;
			b.author = author;
			for (Catalog.Cls c : Catalog.classes)
				if (c.id.equals(cls)) b.cls = c;
			b.status = i % 2;
			b.words = 10000 * i;
			b.clicks = 1000 - i;
			b.updated = i % 2 == 1 ? "" : "2026-12-01"; // finished ones: no update time, one chapter
			if (i % 2 == 1) {
				Catalog.Chapter c = new Catalog.Chapter();
				c.book = b;
				b.chapters.add(c);
			}
			b.keywords = new String[] { name };
			b.brief = name + i + "的简介";
			Catalog.books.put(b.bid, b);
			bids.add(b.bid);
		}
		return bids;
	}

	public static void remove(List<String> bids) {
		for (String bid : bids)
			Catalog.books.remove(bid);
	}
}
