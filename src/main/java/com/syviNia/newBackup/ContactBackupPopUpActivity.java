/*
 * Runs a contacts backup behind dialogs: the user picks a local or cloud backup, or the backup
 * starts at once when the launching intent asks for it. The export itself runs on a
 * ProgressThread, which reports back only by posting Bundles to the handler field, carrying a
 * status, a total, a message or a count. The handler turns these into dialogs and progress
 * updates. The progress dialog must be shown by the "start" status before any total or count
 * arrives, since those write straight into progressDialogForBackup. A finished cloud backup passes
 * the same file name to BackupOnGoogleDrive, then the activity finishes.
 */
package com.syviNia.newBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class ContactBackupPopUpActivity extends Activity {

	/**
	 * Set when the progress dialog is created or prepared, and cleared on "over"; the handler
	 * writes the total, message and count into it.
	 */
	private ProgressDialog progressDialogForBackup;

	/** Dialog types used ********************/
	private static final int DIALOG_PROGRESS = 2;
	private static final int DIALOG_CONTACT_EXPORT_CONFIRMATION = 3;
	private static final int DIALOG_NO_CONTACTS = 5;
	private static final int DIALOG_NO_SDCARD = 6;
	private static final int DIALOG_NOT_ENOUGH_MEMORY = 7;
	private static final int BACKUP_ON_CLOUD = 9;
	/**
	 * Set by the on-cloud button and read when "over" arrives, to decide whether to start the
	 * Drive upload after the local export.
	 */
	public boolean is_cloud = false;
	/**
	 * Name of the file ProgressThread writes under the app's backup directory; the same name is
	 * passed to BackupOnGoogleDrive as FileName.
	 */
	private String vfile = "eScan_contacts_backup.vcf";

	/******************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile
				.write_general_log("ContactBackupPopUpActivity - create", this);
		super.onCreate(savedInstanceState);
		// The activity has no layout of its own; everything it shows is a managed dialog.
		// A backup the server or the schedule asked for runs locally without asking.
		if (getIntent().getBooleanExtra("is_called_from_gcm_for_backup_restore", false)) {
			// No confirmation is shown on this path, so is_cloud stays false and the file is only
			// written locally.
			progThread = new ProgressThread(handler, this, vfile);
			progThread.start();
		} else
			showDialog(DIALOG_CONTACT_EXPORT_CONFIRMATION);
	}

	/**
	 * showDialog calls this only the first time each id is shown; later calls reuse the cached
	 * dialog and go through onPrepareDialog instead.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		AlertDialog.Builder builder;
		switch (id) {

		// Unlike the confirmation dialog, this one skips the local export and starts
		// BackupOnGoogleDrive directly with the backup file name.
		case BACKUP_ON_CLOUD:
			WriteLogToFile.write_general_log(
					"ContactBackupPopUpActivity - export confirm", this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.do_you_want_to_backup_contacts_on_cloud_))
					.setTitle(getString(R.string.confirm_backup))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Intent intent = new Intent(
											getBaseContext(),
											BackupOnGoogleDrive.class);
									intent.putExtra("FileName",
											"eScan_contacts_backup.vcf");
									startActivity(intent);
									finish();

								}

							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			d = builder.create();
			break;
		case DIALOG_CONTACT_EXPORT_CONFIRMATION:

			WriteLogToFile.write_general_log(
					"ContactBackupPopUpActivity - export confirm", this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.are_you_sure_you_want_to_backup_your_contacts_))
					.setTitle(getString(R.string.confirm_backup))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.on_local),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Local choice: is_cloud remains false, so "over" only
									// finishes the activity.
									progThread = new ProgressThread(handler,
											ContactBackupPopUpActivity.this,
											vfile);
									progThread.start();

								}

							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNeutralButton(getString(R.string.on_cloud),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// A cloud backup still exports locally first; the handler
									// starts BackupOnGoogleDrive only once the thread reports
									// "over".
									ContactBackupPopUpActivity.this.is_cloud = true;
									progThread = new ProgressThread(handler,
											ContactBackupPopUpActivity.this,
											vfile);
									progThread.start();

								}
							});
			d = builder.create();
			break;
		case DIALOG_PROGRESS:

			progressDialogForBackup = new ProgressDialog(this);
			progressDialogForBackup
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialogForBackup.setTitle(R.string.backup_running);
			progressDialogForBackup.setMessage("");
			progressDialogForBackup.setCancelable(false);
			progressDialogForBackup.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// Back does not cancel this dialog; it sets the thread's stop flag, so the
					// export loop ends after the current contact and the thread still reports
					// "over". That finishes the activity and, for a cloud backup, starts the
					// upload of the partly written file.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (null != progThread) {
							progThread.doStop();
						}
					}

					// Returning false leaves the key unconsumed, but with setCancelable(false) the
					// dialog stays open.
					return false;
				}
			});
			d = progressDialogForBackup;
			break;

		case DIALOG_NO_CONTACTS:
			WriteLogToFile.write_general_log(
					"ContactBackupPopUpActivity - no contacts", this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_contacts_found))
					.setTitle(getString(R.string.export_contacts) + " : ")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			d = builder.create();
			break;
		case DIALOG_NO_SDCARD:
			WriteLogToFile.write_general_log(
					"ContactBackupPopUpActivity - no sd card", this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_sd_card_detected))
					.setTitle(getString(R.string.no_sd_card))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			d = builder.create();
			break;
		case DIALOG_NOT_ENOUGH_MEMORY:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getString(R.string.not_enough_free_space_on_sd_card))
					.setTitle(getString(R.string.export_contacts) + " : ")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			d = builder.create();
			break;
		}

		return d;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_PROGRESS:
			// Keeps the field pointing at the cached managed dialog each time it is shown again.
			progressDialogForBackup = (ProgressDialog) dialog;
			break;
		}
	}

	/** Thread used to export contacts to a file **************************/
	private ProgressThread progThread;

	/**
	 * Created with the activity on the main thread, so messages posted from ProgressThread are
	 * handled on the UI thread, where dialogs can be shown and updated.
	 */
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			Bundle b = msg.getData();

			if (null != b) {
				/* Status message received from thread ****************/
				if (b.containsKey("status")) {

					/* Display the appropriate error message ***/
					if (b.getString("status").equals("noContacts")) {
						// A status can arrive with no progress dialog shown; for example, noSDCard
						// is sent when the output file cannot be opened, before any "start".
						showDialog(DIALOG_NO_CONTACTS);
					}
					if (b.getString("status").equals("noSDCard")) {
						showDialog(DIALOG_NO_SDCARD);
					}
					if (b.getString("status").equals("start")) {
						// The thread's "start" bundle also carries totalCount, message and count.
						// Showing the dialog here, before those keys are read below, makes sure
						// progressDialogForBackup exists when they are applied.
						showDialog(DIALOG_PROGRESS);
					}
					if (b.getString("status").equals("over")) {
						dismissDialog(DIALOG_PROGRESS);
						// The return below keeps the later key checks from touching
						// progressDialogForBackup after it is set to null here.
						progressDialogForBackup = null;
						progThread = null;
						if (is_cloud) {
							Intent intent = new Intent(getBaseContext(),
									BackupOnGoogleDrive.class);
							intent.putExtra("FileName",
									"eScan_contacts_backup.vcf");
							startActivity(intent);
						}
						finish();
						return;
					}
					if (b.getString("status").equals("notEnoughMemory")) {

						// The progress dialog is dismissed first so the memory warning is left on
						// its own; its OK button finishes the activity.
						dismissDialog(DIALOG_PROGRESS);
						showDialog(DIALOG_NOT_ENOUGH_MEMORY);

					}
				}

				/* Total number of records to be exported */
				if (b.containsKey("totalCount")) {
					// Sets the bar's upper bound. The thread sends count 1 with "start", then the
					// running count after each contact, so 3 contacts give counts 1, 1, 2, 3 and
					// the bar ends full at totalCount.
					progressDialogForBackup.setMax(b.getInt("totalCount"));
					int total = b.getInt("totalCount");

				}

				if (b.containsKey("message")) {
					progressDialogForBackup.setMessage(b
							.getString("message"));
				}

				if (b.containsKey("count")) {

					int counter = b.getInt("count");

					/* Update progress ******/
					progressDialogForBackup.setProgress(counter);
				}
			}
		}

	};
}
