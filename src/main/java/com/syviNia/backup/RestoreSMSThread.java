package com.syviNia.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.io.File;
import java.io.IOException;

public class RestoreSMSThread extends AsyncTask<Void, Message, Void> {
	private static final String TAG = "RestoreSMSThread";
	private boolean isCancled; // boolean to check if the user has cancelled the
								// operation
	SharedPreferences bpref = null;
	File file = null;
	String gcmfile = null;
	private Handler handler; // to update the GUI
	private SQLiteDatabase database;

	private int max_count; // to store the DB row count

	Cursor cursor; // to traverse the DB

	public static int norestorefile = 0;
	public SMSBackupDataSourceDownload dataSource;
	public String thread_id;
	public String type;
	public String read;
	public String date;
	public String person;
	public String body;
	public String address;

	public RestoreSMSThread(Context context, Handler handler, String gcmfile) {
		this.context = context;
		this.handler = handler;
		this.gcmfile = gcmfile;
	}

	Context context; // to store the activity context

	// executed in background
	@Override
	protected Void doInBackground(Void... params) {
		WriteLogToFile.write_general_log("RestoreSMSThread - doInBackground",
				context);
		isCancled = false;
		bpref = PreferenceManager.getDefaultSharedPreferences(context);
		if (SMSbackupDBActivity.is_called_for_sms_restore) {
			String directoryPath = String.valueOf(commonGlobalVariables
					.getDirectoryPath(context));
			if (!isInsideDirectory(new File(directoryPath), new File(
					directoryPath + File.separator + gcmfile))) {
				// no restore file
				publishProgress(Message.obtain(null, 6));
				return null;
			}
			SMSBackupHelperdownload.DATABASE_NAME = gcmfile;
			SMSBackupHelperdownload.DATABASE_PATH = commonGlobalVariables
					.getDirectoryPath(context)
					+ File.separator
					+ gcmfile;
			file = new File(commonGlobalVariables.getDirectoryPath(context)
					+ File.separator + gcmfile);
		}

		else {
			String last_backup = bpref.getString("last_sms_backup", "null");

			if (last_backup.equalsIgnoreCase("null")) {
				norestorefile = 1;
				// no restore file
				publishProgress(Message.obtain(null, 6));
				return null;
			}

			String arr[] = last_backup.split("/");
			SMSBackupHelperdownload.DATABASE_NAME = arr[3];
			SMSBackupHelperdownload.DATABASE_PATH = last_backup;
			file = new File(last_backup);
		}

		if (file.exists()) // if file exist then proceed
		{

			dataSource = new SMSBackupDataSourceDownload(context);
			dataSource.open(); // open the database
			Cursor c = dataSource.MaxValue(); // get the newest SMS backup
			if (c.getCount() > 0) { // if database is not emply
				c.moveToFirst();
				String date = c.getString(4); // get the max time stamp
				dataSource.DeleteSMS(date); // delete uptill the recent
				// backup
			}
			c.close();
			cursor = dataSource.Access_Restore(); // get the backup's SMSes
			max_count = cursor.getCount(); // get the row count

			// updating the GUI , setting Maximum value of the progress bar
			Message m = Message.obtain(null, 3);
			m.arg1 = max_count;
			publishProgress(m);

			int progress_status;
			if (cursor.getCount() > 0) {

				// traverses the each SMS
				// to restore it in the android database
				for (progress_status = 0; cursor.moveToNext(); progress_status++) {
					if (isCancelled())
						break;

					// updating the GUI , incrementing the progress bar by one
					// point
					m = Message.obtain(null, 2);
					m.arg1 = progress_status;
					publishProgress(m);

					// getting new SMS from the cursor
					String thread_id = cursor.getString(1);
					String address = cursor.getString(2);
					String person = cursor.getString(3);
					String date = cursor.getString(4);
					String read_status = cursor.getString(5);
					String type = cursor.getString(6);
					String body = cursor.getString(7);

					// setting up the SMS construct to be inserted in the
					// database
					ContentValues values = new ContentValues();
					values.put("address", address);
					values.put("person", person);
					values.put("date", date);
					values.put("body", body);
					values.put("type", Integer.parseInt(type));
					values.put("read", Integer.parseInt(read_status));

					// inserting the SMS to the database
					if (type.equals("1")) {
						context.getContentResolver().insert(
								Uri.parse("content://sms/inbox"), values);
					} else if (type.equals("2")) {
						context.getContentResolver().insert(
								Uri.parse("content://sms/sent"), values);
					}

				}
			} else
				progress_status = 0;
			// final message with the restored count
			m = Message.obtain(null, 7);
			m.arg1 = progress_status;
			publishProgress(m);
			dataSource.close();
			cursor.close();
		} else {
			norestorefile = 0;
			// no restore file
			Message m = Message
					.obtain(null, 6);

			publishProgress(m);
		}

		return null;
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onCancelled() // runs once the restore loop has ended; the
									// loop itself stops on isCancelled()
	{
		WriteLogToFile.write_general_log("RestoreSMSThread - cancel", context);
		super.onCancelled();
		isCancled = true;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() // shows the progress bar before the restore starts
	{
		super.onPreExecute();
		Message m = Message.obtain(null, 4);
		publishProgress(m);
	}

	@Override
	protected void onProgressUpdate(Message... progress_status) {
		WriteLogToFile.write_general_log("RestoreSMSThread - prog upd",
				context);
		super.onProgressUpdate(progress_status);
		Message m = progress_status[0];
		handler.sendMessage(m);
	}

}
