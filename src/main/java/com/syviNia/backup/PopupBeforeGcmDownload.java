package com.syviNia.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

/**
 * Asks before a contact backup named by the server (extra File_Name) is fetched and imported;
 * on OK RestoreContactServiceForGCM downloads and opens it.
 */
public class PopupBeforeGcmDownload extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WriteLogToFile.write_general_log("PopupBeforeGcmDownload - create", this);
		final String fileName = getIntent().getStringExtra("File_Name");
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_restore)
				.setMessage(R.string.are_you_sure_you_want_to_restore_contacts_)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent restore = new Intent(PopupBeforeGcmDownload.this, RestoreContactServiceForGCM.class);
						restore.putExtra("File_Name", fileName);
						restore.putExtra("is_call_for_contact_restore", true);
						ContextCompat.startForegroundService(PopupBeforeGcmDownload.this, restore);
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.show();
	}
}
