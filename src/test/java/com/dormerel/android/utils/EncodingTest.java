package com.dormerel.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

/** Charset rules beyond the plain GBK and UTF-8 books of MbookReaderActivityTest and the UTF-16LE one of TxtDocumentTest. */
public class EncodingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String TEXT = "第一章 风雨\r\n　　天色渐暗，山路上只有他一个人。Chapter 1";

	private Encoding detect(byte[]... parts) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		for (byte[] p : parts) {
			out.write(p);
		}
		out.close();
		return Encoding.detect(f);
	}

	@Test
	public void detectsByteOrderMarksUtf16CutCharactersAndAscii() throws Exception {
		assertEquals(Encoding.UTF8, detect(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }, TEXT.getBytes("UTF-8")));
		assertEquals(Encoding.UTF16BE, detect(TEXT.getBytes("UTF-16BE")));
		// A UTF-8 character cut by the end of the 8 KB sample still counts as UTF-8.
		StringBuilder sb = new StringBuilder("a");
		while (sb.length() < 5000) {
			sb.append("天");
		}
		assertEquals(Encoding.UTF8, detect(sb.toString().getBytes("UTF-8")));
		// Plain ASCII reads the same in both; GBK is taken.
		assertEquals(Encoding.GBK, detect("Chapter 1\r\n".getBytes("UTF-8")));
	}
}
