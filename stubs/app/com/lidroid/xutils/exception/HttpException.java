// Stand-in for xUtils' HttpException: the failure (HTTP status other than 200 or I/O error) passed to onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}
}
