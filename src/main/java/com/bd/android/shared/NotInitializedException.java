/*
 * Defines the unchecked error for use before setup; andExtraLog sends a line to the shared crash
 * reporter and returns this exception for throwing.
 */
package com.bd.android.shared;

public class NotInitializedException extends RuntimeException {

    private static final long serialVersionUID = -5676258525325950603L;

    public NotInitializedException(final String msg) {
	super(msg);
    }

    public RuntimeException andExtraLog(final String log) {
	SettingsManager.getInstance().getCrashReporter().log(log);
	return this;
    }

}
