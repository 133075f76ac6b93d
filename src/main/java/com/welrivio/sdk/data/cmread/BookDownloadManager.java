/*
 * Keeps one static queue of book IDs waiting to download and one static list of failed IDs, both
 * shared by a lazily created single instance. addBook places an ID by the book's stored download
 * state. StartDownloadBook then works from the head of the queue until one book starts or the
 * queue empties. onDownload, called back by a Book when it finishes, takes that book off the
 * queue, records success or failure, saves it and starts the next one. After destroy, instance()
 * must be called again before the queue is used.
 */
package com.welrivio.sdk.data.cmread;

import com.welrivio.sdk.data.Book;
import com.welrivio.sdk.interf.OnDownloader;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * @ClassName: BookDownloadManager
 * @DoWhat:电子书籍下载管理器
 * 
 */
public class BookDownloadManager implements OnDownloader {
	/**
	 * Queue of book IDs: index 0 is the book downloading or next to start. It is static, so a new
	 * instance reuses it unless destroy has set it to null.
	 */
	private static List<String> list;
	private static List<String> failed_list;
	private static BookDownloadManager instance;

	/**
	 * Allocates each list only when it is missing, so queued and failed IDs survive a destroy that
	 * left them empty.
	 */
	private BookDownloadManager() {
		if (list == null) {
			list = new LinkedList<String>();
		}
		if (failed_list == null) {
			failed_list = new LinkedList<String>();
		}
	}

	/**
	 * Only the head book is reloaded, since it is the one that can hold this manager as its
	 * listener. A list is set to null only if it held entries; empty lists stay allocated for the
	 * next constructor.
	 */
	public static void destroy() {
		if (list != null && !list.isEmpty()) {// 如果正在下载书籍，解除其下载监听并保存
			Book book = new Book();
			book.setBid(list.get(0));
			book.load();
			book.setOnDownloader(null);
			book.save();
			list.clear();
			list = null;
		}
		if (failed_list != null && !failed_list.isEmpty()) {// 清空下载失败列表
			failed_list.clear();
			failed_list = null;
		}
		instance = null;
	}

	public static BookDownloadManager instance() {
		if (instance == null) {
			instance = new BookDownloadManager();
		}

		return instance;
	}

	/** 获取到当前下载队列 **/
	public List<String> getList() {
		// Returns the live queue rather than a copy, and it is null after a destroy that emptied
		// it.
		return list;
	}

	/** 获取当前下载的书籍 **/
	public String getCurrentDownloadBook() {
		if (list == null || list.isEmpty()) {
			return null;
		}

		return list.get(0);
	}

	/** 获取队列中书籍总数 **/
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	/**
	 * 添加要下载的书籍
	 * 
	 * @param bid
	 *            书籍ID
	 * **/
	public boolean addBook(String bid) {
		// Needs the lists made by the constructor. Duplicates in the queue are rejected, but the
		// failed list is not checked.
		if (list.contains(bid)) {// 已在下载队列中
			return false;
		}

		Book book = new Book();
		book.setBid(bid);
		book.load();

		// 下载状态: 0 完成, 1 下载中, 2 等待, 3 置顶, 4 失败
		int state = book.getDownloadState();
		if (state == 3) {
			list.add(0, bid);// 将当前要下载的目标下载置顶
		} else if (state == 2) {
			list.add(bid);
		} else if (state == 4) {
			failed_list.add(bid);
		} else {
			book.setDownloadState(2);
			book.prepareDownload(bid);
			list.add(bid);
		}

		return true;
	}

	/**
	 * 开始下载书籍，保证下载队列中始终有书籍处于下载状态
	 * **/
	public boolean StartDownloadBook() {
		// Each pass either stops because the head is already downloading (state 1), or attaches
		// this listener and tries the head. On failure the head moves to the failed list with
		// state 4. For example, [a,b] with both failing leaves the failed list as [a,b] and
		// returns false. The result only says whether anything is still queued.
		if (list.isEmpty()) {
			return false;
		}

		boolean ret = false;
		while (!ret && !list.isEmpty()) {
			String bid = list.get(0);
			Book book = new Book();
			book.setBid(bid);
			book.load();

			if (book.getDownloadState() == 1) {
				break;
			}

			book.setOnDownloader(this);
			ret = startDownload(book);
			if (!ret) {
				list.remove(bid);
				book.setDownloadState(4);
				failed_list.add(bid);
			}
		}

		return !list.isEmpty();
	}

	// 启动书籍下载，目前始终返回失败
	private boolean startDownload(Book book) {

		return false;
	}

	/***
	 * 
	 * @param bid
	 *            书籍ID
	 * ***/
	public boolean StartDownloadBook(String bid) {
		// A book already downloading returns true at once. A failed book leaves the failed list,
		// is marked waiting and appended if absent, so it starts only once the entries ahead of it
		// have left the queue.
		Book book = new Book();
		book.setBid(bid);
		book.load();

		if (book.getDownloadState() == 1) {// 已经在下载中，无需重新下载
			return true;
		}

		if (book.getDownloadState() == 4) {// 失败列表除名
			failed_list.remove(bid);
		}

		book.setDownloadState(2);// 重新添加到下载列表
		if (!list.contains(bid)) {
			list.add(bid);
		}

		return StartDownloadBook();
	}

	/**
	 * 删除下载
	 * 
	 * @param book
	 *            目标书籍进行下载状态标记
	 * **/
	public boolean removeBook(Book book) {
		// The listener is detached first. The queue is restarted only when the ID was actually
		// removed, so a new head can begin.
		book.setOnDownloader(null);
		boolean ret = list.remove(book.getBid());
		if (ret) {
			StartDownloadBook();
		}

		return ret;
	}

	@Override
	public void onDownload(Boolean result) {// 此通知是每个BOOK对象下载完成之后的通知信息
		// The callback does not say which book finished, so the queue is scanned from the head for
		// the first entry whose stored state is 1. For example, [a(2), b(1), c] stops at b. If no
		// entry is in state 1, nothing changes.
		int index = 1;
		String bid = list.get(0);// 根据下载的内容获取下载完成的书籍信息
		Book book = new Book();
		book.setBid(bid);
		book.load();
		while (book.getDownloadState() != 1
				&& index < list.size()) {

			bid = list.get(index);
			book = new Book();
			book.setBid(bid);
			book.load();
			index++;
		}

		if (book.getDownloadState() == 1) {

			book.setOnDownloader(null);
			list.remove(bid);
			if (result) {
				book.setDownloadState(0);
			} else {
				book.setDownloadState(4);
				failed_list.add(bid);
			}

			// The per-book completion listener fires once and is cleared so a later download
			// cannot trigger it again.
			if (book.getDownloadBookComplete() != null) {
				book.getDownloadBookComplete().onDownload(result);
				book.setDownloadBookComplete(null);
			}

			// Saved before the next start, so the loop reads the updated state when it reloads
			// books.
			book.save();// 保存书籍在数据库的下载状态
			// 启动下一部书籍的下载
			StartDownloadBook();
		}
	}
}
