/*
 * Forwards categorized log messages from a single shared instance to whatever ILog sink was passed
 * to setLogger. Each level method returns the sink's own result. The logger field starts null, so
 * setLogger has to run before any logging call.
 */
package com.mivelor.sdk.util;

import com.mivelor.sdk.ILog;

public final class LogRouter
{
	private static final LogRouter instance = new LogRouter();
    /**
     * The instance is shared by every caller, so replacing the logger here redirects all later
     * messages.
     */
    ILog logger = null;
	
	private LogRouter()
	{
		
	}
	
	
	public static LogRouter getInstance()
	{
		return instance;
	}
	
	
	public final int error(String category, String msg)
	{
		return this.logger.e(category, msg);
	}

	
	public final void setLogger(ILog logger)
	{
		this.logger = logger;
	}

	
	public final int warn(String category, String msg)
	{
		return this.logger.w(category, msg);
	}

	
	public final int info(String category, String msg)
	{
		return this.logger.i(category, msg);
	}

	
	public final int debug(String category, String msg)
	{
		return this.logger.d(category, msg);
	}

	
	public final int verbose(String category, String msg)
	{
		return this.logger.v(category, msg);
	}
}
