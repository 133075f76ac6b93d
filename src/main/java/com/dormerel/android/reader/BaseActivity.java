/*
 * Base class for the app's screens. Each instance adds itself to a list held by the application
 * object when created, and removes itself when it finishes or is destroyed. doForceQuit uses that
 * list to close every open screen. Resume and pause are passed to the Umeng analytics agent, and
 * showToast can be called from any thread.
 */
package com.dormerel.android.reader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityList().add(this);
		initADV();
	}

	private void initADV() {
	}

	public void doForceQuit() {
		// The loop ends only because finish() on a BaseActivity removes that entry from the shared
		// list. Each pass closes the newest screen, so the list shrinks until it is empty.
		while (true) {
			List<Activity> atvyList = getActivityList();
			if (atvyList.size() > 0) {
				atvyList.get(atvyList.size() - 1).finish();
			} else {
				break;
			}
		}
	}

	public void showExitADV() {

	}

	@Override
	public void finish() {
		super.finish();
		getActivityList().remove(this);
	}

	@Override
	protected void onDestroy() {
		getActivityList().remove(this);
		super.onDestroy();
	}

	public MbookReaderApplication getMBookApplication() {
		return ((MbookReaderApplication) getApplication());
	}

	private List<Activity> getActivityList() {
		return getMBookApplication().getActivityList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 非UI线程运行时要显示消息 就用这个方法
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this.getBaseContext(), msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
