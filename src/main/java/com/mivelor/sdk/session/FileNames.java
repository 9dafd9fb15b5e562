package com.mivelor.sdk.session;

/**
 * File names of the persistent objects.
 * 
 * 
 */
public final class FileNames {
	/** persisted tld list */
	public static final String tldFile = "tld.dat";
	/** persisted categories list */
	public static final String replKitFile = "repl_kit.dat";
	/** persisted general data */
	public static final String generalFile = "general.dat";
	/** persisted settings */
	public static final String settingsFile = "settings.dat";
	/** persisted cache data */
	public static final String cacheFile = "cache.dat";
}
