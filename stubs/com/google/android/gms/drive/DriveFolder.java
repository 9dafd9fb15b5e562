// Stand-in for the Google Drive Android API's DriveFolder, not the real library: the stand-in
// drive has one folder, its root.
package com.google.android.gms.drive;

public final class DriveFolder implements DriveResource {

	public static final String MIME_TYPE = "application/vnd.google-apps.folder";

	private final DriveId id;

	DriveFolder(DriveId id) {
		this.id = id;
	}

	@Override
	public DriveId getDriveId() {
		return id;
	}
}
