/*
 * Declares the bookshelf operations a host supplies: counting and listing books, membership
 * checks, adding books with cover and chapter counts, update info and saving.
 */
package com.welrivio.sdk.interf;

import android.graphics.Bitmap;
import android.util.Pair;

public interface OnBookshelf {
    public int getShelfBookCount();
    public Pair<String, String> getBookInfo(int row);
    public boolean contains(String bid);
    public boolean add(String bid, String bname, Bitmap cover, boolean update, int chapTotal, int chapLast);
    public String getReadingBook();
    public void setUpdteInfo(String bid, int chapTotal, int inc);
    public boolean save();
}
