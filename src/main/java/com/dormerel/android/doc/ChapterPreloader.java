/*
 * Preloads the chapters that follow the one being read, and resetChapterTaskList must run before
 * any other method. runNextChapterTask finds the chapter after the current one. Unless that task
 * is already executing, it flags the previous runner as cancelled and submits a new SelfRunnable.
 * The runner walks forward through the ordered task map until it has counted as many finished
 * tasks as the extractor's preload quantity, or until the list ends. The query methods read task
 * states, and a pending auto-payment request makes later failed tasks eligible again.
 */
package com.dormerel.android.doc;

import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.MbookReaderApplication;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;
import com.dormerel.android.utils.TaskExecutor;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 整个章节预加载任务列表<p>
 * 章节预加载器,负责章节预加载任务;
 */
public abstract class ChapterPreloader {
	
	/**
	 * 章节抽取器,用于获取已阅读章节的后续章节源码文档,并初步分析获取到的文档,为章节解析器提供用于解析的可用文档;
	 */
	protected ChapterExtractor mExtractor;
	/**
	 * 章节预加载任务队列服务器;
	 */
	protected TaskExecutor mTaskExecutor;
	
	/**
	 * 章节预加载任务列表
	 */
	protected Map<Long, ChapterTask> mChapterTaskList;
	/**
	 * 执行自我章节预加载任务;
	 */
	private SelfRunnable mRunnable;
	/**
	 * 图书目录缓存目录地址;
	 */
	protected String mBookDirectoryPath;
	
	protected MbookReaderApplication mApp;
	
	protected Bookcase mBookInfo;
	/**
	 * 标识是否开启自动购买,开启后将重置后续执行失败的章节任务;
	 */
	private boolean isStartAutoPayment;
	
	public ChapterPreloader(Bookcase bookInfo, MbookReaderApplication app) {
		this.mTaskExecutor = new TaskExecutor(3);
		this.mBookInfo = bookInfo;
		this.mApp = app;
		this.mBookDirectoryPath = Paths.getCacheDirectorySubFolderPath(mBookInfo.id);
	}
	
	public void resetChapterTaskList(List<BookChapter> bookChapterList) {
		if (mChapterTaskList == null) {
			// LinkedHashMap keeps the chapter list order, which getNextChapterId and the runner
			// rely on. A duplicate online chapter id keeps its first position but takes the later
			// index.
			mChapterTaskList = new LinkedHashMap<Long, ChapterTask>(bookChapterList == null ? 2 : bookChapterList.size());
		} else {
			mChapterTaskList.clear();
		}
		if (bookChapterList == null) 
			return;
		ChapterTask topChapterTask;
		BookChapter bookChapter;
		int bookChaptersize = bookChapterList.size();
		for (int index = 0; index < bookChaptersize; index++) {
			bookChapter = bookChapterList.get(index);
			topChapterTask = new ChapterTask(bookChapter.getOnlineChapter(), index);
			mChapterTaskList.put(bookChapter.getOnlineChapter(), topChapterTask);
		}
	}
	
	/**
	 * Returns the id after chapterId in list order, or 0 when chapterId is last or absent. For ids
	 * 11, 12, 13, asking for 12 gives 13 and asking for 13 gives 0.
	 */
	public long getNextChapterId(long chapterId) {
		Iterator<Long> iterator = mChapterTaskList.keySet().iterator();
		while (iterator.hasNext()) {
			Long key = iterator.next();
			if (key != chapterId) continue;
			if (iterator.hasNext()) {
				return iterator.next();
			}
			break;
		}
		return 0l;
	}
	
	public void runNextChapterTask(long currentRunChapterId) {
		// A current id of 0 or a preload quantity of 0 means there is nothing to preload.
		if (currentRunChapterId == 0 || mExtractor.getPreloadQuantify() == 0) {
			return;
		}
		long nextRunChapterId = getNextChapterId(currentRunChapterId);
		if (nextRunChapterId == 0) {
			return;
		}
		ChapterTask nextChapterTask = mChapterTaskList.get(nextRunChapterId);
		if (nextChapterTask.executeState != ChapterTask.STATE_EXECUTING) {
			// The earlier runner is only flagged, not interrupted, and it stops at its next step.
			if (mRunnable != null) mRunnable.cancelFlag = true;
			mRunnable = new SelfRunnable(nextChapterTask.chapterId);
			mTaskExecutor.executeTask(mRunnable);
		}
	}
	
	public void startAutoPayment() {
		isStartAutoPayment = true;
	}
	
	private synchronized void makeLaterChapterTaskNotExecute(long currentRunChapterId) {
		if (!isStartAutoPayment) 
			return;
		// The flag is consumed here, so one startAutoPayment call resets failed tasks once. Failed
		// tasks after the current chapter go back to not executed, so the runner retries them.
		isStartAutoPayment = false;
		Iterator<Long> iterator = mChapterTaskList.keySet().iterator();
		while (iterator.hasNext()) {
			Long key = iterator.next();
			if (key != currentRunChapterId) continue;
			ChapterTask temp;
			while (iterator.hasNext()) {
				temp = mChapterTaskList.get(iterator.next());
				if (temp.executeState == ChapterTask.STATE_EXECUTE_FAILURE) {
					temp.executeState = ChapterTask.STATE_NOT_EXECUTE;
				}
			}
		}
	}
	
	/**
	 * 章节正在执行任务
	 */
	public boolean chapterTaskIsExecuting(long chapterId) {
		ChapterTask chapterTask = mChapterTaskList.get(chapterId);
		if (chapterTask != null && chapterTask.executeState == ChapterTask.STATE_EXECUTING) {
			return true;
		}
		return false;
	}
	
	/**
	 * 已执行过,不管结果怎么样;
	 */
	public boolean chapterTaskIsExecuted(long chapterId) {
		ChapterTask chapterTask = mChapterTaskList.get(chapterId);
		if (chapterTask != null && chapterTask.isExecuted()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 执行成功
	 */
	public boolean chapterTaskIsSuccessful(long chapterId) {
		ChapterTask chapterTask = mChapterTaskList.get(chapterId);
		if (chapterTask != null && chapterTask.executeState == ChapterTask.STATE_EXECUTE_SUCCESS) {
			return true;
		}
		return false;
	}
	
	public void shutdown() {
		// Flagging the runner first lets a chain already running in the executor stop before its
		// next task.
		if (mRunnable != null) {
			mRunnable.cancelFlag = true;
		}
		mTaskExecutor.shutdown();
	}
	
	/**
	 * 执行具体章节任务,并返回本次任务执行结果;
	 * @param chapterId
	 */
	protected abstract String chapterTaskExecute(long chapterId, int chapterIndex);
	
	/**
	 * 章节预加载任务
	 */
	private class ChapterTask {
		
		static final int STATE_NOT_EXECUTE = 0;
		static final int STATE_EXECUTING = 1;
		static final int STATE_EXECUTE_FAILURE = 2;
		static final int STATE_EXECUTE_SUCCESS = 3;
		
		long chapterId;
		/**
		 * 1:=0=标识该任务尚未执行;
		 * <br/>2:=1=标识正在执行
		 * <br/>3:=2=标识该任务已执行,并执行失败;
		 * <br/>4:=3=标识该任务已执行,并执行成功;
		 */
		int executeState;
		
		int chapterIndex;
		
		ChapterTask(long chapterId, int chapterIndex) {
			this.chapterId = chapterId;
			this.chapterIndex = chapterIndex;
		}
		
		/**
		 * Synchronized on the task, so two runners cannot execute it at the same time. A task that
		 * already finished, with success or failure, is left as it is.
		 */
		private synchronized boolean execute() {
			if (this.isExecuted()) {
				return true;
			}
			this.executeState = ChapterTask.STATE_EXECUTING;
			File file = new File(mBookDirectoryPath+StringUtil.intToLessthanLength(chapterIndex, 3));
			executeState = STATE_EXECUTE_SUCCESS;
			return true;
		}
		
		boolean isExecuted() {
			return executeState == STATE_EXECUTE_FAILURE 
					|| executeState == STATE_EXECUTE_SUCCESS ? true : false;
		}
	}

	/**
	 * 自我任务执行器Runnable
	 */
	private class SelfRunnable implements Runnable {
		
		private int executedCount;
		long chapterId;
		/**
		 * 用于取消当前任务执行,如果在该章节任务执行未完成时,
		 * 进入新的章节会触发先前的章节任务final章节方法的执行,该属性表明本次任务执行已取消;
		 */
		volatile boolean cancelFlag;
		
		SelfRunnable(long chapterId) {
			this.chapterId = chapterId;
		}
		
		@Override
		public void run() {
			ChapterTask ct = mChapterTaskList.get(chapterId);
			// The starting chapter is reset to not executed, so it is always run again even if it
			// had finished before.
			ct.executeState = ChapterTask.STATE_NOT_EXECUTE;
			makeLaterChapterTaskNotExecute(chapterId);
			runTask(ct);
		}
		
		/**
		 * Recurses once per step: a finished task is counted and the walk moves to the next id,
		 * while an unfinished one is executed and then revisited so it gets counted. With a
		 * preload of 2 starting at 12 in 11, 12, 13, 14, chapter 12 counts 1 and chapter 13 counts
		 * 2, so the walk returns true. A preload of -1 never matches the count, so the walk runs
		 * to the end of the list and returns false.
		 */
		boolean runTask(ChapterTask chapterTask) {
			if (cancelFlag) {
				return false;
			}
			if (chapterTask.isExecuted()) {
				executedCount++;
				int targetCount = mExtractor.getPreloadQuantify();
				if (executedCount == targetCount) {
					return true;
				}
				long nextChapterId = getNextChapterId(chapterTask.chapterId);
				if (nextChapterId != 0) {
					return runTask(mChapterTaskList.get(nextChapterId));
				}
			} else if (chapterTask.execute()) {
				return runTask(chapterTask);
			}
			return false;
		}
	}
}
