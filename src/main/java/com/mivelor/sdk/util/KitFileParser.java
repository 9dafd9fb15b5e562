package com.mivelor.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses the replacement-kit file: INI sections "[id]" holding "Key=Value" lines
 * (Name, Description). Lines starting with ';' or '#' are comments.
 */
public final class KitFileParser
{
	private final ArrayList<String> sections = new ArrayList<String>();
	private final HashMap<String, HashMap<String, String>> values = new HashMap<String, HashMap<String, String>>();

	public KitFileParser(BufferedReader reader) throws IOException
	{
		HashMap<String, String> current = null;
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]"))
			{
				String name = line.substring(1, line.length() - 1).trim();
				current = values.get(name);
				if (current == null)
				{
					current = new HashMap<String, String>();
					values.put(name, current);
					sections.add(name);
				}
			}
			else if (current != null)
			{
				int eq = line.indexOf('=');
				if (eq > 0)
					current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	public int getSectionCount()
	{
		return sections.size();
	}

	public String[] getSectionNames()
	{
		return sections.toArray(new String[0]);
	}

	/** Value of the key in the section, or null. */
	public String getValue(String section, String key)
	{
		HashMap<String, String> s = values.get(section);
		return s == null ? null : s.get(key);
	}
}
