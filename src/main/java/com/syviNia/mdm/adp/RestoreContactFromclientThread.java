/*
 * Restores contacts from the backup recorded under "last_contact_backup" by opening that file in
 * the system vCard importer through a FileProvider URI. onPreExecute shows a progress dialog.
 * doInBackground returns null on success or when the file is missing, and otherwise returns an
 * error message. onPostExecute checks the missing-file flag first, then the result, and reports a
 * successful restore through Events.eventRestoreContact with the file name.
 */
package com.syviNia.mdm.adp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.File;

/**
 * Opens the last contact backup in the system vCard importer; doInBackground hands any failure
 * message to onPostExecute, which shows it.
 */
public class RestoreContactFromclientThread extends AsyncTask<String, Void, String> {
	Context context;
	Handler handle;
	SharedPreferences filepreference;
	/**
	 * Set to 1 when the recorded backup file is missing; onPostExecute checks it before result,
	 * because result is also null in that case.
	 */
	public int	filnnotexistflag=0;
	ProgressDialog progressdialog=null;
	/**
	 * Backup file name set in doInBackground and passed to eventRestoreContact on success.
	 */
	String vfile=null;
	public RestoreContactFromclientThread(Context ctx) {
		this.context =ctx;
		filepreference=PreferenceManager.getDefaultSharedPreferences(context);
	}
	@Override
	protected String doInBackground(String... params) {
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			WriteLogToFile.write_general_log("RestoreContactFromClientThread - Start Client Contact Restore",context);
			// The text "null" is the default when no backup has been recorded, so it is compared
			// as a string rather than as a null reference.
			String lastfile=filepreference.getString("last_contact_backup", "null");
			if(!lastfile.equals("null")){
				vfile=lastfile;
			
				File sdcard = new File(commonGlobalVariables.getDirectoryPath(context)); 
				String path = sdcard.toString()+File.separator + vfile;   
				File file = new File(path);
				if(!file.exists()){
					progressdialog.dismiss();
					filnnotexistflag=1;
					return null;
					
				}
				else{
					WriteLogToFile.writeCommunicationLog("RestoreContactFromclientThread", context);
					// The content URI from the provider authority, together with
					// FLAG_GRANT_READ_URI_PERMISSION, lets the contacts app read the file without
					// getting a raw path.
					Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "com.syviNia.mdm.adp.provider", new File(path)));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// From API 14 the importer class sits in the vcard subpackage; older releases
					// use the top-level class name.
					if (Build.VERSION.SDK_INT >= 14) {
						intent.setClassName("com.android.contacts",
								"com.android.contacts.vcard.ImportVCardActivity");
					} else {
						intent.setClassName("com.android.contacts",
								"com.android.contacts.ImportVCardActivity");
					}
					context.startActivity(intent);	
				}
				
			}else{
				
				// In this branch lastfile is always "null". The message is shown by onPostExecute.
				return "Backup file /download/"+lastfile+" not downloaded";
			}
			
		} else {
			return context.getString(R.string.no_sdcard_found);
		}
			
			
		// A null result after launching the importer is what onPostExecute treats as success.
		return null;
	}
	@Override
	protected void onPostExecute(String result) {
		
		if(filnnotexistflag==1){
			progressdialog.dismiss();
			Toast.makeText(context, R.string.backup_file_not_found, Toast.LENGTH_LONG).show();
			
		}
		else if (result != null) {
			progressdialog.dismiss();
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
		}
		else {
			progressdialog.dismiss();
			Events events=new Events(context);
			// The restore event is sent only on this success path.
			events.eventRestoreContact(vfile);
			Toast.makeText(context, R.string.downloading_file, Toast.LENGTH_SHORT).show();
	}
	}
	@Override
	protected void onPreExecute() {
	    this.progressdialog = new ProgressDialog(context);
	    // ProgressDialog.show creates and displays a dialog and replaces the instance built above;
	    // every branch of onPostExecute dismisses it.
	    progressdialog	= ProgressDialog.show(context, "Response", context.getResources().getString(R.string.downloading_file));
	    progressdialog.show();
	}
	}
