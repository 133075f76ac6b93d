/*
 * Drives the reading screen's menu: a row of main buttons, each opening one popup submenu (catalog
 * and bookmark, progress seek bar, text size and toggles, orientation and auto-scroll, exit), plus
 * a color-scheme grid. Every click goes through onClick, which either switches popups through
 * switchPopupMenu, showPopupMenu and hidePopupMenu, sharing mCurShownPopupMenu, or acts on the
 * ReadingBoard and the activity's mSetting. The constructor needs the activity to be a
 * MbookReaderActivity whose reading board already exists, because the saved color scheme is
 * applied to it at once. The seek bar callbacks relabel the progress text while dragging and move
 * the reading position only when a drag ends on a new value.
 */
package com.dormerel.android.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dormerel.android.reader.MbookReaderActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.dormerel.android.utils.StringUtil;
import com.dormerel.android.view.dialog.ReadingChapterListDialog;
import com.evtetro.novel.R;

public class ReadingMenu implements View.OnClickListener, KGridView.OnKGridViewClickListener,
    SeekBar.OnSeekBarChangeListener {

    /**
     * Slides the bookmark prompt back out; kept in a field so addBookmark can cancel a pending run
     * before posting it again.
     */
    private Runnable SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE;

    /** 上次选中的颜色条目 */
    int mLastSelectedColorItem = -1;

    private MbookReaderActivity mReaderActivity;
    private MbookReaderApplication mApp;
    private ReadingBoard mReadingBoard;
    private ColorSchemeMenu mColorSchemeMenu;

    /** 当前显示的弹出式菜单 */
    private View mCurShownPopupMenu;
    /** 主菜单 */
    private View mMainMenu;
    /** 阅读进度条 */
    private SeekBar mProgressSeekBar;
    /** 弹出式菜单中的三角 */
    private View mPopupMenuTriangle;
    /**
     * Label under the seek bar, written both when the progress popup opens and on every seek bar
     * change.
     */
    private TextView mCurProgressTextView;

    /** 所有弹出式菜单父布局 */
    private View mMainPopupMenu;
    /** 下级目录 */
    private View mSubPopupMenuCatalog;
    /**
     * Popup holding the progress seek bar and its label.
     */
    private View mSubPopupMenuProgress;
    /**
     * Popup with the text size buttons and the night mode and brightness lock toggles.
     */
    private View mSubPopupMenuSettings;
    /** 退出下级菜单 */
    private View mSubPopupMenuExit;
    /** 自动滚屏屏幕方向 */
    private View mSubPopupMenuScreenOrientationAutoScroll;
    /**
     * Its label is rewritten each time its popup opens, so it names the orientation a tap will
     * switch to.
     */
    private Button mBtnSubMenuScreenOrientation;
    /**
     * Checked from mSetting at build time and unchecked again whenever a color scheme change
     * leaves night mode.
     */
    private ToggleButton mToggleBtnNightMode;
    private ToggleButton mToggleBtnLockBrightness;
    private View mCommentView;
    /** 所有一级菜单按钮容器 */
    private ViewGroup mMainMenuBtnLayout;
    private TextView mBookmarkPrompt;
    private String screenOrientationStr = "";
    /**
     * Seek bar progress when a drag began, compared when the drag ends.
     */
    private int mStartSeekbarOffset;

    public ReadingMenu(Activity ctx) {
        // The cast throws ClassCastException for any other Activity type; the board must be
        // fetched before initMenuComponents, which applies the color scheme to it.
        mReaderActivity = (MbookReaderActivity) ctx;
        mReadingBoard = mReaderActivity.getReadingBoard();
        mApp = (MbookReaderApplication) ctx.getApplication();
        initMenuComponents();
        initBookmarkSlider();
    }

    /**
     * 枚举出菜单内所有组件
     */
    private void initMenuComponents() {
        // Making the menu root clickable consumes taps on its background; its id matches no case
        // in onClick, so such taps do nothing else.
        mMainMenu = mReaderActivity.findViewById(R.id.readingMenu);
        mMainMenu.setOnClickListener(this);

        mMainPopupMenu = mMainMenu.findViewById(R.id.mainPopupMenu);

        // Its child count divides the menu width into equal slots when the popup triangle is
        // placed.
        mMainMenuBtnLayout = (ViewGroup) mMainMenu.findViewById(R.id.mainMenuBtnLayout);
        mMainMenu.findViewById(R.id.mainMenuBtnCatalog).setOnClickListener(this);
        mMainMenu.findViewById(R.id.mainMenuBtnProgress).setOnClickListener(this);
        mMainMenu.findViewById(R.id.mainMenuBtnSetting).setOnClickListener(this);
        mMainMenu.findViewById(R.id.mainMenuBtnScreenOrientationAutoScroll).setOnClickListener(
                this);
        mMainMenu.findViewById(R.id.mainMenuBtnQuit).setOnClickListener(this);

        mSubPopupMenuCatalog = mMainPopupMenu.findViewById(R.id.subPopupMenuCatalog);
        mSubPopupMenuProgress = mMainPopupMenu.findViewById(R.id.subPopupMenuProgress);
        mSubPopupMenuSettings = mMainPopupMenu.findViewById(R.id.subPopupMenuSettings);
        mSubPopupMenuExit = mMainPopupMenu.findViewById(R.id.subPopupMenuExit);
        mSubPopupMenuScreenOrientationAutoScroll = mMainPopupMenu
                .findViewById(R.id.subPopupMenuScreenOrientationAutoScroll);
        mBtnSubMenuScreenOrientation = (Button) mSubPopupMenuScreenOrientationAutoScroll
                .findViewById(R.id.subMenuBtnScreenOrientation);
        mBtnSubMenuScreenOrientation.setOnClickListener(this);
        mSubPopupMenuScreenOrientationAutoScroll.findViewById(R.id.subMenuBtnAutoScroll)
                .setOnClickListener(this);

        mSubPopupMenuCatalog.findViewById(R.id.subMenuBtnCatalog).setOnClickListener(this);
        mSubPopupMenuCatalog.findViewById(R.id.subMenuBtnAddBookmark).setOnClickListener(this);
        mProgressSeekBar = (SeekBar) mSubPopupMenuProgress.findViewById(R.id.subMenuProgressSeekbar);
        mProgressSeekBar.setOnSeekBarChangeListener(this);
        mCurProgressTextView = (TextView) mSubPopupMenuProgress.findViewById(R.id.tvCurProgress);

        mSubPopupMenuSettings.findViewById(R.id.subMenuBtnDecreaseTextSize).setOnClickListener(
                this);
        mSubPopupMenuSettings.findViewById(R.id.subMenuBtnIncreaseTextSize)
                .setOnClickListener(this);
        mToggleBtnNightMode = (ToggleButton) mSubPopupMenuSettings
                .findViewById(R.id.toggleBtnNightMode);
        mToggleBtnNightMode.setOnClickListener(this);

        mToggleBtnLockBrightness = (ToggleButton) mSubPopupMenuSettings
                .findViewById(R.id.toggleBtnLockBrightness);
        mToggleBtnLockBrightness.setOnClickListener(this);

        // Toggles start from the saved settings; afterwards their clicks flip them and the
        // handlers below follow.
        mToggleBtnNightMode.setChecked(mReaderActivity.mSetting.isNightMode);
        mToggleBtnLockBrightness.setChecked(mReaderActivity.mSetting.lockScreenBright);

        mSubPopupMenuExit.findViewById(R.id.subMenuBtnExit).setOnClickListener(this);
        mPopupMenuTriangle = mMainPopupMenu.findViewById(R.id.popupMenuTriangle);
        initColorSchemeComponent();
    }

    private void initColorSchemeComponent() {
        // The grid is looked up under the main menu, not under the settings popup.
        mColorSchemeMenu = (ColorSchemeMenu) mMainMenu.findViewById(R.id.subMenuColorSchemeMenu);
        mColorSchemeMenu.setOnKGridViewClickListener(this);
        mColorSchemeMenu.selectItem(mReaderActivity.mSetting.colorSchemeIndex);

        // let reading board choose right color to draw.
        mReadingBoard.setColorScheme(
                mColorSchemeMenu.getColorScheme(mReaderActivity.mSetting.colorSchemeIndex), false);
    }

    private void initBookmarkSlider() {
        mBookmarkPrompt = (TextView) mReaderActivity.findViewById(R.id.bookmarkPrompt);
        // Created once so the same instance can be removed and re-posted on every new bookmark.
        SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE = new Runnable() {
            @Override
            public void run() {
                mReaderActivity.slideOutLeftAnimation(mBookmarkPrompt);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // The indexes 0 to 4 passed to rePositionPopupMenuTriangle put the triangle under the
            // first to fifth equal-width slot.
            case R.id.mainMenuBtnCatalog:
                switchPopupMenu(mSubPopupMenuCatalog);
                rePositionPopupMenuTriangle(0);
                break;
            // 阅读进度
            case R.id.mainMenuBtnProgress:
                // Progress is a percentage; for example 37.5 on a bar with max 1000 gives position
                // 375.
                float progress = mReadingBoard.calculateReadingProgress();
                mProgressSeekBar.setProgress((int) ((mProgressSeekBar.getMax() * progress) / 100f));
                // Written after setProgress, so it shows the exact percentage rather than the one
                // the seek bar callback recomputes from the truncated position.
                mCurProgressTextView.setText("当前进度: "
                        + StringUtil.TWO_DECIMAL_POINT_DF.format(progress)
                        + "%");
                switchPopupMenu(mSubPopupMenuProgress);
                rePositionPopupMenuTriangle(1);

                break;
            case R.id.mainMenuBtnSetting:
                switchPopupMenu(mSubPopupMenuSettings);
                rePositionPopupMenuTriangle(2);
                break;
            // 屏幕方向与自动滚屏
            case R.id.mainMenuBtnScreenOrientationAutoScroll:
                // In landscape the label offers portrait, otherwise landscape, matching the toggle
                // at subMenuBtnScreenOrientation.
                mBtnSubMenuScreenOrientation.setText("  "
                        + (mReaderActivity.mSetting.screenOrientaion == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "切换竖屏"
                                : "切换横屏"));
                switchPopupMenu(mSubPopupMenuScreenOrientationAutoScroll);
                rePositionPopupMenuTriangle(3);
                break;
            case R.id.mainMenuBtnQuit:
                switchPopupMenu(mSubPopupMenuExit);
                rePositionPopupMenuTriangle(4);
                break;
            case R.id.subMenuBtnAddBookmark:
                addBookmark();
                break;
            case R.id.subMenuBtnCatalog:
                // The popup is closed first so it is not left open behind the chapter dialog.
                hidePopupMenu();
                new ReadingChapterListDialog(mReaderActivity, mReaderActivity.getBookCase().id,
                        false).show();
                break;
            case R.id.subMenuBtnIncreaseTextSize:
                mReadingBoard.adjustTextSize(1);
                break;
            case R.id.subMenuBtnDecreaseTextSize:
                mReadingBoard.adjustTextSize(-1);
                break;
            case R.id.subMenuBtnExit:
                hidePopupMenu();
                // The current book id is saved under "directlyReaderBookId" before the activity is
                // forced to quit.
                mReaderActivity.mApp.putIntSetting("directlyReaderBookId", mReaderActivity
                        .getBookCase().id);
                mReaderActivity.doForceQuit();
                break;
            case R.id.toggleBtnNightMode:
                // The ToggleButton has already flipped its own checked state on this click; the
                // board is toggled to match.
                mReadingBoard.toggleNightMode(true);
                break;
            case R.id.toggleBtnLockBrightness:
                // Flips the saved flag, mirroring the toggle's own state change.
                mReaderActivity.mSetting.lockScreenBright = mReaderActivity.mSetting.lockScreenBright ? false
                        : true;
                break;
            case R.id.subMenuBtnAutoScroll:
                // Java evaluates the left side first, so this compares the state before and after
                // the toggle; if toggleAutoScroll left it unchanged, scrolling could not start and
                // the last-page message is shown.
                if (mReadingBoard.isAutoScrolling() == mReadingBoard.toggleAutoScroll()) {
                    mReaderActivity.mApp.showToastMsg("已到达书籍最后一页");
                }
                hidePopupMenu();
                mReaderActivity.flipMenu();
                break;
            case R.id.subMenuBtnScreenOrientation:
                hidePopupMenu();
                // Any orientation other than landscape becomes landscape, and landscape becomes
                // portrait; the value is saved and then requested.
                mReaderActivity.mSetting.screenOrientaion =
                    mReaderActivity.mSetting.screenOrientaion != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                mReaderActivity.setRequestedOrientation(mReaderActivity.mSetting.screenOrientaion);
                break;
        }
    }

    /**
     * 切换到另一个弹出式菜单，如果是同一个，那么就关闭所有弹出式菜单，否则就是隐藏当前菜单，显示另外一个弹出式菜单
     * @param popupMenu
     */
    private void switchPopupMenu(View popupMenu) {
        // Must be read before hidePopupMenu clears mCurShownPopupMenu; tapping the same main
        // button twice therefore opens then closes its popup.
        boolean newMenu = mCurShownPopupMenu != popupMenu;
        hidePopupMenu();
        if (newMenu) {
            showPopupMenu(popupMenu);
        }
    }

    /**
     * 添加一个阅读书签
     */
    private void addBookmark() {
        // A null summary is treated as the bookmark already existing.
        String summary = mReadingBoard.addBookmark();
        if (summary != null) {
            mBookmarkPrompt.setText(summary);
            mReaderActivity.slideInLeftAnimation(mBookmarkPrompt);
            // Removing the pending slide-out first means quick repeated bookmarks restart the 2000
            // ms display time instead of hiding early.
            mBookmarkPrompt.removeCallbacks(SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE);
            mBookmarkPrompt.postDelayed(SLIDE_OUT_BOOKMARK_PROMPT_RUNNABLE, 2000);

        } else {
            mReaderActivity.mApp.showToastMsg("书签已存在，请查看目录书签!");
        }
    }

    /**
     * 根据选择的一级菜单设置二级菜单的三角位置
     * @param menuItemIndex
     */
    private void rePositionPopupMenuTriangle(int menuItemIndex) {
        // Example: width 720, no padding, five buttons gives 144 per slot; a 30 wide triangle at
        // index 2 gets 2*144 + (144-30)/2 = 345.
        int perMenuItemWidth = (mMainMenu.getWidth()
                - mMainMenu.getPaddingLeft() - mMainMenu.getPaddingRight())
                / mMainMenuBtnLayout.getChildCount();
        int triangleWidth = mPopupMenuTriangle.getWidth();
        // Width is 0 before the triangle has been laid out, so it is measured to get a usable
        // width.
        if (triangleWidth == 0) {
            mPopupMenuTriangle.measure(mMainMenu.getWidth(), mMainMenu.getHeight());
            triangleWidth = mPopupMenuTriangle.getMeasuredWidth();
        }
        RelativeLayout.LayoutParams triangleParams = (RelativeLayout.LayoutParams) mPopupMenuTriangle
                .getLayoutParams();
        triangleParams.leftMargin = menuItemIndex * perMenuItemWidth + (perMenuItemWidth - triangleWidth)
                / 2;
    }

    /**
     * 如果是新的弹出式菜单，那么就取消之前弹出式菜单显示并显示另外一个弹出式菜单
     * @param popupMenu
     */
    private void showPopupMenu(View popupMenu) {
        // Hides the previous popup so only one submenu is visible at a time.
        if (mCurShownPopupMenu != null) {
            mCurShownPopupMenu.setVisibility(View.GONE);
        }
        mCurShownPopupMenu = popupMenu;
        mCurShownPopupMenu.setVisibility(View.VISIBLE);
        // The shared container must be visible too, since hidePopupMenu hides it.
        mMainPopupMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onKGridViewClickDown(KGridView view, int itemIndex) {
        // mLastSelectedColorItem starts at -1, so the first tap is always handled. Repeat taps on
        // the same item are ignored unless the scheme or night mode changed since.
        if (mLastSelectedColorItem != itemIndex
                || mReaderActivity.mSetting.colorSchemeIndex != itemIndex
                || mReadingBoard.isNightMode()) {
            mLastSelectedColorItem = itemIndex;
            view.invalidate();
            // Choosing a color ends night mode and unchecks its toggle so the toggle and the board
            // agree.
            if (mReadingBoard.isNightMode()) {
                mToggleBtnNightMode.setChecked(false);
                mReadingBoard.toggleNightMode(false);
            }
            // The scheme is saved and applied only when it differs from the current one.
            if (mReaderActivity.mSetting.colorSchemeIndex != itemIndex) {
                mReaderActivity.mSetting.colorSchemeIndex = itemIndex;
                mReadingBoard.setColorScheme(mColorSchemeMenu.getColorScheme(itemIndex), true);
            }
        }
    }

    @Override
    public void onKGridViewClickUp(KGridView view, int itemIndex) {
    }

    @Override
    public void onKGridViewClickMove(KGridView view, int itemIndex) {
    }

    @Override
    public void onKGridViewClickFling(KGridView view, int itemIndex) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Moves the reading position only if the bar moved during the drag; progress 250 of 1000
        // is passed as 0.25.
        if (mStartSeekbarOffset != seekBar.getProgress()) {

            mReadingBoard.adjustReadingProgress((float) seekBar.getProgress()
                    / (float) seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Recorded so a touch that ends where it started does not move the reading position.
        mStartSeekbarOffset = seekBar.getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converts the bar position back to a percentage for the label; 375 of 1000 gives 37.5
        // before formatting.
        mCurProgressTextView.setText("当前进度: "
                + StringUtil.TWO_DECIMAL_POINT_DF.format((((float) progress * 100f) / (float) seekBar.getMax()))
                + "%");
    }

    public void switchNextColorScheme() {
        // Pre-increment then wrap: with six schemes, index 5 becomes 6 and resets to 0.
        if (++mReaderActivity.mSetting.colorSchemeIndex == mColorSchemeMenu.getColorSchemeCount()) {
            mReaderActivity.mSetting.colorSchemeIndex = 0;
        }
        // As with grid clicks, cycling schemes leaves night mode and unchecks its toggle.
        if (mReadingBoard.isNightMode()) {
            mToggleBtnNightMode.setChecked(false);
            mReadingBoard.toggleNightMode(false);
        }
        mReadingBoard.setColorScheme(mColorSchemeMenu.getColorScheme(mReaderActivity.mSetting.colorSchemeIndex),
                true);
    }

    public boolean isVisible() {
        return mMainMenu.getVisibility() == View.VISIBLE;
    }

    public View getMainMenu() {
        return mMainMenu;
    }

    /**
     * 注意：如果弹出式菜单显示到，那么 应该先隐藏弹出式菜单而不是关闭整个大菜单.
     * 
     * @return
     */
    public boolean canDismissMenu() {
        // Calling this hides any open popup as a side effect and returns false then, so the first
        // dismissal closes only the popup and a second one, with nothing open, returns true.
        return !hidePopupMenu();
    }

    public boolean hidePopupMenu() {
        // Returns whether a popup was open and got hidden, with the container hidden along with
        // it.
        if (mCurShownPopupMenu != null) {
            mMainPopupMenu.setVisibility(View.GONE);
            mCurShownPopupMenu.setVisibility(View.GONE);
            mCurShownPopupMenu = null;
            return true;
        } else {
            return false;
        }
    }
}
