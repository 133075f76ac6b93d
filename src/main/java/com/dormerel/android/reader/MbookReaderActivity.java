/*
 * Turns touch gestures and hardware keys into reading actions on a ReadingBoard: turning pages and
 * chapters, auto-scroll control, brightness, menu toggling, and a two-finger gesture that switches
 * the color scheme or offers to delete the book. doInit binds the board to a document.
 * onTouchEvent then feeds each event to a GestureDetector whose listener keeps per-gesture state
 * (scroll sums, finger spacing, a one-shot flag) that is reset on every down. Events the detector
 * does not consume fall to an up-handler that settles page drags or auto-scroll drags. Key presses
 * are handled in priority order: popup and menu first, then auto-scroll, then the reading guide,
 * then navigation.
 */
package com.dormerel.android.reader;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.doc.Document;
import com.dormerel.android.pojo.BookChapter;
import com.dormerel.android.utils.MiscUtil;
import com.dormerel.android.view.ReadingBoard;
import com.dormerel.android.view.ReadingMenu;
import com.dormerel.android.view.dialog.AlertDialog;
import com.dormerel.android.view.dialog.ReadingChapterListDialog;
import com.evtetro.novel.R;

import java.util.List;

public class MbookReaderActivity extends MbookReaderBaseActivity {
    private GestureDetector mGestureDetector;
    /**
     * Read only by showChapterListDialog, where a true value stops the chapter dialog from being
     * offered; nothing in this class sets it.
     */
    boolean cmreadLoadChapterFlag;
    boolean unicomLoadChapterFlag;
    /**
     * Kept so that a second chapter dialog is not stacked over one that is already showing.
     */
    ReadingChapterListDialog mChapterDialog;
    private ReadingMenu mMainMenu;

    @Override
    protected void doInit(Document doc) {
        mReadingBoard = (ReadingBoard) findViewById(R.id.readingBoard);
        mReadingBoard.setDocument(doc);
        mGestureDetector = new GestureDetector(new ReadingGestureListener());
        mMainMenu = new ReadingMenu(this);
        setBrightness(mSetting.brightness, false);
    }

    class ReadingGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Filled by mPointCollector.collectPoints: pts[0], pts[1] hold the first pointer's x and
         * y, and pts[2], pts[3] hold the second pointer's.
         */
        private float[] pts = new float[4];
        /**
         * Finger spacing at the first two-finger sample of the gesture. A nonzero value marks the
         * rest of the gesture as multi-touch.
         */
        private float twoPointXDistance, twoPointYDistance;
        private float xScrollSum, yScrollSum;
        /**
         * Allows at most one multi-touch action per touch-down; handleMultiTouchScroll clears it
         * once it acts.
         */
        private boolean inDownAction;

        @Override
        public boolean onDown(MotionEvent e) {
            // Resets here so that sums and spacing never carry over from the previous gesture.
            xScrollSum = yScrollSum = 0;
            twoPointXDistance = twoPointYDistance = 0;
            inDownAction = true;
            // When the touch lands in the auto-scroll drag zone, start dragging it
            if (mReadingBoard.shouldDragAutoScrolling((int) e.getY())) {
                mReadingBoard.startDraggingAutoScroll();
            }
            // Returning true is required for GestureDetector to go on delivering scroll, fling and
            // tap callbacks for this gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            if (mMainMenu.isVisible()) {
                if (!mMainMenu.hidePopupMenu()) {
                    flipMenu();
                }
            } else if (mReadingBoard.isAutoScrolling()) {
                mReadingBoard.toggleAutoScroll();
            } else {
                // The board is split into a 3x3 grid. getWidth() / 3 is integer division, so a
                // 1000 px width gives 333.
                float portionWidth = mReadingBoard.getWidth() / 3;
                float portionHeight = mReadingBoard.getHeight() / 3;
                // The left third, or the top-middle cell, turns back. On a 900x1500 board, a tap
                // at (450, 100) has x < 600 and y < 500, so it goes to the previous page.
                if (x < portionWidth || (x < 2 * portionWidth && y < portionHeight)) {
                    // If the page turn fails but a previous chapter exists, no toast is shown.
                    if (!mReadingBoard.turnPreviousPageAndRedraw() && !mReadingBoard.hasPreviousChapter()) {
                        mApp.showToastMsg("已到达第一页");
                    }
                } else if (x > 2 * portionWidth || (x > portionWidth && y > 2 * portionHeight)) {
                    if (!mReadingBoard.turnNextPageAndRedraw()) {
                        mApp.showToastMsg("已到达最后一页");
                    }
                } else {
                    flipMenu();
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int scrollSpeed = 3;

            if (mMainMenu.isVisible()) {
                mMainMenu.hidePopupMenu();
                flipMenu();
            }

            if (mSetting.currentNeedShowReadingGuide) {
                return true;
            }

            if (mReadingBoard.isAutoScrolling()) {
                if (mReadingBoard.isDraggingAutoScroll()) {
                    // distanceY is the old position minus the new one, so negating it follows the
                    // finger's direction.
                    mReadingBoard.dragAutoScroll((int) -distanceY);
                } else {
                    mReadingBoard.adjustAutoScrollingSpeed(distanceY > 0 ? scrollSpeed : -scrollSpeed);
                }
                return true;
            }

            // Absolute deltas are summed over the gesture. While both totals stay under 5 px, the
            // movement is ignored as jitter.
            xScrollSum += Math.abs(distanceX);
            yScrollSum += Math.abs(distanceY);
            if (xScrollSum < 5 && yScrollSum < 5) {
                return true;
            }

            // These stay 0 unless this event carries a second pointer after the baseline has been
            // taken.
            float lastTwoPointXDistance = 0, lastTwoPointYDistance = 0;
            if (mPointCollector != null) {
                int pointCount = mPointCollector.collectPoints(e2, pts);
                if (pointCount >= 2) {
                    // The first two-finger sample becomes the baseline, and later samples are
                    // compared against it.
                    if (twoPointXDistance == 0) {
                        twoPointXDistance = Math.abs(pts[0] - pts[2]);
                        twoPointYDistance = Math.abs(pts[1] - pts[3]);
                    } else {
                        lastTwoPointXDistance = Math.abs(pts[0] - pts[2]);
                        lastTwoPointYDistance = Math.abs(pts[1] - pts[3]);
                    }
                }
            }
            // Once a baseline exists, the rest of the gesture is routed to multi-touch handling,
            // even for events with a single pointer.
            if (twoPointXDistance > 0 || twoPointYDistance > 0) {
                handleMultiTouchScroll(distanceX, distanceY, lastTwoPointXDistance, lastTwoPointYDistance);
            } else if (yScrollSum >= xScrollSum) {
                if (!mSetting.lockScreenBright) {
                    // Float remainder keeps the magnitude below 2000 before scaling. A 30 px step
                    // gives 30 / 600 = 0.05.
                    setBrightness((distanceY % (2000)) / 600, true);
                }
            } else if (mSetting.turnReadingPageEffect) {
                if (mReadingBoard.isDragging()) {
                    mReadingBoard.changeTurningPageDirection(distanceX > 0 ? 1 : 0);
                    mReadingBoard.dragRedraw(distanceX);
                } else {
                    if (distanceX > 0) {
                        if (mReadingBoard.turnNextPage()) {
                            mReadingBoard.startDragging();
                        } else {
                            mApp.showToastMsg("已到达最后一页");
                        }
                    } else if (mReadingBoard.turnPreviousPage()) {
                        mReadingBoard.startDragging();
                    } else if (!mReadingBoard.hasPreviousChapter()) {
                        mApp.showToastMsg("已到达第一页");
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mSetting.currentNeedShowReadingGuide) {
                // Velocity has the opposite sign to scroll distance, so this maps a leftward fling
                // to 1, matching onScroll.
                mReadingBoard.changeTurningPageDirection(velocityX > 0 ? 0 : 1);
                // The guide stays in place for as long as turningReadingGuide returns true.
                mSetting.currentNeedShowReadingGuide = mReadingBoard.turningReadingGuide();
                mReadingBoard.invalidate();
            } else if (mSetting.turnReadingPageEffect && mReadingBoard.isDragging()) {
                mReadingBoard.slideSmoothly(velocityX);
            } else if (mReadingBoard.isAutoScrolling()) {
                if (Math.abs(velocityY) > Math.abs(velocityX) && mReadingBoard.isDraggingAutoScroll()) {
                    // The cast binds before the division: velocityY -2500 becomes (int) 2500 / 100
                    // = 25.
                    mReadingBoard.dragAutoScroll((int) -velocityY / 100);
                    mReadingBoard.stopDraggingAutoScroll();
                }
            }
            return true;
        }

        /**
         * Acts only after travel along the dominant axis reaches a twelfth of the board size and
         * the finger spacing has changed by less than width / 24, so pinches are rejected. On a
         * 720x1200 board that means 100 px of vertical travel with under 30 px of spacing change.
         * An event without a second pointer leaves the last distance at 0, so the difference
         * equals the baseline and usually fails the check.
         */
        private void handleMultiTouchScroll(float distanceX, float distanceY, float lastTwoPointXDistance,
                float lastTwoPointYDistance) {
            if (!inDownAction) {
                return;
            }
            if (yScrollSum >= xScrollSum) {
                if (yScrollSum >= mReadingBoard.getHeight() / 12
                        && Math.abs(lastTwoPointYDistance - twoPointYDistance) < (mReadingBoard.getWidth() / 24)) {
                    // Fingers moving down (distanceY < 0) switch the color scheme, and fingers
                    // moving up open the delete confirmation.
                    if (distanceY < 0) {
                        mMainMenu.switchNextColorScheme();
                    } else {
                        final AlertDialog alertDialog = new AlertDialog(MbookReaderActivity.this, "删除书籍",
                                "是否确认删除该书籍：《" + mBookInfo.bookName + "》");
                        alertDialog.setCustomizeView(R.layout.remove_book_confirm_panel);
                        alertDialog.setPositiveButton("删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removes the book's bookcase entry and closes the reader, then
                                // dismisses the dialog.
                                MbookAppDAO.getInstance().delBookcase(mBookInfo.id);
                                MbookReaderActivity.this.finish();
                                alertDialog.cancel();
                            }
                        });
                        alertDialog.setNegativeButton("取消", null);
                        alertDialog.show();
                    }
                    // Further movement in this touch does nothing until the next onDown.
                    inDownAction = false;
                }
            } else {
                if (xScrollSum >= mReadingBoard.getWidth() / 12
                        && Math.abs(lastTwoPointXDistance - twoPointXDistance) < (mReadingBoard.getWidth() / 24)) {
                    // Fingers moving right go to the previous chapter. If the turn fails,
                    // showChapterListDialog is tried, and it opens only when there is no next
                    // chapter.
                    if (distanceX < 0) {
                        if (!mReadingBoard.turnPreviousChapter()) {
                            showChapterListDialog();
                        }
                    } else {
                        if (!mReadingBoard.turnNextChapter()) {
                            showChapterListDialog();
                        }
                    }
                    inDownAction = false;
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The board is null until doInit runs, so touches are swallowed before then.
        if (mReadingBoard == null) {
            return true;
        }
        // ACTION_UP reaches the switch only when the detector handled no tap or fling, such as a
        // slow release after dragging. Such a release settles the page with zero velocity or ends
        // the auto-scroll drag.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            if (mSetting.turnReadingPageEffect && mReadingBoard.isDragging()) {
                mReadingBoard.slideSmoothly(0);
            } else if (mReadingBoard.isDraggingAutoScroll()) {
                mReadingBoard.stopDraggingAutoScroll();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before init, keys other than back pass to the system. Back is always handled, which is
        // why the checks below test for null.
        if (keyCode != KeyEvent.KEYCODE_BACK && (mReadingBoard == null || mMainMenu == null)) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mMainMenu != null && mMainMenu.isVisible()) {
                // A true result means a popup was closed, and that alone consumes the back press.
                if (mMainMenu.hidePopupMenu()) {
                    return true;
                }
                // After the menu closes, control falls through, so the same press can also stop
                // auto-scroll, dismiss the guide or leave the reader.
                flipMenu();
            }
            if (mReadingBoard != null && mReadingBoard.isAutoScrolling()) {
                mReadingBoard.toggleAutoScroll();
            } else if (mReadingBoard != null && mSetting.currentNeedShowReadingGuide) {
                mSetting.currentNeedShowReadingGuide = false;
                mReadingBoard.forceRedraw(false);
            } else {
                mApp.putIntSetting("directlyReaderBookId", 0);
                // When this is the task's only activity, the home screen is launched first so that
                // back does not leave the app. The timestamp action makes each launch intent
                // distinct.
                if (isTaskRoot()) {
                    Intent in = new Intent();
                    in.setClass(this, HomeScreenActivity.class);
                    in.setAction(String.valueOf(System.currentTimeMillis()));
                    in.putExtra("open", "home");
                    startActivity(in);
                }
                finish();
            }
            return true;
        case KeyEvent.KEYCODE_MENU:
            // The menu key stops auto-scroll instead of opening the menu.
            if (mReadingBoard.isAutoScrolling()) {
                mReadingBoard.toggleAutoScroll();
            } else {
                flipMenu();
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (!mReadingBoard.turnPreviousPageAndRedraw() && !mReadingBoard.hasPreviousChapter()) {
                mApp.showToastMsg("已到达第一页");
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // The last-page toast appears only when the chapter dialog was not offered.
            if (!mReadingBoard.turnNextPageAndRedraw()) {
                if (!showChapterListDialog()) {
                    mApp.showToastMsg("已到达最后一页");
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Swaps the menu and the status bar with fades. Hiding is skipped when canDismissMenu returns
     * false.
     */
    public void flipMenu() {
        if (mMainMenu.isVisible()) {
            if (mMainMenu.canDismissMenu()) {
                MiscUtil.animate(mMainMenu.getMainMenu(), mFadeOutAnim, View.GONE);
                MiscUtil.animate(mStatusBar, mFadeInAnim, View.VISIBLE);
            }
        } else {
            MiscUtil.animate(mStatusBar, mFadeOutAnim, View.GONE);
            MiscUtil.animate(mMainMenu.getMainMenu(), mFadeInAnim, View.VISIBLE);
        }
    }

    @Override
    protected void loadCmreadChapter(long cmreadChapterId, long beginPosition, int chapterIndex) {

    }

    @Override
    protected void loadUnicomChapter(Long unicomChapterId, int sequenceNo,
            long beginPosition, int chapterIndex) {
        
    }

    /**
     * Returns true whenever the conditions allow the dialog, even if it was already showing or was
     * cancelled for lack of network.
     */
    public boolean showChapterListDialog() {
        if (!cmreadLoadChapterFlag && !mReadingBoard.hasNextChapter()) {
            if (mChapterDialog == null || !mChapterDialog.isShowing()) {
                mChapterDialog = new ReadingChapterListDialog(this, mBookInfo.id, true);
                mChapterDialog.show();
                // The dialog is shown first and then cancelled straight away, with a toast, when
                // no network is available.
                if(!mNetService.isNetworkAvailable()){
                    mApp.showToastMsg("网络已关闭，请开启网络再试");
                    mChapterDialog.cancel();
                }
            }
            return true;
        }
        // Returns false when no chapter dialog can be opened.
        return false;
    }

    public void turnPreloaderAutoPayment() {
        mChapterPreloader.startAutoPayment();
    }

    public void mergeAdditionalChapter(List<BookChapter> additionalChapterList) {
        // The merge must come first, because the preloader's task list is rebuilt from the board's
        // updated chapter list.
        mReadingBoard.mergeAdditionalChapter(additionalChapterList);
        mChapterPreloader.resetChapterTaskList(mReadingBoard.getDocChapterList());
    }

    public void adjustReadingProgress(long beginPosition, int chapterIndex) {
        mReadingBoard.adjustReadingProgress(beginPosition, chapterIndex);
    }

    public void matchBookToRead() throws Exception {
        // If createDocument throws, the board keeps its old document and the preloader is not
        // reset.
        mReadingBoard.setDocument(createDocument());
        mChapterPreloader.resetChapterTaskList(mReadingBoard.getDocChapterList());
    }

    /**
     * @return the mReadingBoard
     */
    public ReadingBoard getReadingBoard() {
        return mReadingBoard;
    }

    /**
     * @return the mMainMenu
     */
    public ReadingMenu getMainMenu() {
        return mMainMenu;
    }

}
