/*
 * Keeps a book's bookmarks in root/bid/bookmark.txt, one per line, newest first. One Bookmark acts
 * as the manager: its bid, name and chapterName are copied into each new entry, and its
 * bookmarkList holds the loaded entries. Adding reloads the file into a fresh list, drops the
 * entry for the same chapter, puts the new one first and rewrites the whole file.
 */
package com.welrivio.sdk.data;

import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.DateFormatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Bookmark {
	private static final String BOOK_FILE = "bookmark.txt";
	
	private String cid;
	private String name;
	private int position;
	private Date date;
	private String bid;
	private String chapterName;
	
	public Bookmark(){}
	
	public Bookmark(String name, String cid, int position, Date date, String chapterName, String bid){
		this.bid = bid;
		this.cid = cid;
		this.name = name;
		this.chapterName = chapterName;
		this.position = position;
		this.date = date;
	}
	
	public List<Bookmark> getBookmarks(){
		return bookmarkList;
	}

	public String getBid() {
		return bid;
	}
	
	/**
	 * Acts on the current bookmarkList, so entries must be loaded first; an out-of-range index
	 * throws before the file is rewritten.
	 */
	public void removeBookmark(int index){
		bookmarkList.remove(index);
		writeBookmark();
	}
	
	public String getChapterName() {
		return chapterName;
	}

	public String getCid() {
		return cid;
	}

	public int getPosition() {
		return position;
	}

	public Date getDate() {
		return date;
	}
	
	protected List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
	
	/**
	 * Line format is cid#position#chapterName#bid#date#name, which fromString splits back on "#".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(cid).append("#").append(position).append("#").append(chapterName)
		.append("#").append(bid).append("#").append(DateFormatUtil.format("yyyy-MM-dd kk:mm:ss", date)).append("#")
		.append(name);
		return sb.toString();
	}
	
	public void addBookmark(String name, String cid, int position, Date date, String chapterName, String bid){
		bookmarkList = new ArrayList<Bookmark>();
		this.bid = bid;
		this.cid = cid;
		this.name = name;
		this.chapterName = chapterName;
		this.position = position;
		this.date = date;
		judgeAddBookMark(cid, position);
	}
	
	/**
	 * Uses the bid, name and chapterName already on this object; bid must be set because it also
	 * locates the file.
	 */
	public void addBookmark(String chapterId, int pos){
		bookmarkList = new ArrayList<Bookmark>();
		judgeAddBookMark(chapterId, pos);
	}
	
	/**
	 * Removing the first entry with the same cid moves a re-marked chapter to the front with the
	 * new position and time instead of duplicating it. Example: stored [c3, c1], marking c1 gives
	 * [c1, c3].
	 */
	private void judgeAddBookMark(String chapterId, int pos){
		loadBookmark();
		
		for(int i = 0; i < bookmarkList.size(); i++){
			Bookmark b = bookmarkList.get(i);
			if(null != b.getCid() && b.getCid().equals(chapterId)){
				bookmarkList.remove(b);
				break;
			}
		}
		bookmarkList.add(0, new Bookmark(name, chapterId, pos, new Date(), chapterName, bid));
		
		writeBookmark();
	}
	
	/**
	 * 保存书签
	 * */
	public void writeBookmark(){
		String str = "";
		String root = Configure.getRootdir();
		String file = root + File.separator + bid + File.separator + BOOK_FILE;
		OutputStreamWriter osw = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			osw = new OutputStreamWriter(new FileOutputStream(file));

			if(null != bookmarkList){
				Bookmark b;
				for(int i = 0; i < bookmarkList.size(); i++){
					b = bookmarkList.get(i);
					if(i == bookmarkList.size() - 1){
						sb.append(b.toString());
					}else{
						sb.append(b.toString()).append("\n");
					}
				}
				str = sb.toString();
				osw.write(str);
				osw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(null != osw){
				try { osw.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
	
	/**
	 * The local names and the constructor arguments are both swapped, which cancels out: ss[0]
	 * becomes the cid and ss[5] the name, matching toString. A line with fewer than six parts or a
	 * non-numeric position throws, and loadBookmark's catch stops reading at that line.
	 */
	public static Bookmark fromString(String s){
		String [] ss = s.split("#");
		
		String cid = ss[5];
		int pos = Integer.parseInt(ss[1]);
		String chapterName = ss[2];
		String bid = ss[3];
		String name = ss[0];
		Date d = DateFormatUtil.parse("yyyy-MM-dd kk:mm:ss", ss[4]);
		
		return new Bookmark(cid, name, pos, d, chapterName, bid);
	}
	
	public void loadBookmark(){
		BufferedReader br = null;
		try {
			String root = Configure.getRootdir();
			String file = root + File.separator + bid + File.separator + BOOK_FILE;
			br = new BufferedReader(new FileReader(file));
			// Appends without clearing, which is why addBookmark replaces the list first; a
			// missing file leaves the list unchanged.
			for(String s; (s = br.readLine()) != null;){
				bookmarkList.add(fromString(s));
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(null != br){
				try { br.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
}
