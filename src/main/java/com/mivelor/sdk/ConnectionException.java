package com.mivelor.sdk;

/**
 * Connection failure: no center could be reached or the exchange broke off.
 */
public final class ConnectionException extends CturlfException {
	public ConnectionException(String _sMessage) {
		super(_sMessage);
		exceptionType = "ConnectionException";
	}
}
