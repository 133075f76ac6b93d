/*
 * Stand-in for the HTTP library's ResponseInfo: the result handed to RequestCallBack.onSuccess
 * by the small replacement HttpUtils (see HttpUtils).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
