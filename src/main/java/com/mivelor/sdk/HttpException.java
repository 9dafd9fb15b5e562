package com.mivelor.sdk;

/**
 * HTTP failure: the center answered with a status other than the expected one.
 */
public final class HttpException extends CturlfException {
	private int code = 0;

	public HttpException(int _nCode, String _sMessage) {
		super(_sMessage);
		code = _nCode;
		exceptionType = "HttpException";
	}
}
