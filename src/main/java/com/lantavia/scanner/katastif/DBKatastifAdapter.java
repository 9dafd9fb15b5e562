/*
 * Keeps a queue of package names waiting to be uploaded, each with an integer file flag, in the
 * "not_uploaded" table of a SQLite database reached through a generic adapter. create must run
 * once before getInstance returns anything but null. The generic adapter calls back onCreate to
 * build the table. Callers add entries singly or in bulk, read them back as UploadData, count
 * them, and delete them by name or all at once.
 */
package com.lantavia.scanner.katastif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bd.android.shared.BDLogging;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

public class DBKatastifAdapter implements DBGenericAdapter.DBObserver {
	private static final String DATABASE_NAME = "packages";
	private static final String TABLE_NOT_UPLOADED = "not_uploaded";
	private static final String KEY_ID = "ID";
	private static final String KEY_PKGNAME = "PKGNAME";
	private static final String KEY_ISFILE = "ISFILE";
	
	private static final int DATABASE_VERSION = 1;
	private DBGenericAdapter mDBGenAdapter = null;
	
	
	/**
	 * Stays null until create is called.
	 */
	private static DBKatastifAdapter mInstance = null;
	
	
	/**
	 * Only the first call builds the instance; later calls, even with another context, change
	 * nothing.
	 */
	public static void create(Context context)
	{
		if(mInstance == null)
			mInstance = new DBKatastifAdapter(context);
	}
	public static DBKatastifAdapter getInstance()
	{
		return mInstance;
	}
		
	/**
	 * @param context
	 *            the Context within which to work
	 */
	private DBKatastifAdapter(Context context) {
		// Passes itself as observer so that database creation in the generic adapter runs
		// onCreate.
		mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createNotUploadedTable(db);
	}
	/**
	 * Only version 1 exists, so no migration steps are defined.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	private void createNotUploadedTable(SQLiteDatabase mysdb)
	{
		try
		{
			// Column order ID, PKGNAME, ISFILE gives the indexes 0, 1 and 2 that getAllPackages
			// reads; PKGNAME is unique, so one name cannot be stored twice.
			String queryNotUploaded = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_NOT_UPLOADED
					+ "("
					+ KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ KEY_PKGNAME + " TEXT unique," 
					+ KEY_ISFILE +" INTEGER)";
			mysdb.execSQL(queryNotUploaded);
		}
		catch(SQLException e)
		{
			BDLogging.Log_ERROR("SCAN SDK - DBHandler " + e.toString());
			// Rethrown after logging, so a failure to create the table reaches the caller.
			throw e;
		}
	}

	public void addPackage(String packageName, int isFile){

		if(mDBGenAdapter == null)
			return;


		ContentValues cv = new ContentValues();
		cv.put(KEY_PKGNAME, packageName);
		cv.put(KEY_ISFILE, isFile);

		mDBGenAdapter.insertRow(TABLE_NOT_UPLOADED, cv);


	}

	public void addPackages(ArrayList<UploadData> packageNames){

		if(mDBGenAdapter == null)
			return;

		if(packageNames == null)
			return;

		// Builds one ContentValues per entry and passes them all to insertRows in a single call.
		ArrayList<ContentValues> data = new ArrayList<ContentValues>(packageNames.size());
		for(UploadData packageName : packageNames) {
			ContentValues cv = new ContentValues();
			cv.put(KEY_PKGNAME, packageName.getPkgname());
			cv.put(KEY_ISFILE, packageName.getIsFile());
			data.add(cv);
		}
		mDBGenAdapter.insertRows(TABLE_NOT_UPLOADED, data);


	}

	public ArrayList<UploadData> getAllPackages(){
		if(mDBGenAdapter == null)
			return null;
		// Returns null when there is no adapter or no cursor; an empty table gives an empty list.
		Cursor cursor = mDBGenAdapter.execRawQuery("SELECT  * FROM " + TABLE_NOT_UPLOADED, null);
		if(cursor == null)
			return null;
		ArrayList<UploadData> packageList = new ArrayList<UploadData>();//to store data

		if(cursor.moveToFirst())
		{
			do{
				// Index 1 is PKGNAME and index 2 is ISFILE, following the table definition.
				UploadData info = new UploadData(cursor.getString(1), cursor.getInt(2));
				packageList.add(info);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return packageList;
	}

	/**
	 * The name a'b becomes the condition PKGNAME='a''b'; a null name turns into the text null and
	 * matches only that literal name.
	 */
	public void deletePackage(String packageName){

		if(mDBGenAdapter == null)
			return;

		// escape single quotes so the value stays a single SQL string literal
		mDBGenAdapter.deleteRows(TABLE_NOT_UPLOADED, KEY_PKGNAME + "=" + "'" + String.valueOf(packageName).replace("'", "''") + "'");
	}
	public void deletePackages(){

		if(mDBGenAdapter == null)
			return;

		mDBGenAdapter.deleteTable(TABLE_NOT_UPLOADED);
	}

	/**
	 * Counts by fetching every row; returns -1 when the query yields no cursor.
	 */
	public int countPackages(){
		Cursor cursor = mDBGenAdapter.execRawQuery("SELECT * FROM " + TABLE_NOT_UPLOADED, null);
		int count = -1;
		if(cursor != null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;

	}
}
