// Part of the stand-in for the Google Drive Android API, not the real library. The file picker:
// it returns the newest file of the local stand-in drive that matches the filter it was given,
// or cancels when none does.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.drive.query.Filter;

public class OpenFileActivity extends Activity {

	static final String EXTRA_FILTER = "picker_standin_filter";
	static final String EXTRA_TITLE = "picker_standin_title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		String filterText = getIntent().getStringExtra(EXTRA_FILTER);
		Filter filter = filterText == null ? null : Filter.parse(filterText);
		Metadata chosen = null;
		try {
			for (Metadata m : new DriveStore(this).list())
				if ((filter == null || filter.matches(m)) && (chosen == null || m.modified() > chosen.modified()))
					chosen = m;
		} catch (Exception e) {
			chosen = null;
		}
		if (chosen == null)
			setResult(RESULT_CANCELED);
		else
			setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, chosen.getDriveId()));
		finish();
	}
}
