/*
 * Copies every non-draft SMS from the system SMS provider into SMSBackupDataSource as a background
 * AsyncTask, reporting progress by forwarding Message objects to a Handler by their what code.
 * onPreExecute sends code 4 and records whether external storage is mounted; doInBackground then
 * sends 8 when it is not, 5 when there are no messages, or 0 with the total, 2 before each row and
 * 1 with the saved count at the end. The static stop flag, set through the doStop dialog, lets the
 * copy loop end early.
 */
package com.syviNia.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class BackupSMSThread extends AsyncTask<Void, Message, Void> {

	Context context;
	private Handler handler;

	private boolean isCancled;
	private int max_count;
	private Cursor cursor;
	/**
	 * Static, so it is shared by every instance; doInBackground resets it to false, so a stop
	 * confirmed in an earlier run does not end a new one.
	 */
	public static boolean stop = false;
	public SMSBackupDataSource dataSource;
	private String[] columns;

	/**
	 * Set in onPreExecute on the UI thread and read in doInBackground; AsyncTask runs onPreExecute
	 * first, so the value is set before it is read.
	 */
	private Boolean isSDPresent;
	private static final String TAG = "BackupSMSThread";

	public BackupSMSThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	protected Void doInBackground(Void... params) {

		stop = false;
		WriteLogToFile.write_general_log(
				"BackupSMSThread - doInBackground", context);
		if (isSDPresent) {

			isCancled = false;
			
			Uri messageUri = Uri.parse("content://sms");

			// Drafts (type 3) are skipped
			cursor = context.getContentResolver().query(messageUri, null,
					" type<>3 ", null, null);
			
			// A null cursor and an empty one are both reported as code 5, and the data source is
			// never opened on this path.
			if (cursor == null || cursor.getCount() == 0) {
				publishProgress(Message.obtain(null, 5));

			} else 
			{
				dataSource = new SMSBackupDataSource(context);
				dataSource.open();
				dataSource.delete_row();
				columns = new String[] { "thread_id", "address", "person",
						"date", "read", "type", "body" };
				max_count = cursor.getCount();

				// Code 0 carries the total row count in arg1 so the receiver can size its progress
				// before any row arrives.
				Message setTotal = Message.obtain(null, 0);
				setTotal.arg1 = max_count;
				publishProgress(setTotal);

				int n = 0;

				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						if (stop) {
							break;
						}

						// Sent before the insert with n equal to the rows already saved, so the
						// first message reports 0.
						Message setCurrent = Message.obtain(null, 2);
						setCurrent.arg1 = n;
						publishProgress(setCurrent);

						int thread_id = cursor.getColumnIndex(columns[0]);
						String str_thread_id = cursor.getString(thread_id);

						int sms_address = cursor.getColumnIndex(columns[1]);
						String str_sms_address = cursor.getString(sms_address);

						int person = cursor.getColumnIndex(columns[2]);
						String str_person = cursor.getString(person);

						int date = cursor.getColumnIndex(columns[3]);
						String str_sms_date = cursor.getString(date);

						int read = cursor.getColumnIndex(columns[4]);
						String str_sms_read = cursor.getString(read);

						int type = cursor.getColumnIndex(columns[5]);
						String str_sms_type = cursor.getString(type);

						int body = cursor.getColumnIndex(columns[6]);
						String str_sms_msg_body = cursor.getString(body);

						dataSource.Insert_Backup(str_thread_id, str_sms_address,
								str_person, str_sms_date, str_sms_read,
								str_sms_type, str_sms_msg_body);
						n++;
					}
				}
				// arg1 is the number of rows actually inserted: with 120 messages and a stop after
				// 40 inserts it is 40, otherwise it equals max_count.
				Message setCurrent = Message.obtain(null, 1);
				setCurrent.arg1 = n;
				publishProgress(setCurrent);

				dataSource.close();
			}
		} else {
			// Returns before any query, so there is no cursor to close on this path.
			publishProgress(Message.obtain(null, 8));
			return null;

		}
		// Reached by both the empty-cursor path and the copy path, so the cursor is closed once in
		// either case.
		if (cursor != null) cursor.close();

		return null;
	}

	protected void onCancelled() {

		WriteLogToFile.write_general_log("BackupSMSThread - onCancelled",
				context);
		isCancled = true;

	}

	/**
	 * YES sets the shared stop flag and opens CanclePopup, NO clears it; the copy loop checks the
	 * flag only at the top of each row, so the row in progress is still saved.
	 */
	synchronized public void doStop() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.backup_cancel);
		builder.setMessage(R.string.are_you_sure_you_want_to_stop_);
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stop = true;
				dialog.dismiss();
				Intent intent = new Intent(context, CanclePopup.class);
				context.startActivity(intent);

			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stop = false;
				dialog.dismiss();
			}
		});
		builder.show();

	}

	@Override
	protected void onPostExecute(Void result) {
		WriteLogToFile.write_general_log("BackupSMSThread - onPostExecute",
				context);

		super.onPostExecute(result);
	}

	protected void onPreExecute() {
		super.onPreExecute();
		publishProgress(Message.obtain(null, 4));
		isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}

	@Override
	protected void onProgressUpdate(Message... values) {
		super.onProgressUpdate(values);
		Message message = values[0];
		// Each published Message is freshly obtained, so forwarding it unchanged to the handler
		// sends every Message only once.
		handler.sendMessage(message);
	}

}
