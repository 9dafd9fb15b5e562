/*
 * Restores contacts from the last vCard backup, whose file name is stored under
 * "last_contact_backup" in the default shared preferences. In the background it checks storage and
 * the file, then starts the contacts app's vCard import activity with a FileProvider URI that
 * grants read access. The outcome is kept in filnnotexistflag, backupnevertaken and failmessage,
 * which onPostExecute checks in that order to choose a toast; only when none is set does it record
 * a restore event through Events. onPreExecute must create the progress dialog first, because both
 * later stages dismiss it.
 */
package com.syviNia.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.mdm.adp.R;

import java.io.File;

public class RestoreContactFromclientThread extends
		AsyncTask<String, Void, String> {
	Context context;
	/**
	 * 1 means the backup file named in preferences no longer exists, 0 means not checked or
	 * present.
	 */
	public int filnnotexistflag = 0;
	/**
	 * 1 means no backup name was ever saved.
	 */
	public int backupnevertaken = 0;
	/**
	 * Holds a string resource id for the toast; 0 means no failure.
	 */
	int failmessage = 0;
	ProgressDialog progressdialog = null;
	String vfile = null;
	Handler handle;
	SharedPreferences filepreference;

	public RestoreContactFromclientThread(Context context)
	{
		this.context = context;
		filepreference = PreferenceManager.getDefaultSharedPreferences(context);

	}

	@Override
	protected String doInBackground(String... params) {
		{

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				WriteLogToFile.write_general_log(
						"RestoreContactFromClientThread - Start Client Contact Restore", context);
				// "null" is the default for a missing key, so a saved name that is literally
				// "null" is treated as no backup.
				String last_contact_backup = filepreference.getString("last_contact_backup","null");

				if (last_contact_backup.equals("null")) {
					backupnevertaken = 1;

				} else {
					vfile = last_contact_backup;
					String pathtemp = commonGlobalVariables
							.getDirectoryPath(context).toString();

					String fpath = pathtemp + File.separator + vfile;

					File f = new File(fpath);

					if (!f.exists()) {
						progressdialog.dismiss();
						filnnotexistflag = 1;

					}

					else {
						WriteLogToFile.writeCommunicationLog(
								"RestoreContactFromclientThread", context);

						// The authority must match a FileProvider declared by the app, and the
						// file must lie under its configured paths or getUriForFile throws.
						Uri uri = FileProvider.getUriForFile(context, "com.syviNia.mdm.adp.provider", new File(fpath));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// Lets the contacts app read the content URI without holding its own
						// storage permission.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						// The activity class is picked by API level: 19 and up uses the
						// common.vcard class, 14 to 18 the vcard class, and lower levels the older
						// class.
						if (Build.VERSION.SDK_INT >= 14) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								intent.setClassName("com.android.contacts",
										"com.android.contacts.common.vcard.ImportVCardActivity");
							else
								intent.setClassName("com.android.contacts",
										"com.android.contacts.vcard.ImportVCardActivity");

						} else {
							intent.setClassName("com.android.contacts",
									"com.android.contacts.ImportVCardActivity");
						}
						// If the chosen class cannot be started, the vcard class is tried once
						// more; only if that also fails is failmessage set.
						try {
							context.startActivity(intent);
						} catch (Exception e) {
							intent.setClassName("com.android.contacts",
									"com.android.contacts.vcard.ImportVCardActivity");
							try {
								context.startActivity(intent);
							} catch (Exception e1) {
								failmessage = R.string.backup_activity_not_found;
								e1.printStackTrace();
							}
							e.printStackTrace();
						}
					}
				}
			} else {
				// Without mounted external storage no file check is made, and the failure is shown
				// as a toast.
				failmessage = R.string.no_sdcard_found;

			}
			return null;
		}

	}

	@Override
	protected void onPostExecute(String result) {

		if (filnnotexistflag == 1) {
			progressdialog.dismiss();
			Toast.makeText(context, R.string.backup_file_not_found,
					Toast.LENGTH_LONG).show();
		}

		else if (backupnevertaken == 1) {
			progressdialog.dismiss();
			Toast.makeText(context,
					R.string.no_file_to_restore_please_take_backup_first_,
					Toast.LENGTH_LONG).show();
		}

		else if (failmessage != 0) {
			progressdialog.dismiss();
			Toast.makeText(context, failmessage, Toast.LENGTH_SHORT).show();
		}

		else {

			progressdialog.dismiss();
			// Reached once the import activity has been started, not when the import has finished.
			Events event = new Events(this.context);
			event.eventRestoreContact(vfile);
			Toast.makeText(context, R.string.restoring_contacts_,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onPreExecute() {
		progressdialog = new ProgressDialog(context);
		// ProgressDialog.show returns a dialog that is already showing, and this field is what the
		// later stages dismiss.
		progressdialog = ProgressDialog.show(context, "Response", context
				.getResources().getString(R.string.downloaded_files_));
		progressdialog.show();

	}

}
