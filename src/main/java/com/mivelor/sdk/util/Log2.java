package com.mivelor.sdk.util;

/**
 * Static logging front end of the SDK; routes to the ILog set through LogRouter.
 */
public final class Log2
{
	public static int debug(String category, String msg)
	{
		return LogRouter.getInstance().debug(category, msg);
	}

	public static int info(String category, String msg)
	{
		return LogRouter.getInstance().info(category, msg);
	}

	public static int warn(String category, String msg)
	{
		return LogRouter.getInstance().warn(category, msg);
	}

	public static int error(String category, String msg)
	{
		return LogRouter.getInstance().error(category, msg);
	}
}
