/*
 * Stand-in for the HTTP library's HttpException: the error handed to RequestCallBack.onFailure
 * by the small replacement HttpUtils (see HttpUtils).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	/** HTTP status, 0 when the request failed before an answer */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
