// Stand-in for the Google Drive Android API's DriveFile, not the real library: a file of the
// local stand-in drive. The GoogleApiClient forms belong to the older API; they read the same
// folder through the client's context.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DriveFile implements DriveResource {

	public static final int MODE_READ_ONLY = 268435456;

	public interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	private final DriveId id;

	DriveFile(DriveId id) {
		this.id = id;
	}

	@Override
	public DriveId getDriveId() {
		return id;
	}

	public PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client) {
		return new PendingResult<>(() -> {
			Metadata m;
			Status status;
			try {
				m = new DriveStore(client.getContext()).metadata(id.id);
				status = Status.RESULT_SUCCESS;
			} catch (Exception e) {
				m = null;
				status = new Status(8, e.getMessage());
			}
			final Metadata metadata = m;
			final Status st = status;
			return new DriveResource.MetadataResult() {
				public Metadata getMetadata() {
					return metadata;
				}

				public Status getStatus() {
					return st;
				}
			};
		});
	}

	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
			DownloadProgressListener listener) {
		return new PendingResult<>(() -> {
			DriveContents c;
			Status status;
			try {
				c = DriveContents.forReading(new DriveStore(client.getContext()).file(id.id));
				status = Status.RESULT_SUCCESS;
			} catch (Exception e) {
				c = null;
				status = new Status(8, e.getMessage());
			}
			final DriveContents contents = c;
			final Status st = status;
			return new DriveApi.DriveContentsResult() {
				public DriveContents getDriveContents() {
					return contents;
				}

				public Status getStatus() {
					return st;
				}
			};
		});
	}
}
