/*
 * Restores an SMS or contacts backup from Google Drive into the app's backup directory. onCreate
 * stores the "type" extra in Type, which picks the local file name and decides whether the
 * contacts file is opened afterwards. When the base class reports the Drive client ready, a picker
 * runs, the chosen file's extension is checked, and retrieveContents copies its bytes to the local
 * file. A second path, started from onActivityResult, builds a GoogleApiClient and copies the file
 * with blocking calls inside RetrieveDriveFileContentsAsyncTask. For contacts, putContacts then
 * hands the vCard to the app that inserts contacts.
 */
package com.syviNia.newBackup;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An activity that restores an SMS or contacts backup file from Google Drive.
 */
public class RestoreOnGoogleDrive extends BaseDemoActivity1 {
	ProgressDialog myPd_ring;

	/**
	 * Request code that onActivityResult matches to start the AsyncTask restore path.
	 */
	private static final int REQUEST_CODE_OPENER = 3;
	 
	/**
	 * Local file names inside commonGlobalVariables.getDirectoryPath; Type "sms" selects the SMS
	 * file and any other value selects the contacts file.
	 */
	public static final String SMSFileNameCloud = "eScan_SMS_backup_cloud.db";
	public static final String ContactFileNameCloud = "eScan_contacts_backup_cloud.vcf";

	private static final String TAG = RestoreOnGoogleDrive.class
			.getSimpleName();
	public static final int ENDING_RESTORE = 7;
	/**
	 * Set once in onCreate; exactly "sms" means an SMS restore, and every other value is handled
	 * as contacts.
	 */
	String Type;
	/**
	 * Built only in onActivityResult and used only by the AsyncTask's blocking calls, so that path
	 * needs onActivityResult to run first.
	 */
	private GoogleApiClient mGoogleApiClient;


     /**
      * Builds a URI for the file, asks the package manager which app handles ACTION_INSERT for
      * contacts, and sends that package an ACTION_VIEW of the vCard; without such an app a toast
      * is shown instead.
      */
     private void openBackup(File uri) {
        File file = uri;
        try {
            Uri uri1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri1 = FileProvider.getUriForFile(this, "com.syviNia.mdm.adp.provider", file);

            } else {
                uri1= Uri.fromFile(file);
            }


            Intent insert = new Intent(Intent.ACTION_INSERT);
            insert.setType(ContactsContract.Contacts.CONTENT_TYPE);
            ComponentName resolve = insert.resolveActivity(getPackageManager());
            if (resolve != null) {
                String packageName = resolve.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri1, "text/x-vcard");

                // Open the vCard with the app that handles contact insertion.
                intent.setPackage(packageName);

                // The read grant lets the target package open the FileProvider URI, which it could
                // not read otherwise.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                // No activity is capable of inserting a contact.
                Toast.makeText(this, getString(R.string.backup_activity_not_found), Toast.LENGTH_SHORT)
                        .show();

            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(this, "No App Available to open VCF ", Toast.LENGTH_SHORT).show();
        }
    }


	/**
	 * Called after a contacts restore has written the local file; it shows a toast and stops if
	 * the file is absent, otherwise it opens the file through openBackup.
	 */
	public void putContacts() {

		String name = commonGlobalVariables.getDirectoryPath(RestoreOnGoogleDrive.this)
				+ File.separator + ContactFileNameCloud;
		File fTmp1 = new File(name);
		if (!fTmp1.exists())
        {
			Toast.makeText(getBaseContext(),
					getString(R.string.backup_file_not_found), Toast.LENGTH_LONG).show();
			return;
        }

		// Ask target activity to show this contact.
		WriteLogToFile.write_general_log("RestoreOnGoogleDrive - put contacts", this);

		openBackup(fTmp1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Requires the intent to carry extras, since bundle is used without a null check; a
		// missing "type" key falls back to "sms".
		Bundle bundle = intent.getExtras();
		Type = bundle.getString("type", "sms");

		Log.e("Drive API call", " 1 ");
		SharedPreferences sharedPreferences = getSharedPreferences(
				"applicationPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Sets this flag to true on every creation; apply writes it asynchronously.
		editor.putBoolean("com.google.android.gms", true);
		editor.apply();

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_OPENER:
			// On success the picked DriveId arrives in the "response_drive_id" extra; any other
			// result code ends the activity.
			if (resultCode == RESULT_OK) {
				DriveId driveId = (DriveId) data.getParcelableExtra(
						"response_drive_id");
				mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API)
						.addScope(Drive.SCOPE_FILE).build();
				new RetrieveDriveFileContentsAsyncTask(this).execute(driveId);
			} else {
				finish();
				// myPd_ring is never assigned in this class, so it is dismissed only when it has
				// been set elsewhere.
				if (myPd_ring != null)
					myPd_ring.dismiss();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDriveClientReady() {
		// Type is trimmed before it reaches pickTextFile; a failed or cancelled pick ends the
		// activity.
		pickTextFile(Type.trim())
				.addOnSuccessListener(this,
						driveId -> retrieveMetadata(driveId.asDriveFile()))
				.addOnFailureListener(this, e -> {
					Log.e(TAG, "No file selected", e);
					finish();
				});
	}


	/**
	 * Retrieves the metadata of the selected file and, if it is a db or vcf
	 * file, its contents.
	 */
	private void retrieveMetadata(DriveFile file) {

		getDriveResourceClient().getMetadata(file)
				.addOnSuccessListener(this, metadata -> {

					Log.e(TAG, metadata.getMimeType() + metadata.getTitle() + "."
							+ metadata.getFileExtension() + "  "
							+ metadata.getOriginalFilename() + metadata.getDescription());

					// The extension is only checked for containing "db" or "vcf", not for an exact
					// match. A null extension is treated as a wrong format.
					if (metadata.getFileExtension() != null
							&& metadata.getFileExtension().contains("db")) {
						retrieveContents(file);
					} else if (metadata.getFileExtension() != null
							&& metadata.getFileExtension().contains("vcf")) {
						retrieveContents(file);
					} else {

						Toast.makeText(RestoreOnGoogleDrive.this,
								"Wrong File Formate Selected ", Toast.LENGTH_SHORT)
								.show();

					}

					// finish is requested on every success branch right after the check, while
					// retrieveContents may still be opening and copying the file asynchronously.
					finish();
				}).addOnFailureListener(this, e -> {
			WriteLogToFile.write_general_log(e.getMessage(), RestoreOnGoogleDrive.this);
			Log.e(TAG, "Unable to retrieve metadata", e);
			finish();
		});

	}

	/**
	 * Reads the contents of the given {@link DriveFile} and writes them to the
	 * local backup file.
	 */
	private void retrieveContents(DriveFile file) {
		// Opens the file read-only and, in the continuation, creates the local file if needed,
		// reads all bytes into memory and writes them in one call. FileOutputStream truncates, so
		// an existing backup is replaced. For example, a 2500-byte file is read as 1024, 1024 and
		// 452 bytes before the single write.
		Task<DriveContents> openFileTask = getDriveResourceClient()
				.openFile(file, DriveFile.MODE_READ_ONLY);
		openFileTask.continueWithTask(task -> {

			File fTmp1 = null;

			if (Type.equals("sms"))
				fTmp1 = new File(commonGlobalVariables.getDirectoryPath(RestoreOnGoogleDrive.this)
						+ "/" + SMSFileNameCloud);
			else
				fTmp1 = new File(commonGlobalVariables.getDirectoryPath(RestoreOnGoogleDrive.this)
						+ "/" + ContactFileNameCloud);
			if (!fTmp1.exists())
				fTmp1.createNewFile();
			// If opening failed, getResult throws here, so the failure listener below runs and
			// nothing is written.
			DriveContents contents = task.getResult();
			OutputStream fOut1 = null;
			InputStream is = null;
			try {
				fOut1 = new FileOutputStream(fTmp1);
				is = contents.getInputStream();
				// read the input stream into the local backup file
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int len; (len = is.read(buffer)) != -1;) {
					bos.write(buffer, 0, len);
				}

				fOut1.write(bos.toByteArray());
			} catch (IOException e) {
				// Contents are discarded before rethrowing so they are released even when the copy
				// fails.
				getDriveResourceClient().discardContents(contents);
				throw e;
			} finally {
				if (fOut1 != null)
					fOut1.close();
				if (is != null)
					is.close();
			}

			// Only contacts restores open the downloaded contacts file here.
			if (!Type.equals("sms"))
				putContacts();

			// Releases the opened contents after the local copy is written. If reading throws
			// earlier, the contents are discarded there and the failure listener runs instead.
			return getDriveResourceClient().discardContents(contents);
		}).addOnFailureListener(e -> {
			WriteLogToFile.write_general_log(e.getMessage(), RestoreOnGoogleDrive.this);
			Log.e(TAG, "Unable to read contents", e);
			showMessage("File Reading Failed 1 ");
			finish();
		});
	}

	/**
	 * Returns "success" only when the file was copied, "failed" when the title check rejects it,
	 * and null when connecting, opening or file I/O fails.
	 */
	private final class RetrieveDriveFileContentsAsyncTask extends
			AsyncTask<DriveId, Boolean, String> {
		Context context;

		public RetrieveDriveFileContentsAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(DriveId... params) {
			String contents = null;
			try {
				// Uses the older GoogleApiClient API, through the client onActivityResult built.
				if (!mGoogleApiClient.blockingConnect().isSuccess())
					return contents;
				// Resolves the resource from the string form of the DriveId passed to execute.
				DriveFile file = (DriveFile) Drive.DriveApi.fetchDriveId(mGoogleApiClient,
						params[0].toString());
				Query query = new Query.Builder()
						.addFilter(
								Filters.eq(SearchableField.TITLE,
										"HelloWorld.java"))
						.build();
				Drive.DriveApi.query(mGoogleApiClient, query)
						.setResultCallback(
								new ResultCallback<DriveApi.MetadataBufferResult>() {
									@Override
									public void onResult(
											DriveApi.MetadataBufferResult result) {
										if (result.getStatus().isSuccess()) {
											MetadataBuffer mdResultSet = null;
											try {
												mdResultSet = result
														.getMetadataBuffer();
												for (Metadata md : mdResultSet) {
													if (md != null
															&& md.isDataValid()
															&& !md.isTrashed()) {
														DriveId id = md
																.getDriveId();
														String idString = id
																.encodeToString();
														String mimetype = md
																.getMimeType();
													}
												}
											} finally {
												if (mdResultSet != null)
													mdResultSet.close();
											}
										}
									}
								});

				// Blocking metadata read. For SMS the title must be exactly "eScan_SMS_backup.db";
				// otherwise it must end with ".vcf". If the metadata call fails, these checks are
				// skipped and the open is still attempted.
				DriveResource.MetadataResult mr = file.getMetadata(mGoogleApiClient).await();
				if (mr != null && mr.getStatus().isSuccess()) {
					Metadata metadata = mr.getMetadata();
					String fileName = metadata.getTitle();
					Log.e(TAG, "File Name -> " + fileName);

					if (Type.equals("sms")) {
						if (!fileName.equals("eScan_SMS_backup.db")) {
							Log.e(TAG, "return1 failed");
							Log.e(TAG, "File Name ->"+fileName);
							return "failed";
						}
					} else {
						if (!fileName.endsWith(".vcf")) {
							Log.e(TAG, "return2 failed");
							Log.e(TAG, "File Name ->"+fileName);
							return "failed";

						}
					}

				}
				// Blocking read-only open; a failed status is logged and returns null, which
				// onPostExecute reports as a failure.
				DriveApi.DriveContentsResult result = file.open(mGoogleApiClient,
						DriveFile.MODE_READ_ONLY, null).await();
				if (!result.getStatus().isSuccess()) {
					String Status = result.getStatus().getStatusMessage();
					Log.e(TAG, "return3 -> "+result.getStatus().getStatus() + " " + result.getStatus().getStatusMessage());
					return contents;

				} else {
					DriveContents driveContents = result.getDriveContents();

					File fTmp1 = null;

					if (Type.equals("sms")) {
						fTmp1 = new File(
								commonGlobalVariables.getDirectoryPath(RestoreOnGoogleDrive.this)
										+ "/" + SMSFileNameCloud);
					} else {
						fTmp1 = new File(
								commonGlobalVariables.getDirectoryPath(RestoreOnGoogleDrive.this)
										+ "/" + ContactFileNameCloud);
					}
					if (!fTmp1.exists())
						fTmp1.createNewFile();
					// Same copy as retrieveContents: buffered fully in memory, then written over
					// the local file.
					OutputStream fOut1 = new FileOutputStream(fTmp1);
					InputStream is = driveContents.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					for (int len; (len = is.read(buffer)) != -1;) {
						bos.write(buffer, 0, len);
					}

					fOut1.write(bos.toByteArray());
					fOut1.close();
					is.close();
					contents = "success";
					// Releases the opened contents once the local copy is written.
					driveContents.discard(mGoogleApiClient);
				}

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();

			} catch (IOException e2) {
				e2.printStackTrace();
			}

			return contents;
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			// This compares references, not contents; doInBackground assigns the same "success"
			// literal, and Java interns string literals, so the success path matches. Any other
			// result shows the error toast, and success calls putContacts.
			if (msg != "success")
				Toast.makeText(
						context,
						"Failed to restore, incorrect format.",
						Toast.LENGTH_LONG).show();
			else
				putContacts();

			if (myPd_ring != null)
				myPd_ring.dismiss();
			// The activity finishes whatever the outcome, after any progress dialog is dismissed.
			finish();

		}
	}

}
