// Stand-in for the Google Drive Android API's OpenFileActivityOptions, not the real library.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

public final class OpenFileActivityOptions {

	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	final Filter filter;
	final String title;

	private OpenFileActivityOptions(Filter filter, String title) {
		this.filter = filter;
		this.title = title;
	}

	public static final class Builder {
		private Filter filter;
		private String title;

		public Builder setSelectionFilter(Filter filter) {
			this.filter = filter;
			return this;
		}

		public Builder setActivityTitle(String title) {
			this.title = title;
			return this;
		}

		public OpenFileActivityOptions build() {
			return new OpenFileActivityOptions(filter, title);
		}
	}
}
