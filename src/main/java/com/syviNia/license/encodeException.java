package com.syviNia.license;

/* ----------------------------------------------------------
 * File: encodeException
 * Description: Exception raised when a key cannot be encoded.
-----------------------------------------------------------*/
public class encodeException extends Exception {

	/**
	 * Negative codes describe the input that failed to encode.
	 */
	public static int ERROR_NON_NUMERIC = (-1);
	public static int ERROR_NON_ALPHABETIC = (-2);
	
	private int errorCode;

	/**
	 * The code is stored unchecked; callers compare it with the constants above.
	 */
	public encodeException(int eCode){
		errorCode = eCode;
	}

	/**
	   Method used to get error codes of the exception raised.
	   @return Error code of the exception
	*/
	
	public int getCode(){
		return errorCode;
	}
}
