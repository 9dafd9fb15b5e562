// Stand-in for the Google Drive Android API's Filters, not the real library.
package com.google.android.gms.drive.query;

public final class Filters {

	private Filters() {
	}

	public static <T> Filter eq(SearchableField<T> field, T value) {
		return new Filter(field, value);
	}
}
