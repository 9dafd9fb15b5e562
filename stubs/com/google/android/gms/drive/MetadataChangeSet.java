// Stand-in for the Google Drive Android API's MetadataChangeSet, not the real library.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

	final String title;
	final String mimeType;
	final boolean starred;

	private MetadataChangeSet(String title, String mimeType, boolean starred) {
		this.title = title;
		this.mimeType = mimeType;
		this.starred = starred;
	}

	public static final class Builder {
		private String title;
		private String mimeType;
		private boolean starred;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Builder setStarred(boolean starred) {
			this.starred = starred;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title, mimeType, starred);
		}
	}
}
