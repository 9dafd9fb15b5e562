/*
 * Contract for reporting throwables and sending plain or priority-tagged log messages.
 */
package com.bd.android.shared.crash;

public interface ICrashReporter {
	public void report(Throwable throwable);
	public void log(String msg);
	public void logcat(int priority, String tag, String msg);
}
