// Stand-in for the older Google Drive Android API (DriveApi), not the real library: it reads the
// same local stand-in drive through the client's context.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.util.ArrayList;
import java.util.List;

public final class DriveApi {

	public interface MetadataBufferResult extends Result {
		MetadataBuffer getMetadataBuffer();
	}

	public interface DriveContentsResult extends Result {
		DriveContents getDriveContents();
	}

	DriveApi() {
	}

	public DriveFile fetchDriveId(GoogleApiClient client, String encodedId) {
		return new DriveId(encodedId).asDriveFile();
	}

	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		return new PendingResult<>(() -> {
			List<Metadata> found = new ArrayList<>();
			Status status = Status.RESULT_SUCCESS;
			try {
				for (Metadata m : new DriveStore(client.getContext()).list())
					if (query.matches(m))
						found.add(m);
			} catch (Exception e) {
				status = new Status(8, e.getMessage());
			}
			final MetadataBuffer buffer = new MetadataBuffer(found);
			final Status st = status;
			return new MetadataBufferResult() {
				public MetadataBuffer getMetadataBuffer() {
					return buffer;
				}

				public Status getStatus() {
					return st;
				}
			};
		});
	}
}
