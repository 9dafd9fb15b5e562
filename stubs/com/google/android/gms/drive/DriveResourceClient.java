// Stand-in for the Google Drive Android API's DriveResourceClient, not the real library: each
// call does its work on the local stand-in drive and returns a completed task.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DriveResourceClient {

	private final Context context;

	DriveResourceClient(Context context) {
		this.context = context;
	}

	public Task<DriveFolder> getRootFolder() {
		return Tasks.forResult(new DriveFolder(new DriveId(DriveStore.ROOT_ID)));
	}

	public Task<DriveContents> createContents() {
		try {
			return Tasks.forResult(DriveContents.forWriting(context.getCacheDir()));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changes, DriveContents contents) {
		try {
			new DriveStore(context).put(changes.title, contents.file, changes.mimeType, changes.starred);
			contents.release();
			return Tasks.forResult(new DriveId(changes.title).asDriveFile());
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<Metadata> getMetadata(DriveResource resource) {
		try {
			return Tasks.forResult(new DriveStore(context).metadata(resource.getDriveId().id));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<DriveContents> openFile(DriveFile file, int openMode) {
		try {
			return Tasks.forResult(DriveContents.forReading(new DriveStore(context).file(file.getDriveId().id)));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<Void> discardContents(DriveContents contents) {
		contents.release();
		return Tasks.forResult(null);
	}
}
