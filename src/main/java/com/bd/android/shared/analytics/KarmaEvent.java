/*
 * Holds one analytics event as a type string plus a map of string attributes, with nested classes
 * supplying the known type and attribute key constants.
 */
package com.bd.android.shared.analytics;

import java.util.HashMap;

public class KarmaEvent {
	public class EventType{
		public static final String FEATURE_USED = "m_feature_used";
	}
	
	public class EventAttribute{
		public static final String FEATURE = "feature";
		public static final String FEATURES_USED = "features_used";
		public static final String SUBFEATURE  = "subfeature";
		public static final String RESULT = "result";
		public static final String METHOD = "method";
	}
	
	private String eventType;
	private HashMap<String, String> attributes;

	public KarmaEvent(String eventType, HashMap<String, String> attributes) {
		this.eventType = eventType;
		// The map is stored by reference, so later changes the caller makes to it show through
		// getAttributes.
		this.attributes = attributes;
	}
	
	public String getEventType() { return this.eventType; }
	public HashMap<String, String> getAttributes() { return this.attributes; }
}
