/*
 * Long-press menu for one bookshelf entry, shown as a full-screen popup. Its buttons create a
 * launcher shortcut, rename or remove the book, or clear the whole shelf, and a spinner moves the
 * book to another sort. buildPopupWindow stores the target book and inflates and wires the popup
 * only on its first call. showPopWindow then restores the spinner to the book's current sort and
 * displays it. Listeners read mHandleBookcase when clicked, so one popup serves whichever book was
 * passed last. Each successful rename, delete, clear or sort change goes through MbookAppDAO and
 * then sendBookShelfRefreshMessage.
 */
package com.dormerel.android.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.dormerel.android.adapters.BookcaseSortSpinnerAdapter;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.pojo.Bookcase;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.MbookReaderActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;
import com.dormerel.android.view.dialog.AlertDialog;
import com.evtetro.novel.R;

import java.io.File;

public class BookcaseMenuView {
	
	LayoutInflater inflater;
	HomeScreenActivity mActivity;
	MbookReaderApplication mApp;
	
	PopupWindow menuPopupWindow;
	View dialogPanel;
	
	/**
	 * The book the menu currently acts on. It is replaced on every buildPopupWindow call, and the
	 * listeners read it at click time, so they target the latest book.
	 */
	private Bookcase mHandleBookcase; 
	
	//下拉选择框
	Spinner sp_label;
	/**
	 * Created once with the sort list read at build time; showPopWindow calls update() before each
	 * display.
	 */
	BookcaseSortSpinnerAdapter spinnerAdapter;

	public BookcaseMenuView(HomeScreenActivity ac, LayoutInflater inflater, MbookReaderApplication app) {
		this.inflater = inflater;
		mActivity = ac;
		mApp = app;
		
	}
	
	/**
	 * Must run before showPopWindow, which uses the window, spinner and adapter built here. Only
	 * the first call inflates and wires the popup; later calls just change mHandleBookcase.
	 */
	public void buildPopupWindow(final Bookcase bookcase) {
		mHandleBookcase = bookcase;
		
		if (menuPopupWindow == null) {
			View dialogPanel = (View) inflater.inflate(R.layout.bookcase_long_click_menu, null, true);
			// -1 is MATCH_PARENT for width and height, so the panel covers the screen. The
			// focusable flag lets the popup take key events.
			menuPopupWindow = new PopupWindow(dialogPanel, -1, -1, true);
			// A background drawable lets the popup close on outside touches and on Back.
			menuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			menuPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			
			sp_label = (Spinner) dialogPanel.findViewById(R.id.sp_label);
			
			//点击popupWindow的区域外部关闭窗体
			dialogPanel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menuPopupWindow.dismiss();
				}
			});
			
			//”创建桌面快捷"按钮事件
			Button btnCreateBookShortcut = (Button) dialogPanel.findViewById(R.id.btnCreateBookShortcut);
			btnCreateBookShortcut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent thisIntent = new Intent();
					thisIntent.setClass(mActivity, MbookReaderActivity.class);
					
					//setAction和FROM_SHORTCUT用于直接打开指定的书籍
					thisIntent.setAction(String.valueOf(mHandleBookcase.id));
					thisIntent.putExtra("FROM_SHORTCUT", true);
					
					//设置快捷键的参数
					Intent addShortcut = new Intent(
							"com.android.launcher.action.INSTALL_SHORTCUT");
					Parcelable icon = Intent.ShortcutIconResource.fromContext(
							mActivity,
							R.drawable.icon);
					addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
							mHandleBookcase.bookName);
					addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							icon);
					addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							thisIntent);
					
					//发送给launcher的广播
					mActivity.sendBroadcast(addShortcut);
					
					//提示信息
					mApp.showToastMsg("《" + mHandleBookcase.bookName + "》桌面快捷创建成功。");
					
					// The success toast is shown right after broadcasting; nothing here waits for
					// a reply from the launcher.
					menuPopupWindow.dismiss();
				}
			});
			
			//”重命名图书“按钮
			((Button) dialogPanel.findViewById(R.id.btnRenamingBook)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					AlertDialog alertDialog = new AlertDialog(mActivity, "重命名", null);
					alertDialog.setCustomizeView(R.layout.rename_book_panel);
					final EditText edtxtNewBookName = (EditText) alertDialog.findViewById(R.id.edtxtNewBookName);
					edtxtNewBookName.setText(mHandleBookcase.bookName);
					alertDialog.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View view) {
							String newName = edtxtNewBookName.getText().toString();
							
							// Blank input keeps the dialog open with an error toast. On success,
							// filePath is cleared to an empty string before the rename is saved
							// through the DAO.
							if (StringUtil.isNotBlank(newName)) {
								mHandleBookcase.bookName = newName;
								mHandleBookcase.filePath = "";
								MbookAppDAO.getInstance().renameBookcase(mHandleBookcase);
								
								mApp.sendBookShelfRefreshMessage();
								mApp.showToastMsg("修改成功");
								alertDialog.cancel(); 
							} else {
								mApp.showToastMsg("输入有误");
							}
						}
					});
					
					alertDialog.setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View view) {
							alertDialog.cancel(); 
							// Cancel reopens the menu for the same book, since mHandleBookcase is
							// unchanged; the other two cancel buttons behave the same way.
							showPopWindow();
						}
					});
					
					alertDialog.show();
					menuPopupWindow.dismiss();
				}
			});
			
			//"移除书籍“ 中的按钮，按钮事件
			((Button) dialogPanel.findViewById(R.id.btnRemoveBookcase)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					AlertDialog alertDialog = new AlertDialog(mActivity, "删除书籍", "是否确认删除书籍：" + mHandleBookcase.bookName);
					alertDialog.setCustomizeView(R.layout.remove_book_confirm_panel);
					alertDialog.setPositiveButton("确认删除", new OnClickListener() {
						@Override
						public void onClick(View view) {
							//预置书籍不能删除
							if (mHandleBookcase.bookNo == 1629883 || mHandleBookcase.bookNo == 1281587 || mHandleBookcase.bookNo == 1625663) {
								// This check runs before any database or file change, so a
								// protected book is left untouched.
								mApp.showToastMsg("删除失败，预置书籍不能删除。");
								
								alertDialog.cancel();
								return;
							}
							// delBookcase reports success as a boolean. On false, no file is
							// removed, no refresh is sent and the dialog simply closes.
							if(MbookAppDAO.getInstance().delBookcase(mHandleBookcase.id)) { 
								// The checkbox belongs to the confirm panel inflated by
								// setCustomizeView.
								boolean alsoDeleteFile = ((CheckBox) alertDialog.findViewById(R.id.chkboxAlsoDeleteBookFile)).isChecked();
								
								//删除文件
								if (alsoDeleteFile && mHandleBookcase != null && mHandleBookcase.filePath != null) {
									File bookFile = new File(mHandleBookcase.filePath);
									if (bookFile.exists()) {
										bookFile.delete();
									}
								}
								
								//clear cache book
								if (mHandleBookcase.sourceFlag == 4) {
									// The cache name is the book file's base name plus the id. For
									// example, "/books/abc.txt" with id 7 gives "abc_7.tmbk" in
									// the MBK cache directory. This step runs whatever the
									// checkbox says. It expects filePath to contain a '.' after
									// its last '/'; otherwise substring throws.
									String fileName = mHandleBookcase.filePath.substring(mHandleBookcase.filePath.lastIndexOf("/") + 1, mHandleBookcase.filePath.lastIndexOf("."));
									
									File bookFile = new File(Paths.getMBKCacheDirectoryPath() + fileName + "_" + mHandleBookcase.id + ".tmbk");
									if (bookFile.exists()) {
										bookFile.delete();
									}
								}
								
								mApp.sendBookShelfRefreshMessage();
								mApp.showToastMsg("删除成功");
								
							}
							
							alertDialog.cancel(); 
						}
					});
					
					alertDialog.setNegativeButton("取消返回", new OnClickListener() {
						@Override
						public void onClick(View view) {
							alertDialog.cancel();
							showPopWindow();
						}
					});
					
					alertDialog.show();
					menuPopupWindow.dismiss();
				}
			});
			
			//”清空书架“ 按钮，按钮事件
			((Button) dialogPanel.findViewById(R.id.btnClearAllBook)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					AlertDialog alertDialog = new AlertDialog(mActivity, "清空书架", "是否确认清空书架内所有书籍？");
					alertDialog.setPositiveButton("确认清空", new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Removes every bookcase row in one DAO call. Book files on storage
							// are not touched, and the result is not checked before the success
							// toast.
							MbookAppDAO.getInstance().delAllBookcase();
							
							mApp.sendBookShelfRefreshMessage();
							mApp.showToastMsg("清空书架成功");
							alertDialog.cancel();
						}
					});
					
					alertDialog.setNegativeButton("取消返回", new OnClickListener() {
						@Override
						public void onClick(View view) {
							alertDialog.cancel(); 
							showPopWindow();
						}
					});
					
					alertDialog.show();
					menuPopupWindow.dismiss();
				}
			});
			
			
			// Sorts are read from the database once, when the popup is first built.
			spinnerAdapter = new BookcaseSortSpinnerAdapter(mActivity, mApp, MbookAppDAO.getInstance().getAllBookSort());
			sp_label.setAdapter(spinnerAdapter);
		}
	}
	
	/**
	 * buildPopupWindow must have run first. Each call installs a new selection listener, replacing
	 * the previous one.
	 */
	public void showPopWindow() {
		
		//还原上次选中的状态
		spinnerAdapter.update();
		// Selects the book's current sort without animation, before the listener is attached.
		sp_label.setSelection(spinnerAdapter.getPosition(mHandleBookcase.sort), false);
		
		//添加事件Spinner事件监听
		sp_label.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(view != null){
					BookcaseSortSpinnerAdapter.ViewHolder viewTag = (BookcaseSortSpinnerAdapter.ViewHolder)view.getTag();
					// Selection events can still arrive after layout, so a sort equal to the
					// book's current one is ignored. Only a real change updates memory and the
					// DAO, closes the menu and refreshes the shelf.
					if(viewTag != null && viewTag.sort.id != mHandleBookcase.sort){
						mHandleBookcase.sort = viewTag.sort.id;
						MbookAppDAO.getInstance().setBookcaseSort(mHandleBookcase.id, viewTag.sort.id);
						menuPopupWindow.dismiss();
						mApp.sendBookShelfRefreshMessage();
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//根据当前View view定位 
		menuPopupWindow.showAtLocation((View) mActivity.findViewById(R.id.mainLayout), Gravity.CENTER, 0, 0);
		menuPopupWindow.update();
	}
	
}
