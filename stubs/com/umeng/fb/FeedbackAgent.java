/*
 * Stand-in for the feedback SDK's FeedbackAgent (an outside service that can't be had here): its
 * feedback screen is replaced by a plain dialog saying that the feedback service is not available.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;

public class FeedbackAgent {
	private final Context mContext;

	public FeedbackAgent(Context context) {
		this.mContext = context;
	}

	public void startFeedbackActivity() {
		new AlertDialog.Builder(mContext)
				.setTitle("意见反馈")
				.setMessage("反馈服务暂不可用。")
				.setPositiveButton("知道了", null)
				.show();
	}
}
