// Stand-in for the Google Drive Android API's DriveResource, not the real library.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

public interface DriveResource {

	DriveId getDriveId();

	interface MetadataResult extends Result {
		Metadata getMetadata();
	}
}
