package com.dormerel.android.utils;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalFileSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String path) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	@Test
	public void countsSubfoldersAndBooksPerFolder() throws Exception {
		file("lib/a.TXT");
		file("lib/b.epub");
		file("lib/notes.doc");
		file("lib/sub/c.mbk");
		file("lib/sub2/deep/d.txt");
		file("lib/.hidden/e.txt");
		for (int i = 0; i < 250; i++) {
			file("big/" + i + ".txt");
		}
		File single = file("single.txt");

		LocalFileSearch.howManySubfile(Arrays.asList(new File(tmp.getRoot(), "lib"), new File(tmp.getRoot(), "big"), single));
		assertArrayEquals(new int[] { 2, 0, 0 }, LocalFileSearch.getHowManyDirectorys());
		assertArrayEquals(new int[] { 4, 200, 0 }, LocalFileSearch.getHowManyBooks());
	}

}
