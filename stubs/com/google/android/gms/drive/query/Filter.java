// Stand-in for the Google Drive Android API's Filter, not the real library: a field equal to a
// value.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filter {

	private final SearchableField<?> field;
	private final Object value;

	Filter(SearchableField<?> field, Object value) {
		this.field = field;
		this.value = value;
	}

	public boolean matches(Metadata m) {
		return String.valueOf(value).equals(field.valueOf(m));
	}

	/** The filter as field=value, the form the stand-in picker is handed. */
	@Override
	public String toString() {
		return field + "=" + value;
	}

	public static Filter parse(String text) {
		int eq = text.indexOf('=');
		String name = text.substring(0, eq);
		return new Filter(SearchableField.TITLE.toString().equals(name) ? SearchableField.TITLE
				: SearchableField.MIME_TYPE, text.substring(eq + 1));
	}
}
