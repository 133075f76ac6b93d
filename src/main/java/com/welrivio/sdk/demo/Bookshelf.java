/*
 * Keeps the in-memory list of shelf books, newest additions first, and persists it to
 * bookshelf.json under the configured root directory. It also tracks the list index of the book
 * being read. load appends the file's entries to the list, and save rewrites the whole file from
 * the list. Cover bitmaps are not stored in the JSON; loadCover reads them lazily from each book's
 * own directory. remove deletes a book's directory and cover files, then drops the item from the
 * list. setUpdteInfo records update counts and broadcasts a shelf refresh.
 */
package com.welrivio.sdk.demo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.welrivio.sdk.Iqiyoo;
import com.welrivio.sdk.interf.OnBookshelf;
import com.welrivio.sdk.util.Configure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookshelf implements OnBookshelf {
    private List<BookshelfItem> list = new ArrayList<BookshelfItem>();
    /**
     * A plain position in the list: add, remove and moveToHead shift items without adjusting it,
     * so callers must reset it after changing the list.
     */
    private int mReadingBookIndex;
    private static String BOOKSHELF_FILE = "bookshelf.json";
    private static Bookshelf _instance = null;

    public static Bookshelf instance() {
        if (_instance == null) {
            _instance = new Bookshelf();
        }
        return _instance;
    }

    private Bookshelf() {

    }

    /**
     * Clears the shared reference only; the next instance() starts with an empty list until load
     * is called.
     */
    public void destroy() {
        _instance = null;
    }

    /**
     * Reads rootdir/<bid>/cover.iqi only when no cover is set yet. Returns false only when that
     * file is missing. An existing file that fails to decode leaves cover null but still returns
     * true.
     */
    public static boolean loadCover(BookshelfItem item) {
        boolean loaded = true;
        if (item.cover == null) {
            String dir = Configure.getRootdir()
                    + File.separator + item.bid
                    + File.separator + "cover.iqi";
            File file = new File(dir);
            if (file.exists()) {
                item.cover = BitmapFactory.decodeFile(dir);
            } else {
                item.cover = null;
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * Non-static, so each item needs an enclosing Bookshelf instance. rect and checked are not
     * written by save and reset on every load.
     */
    public class BookshelfItem {
        public String bid;
        public String name;
        public Bitmap cover;
        public Rect rect;
        public boolean updated;
        public int updateCount;
        public int status;
        public boolean checked = false;

        public BookshelfItem(String bid, String name, Bitmap cover, boolean updated, int count, int status) {
            this.bid = bid;
            this.name = name;
            this.cover = cover;
            this.updated = updated;
            updateCount = count;
            this.status = status;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public Bitmap getCover() {
            return cover;
        }
    }

    /**
     * Appends to the list without clearing it, so a second call duplicates every entry. A missing
     * file returns false.
     */
    public boolean load() {
        String filename = Configure.getRootdir() + File.separator + BOOKSHELF_FILE;
        String result = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(filename));
            String s;
            while ((s = in.readLine()) != null) {
                result += s + "\n";
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        boolean loaded = false;
        if (TextUtils.isEmpty(result)) {
            loaded = false;
        } else {
            try {
                // A malformed entry partway through keeps the items already added but returns
                // false. A missing "updated" reads as false.
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // status defaults to 1 (finished)
                    BookshelfItem item = new BookshelfItem(jsonObject.optString("bid"),
                            jsonObject.optString("name"),
                            null,
                            jsonObject.optBoolean("updated"),
                            jsonObject.optInt("updateCount", 0),
                            jsonObject.optInt("status", 1));
                    list.add(item);
                }
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * True only when a book with this bid is on the shelf with status 0; an unknown bid gives
     * false.
     */
    public boolean isSerial(String bid) {
        for (int i = 0; i < list.size(); i++) {
            BookshelfItem item = list.get(i);
            // status 0 means the book is still being serialized
            if (item.bid.equals(bid) && (item.status == 0)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getShelfBookCount() {
        return list.size();
    }

    /**
     * Every item with a matching bid is updated. Each match with count above 0 sends one
     * "refresh_book_shelf" broadcast, for example count 3 sends it, while count 0 updates
     * silently.
     */
    @Override
    public void setUpdteInfo(String bid, int count, int status) {
        Context context = Iqiyoo.getContext();
        Intent intent = new Intent();
        intent.setAction("refresh_book_shelf");

        for (int i = 0; i < list.size(); i++) {
            BookshelfItem item = list.get(i);
            if (bid.equals(item.bid)) {
                item.updateCount = count;
                item.status = status;
                if (count > 0) {
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    public void setReadingBook(int readingBook) {
        this.mReadingBookIndex = readingBook;
    }

    public int getReadingBookIndex() {
        return mReadingBookIndex;
    }

    /**
     * Rewrites the file from scratch. An empty list leaves jsonString empty, so the file is
     * emptied and the next load returns false.
     */
    @Override
    public boolean save() {
        boolean saved = false;
        String dir = Configure.getRootdir();
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        String jsonString = "";
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                BookshelfItem item = list.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bid", item.bid);
                jsonObject.put("name", item.name);
                jsonObject.put("updated", item.updated);
                jsonObject.put("updateCount", item.updateCount);
                jsonObject.put("status", item.status);
                jsonArray.put(jsonObject);
                jsonString = jsonArray.toString();
            }
            if (jsonString == null) {
                return saved;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return saved;
        }
        String filename = dir + File.separator + BOOKSHELF_FILE;

        OutputStream os;
        try {
            os = new FileOutputStream(filename);
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(jsonString);
            osw.close();
            os.close();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    @Override
    public Pair<String, String> getBookInfo(int index) {
        return new Pair<String, String>(list.get(index).name, list.get(index).bid);
    }

    @Override
    public boolean add(String bid, String name, Bitmap cover, boolean updated, int count, int status) {
        boolean added = false;
        if (!contains(bid)) {
            BookshelfItem item = new BookshelfItem(bid, name, cover, updated, count, status);
            list.add(0, item);
            added = true;
        }
        return added;
    }

    @Override
    public String getReadingBook() {
        // Null when the stored index is past the end of the list.
        return (list != null && mReadingBookIndex < list.size()) ? list.get(mReadingBookIndex).bid : null;
    }

    /**
     * Deletes, recursively, any directory in the root named exactly the bid. In the "covers"
     * entry, it deletes every file whose name contains the bid anywhere: bid "12" also matches a
     * name containing "123".
     */
    public void remove(BookshelfItem item) {
        File file = new File(Configure.getRootdir());
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory() && files[i].getName().equals(item.bid)) {
                    deleteFile(files[i]);
                } else if (files[i].getName().equals("covers")) {
                    File[] covers = files[i].listFiles();
                    for (File cover : covers) {
                        if (cover.getName().contains(item.bid)) {
                            cover.delete();
                        }
                    }
                }
            }
        }
        // Runs even when disk deletion failed. Matching uses the item object itself, since
        // BookshelfItem does not override equals.
        list.remove(item);
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false and leaving the rest of
     * the tree, including this directory, in place.
     */
    private static boolean deleteFile(File file) {
        boolean ret = false;
        File[] files = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                ret = deleteFile(f);
            } else {
                ret = f.delete();
            }
            if (!ret) {
                return ret;
            }
        }
        ret = file.delete();
        return ret;
    }

    public int size() {
        return list.size();
    }

    public BookshelfItem getItem(int index) {
        return list.get(index);
    }

    /**
     * Returns the item just after the one with this bid. Null when that book is last or not on the
     * shelf, since the scan then exhausts the iterator.
     */
    public BookshelfItem getNext(String bid) {
        Iterator<BookshelfItem> ite = list.iterator();
        while (ite.hasNext()) {
            BookshelfItem itemIte = ite.next();
            if (itemIte.bid.equals(bid)) {
                break;
            }
        }
        if (ite.hasNext()) {
            return ite.next();
        }
        return null;
    }

    @Override
    public boolean contains(String bid) {
        Iterator<BookshelfItem> ite = list.iterator();
        while (ite.hasNext()) {
            BookshelfItem itemIte = ite.next();
            if (itemIte.bid.equals(bid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removal matches this exact object. An item not already on the list is still inserted at the
     * head.
     */
    public void moveToHead(BookshelfItem bookItem) {
        list.remove(bookItem);
        list.add(0, bookItem);
    }
}
