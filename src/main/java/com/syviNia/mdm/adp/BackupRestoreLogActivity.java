/*
 * Shows, in the log layout, the text held in EScanAntivirusMainActivity.logconcatString; it is
 * read once in onCreate and not refreshed.
 */
package com.syviNia.mdm.adp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;

public class BackupRestoreLogActivity extends Activity {
	TextView logstring;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("BackupRestoreLogActivity - create",this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loglayout);
		logstring=(TextView)findViewById(R.id.logString);
		logstring.setText(EScanAntivirusMainActivity.logconcatString);
	}
}
