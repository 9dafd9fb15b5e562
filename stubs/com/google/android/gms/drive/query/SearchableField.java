// Stand-in for the Google Drive Android API's SearchableField, not the real library: the
// metadata fields a filter can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField<T> {

	public static final SearchableField<String> TITLE = new SearchableField<>("title");
	public static final SearchableField<String> MIME_TYPE = new SearchableField<>("mimeType");

	private final String name;

	private SearchableField(String name) {
		this.name = name;
	}

	String valueOf(Metadata m) {
		return this == TITLE ? m.getTitle() : m.getMimeType();
	}

	@Override
	public String toString() {
		return name;
	}
}
