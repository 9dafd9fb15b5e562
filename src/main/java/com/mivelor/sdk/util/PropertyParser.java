/*
 * Splits a string such as "a=1; b = 2" into a Properties map. It first splits by a pair separator,
 * then by a key/value separator, and trims names and values when asked. The static methods are the
 * public entry points. The private constructor and instance helpers parse into the object itself,
 * using the separators and trim flag stored in its fields.
 */
package com.mivelor.sdk.util;

import java.util.Properties;

public final class PropertyParser extends Properties 
{
	private String pairSeparator		= ";";
	private String keyValueSeparator	= "=";
	private boolean trimValues			= true;
	
	private PropertyParser(String pairSeparator, String keyValueSeparator)
	{
		this.pairSeparator = pairSeparator;
		this.keyValueSeparator = keyValueSeparator;
	}

	static public Properties parse(String props, String pairSep, String kvSep)
	{
		boolean trim = true;
		Properties ret = new Properties();
		// parse always trims, and it returns null only when parseInto reports failure.
		if (parseInto(props, pairSep, kvSep, trim, ret))
			return ret;
		
		return null;
	}
	
	private void setTrimValues(boolean trimValues)
	{
		this.trimValues = trimValues;
	}

	private boolean isTrimValues()
	{
		return this.trimValues;
	}

	private boolean parseSelf(String props)
	{
		return parseInto(props, pairSeparator, keyValueSeparator, trimValues, this);
	}
	
	static public boolean parseInto(String props, String pairSep, String kvSep, boolean trim, Properties ret)
	{
		// A null target is the only failure case; every other call returns true.
		if (ret == null)
			return false;
		
		// Both separators are regular expressions, so characters such as "|" or "." need escaping
		// to be matched literally.
		String[] kevValPairs = props.split(pairSep);
		for (int i = 0; i < kevValPairs.length; ++i)
		{
			// The limit of 2 keeps later separators in the value, so "u=a=b" maps u to "a=b". A
			// pair with no separator gets an empty value. The empty-name check runs before
			// trimming, so a name made only of spaces is stored as an empty key.
			String[] keyVal = (kevValPairs[i]).split(kvSep, 2);
			String name = keyVal[0];
			if (name.length() != 0)
			{
				String value = (keyVal.length > 1) ? keyVal[1] : "";
				if (trim)
				{
					name = name.trim();
					value = value.trim();
				}
				
				ret.setProperty(name, value);
			}
		}
		
		return true;
	}
	
	private boolean parseWith(String props, String pairSep, String kvSep)
	{
		return parseInto(props, pairSep, kvSep, trimValues, this);
	}
}
