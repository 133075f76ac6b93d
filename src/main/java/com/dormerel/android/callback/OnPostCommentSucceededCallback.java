package com.dormerel.android.callback;

/**当发表评论或回复成功时回调*/
public interface OnPostCommentSucceededCallback {

	/**当发表评论或回复成功时回调*/
	public void onPostCommentSucceeded();
}
