package com.dormerel.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormerel.android.adapters.MenuAdapter;
import com.dormerel.android.db.MbookAppDAO;
import com.dormerel.android.net.NetService;
import com.dormerel.android.pojo.BMenuItem;
import com.dormerel.android.pojo.MUpdateInfo;
import com.dormerel.android.pojo.MessageInfo;
import com.dormerel.android.reader.HomeScreenActivity;
import com.dormerel.android.reader.LocalSearchActivity;
import com.dormerel.android.reader.MbookReaderApplication;
import com.dormerel.android.reader.ReaderHelp;
import com.dormerel.android.reader.SettingActivity;
import com.dormerel.android.utils.Paths;
import com.dormerel.android.utils.StringUtil;
import com.dormerel.android.view.dialog.AlertDialog;
import com.evtetro.novel.R;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 菜单视图
 */
public class MenuView implements AdapterView.OnItemClickListener{
	/**
	 * The host activity is used to show every dialog and popup, to start every intent and to find
	 * the mainLayout anchor that the popups are centred on.
	 */
	HomeScreenActivity mActivity;
	LayoutInflater inflater;
	MbookReaderApplication mApp;
	NetService netService;
	MenuAdapter adapter;
	/**
	 * This is the main menu popup. The constructor builds it once, and getPopupWindow hands it to
	 * the caller, who decides where to show it.
	 */
	PopupWindow popupWindow;
	PopupWindow mSuggestionWindow;
	FeedbackAgent agent;
	 
	/**
	 * The password popup is built on the first click of its menu item and then reused on every
	 * later opening.
	 */
	PopupWindow mEncryptAppsWindow;
	PopupWindow mNicknameChangeWindow;
	PopupWindow mRetrievePasswordWindow;
	
	/**
	 * This flag is true only after the stored password has been matched, so the next submit saves
	 * a new password. It is reset to false on each opening and after each save.
	 */
	boolean isAuthLastAppsPassword;
	String loginORlogoff;
 
	

	/* 下载保存路径 */
	private static final String savePath = Paths.getDownloadingDirectory() + "/";
	/**
	 * The update APK is written to this path by the download thread, and installApk reads the same
	 * path.
	 */
	private static final String saveFileName = savePath + "ExampleUpdate.apk";
	/* showProgress */
	private ProgressBar mProgress;
	/* downloading... */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	/**
	 * This dialog is non-null only while a check started with needPrompt is pending. Both result
	 * handlers cancel it, and updateCheckHanlder uses its presence to decide whether to show a
	 * toast.
	 */
	private ProgressDialog appCheckPromptDialog;
	/**
	 * The download thread writes the percentage here, and mHandler reads it on the main thread
	 * when DOWN_UPDATE arrives.
	 */
	private int progress;
	private Thread downLoadThread;
	private Context mContext;
	private Dialog downloadDialog;

	/**
	 * Receives the MUpdateInfo, or null, posted by appUpdateCheck and runs on the thread that
	 * created this MenuView, so it can build dialogs.
	 */
	Handler updateCheckHanlder = new Handler(){
		public void handleMessage(Message msg) {
			if(appCheckPromptDialog!=null)appCheckPromptDialog.cancel();
			
			final MUpdateInfo info = (MUpdateInfo) msg.obj;
			// Only a strictly larger server version offers the update. For example, server 12
			// against app 11 shows the dialog, while 11 against 11 falls through to the else
			// branch.
			if( info != null && info.version > mApp.getVersion() ){
				final AlertDialog alertDialog = new AlertDialog(mActivity, "软件升级", null);
				View dialogPanel = inflater.inflate(R.layout.app_update,null);
				TextView txtMessageInfo = (TextView)dialogPanel.findViewById(R.id.updateMsg);
				txtMessageInfo.setText(Html.fromHtml(info.updateMsg));
				alertDialog.setCustomizeView(dialogPanel);
				alertDialog.setPositiveButton("立即更新", new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showDownloadDialog();
						// The offer dialog is hidden once the separate download dialog has been
						// shown.
						alertDialog.hide();
					}
				});
				
				alertDialog.setNegativeButton("稍后更新", new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
				
			}else{
				// The toast appears only for user-started checks. Null info means the fetch gave
				// nothing and shows the failure text, while non-null info means the version is not
				// newer.
				if(appCheckPromptDialog!=null)
					mApp.showToastMsg( info != null ? "已经是最新版本." : "更新失败!" );
			}
			// Clearing the dialog here means a later silent check neither cancels a stale dialog
			// nor shows a toast.
			appCheckPromptDialog = null;
		};
	};

	/**
	 * Shows the announcement fetched by MessageShow, reusing the update layout. It reads msflag
	 * without a null check, so getMsg must deliver a MessageInfo.
	 */
	Handler MessageHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(appCheckPromptDialog!=null)appCheckPromptDialog.cancel();
			
			final MessageInfo info = (MessageInfo) msg.obj;
			if( info.msflag ){
				final AlertDialog alertDialog = new AlertDialog(mActivity, "消息公告", null);
				View dialogPanel = inflater.inflate(R.layout.app_update,null);
				TextView txtMessageInfo = (TextView)dialogPanel.findViewById(R.id.updateMsg);
				txtMessageInfo.setText(Html.fromHtml(info.msMsg));
				alertDialog.setCustomizeView(dialogPanel);
				alertDialog.setPositiveButton("知道了", new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.hide();
					}
				});
				
				alertDialog.show();
				
			}
			appCheckPromptDialog = null;
		};
	};

	/**
	 * 构造菜单视图
	 * @param ac
	 * @param inflater
	 * @param app
	 */
	public MenuView(HomeScreenActivity ac, LayoutInflater inflater, MbookReaderApplication app){
		mActivity = ac;
		this.inflater = inflater;
		mApp = app;
		netService = NetService.get();
		
		// 初始化菜单
		View bookcasePop = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookcase_menu, null, true);
		final ListView menuList = (ListView)bookcasePop.findViewById(R.id.bookcaes_menu_list);
		// Each BMenuItem carries its own ClickEvent, so the adapter only displays the items, and
		// click handling goes back through onItemClick.
		adapter = new MenuAdapter(mActivity,getMenuData());
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(this);
		
		// 关闭菜单
		bookcasePop.findViewById(R.id.bookcaseMenuCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		// The popup is full-screen and focusable. Setting a background drawable lets a PopupWindow
		// close on an outside touch or the back key.
		popupWindow = new PopupWindow(bookcasePop, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT , true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
	}
	
	/**
	 * 获得菜单浮窗
	 * @return
	 */
	public PopupWindow getPopupWindow(){
		return popupWindow;
	}
	
	/**
	 * 刷新菜单浮窗
	 */
	public void updatePopupWindow(){
	 		// A new array with fresh listeners replaces the adapter's data rather than changing
	 		// the existing items.
	 		adapter.updateData(getMenuData());
	}

	/**
	 * 单击某个菜单事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position,
			long id) {
		// The tag is a ViewHolder set by MenuAdapter, and its item runs its own ClickEvent. A row
		// with no tag is ignored.
		MenuAdapter.ViewHolder holder = (MenuAdapter.ViewHolder)view.getTag();
		if(holder != null)
			holder.item.onClick();
	}

	/**
	 * 
	 * @return 菜单项
	 */
	public BMenuItem[] getMenuData() {
		// Returns seven items in display order, and each call creates new item and listener
		// instances.
		return new BMenuItem[] { 	
				new BMenuItem(R.drawable.add_book_icon, "添加书籍",new BMenuItem.ClickEvent() {
					
					@Override
					public void onClick() {
						Intent inAddbook = new Intent();
						inAddbook.setClass(mActivity.getApplicationContext(),LocalSearchActivity.class);
						mActivity.startActivity(inAddbook);
					};
				}),
				new BMenuItem(R.drawable.help_icon, "使用帮助",new BMenuItem.ClickEvent() {
					
					@Override
					public void onClick() {
						Intent inAddbook = new Intent();
						inAddbook.setClass(mActivity.getApplicationContext(),ReaderHelp.class);
						mActivity.startActivity(inAddbook);
					};
				}),
				new BMenuItem(R.drawable.settings_icon, "高级设置",new BMenuItem.ClickEvent() {
					
					@Override
					public void onClick() {
						Intent setingIntent = new Intent();
						setingIntent.setClass(mActivity.getApplicationContext(),SettingActivity.class);
						mActivity.startActivity(setingIntent);
						
					};
				}),
				new BMenuItem(R.drawable.clear_book_icon, "清除书籍", new BMenuItem.ClickEvent() {
					
					@Override
					public void onClick() {
						final AlertDialog alertDialog = new AlertDialog(mActivity, "清空书架", "是否确认清空书架内所有书籍？");
						alertDialog.setPositiveButton("确认清空", new android.view.View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// All books are deleted first, and then the refresh message is
								// sent so the shelf redraws without them.
								MbookAppDAO.getInstance().delAllBookcase();
								mApp.sendBookShelfRefreshMessage();	
								mApp.showToastMsg("清空书架成功");
								alertDialog.cancel();
							}
						});
						alertDialog.setNegativeButton("取消返回",null);
						alertDialog.show();
						
						
					};
				}),
				
				new BMenuItem(R.drawable.encrypt_apps_icon,"打开密码",new BMenuItem.ClickEvent() {

			        public void onClick() {
			        	// The popup and its two button listeners are created only once, and the
			        	// code after this block runs on every opening.
			        	if(mEncryptAppsWindow==null){
				        	View contentView = inflater.inflate(R.layout.encrypt_apps_popup_window,null);
				        	mEncryptAppsWindow = new PopupWindow(contentView,LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT,true);
							mEncryptAppsWindow.setBackgroundDrawable(new BitmapDrawable());
							mEncryptAppsWindow.setAnimationStyle(R.style.PopupAnimation);
							contentView.findViewById(R.id.btnSubmitEncryptApps).setOnClickListener(new android.view.View.OnClickListener() {
							
								@Override
								public void onClick(View v) {
									EditText edtxtEncryptPasswd = (EditText)v.getRootView().findViewById(R.id.edtxtEncryptPasswd);
									String passwd = edtxtEncryptPasswd.getText().toString();
									// The save branch runs when the old password was verified or
									// when none is stored. For example, with "1234" stored,
									// submitting "1234" asks for a new one, and then submitting ""
									// stores the empty string, which clears it. With nothing
									// stored, "abcd" is saved at once.
									if(isAuthLastAppsPassword||!StringUtil.isNotEmpty(mApp.getSysSetting().appsEncryptPasswd)){
										// 验证旧密码后输入为空即清除密码
										if(!isAuthLastAppsPassword && passwd.length()==0)return;
										// Both the persisted setting and the in-memory copy are
										// updated, so the next check sees the new value at once.
										mApp.putStringSetting("appsEncryptPasswd", passwd);
										mApp.getSysSetting().appsEncryptPasswd = passwd;
										mApp.showToastMsg("设置成功");
										edtxtEncryptPasswd.setText("");edtxtEncryptPasswd.setHint("");
										mEncryptAppsWindow.dismiss();
										isAuthLastAppsPassword = false;
										return;
									}else{
										// An empty verification attempt is ignored without a
										// message.
										if(passwd.length()==0){
											return;
										}

										if(mApp.getSysSetting().appsEncryptPasswd.equals(passwd)){
											((TextView)v.getRootView().findViewById(R.id.txtEncryptAppsTitle)).setText("请输入新密码");
											mApp.showToastMsg("请输入新密码");
											edtxtEncryptPasswd.setHint("不填为清除密码");
											edtxtEncryptPasswd.setText("");
											isAuthLastAppsPassword = true;
											return;
										}else{
											mApp.showToastMsg("密码有误，请重新输入");
											return;
										}
									}
								}
							});
							contentView.findViewById(R.id.btnCloseEncryptAppsPop).setOnClickListener(new android.view.View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									mEncryptAppsWindow.dismiss();
								}
							});
			        	}
			        	// The title is reset on each opening because the previous session may have
			        	// changed it to the new-password prompt.
			        	TextView txtEncryptAppsTitle = (TextView)mEncryptAppsWindow.getContentView().findViewById(R.id.txtEncryptAppsTitle);
			        	txtEncryptAppsTitle.setText(StringUtil.isNotEmpty(mApp.getSysSetting().appsEncryptPasswd)?"请输入旧密码":"请输入密码");
						mEncryptAppsWindow.showAtLocation((View) mActivity.findViewById(R.id.mainLayout),  Gravity.CENTER, 0, 0);
						mEncryptAppsWindow.update();
						// Resetting the flag ensures a verification from an earlier opening never
						// skips the old-password check.
						isAuthLastAppsPassword = false;
			        };
		        }),
        		new BMenuItem(R.drawable.feedback_icon, "意见反馈", new BMenuItem.ClickEvent() {
        			
        			@Override
					public void onClick() {
						// A new FeedbackAgent is created on each click, and the field keeps only
						// the latest one.
						agent = new FeedbackAgent(mActivity);
						agent.startFeedbackActivity();
        			};
        		}),
                 
                new BMenuItem(R.drawable.about_icon, "关于软件",new BMenuItem.ClickEvent() {

                    @Override
                    public void onClick() {
                    	View dialogPanel = inflater.inflate(R.layout.aboutus_popup_window,null);
                    	// Unlike the password popup, this popup is rebuilt on every click and is
                    	// not cached.
                    	final PopupWindow aboutUsPop = new PopupWindow(dialogPanel,LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT,true);
                    	aboutUsPop.setBackgroundDrawable(new BitmapDrawable());
                    	aboutUsPop.setAnimationStyle(R.style.PopupAnimation);
		            	

                    	TextView txtAboutUsMessage = (TextView)dialogPanel.findViewById(R.id.txtAboutUsMessage);
                    	txtAboutUsMessage.setText(Html.fromHtml( "<b>示例阅读器<br/>版本号:"+ mApp.getVersionName() +"</b><br/>适用于Android2.0以上操作系统<br/><br/>更多免费小说请到【<a href=\"http://www.reader.example\">示例网</a>】下载<br/><a href=\"http://www.reader.example\">www.reader.example</a><br/>交流QQ群:100000000<br/>欢迎大家加入.交流及反馈,求书!"));
            			// LinkMovementMethod makes the anchors in the HTML text respond to taps.
            			txtAboutUsMessage.setMovementMethod(LinkMovementMethod.getInstance());
		            	
		            	dialogPanel.findViewById(R.id.btnCheckVersionUpdate).setOnClickListener(new android.view.View.OnClickListener() {
		            		
		            		@Override
		            		public void onClick(View v) {
		            			// Passing true shows the progress dialog and the result toast.
		            			appUpdateCheck(true);
		            		}
		            	});
		            	
		            	dialogPanel.findViewById(R.id.btnCloseCheckVersionUpdatePop).setOnClickListener(new android.view.View.OnClickListener() {
		            		
		            		@Override
		            		public void onClick(View v) {
		            			aboutUsPop.dismiss();
		            		}
		            	});
						
		            	aboutUsPop.showAtLocation((View) mActivity.findViewById(R.id.mainLayout),  Gravity.CENTER, 0, 0);
		            	aboutUsPop.update();
		            }
		        })
		}
		;
	}
	
	/**
	 * The network fetch runs on a new thread, and the result is posted to updateCheckHanlder for
	 * display. With needPrompt false there is no dialog, and nothing shows unless a newer version
	 * exists.
	 */
	public void appUpdateCheck(boolean needPrompt){
		if(needPrompt) appCheckPromptDialog = ProgressDialog.show(mActivity, null, "正在检查新版本...");		
		new Thread(){			
			public void run() {
				MUpdateInfo info =  netService.getMUpdateInfo();
				// Message.obtain takes a message from the shared pool instead of allocating a new
				// one.
				Message msg = Message.obtain();
				msg.obj = info;
				updateCheckHanlder.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Follows the same pattern as appUpdateCheck: the fetch runs on a worker thread and display
	 * happens through MessageHandler, with no prompt dialog.
	 */
	public void MessageShow(){		
		new Thread(){			
			public void run() {
				MessageInfo info =  netService.getMsg();
				Message msg = Message.obtain();
				msg.obj = info;
				MessageHandler.sendMessage(msg);
			}
		}.start();
	}
	
	
	
	/**
	 * This flag is set by the cancel button and checked by the download loop after each chunk.
	 * downloadApk resets it before every new download.
	 */
	private boolean interceptFlag = false;
	/**
	 * The main-thread side of the download. DOWN_UPDATE pushes the progress value to the bar, and
	 * DOWN_OVER closes the dialog and starts installation.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		};
	};
	
	private void downloadApk(){
		interceptFlag = false;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}
	
	/**
	 * The update info is fetched again to get the download URL. If it comes back null, the thread
	 * returns without writing anything or posting DOWN_OVER.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				MUpdateInfo info =  netService.getMUpdateInfo();
				if (info == null) {
					return;
				}
				URL url = new URL(info.url);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				try {
				
				File file = new File(savePath);
				// Only the last path segment is created, so the parent directories must already
				// exist.
				if (!file.exists()) {
					file.mkdir();
				}
				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				FileOutputStream fos = new FileOutputStream(ApkFile);
				try {
				int count = 0;
				byte[] buf = new byte[1024];
				
				// Reads the body in 1024-byte chunks. A read of zero or fewer bytes posts
				// DOWN_OVER, while a cancel ends the loop without DOWN_OVER, so no install starts.
				do {
					int numread = is.read(buf);
					count += numread;
					// Worked example: with length 2048000 and count 1024000, the ratio is 0.5, so
					// progress is 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				
				} finally {
				// The file stream is closed first, then the input stream and the connection, even
				// when a read or write throws.
				fos.close();
				}
				} finally {
				is.close();
				conn.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The dialog is built and mProgress is assigned before the thread starts, because mHandler
	 * uses both. It is not cancelable, so only its button stops the download.
	 */
	private void showDownloadDialog(){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
		builder.setTitle("软件版本更新");
		final LayoutInflater inflater = LayoutInflater.from(mActivity);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		
		builder.setView(v);
		builder.setCancelable(false);
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The loop sees the flag only after finishing its current chunk.
				interceptFlag = true;
			}
		});
		downloadDialog=builder.create();
		downloadDialog.show();
		
		downloadApk();	
	}
	/**
	 * Does nothing if the APK file is absent. Otherwise it opens the file URI with the APK MIME
	 * type so the system installer handles it.
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mActivity.startActivity(i);
	}
	/**
	 * This method only stores the context in mContext.
	 */
	public void UpdateManager(Context context) {
		this.mContext = context;
	}
}
