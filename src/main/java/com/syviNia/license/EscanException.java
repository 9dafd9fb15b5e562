package com.syviNia.license;

/**
 * Carries an integer error code. The SMS sender uses -13 for a SIM that is not ready and -15 for
 * no telephony.
 */
public class EscanException extends Exception{
	
	private int code;
	public EscanException(int code)
	{
		this.code = code;
	}
	
	/**
	 * This method is used to get Error code of this exception
	 * @return int error code of this exception
	 */
	public int getErrorCode()
	{
		return code;
	}
}
