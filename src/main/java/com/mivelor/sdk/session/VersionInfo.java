/*
 * Holds the SDK version numbers that getVersion formats as major.minor.build, giving "7.03.0061".
 */
package com.mivelor.sdk.session;

/**
 * SDK version constants.
 * 
 * 
 */
public final class VersionInfo {
	/**
	 * Build flag.
	 */
	public static final boolean enabled = true;

	public static final int major = 7;
	public static final int minor = 3;
	public static final int build = 61;
}
