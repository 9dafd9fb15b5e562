package com.mivelor.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers of the SDK.
 */
public final class Strings
{
	/** Joins the parts with the separator between them. */
	public static String join(String[] parts, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** Reverses the array in place. */
	public static void reverse(String[] a)
	{
		for (int i = 0, j = a.length - 1; i < j; i++, j--)
		{
			String t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	/** Index of the first place in str where any of the candidates occurs, or -1. */
	public static int indexOfAny(String str, String[] candidates)
	{
		int best = -1;
		for (String c : candidates)
		{
			int i = str.indexOf(c);
			if (i != -1 && (best == -1 || i < best))
				best = i;
		}
		return best;
	}

	/** Hex MD5 of the string, sent beside the key in classify requests. */
	public static String hash(String str)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(str.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			return str;
		}
	}
}
