/*
 * Defines the sms_backup table for local SMS backups and opens its database file in the app's
 * backup directory. The helper's name is an absolute path built from
 * commonGlobalVariables.getDirectoryPath plus the fixed database name, so the file lives there.
 * onCreate builds the table on first open, and onUpgrade only logs.
 */
package com.syviNia.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

public class SMSBackupHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "sms_backup";
	/**
	 * _id autoincrements, and the other columns follow in TABLE_CREATE order.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_THREAD_ID = "thread_id";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_PERSON = "person";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_READ = "read";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_BODY = "body";

	public static final String DATABASE_NAME = "eScan_SMS_backup.db";

	/**
	 * Raising this would run onUpgrade, which only logs and leaves the schema unchanged.
	 */
	public static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	public static final String TABLE_CREATE = "create table " + TABLE_NAME
			+ "( " + COLUMN_ID
			+ " integer primary key autoincrement,"
			+ COLUMN_THREAD_ID + " integer not null," + COLUMN_ADDRESS
			+ " text ," + COLUMN_PERSON + " text ," + COLUMN_DATE
			+ " text not null," + COLUMN_READ + " text not null," + COLUMN_TYPE
			+ " text not null," + COLUMN_BODY + " text not null);";

	private Context context;

	public SMSBackupHelper(Context context) {
		// SQLiteOpenHelper accepts an absolute path as the database name, which places the file in
		// the backup directory.
		super(context, commonGlobalVariables.getDirectoryPath(context)
				.toString()
				+ "/" + DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		WriteLogToFile.write_general_log("SMSBackupHelper - create", context);
		database.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		WriteLogToFile.write_general_log("SMSBackupHelper - upgrade", context);

	}

}
