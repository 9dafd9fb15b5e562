package com.mivelor.sdk.session;

import com.mivelor.sdk.util.PropertyParser;

import java.io.Serializable;
import java.util.Properties;

/**
 * This class holds SDK configurable properties.
 * Properties can be parsed from 2 different formats: a settings string
 * ("name=value" pairs separated by ';') and a response string
 * ("name:value" pairs, one per line).
 */

public final class ConfigProperties extends Properties implements Serializable {

	private String source = null;	// the settings string this was created from

	
	public ConfigProperties(String src) {
		parseSettings(source = src);
	}

	public final String getSource() {
		return source;
	}
	
	public final void parseResponse(String src) {
		PropertyParser.parseInto(src, "\\r?\\n", ":", true, this);
	}

	public final void parseSettings(String src) {
		PropertyParser.parseInto(src, ";", "=", true, this);
	}
}
