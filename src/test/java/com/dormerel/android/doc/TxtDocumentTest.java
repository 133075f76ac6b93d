package com.dormerel.android.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TxtDocumentTest {

	@Before
	public void setUp() {
		MbookAppDAO.init(RuntimeEnvironment.getApplication());
	}

	private static Bookcase book(String name, byte[] content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		Bookcase book = new Bookcase(file.getPath(), 0, name, "佚名", 0);
		MbookAppDAO.getInstance().addBookcase(book);
		return book;
	}

	@Test
	public void chaptersByTitlesWithByteOffsetsInUtf16() throws Exception {
		byte[] text = "开篇闲话\n第一章 甲\n正文一\n第二章 乙\n正文二\n".getBytes("UTF-16LE");
		byte[] content = new byte[text.length + 2];
		content[0] = (byte) 0xff;
		content[1] = (byte) 0xfe;
		System.arraycopy(text, 0, content, 2, text.length);
		Bookcase book = book("u16.txt", content);
		TxtDocument doc = new TxtDocument(book, 0, 0);

		List<BookChapter> stored = MbookAppDAO.getInstance().getBookAllChapterList(book.id);
		assertEquals(3, stored.size());
		assertEquals("u16.txt", stored.get(0).title);
		assertEquals("第一章 甲", stored.get(1).title);
		assertArrayEquals(new long[] { 2, 12, 32 },
				new long[] { stored.get(0).beginPosition, stored.get(1).beginPosition, stored.get(2).beginPosition });
		assertEquals("第二章 乙\n正文二\n", doc.getChapterContent(2));
		assertEquals(12 + 2 * 7, doc.getBeginPosition(1, 7));
		assertEquals(7, doc.getCharOffset(1, 12 + 2 * 7));
		assertEquals(2, doc.getChapterIndex(34, 0));
		assertArrayEquals(new int[] { 2, 0 }, doc.locate(33f / content.length));
	}

	@Test
	public void textWithoutTitlesIsCutIntoPartsAtLineEnds() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			sb.append("没有章节标题的一行文字").append(i).append('\n');
		}
		Bookcase book = book("plain.txt", sb.toString().getBytes("GBK"));
		List<BookChapter> chapters = new TxtDocument(book, 0, 0).getChapterList();
		assertTrue(chapters.size() > 2);
		assertEquals("plain.txt(2)", chapters.get(1).title);
		assertEquals(MbookAppDAO.getInstance().getBookAllChapterList(book.id).size(), chapters.size());
		TxtDocument doc = new TxtDocument(book, 0, 0);
		for (int i = 0; i < chapters.size(); i++) {
			assertTrue(doc.getChapterContent(i).startsWith("没有章节标题的一行文字"));
		}
	}
}
