// Stand-in for the Google Drive Android API's Metadata, not the real library.
package com.google.android.gms.drive;

public final class Metadata {

	private final DriveId id;
	private final String title;
	private final String mimeType;
	private final long modified;

	Metadata(DriveId id, String title, String mimeType, long modified) {
		this.id = id;
		this.title = title;
		this.mimeType = mimeType;
		this.modified = modified;
	}

	public DriveId getDriveId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getOriginalFilename() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	long modified() {
		return modified;
	}

	/** The part of the title after its last dot, or null when it has none. */
	public String getFileExtension() {
		int dot = title.lastIndexOf('.');
		return dot < 0 ? null : title.substring(dot + 1);
	}

	public String getDescription() {
		return null;
	}

	public boolean isDataValid() {
		return true;
	}

	public boolean isTrashed() {
		return false;
	}
}
