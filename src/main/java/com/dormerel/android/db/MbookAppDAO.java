package com.dormerel.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.BookSort;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.pojo.Bookmark;
import com.dormerel.android.pojo.ReadingStatistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 本地数据库：书架、分类、章节、书签、收藏文件夹和阅读进度。单例，由 init 打开。
 * 返回的列表不为null，可以修改。
 */
public class MbookAppDAO extends SQLiteOpenHelper {
	private static final String DB_NAME = "mbook_reader.db";
	private static final int DB_VERSION = 1;

	/** 阅读状态：未读、在读、已读 */
	public static final int READ_STATE_NOT = 0, READ_STATE_NOW = 1, READ_STATE_GOT = 2;

	private static MbookAppDAO mInstance;

	public static synchronized void init(Context context) {
		if (mInstance != null) {
			mInstance.close();
		}
		mInstance = new MbookAppDAO(context.getApplicationContext());
	}

	public static MbookAppDAO getInstance() {
		return mInstance;
	}

	private MbookAppDAO(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bookcase (id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT, book_no INTEGER DEFAULT 0,"
				+ " book_name TEXT, author TEXT, source_flag INTEGER DEFAULT 0, sort INTEGER DEFAULT 0,"
				+ " read_state INTEGER DEFAULT 0, reading_progress INTEGER DEFAULT 0, reading_begin_position INTEGER DEFAULT 0,"
				+ " reading_chapter_index INTEGER DEFAULT 0, create_time INTEGER, last_read_time TEXT)");
		db.execSQL("CREATE TABLE book_sort (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
		db.execSQL("CREATE TABLE book_chapter (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, chapter_index INTEGER,"
				+ " title TEXT, begin_position INTEGER, chapter_id INTEGER, sequence_no INTEGER)");
		db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, summary TEXT, percentage REAL,"
				+ " begin_position INTEGER, chapter_index INTEGER, create_time INTEGER)");
		db.execSQL("CREATE TABLE favorite_folder (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---------------------------------------------------------------- 查询

	private static final DBFetcher<Bookcase> BOOKCASE_FETCHER = new DBFetcher<Bookcase>() {
		@Override
		public Bookcase fetch(Cursor c) {
			Bookcase b = new Bookcase();
			b.id = c.getInt(c.getColumnIndexOrThrow("id"));
			b.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
			b.bookNo = c.getInt(c.getColumnIndexOrThrow("book_no"));
			b.bookName = c.getString(c.getColumnIndexOrThrow("book_name"));
			b.author = c.getString(c.getColumnIndexOrThrow("author"));
			b.sourceFlag = c.getInt(c.getColumnIndexOrThrow("source_flag"));
			b.sort = c.getInt(c.getColumnIndexOrThrow("sort"));
			b.readingProgress = c.getInt(c.getColumnIndexOrThrow("reading_progress"));
			b.readingBeginPosition = c.getLong(c.getColumnIndexOrThrow("reading_begin_position"));
			b.readingChapterIndex = c.getInt(c.getColumnIndexOrThrow("reading_chapter_index"));
			b.lastReadTime = c.getString(c.getColumnIndexOrThrow("last_read_time"));
			return b;
		}
	};

	private static final DBFetcher<BookSort> SORT_FETCHER = new DBFetcher<BookSort>() {
		@Override
		public BookSort fetch(Cursor c) {
			BookSort s = new BookSort();
			s.id = c.getInt(0);
			s.name = c.getString(1);
			return s;
		}
	};

	private static final DBFetcher<BookChapter> CHAPTER_FETCHER = new DBFetcher<BookChapter>() {
		@Override
		public BookChapter fetch(Cursor c) {
			BookChapter ch = new BookChapter(c.getLong(0), c.getInt(1), c.getString(2));
			ch.beginPosition = c.getLong(3);
			return ch;
		}
	};

	private static final DBFetcher<Bookmark> BOOKMARK_FETCHER = new DBFetcher<Bookmark>() {
		@Override
		public Bookmark fetch(Cursor c) {
			Bookmark m = new Bookmark();
			m.id = c.getInt(0);
			m.bookId = c.getInt(1);
			m.summary = c.getString(2);
			m.percentage = c.getFloat(3);
			m.beginPosition = c.getLong(4);
			m.chapterIndex = c.getInt(5);
			m.createTime = c.getLong(6);
			return m;
		}
	};

	private static final DBFetcher<String> STRING_FETCHER = new DBFetcher<String>() {
		@Override
		public String fetch(Cursor c) {
			return c.getString(0);
		}
	};

	/**
	 * 书架排序的 ORDER BY 子句。排序方式只能是 author、book_name、create_time、last_read_time 四列之一，
	 * 其他值按 create_time；时间列新的在前，名称列升序。
	 */
	private static final DBOperator<String> ORDER_BY = new DBOperator<String>() {
		@Override
		public String gen(String sequenceMode) {
			if ("author".equals(sequenceMode) || "book_name".equals(sequenceMode)) {
				return " ORDER BY " + sequenceMode + " ASC, id DESC";
			} else if ("last_read_time".equals(sequenceMode)) {
				return " ORDER BY last_read_time DESC, id DESC";
			}
			return " ORDER BY create_time DESC, id DESC";
		}
	};

	private <T> List<T> query(DBFetcher<T> fetcher, String sql, String... args) {
		List<T> list = new ArrayList<T>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				list.add(fetcher.fetch(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static String str(long v) {
		return String.valueOf(v);
	}

	// ---------------------------------------------------------------- 书架

	public List<Bookcase> getAllBookcase(String sequenceMode) {
		return query(BOOKCASE_FETCHER, "SELECT * FROM bookcase" + ORDER_BY.gen(sequenceMode));
	}

	/** 书名含有关键字的书 */
	public List<Bookcase> getBookcaseByBookName(String sequenceMode, String key) {
		return query(BOOKCASE_FETCHER, "SELECT * FROM bookcase WHERE instr(book_name, ?) > 0" + ORDER_BY.gen(sequenceMode),
				key == null ? "" : key);
	}

	/** 按阅读状态：0 未读，1 在读，2 已读 */
	public List<Bookcase> getBookcaseByReadState(String sequenceMode, int readState) {
		return query(BOOKCASE_FETCHER, "SELECT * FROM bookcase WHERE read_state = ?" + ORDER_BY.gen(sequenceMode), str(readState));
	}

	/** 按分类，0 为未分类 */
	public List<Bookcase> getBookcaseBySort(int sortId, String sequenceMode) {
		return query(BOOKCASE_FETCHER, "SELECT * FROM bookcase WHERE sort = ?" + ORDER_BY.gen(sequenceMode), str(sortId));
	}

	public Bookcase getBookcaseById(int id) {
		List<Bookcase> list = query(BOOKCASE_FETCHER, "SELECT * FROM bookcase WHERE id = ?", str(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public Bookcase getBookcaseByPath(String path) {
		List<Bookcase> list = query(BOOKCASE_FETCHER, "SELECT * FROM bookcase WHERE file_path = ?", path);
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean bookcaseExists(String path) {
		return getBookcaseByPath(path) != null;
	}

	/**
	 * 加入书架，记下加入时间，并把新id写回 bookcase.id。
	 */
	public int addBookcase(Bookcase bookcase) {
		ContentValues cv = new ContentValues();
		cv.put("file_path", bookcase.filePath);
		cv.put("book_no", bookcase.bookNo);
		cv.put("book_name", bookcase.bookName);
		cv.put("author", bookcase.author);
		cv.put("source_flag", bookcase.sourceFlag);
		cv.put("sort", bookcase.sort);
		cv.put("create_time", System.currentTimeMillis());
		bookcase.id = (int) getWritableDatabase().insert("bookcase", null, cv);
		return bookcase.id;
	}

	/** 只改书名，文件路径不变 */
	public void renameBookcase(Bookcase bookcase) {
		ContentValues cv = new ContentValues();
		cv.put("book_name", bookcase.bookName);
		getWritableDatabase().update("bookcase", cv, "id = ?", new String[] { str(bookcase.id) });
	}

	/** 把书放进分类，0 为未分类 */
	public void setBookcaseSort(int bookcaseId, int sortId) {
		ContentValues cv = new ContentValues();
		cv.put("sort", sortId);
		getWritableDatabase().update("bookcase", cv, "id = ?", new String[] { str(bookcaseId) });
	}

	/** 删除书籍及其章节和书签，删除了返回true */
	public boolean delBookcase(int id) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[] { str(id) };
		db.delete("book_chapter", "book_id = ?", args);
		db.delete("bookmark", "book_id = ?", args);
		return db.delete("bookcase", "id = ?", args) > 0;
	}

	public void delBookcaseByFilePath(String path) {
		Bookcase bookcase = getBookcaseByPath(path);
		while (bookcase != null && delBookcase(bookcase.id)) {
			bookcase = getBookcaseByPath(path);
		}
	}

	public void delAllBookcase() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("book_chapter", null, null);
		db.delete("bookmark", null, null);
		db.delete("bookcase", null, null);
	}

	/**
	 * 保存阅读位置、进度和最近阅读时间；统计里标为读完的书为已读，其他为在读。
	 */
	public void persistReadingStatistics(Bookcase bookcase, ReadingStatistics stat) {
		bookcase.lastReadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		ContentValues cv = new ContentValues();
		cv.put("reading_begin_position", bookcase.readingBeginPosition);
		cv.put("reading_chapter_index", bookcase.readingChapterIndex);
		cv.put("reading_progress", bookcase.readingProgress);
		cv.put("last_read_time", bookcase.lastReadTime);
		cv.put("read_state", stat != null && stat.isAlreadyRead(bookcase.id) ? READ_STATE_GOT : READ_STATE_NOW);
		getWritableDatabase().update("bookcase", cv, "id = ?", new String[] { str(bookcase.id) });
	}

	// ---------------------------------------------------------------- 分类

	public List<BookSort> getAllBookSort() {
		return query(SORT_FETCHER, "SELECT id, name FROM book_sort ORDER BY id");
	}

	/** 名称重复时返回false */
	public boolean addBookSort(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		return getWritableDatabase().insertWithOnConflict("book_sort", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/** 删除分类，其中的书回到未分类 */
	public void delBookSortById(int id) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("sort", 0);
		db.update("bookcase", cv, "sort = ?", new String[] { str(id) });
		db.delete("book_sort", "id = ?", new String[] { str(id) });
	}

	// ---------------------------------------------------------------- 章节

	/** 书的章节，按章节序号 */
	public List<BookChapter> getBookAllChapterList(int bookId) {
		return query(CHAPTER_FETCHER, "SELECT chapter_id, sequence_no, title, begin_position FROM book_chapter"
				+ " WHERE book_id = ? ORDER BY chapter_index", str(bookId));
	}

	/** 替换书的章节列表 */
	public void saveBookChapterList(int bookId, List<BookChapter> chapters) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("book_chapter", "book_id = ?", new String[] { str(bookId) });
			for (int i = 0; i < chapters.size(); i++) {
				BookChapter ch = chapters.get(i);
				ContentValues cv = new ContentValues();
				cv.put("book_id", bookId);
				cv.put("chapter_index", i);
				cv.put("title", ch.title);
				cv.put("begin_position", ch.beginPosition);
				cv.put("chapter_id", ch.chapterId);
				cv.put("sequence_no", ch.unicomSequenceNo);
				db.insert("book_chapter", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---------------------------------------------------------------- 书签

	/** 书的书签，新的在前 */
	public List<Bookmark> getBookmarkList(int bookId) {
		return query(BOOKMARK_FETCHER, "SELECT id, book_id, summary, percentage, begin_position, chapter_index, create_time"
				+ " FROM bookmark WHERE book_id = ? ORDER BY create_time DESC, id DESC", str(bookId));
	}

	public boolean bookmarkExists(int bookId, int chapterIndex, long beginPosition) {
		return !query(STRING_FETCHER, "SELECT id FROM bookmark WHERE book_id = ? AND chapter_index = ? AND begin_position = ?",
				str(bookId), str(chapterIndex), str(beginPosition)).isEmpty();
	}

	/**
	 * 添加书签，同一位置已有书签时不添加并返回false。没有设置时间时记下当前时间。
	 */
	public boolean addBookmark(Bookmark bookmark) {
		if (bookmarkExists(bookmark.bookId, bookmark.chapterIndex, bookmark.beginPosition)) {
			return false;
		}
		if (bookmark.createTime == 0) {
			bookmark.createTime = System.currentTimeMillis();
		}
		ContentValues cv = new ContentValues();
		cv.put("book_id", bookmark.bookId);
		cv.put("summary", bookmark.summary);
		cv.put("percentage", bookmark.percentage);
		cv.put("begin_position", bookmark.beginPosition);
		cv.put("chapter_index", bookmark.chapterIndex);
		cv.put("create_time", bookmark.createTime);
		bookmark.id = (int) getWritableDatabase().insert("bookmark", null, cv);
		return true;
	}

	public void deleteBookmark(Bookmark bookmark) {
		getWritableDatabase().delete("bookmark", "id = ?", new String[] { str(bookmark.id) });
	}

	// ---------------------------------------------------------------- 收藏文件夹

	public boolean checkingFavoriteFolder(String path) {
		return !query(STRING_FETCHER, "SELECT path FROM favorite_folder WHERE path = ?", path).isEmpty();
	}

	/** 已收藏时返回false */
	public boolean addFavoriteFolder(String path) {
		ContentValues cv = new ContentValues();
		cv.put("path", path);
		return getWritableDatabase().insertWithOnConflict("favorite_folder", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	public void delFavoriteFolder(String path) {
		getWritableDatabase().delete("favorite_folder", "path = ?", new String[] { path });
	}

	public List<String> getAllFavoriteFolder() {
		return query(STRING_FETCHER, "SELECT path FROM favorite_folder ORDER BY id");
	}
}
