// Stand-in for the Google Drive Android API's DriveClient, not the real library: the file picker
// it opens is the local OpenFileActivity.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DriveClient {

	private final Context context;

	DriveClient(Context context) {
		this.context = context;
	}

	public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
		Intent picker = new Intent(context, OpenFileActivity.class)
				.putExtra(OpenFileActivity.EXTRA_TITLE, options.title);
		if (options.filter != null)
			picker.putExtra(OpenFileActivity.EXTRA_FILTER, options.filter.toString());
		return Tasks.forResult(PendingIntent.getActivity(context, 0, picker,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
	}
}
