package com.mivelor.sdk;

/**
 * Base exception of the SDK.
 */
public class CturlfException extends Exception {
	/** Name of the exception kind, set by subclasses. */
	protected String exceptionType = "CturlfException";

	public CturlfException(String _sMessage) {
		super(_sMessage);
	}
}
