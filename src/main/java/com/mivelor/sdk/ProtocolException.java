package com.mivelor.sdk;

/**
 * Protocol fault exception.
 * 
 * 
 */
public final class ProtocolException extends CturlfException {
	private int code = 0;

	/**
	 * Constructor with exception code and message.
	 * 
	 * @param _nCode
	 *            the exception code
	 * @param _sMessage
	 *            the exception message
	 */
	public ProtocolException(int _nCode, String _sMessage) {
		super(_sMessage);
		// The code is kept privately with no public getter, so callers see only the message and
		// the type name.
		code = _nCode;
		exceptionType = "ProtocolException";
	}

	/**
	 * Gets the exception code.
	 * 
	 * @return the code
	 */
	private int getCode() {
		return code;
	}

	/**
	 * Sets the exception code.
	 * 
	 * @param code
	 *            the new code
	 */
	private void setCode(int code) {
		this.code = code;
	}
}
