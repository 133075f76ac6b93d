/*
 * Stand-in for the HTTP library's HttpException: the error handed to RequestCallBack.onFailure
 * by the small replacement HttpUtils (see HttpUtils).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
