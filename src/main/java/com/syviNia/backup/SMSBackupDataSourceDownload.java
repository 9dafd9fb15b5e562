package com.syviNia.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syviNia.common.WriteLogToFile;

public class SMSBackupDataSourceDownload {

	private SQLiteDatabase database;
	private SMSBackupHelperdownload smsHelper;
	private Context context;

	public SMSBackupDataSourceDownload(Context context) {
		smsHelper = new SMSBackupHelperdownload(context);
		this.context = context;
	}

	/*
	 * Inserts the data into the database as each SMS needs to be backed up
	 * individually
	 */
	public int Insert_Backup(String thread_id, String address, String person,
			String date, String read, String type, String body) {

		ContentValues values = new ContentValues();

		values.put(SMSBackupHelperdownload.COLUMN_THREAD_ID, thread_id);
		values.put(SMSBackupHelperdownload.COLUMN_ADDRESS, address);
		values.put(SMSBackupHelperdownload.COLUMN_PERSON, person);
		values.put(SMSBackupHelperdownload.COLUMN_DATE, date);
		values.put(SMSBackupHelperdownload.COLUMN_READ, read);
		values.put(SMSBackupHelperdownload.COLUMN_TYPE, type);

		values.put(SMSBackupHelperdownload.COLUMN_BODY, body);

		int insert_id = (int) database.insert(SMSBackupHelperdownload.TABLE_NAME, null,
				values);

		return insert_id;
	}

	/*
	 * this opens the database and keeps it ready for writing / access
	 */
	public void open() throws SQLException {
		WriteLogToFile.write_general_log("SMSBackupDataSourceDownload - open", context);
		try {
			database = smsHelper.getWritableDatabase();
		} catch (Exception e) {
			database = smsHelper.getReadableDatabase();
		}
	}

	/*
	 * this closes the database (ie release it)
	 */
	public void close() {
		WriteLogToFile.write_general_log("SMSBackupDataSourceDownload - close", context);
		smsHelper.close();
	}

	/*
	 * Returns the records of the DB to be restored , and retuns the cursor
	 * containing these values
	 */
	public Cursor Access_Restore() {
		WriteLogToFile.write_general_log("SMSBackupDataSourceDownload - Access_Restore",
				context);

		return database.query(SMSBackupHelperdownload.TABLE_NAME, null, null, null,
				null, null, null);
	}

	/*
	 * returns the row with the newest SMS time stamp
	 */
	public Cursor MaxValue() {
		String temp = " " + SMSBackupHelperdownload.COLUMN_DATE + " DESC LIMIT 1";
		return database.query(SMSBackupHelperdownload.TABLE_NAME, null, null, null,
				null, null, temp);
	}

	/*
	 * deletes all records of the backup table
	 */
	public void delete_row() {
		WriteLogToFile
				.write_general_log("SMSBackupDataSourceDownload - delete_row", context);
		database.delete(SMSBackupHelperdownload.TABLE_NAME, null, null);
	}

	/*
	 * deletes inbox and sent SMSes up to the given time stamp
	 */
	public int DeleteSMS(String maxDate) {

		Uri SMS_INBOX = Uri.parse("content://sms");
		return context.getContentResolver().delete(SMS_INBOX,
				"date <= ? and (type = 1 or type = 2)", new String[] { maxDate });
	}
}
