/*
 * Records reading and purchase events in a local SQLite database and reads them back as daily or
 * monthly aggregates. The static record methods each open their own History, insert one row and
 * close it again, so callers need no instance. recordRead writes the read table at most once per
 * book and chapter pair, while the order-style methods all go through record into the history
 * table. The instance query and cleanup methods work on the db field, so open() must run before
 * them and close() after them, and the caller closes any returned cursor. Rows carry
 * epoch-millisecond times, which every query window and cleanup cutoff compares against.
 */
package com.welrivio.sdk.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welrivio.sdk.util.ByteUtil;

import java.util.Calendar;
import java.util.Date;

public class History {
    /**
     * Column names shared by both tables and by the schema in HistorySQLiteOpenHelper; renaming
     * one here changes the created columns and every query at once.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_BID = "bid";
    public static final String KEY_BOOK_NAME = "book_name";
    public static final String KEY_CID = "cid";
    public static final String KEY_CHAPTER_NAME = "chapter_name";
    public static final String KEY_NAME = "name";
    public static final String KEY_VERSION = "version";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NET_TYPE = "net_type";
    public static final String KEY_ORDER_COUNT = "order_count";
    public static final String KEY_DOWNLOAD_BATCH_ORDER = "download_batch_order";
    public static final String KEY_MONTHLY_ORDER = "monthly_order";
    public static final String KEY_MONTHLY_CANCEL = "monthly_cancel";
    public static final String KEY_TIME = "time";
    public static final String KEY_UPLOADED = "uploaded";

    public static final String DATABASE_TABLE_HISTORY = "history";
    public static final String DATABASE_TABLE_READ = "read";

    /**
     * Both are set by open() and are null before it; each open() builds a fresh helper, so every
     * instance method and close() depend on open() having run.
     */
    private HistorySQLiteOpenHelper dbHelper;
    private SQLiteDatabase db;

    private Context context;

    public History(Context context) {
        this.context = context;
    }

    /**
     * Stores one read event per distinct bid and cid pair: if a row with the same pair already
     * exists, nothing is written and the earlier time is kept. Null arguments are matched and
     * stored as empty strings, so a null cid deduplicates against earlier null cids.
     */
    public static void recordRead(Context context, String bid, String bookName, String cid, String chapterName) {
        History history = new History(context);
        history.open();
        // The finally block closes the database both on the early return and after the insert.
        try {
        String[] columns = new String[] {KEY_ROWID};
        String selection = KEY_BID + "=? and " + KEY_CID + "=?";
        String[] selectionArgs = new String[] {bid == null ? "" : bid, cid == null ? "" : cid};
        Cursor cursor = history.db.query(DATABASE_TABLE_READ, columns, selection, selectionArgs, null, null, null);
        if(cursor.getCount() > 0) {
            cursor.close();
            return;
        }
        cursor.close();

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BID, bid == null ? "" : bid);
        initialValues.put(KEY_BOOK_NAME, bookName == null ? "" : bookName);
        initialValues.put(KEY_CID, cid == null ? "" : cid);
        initialValues.put(KEY_CHAPTER_NAME, chapterName == null ? "" : chapterName);
        initialValues.put(KEY_TIME, new Date().getTime());
        // New reads start as not uploaded; deleteRead later sets this flag to 1, and
        // statisticsRead counts only rows still at 0.
        initialValues.put(KEY_UPLOADED, 0);
        history.db.insert(DATABASE_TABLE_READ, null, initialValues);
        } finally {
            history.close();
        }
    }

    public static void recordOrder(Context context, String bid, String name, int order) {
        record(context, bid, name, order, 0, 0, 0);
    }

    public static void recordDownloadBatch(Context context, String bid, String name, int download_batch_order) {
        // The same count goes into both order_count and download_batch_order, so sumOrder in
        // fetchAll and statisticsOrder includes batch downloads as well.
        record(context, bid, name, download_batch_order, download_batch_order, 0, 0);
    }

    public static void recordMonthlyOrder(Context context, String name) {
        // Monthly events have no book, so bid is stored empty, and each event adds exactly 1 to
        // monthly_order here or to monthly_cancel in recordMonthlyCancel.
        record(context, null, name, 0, 0, 1, 0);
    }

    public static void recordMonthlyCancel(Context context, String name) {
        record(context, null, name, 0, 0, 0, 1);
    }

    /**
     * Builds one history row from the counters plus client version, user name and network type,
     * then opens its own database, inserts the row and closes it.
     */
    private static void record(Context context, String bid, String name, int order, int download_batch_order, int monthly_order, int monthly_cancel) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BID, bid == null ? "" : bid);
        initialValues.put(KEY_NAME, name == null ? "" : name);
        initialValues.put(KEY_VERSION, ByteUtil.getClientVersion(context));
        SharedPreferences prefs = context.getSharedPreferences("iqiyoo_demo", Context.MODE_PRIVATE);
        // Prefers the stored login phone number; a missing or empty value falls back to
        // ByteUtil.getPhoneNumber, and a null from that is stored as an empty string because the
        // column is not null.
        String phoneNumber = prefs.getString("LOGIN_PHONE_NUMBER", null);
        if (phoneNumber == null || phoneNumber.length() == 0) {
            phoneNumber = ByteUtil.getPhoneNumber(context);
        }
        initialValues.put(KEY_USERNAME, phoneNumber == null ? "" : phoneNumber);
        // The login password is not kept here; the column stays, empty.
        initialValues.put(KEY_PASSWORD, "");
        initialValues.put(KEY_NET_TYPE, ByteUtil.getAPNType(context));
        initialValues.put(KEY_ORDER_COUNT, order);
        initialValues.put(KEY_DOWNLOAD_BATCH_ORDER, download_batch_order);
        initialValues.put(KEY_MONTHLY_ORDER, monthly_order);
        initialValues.put(KEY_MONTHLY_CANCEL, monthly_cancel);
        initialValues.put(KEY_TIME, new Date().getTime());
        History history = new History(context);
        history.open();
        history.db.insert(DATABASE_TABLE_HISTORY, null, initialValues);
        history.close();
    }

    /**
     * Opens the database for writing, and HistorySQLiteOpenHelper creates or upgrades the schema
     * as needed; it returns this so calls can chain.
     */
    public History open() throws SQLException {
        dbHelper = new HistorySQLiteOpenHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        db.close();
        dbHelper.close();
    }

    /**
     * Removes history rows strictly older than time and reports whether at least one row was
     * deleted.
     */
    public boolean delete(long time) {
        return db.delete(DATABASE_TABLE_HISTORY, KEY_TIME + "<" + time, null) > 0;
    }

    /**
     * Cleans up the read table in two steps around an upload time. Rows more than 31 days before
     * it are deleted, and all remaining rows before it are marked uploaded so statisticsRead skips
     * them.
     */
    public boolean deleteRead(long uploadedTime) {
        // 31 days in milliseconds is 3600 * 24 * 31 * 1000 = 2,678,400,000, which is beyond int
        // range; that is why the first factor is a long literal.
        Date date = new Date(uploadedTime - 3600l * 24 * 31 * 1000);
        db.delete(DATABASE_TABLE_READ, KEY_TIME + "<" + date.getTime(), null);
        ContentValues args = new ContentValues();
        args.put(KEY_UPLOADED, 1);
        db.update(DATABASE_TABLE_READ, args, KEY_TIME + "<" + uploadedTime, null);
        return true;
    }

    /**
     * Returns one row per distinct combination of bid, name, version, username, password and net
     * type for events in the window from time up to time + 86,400,000, with the four counters
     * summed. For example, a batch download recorded with count 3 adds 3 to both sumOrder and
     * sumDownloadBatchOrder.
     */
    public Cursor fetchAll(long time) {
        String[] columns = new String[] {
            KEY_BID,
            KEY_NAME,
            KEY_VERSION,
            KEY_USERNAME,
            KEY_PASSWORD,
            KEY_NET_TYPE,
            "sum(" + KEY_ORDER_COUNT + ") as sumOrder",
            "sum(" + KEY_DOWNLOAD_BATCH_ORDER + ") as sumDownloadBatchOrder",
            "sum(" + KEY_MONTHLY_ORDER + ") as sumMonthlyOrder",
            "sum(" + KEY_MONTHLY_CANCEL + ") as sumMonthlyCancel"};
        String groupBy = KEY_BID + "," + KEY_NAME + "," + KEY_VERSION + "," + KEY_USERNAME + "," + KEY_PASSWORD + "," + KEY_NET_TYPE;
        String selection = KEY_TIME + ">=? and " + KEY_TIME + "<?";
        String[] selectionArgs = new String[] {String.valueOf(time), String.valueOf(time + 3600l * 24 * 1000)};
        return db.query(DATABASE_TABLE_HISTORY, columns, selection, selectionArgs, groupBy, null, null);
    }

    /**
     * Counts read rows for bid whose time lies between current and next; a null bid returns 0
     * without opening the database.
     */
    public static int fetchReadCountThisMonth(Context context, String bid) {
        if(bid == null) {
            return 0;
        }
        History history = new History(context);
        history.open();
        String[] columns = new String[] {"count(*) as countRead"};
        int countRead = 0;
        String selection = KEY_BID + "=? and " + KEY_TIME + ">=? and " + KEY_TIME + "<?";
        Calendar cal = Calendar.getInstance();
        cal.set(5, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // current and next come from the same Calendar one month apart, so the window spans one
        // calendar month from the computed start.
        long current = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long next = cal.getTimeInMillis();
        String[] selectionArgs = new String[] {bid, String.valueOf(current), String.valueOf(next)};
        Cursor cursor = history.db.query(DATABASE_TABLE_READ, columns, selection, selectionArgs, null, null, null);
        if(cursor.moveToNext()) {
            countRead = cursor.getInt(cursor.getColumnIndex("countRead"));
        }
        cursor.close();
        history.close();
        return countRead;
    }

    /**
     * Per-book read counts for rows not yet uploaded in the day starting at time. book_name is not
     * aggregated, so each group reports the name from one of its rows.
     */
    public Cursor statisticsRead(long time) {
        String[] columns = new String[] {
                KEY_BID,
                KEY_BOOK_NAME,
                "count(*) as countRead"};
        String groupBy = KEY_BID;
        String selection = KEY_TIME + ">=? and " + KEY_TIME + "<? and " + KEY_UPLOADED + "=0";
        // 86400 * 1000 = 86,400,000 ms is one day and fits in an int, so this window is the same
        // as the one in fetchAll.
        String[] selectionArgs = new String[] {String.valueOf(time), String.valueOf(time + 86400 * 1000)};
        return db.query(DATABASE_TABLE_READ, columns, selection, selectionArgs, groupBy, null, null);
    }

    /**
     * Sums order_count per bid over the same one-day window; all rows with an empty bid, such as
     * monthly events, fall into a single group.
     */
    public Cursor statisticsOrder(long time) {
        String[] columns = new String[] {
                KEY_BID,
                KEY_NAME,
                "sum(" + KEY_ORDER_COUNT + ") as sumOrder"};
        String groupBy = KEY_BID;
        String selection = KEY_TIME + ">=? and " + KEY_TIME + "<?";
        String[] selectionArgs = new String[] {String.valueOf(time), String.valueOf(time + 86400 * 1000)};
        return db.query(DATABASE_TABLE_HISTORY, columns, selection, selectionArgs, groupBy, null, null);
    }

}
