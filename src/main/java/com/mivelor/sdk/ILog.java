package com.mivelor.sdk;

/**
 * Logging sink the host application hands to {@link Cturlfsdk#init}; every SDK log line goes
 * through it (see util.LogRouter).
 */
public interface ILog {
	int d(String tag, String msg);
	int e(String tag, String msg);
	int i(String tag, String msg);
	int v(String tag, String msg);
	int w(String tag, String msg);
}
