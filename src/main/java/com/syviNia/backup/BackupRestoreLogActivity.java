/*
 * Shows every row from the app's log table in one text view, separated by dashed lines, listed
 * from the cursor's last row back to its first.
 */
package com.syviNia.backup;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class BackupRestoreLogActivity extends Activity {

	public String logdate = "";
	public String logdata = "";
	TextView logstring;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		WriteLogToFile.write_general_log("BackupRestoreLogActivity - create",
				BackupRestoreLogActivity.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loglayout);
		logstring = (TextView) findViewById(R.id.logString);
		Database database = new Database(this);
		database.open();
		if (database.equals(null)) {

			// If Database is not opening toast message will show
			Toast.makeText(BackupRestoreLogActivity.this,
					R.string.can_not_open_the_database, Toast.LENGTH_SHORT)
					.show();

		} else {

			Cursor cursor = database.getAllLogMessage();

			String logmsg = "";
			// moveToLast returns false on an empty cursor, so the loop never runs and the view is
			// set to an empty string; walking back with moveToPrevious puts the cursor's last row
			// at the top of the text.
			boolean hasValues = cursor.moveToLast();

			while (hasValues) {
				// Both columns are looked up with getColumnIndexOrThrow, so a missing column
				// throws here; only log_data is added to the displayed text.
				logdate = cursor.getString(
						cursor.getColumnIndexOrThrow("log_date")).toString();
				logdata = cursor.getString(
						cursor.getColumnIndexOrThrow("log_data")).toString();
				logmsg += logdata
						+ "\n----------------------------------------------------------\n";
				hasValues = cursor.moveToPrevious();
			}
			logstring.setText(logmsg);
			cursor.close();
		}
		// Closed after the cursor from getAllLogMessage has been read and closed.
		database.close();
	}
}
