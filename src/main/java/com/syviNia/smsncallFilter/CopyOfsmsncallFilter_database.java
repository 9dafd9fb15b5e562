/*
 * Wraps one SQLite database holding three tables: a blacklist, a whitelist and a filter log whose
 * rows also carry a time. The constructor only builds the helper, and open() must run next to
 * obtain the SQLiteDatabase that every getter and insert uses. close() releases it. Getters return
 * whole-table cursors and inserts add one row each, and all of them catch and log database errors
 * rather than throw them. The schema is created on first open and rebuilt when the version
 * changes.
 */
package com.syviNia.smsncallFilter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CopyOfsmsncallFilter_database
{
	private static final String TAG = "smsncallFilter_database";
    
    /**
     * Column names shared with the CREATE TABLE statements below; Key_number is the "_number"
     * column, and Key_time exists only in the filter log table.
     */
    public static final String Key_id = "_id";
    public static final String Key_number = "_number";
    public static final String Key_time = "time";
    public static final String Key_type = "type";
    
    private static final String DATABASE_NAME = "smsncall_database";
     
    private static final String BLACKLIST_TABLE = "blacklist_table";
    private static final String WHITELIST_TABLE = "whitelist_table";
    private static final String FILTERLOG_TABLE = "filterlog_table";
    
    public static final String BOTH = "both";
    public static final String CALL = "call";
    public static final String SMS = "sms";
    
    /**
     * Set once by the constructor; db stays null until open() runs.
     */
    private smsncall_database_helper database_helper;
    private SQLiteDatabase db;
    
    public CopyOfsmsncallFilter_database(Context context)
    {
    	onCreate(context);
    }
    
    public void close()
    {
    	try{db.close();}catch(Exception exc){Log.e(TAG, exc.getMessage());}
    }
    
    /**
     * Returns every row and column of the blacklist, or null if the query raises SQLiteException;
     * the caller owns the cursor and must close it.
     */
    public Cursor getBlacklistCursor()
    {
    	Cursor cursor = null;
    	
    	try{cursor = db.query(BLACKLIST_TABLE, null, null, null, null, null, null);}catch(SQLiteException sq_exc){Log.e(TAG,sq_exc.getMessage());}
    	
    	return cursor;
    }
    
    public Cursor getFilterlogCursor()
    {
    	Cursor filterlog_cursor = null;
    	
    	try{filterlog_cursor = db.query(FILTERLOG_TABLE, null, null, null, null, null, null);}catch(SQLiteException sq_exc){Log.v(TAG,sq_exc.getMessage());}
    	
    	return filterlog_cursor;
    }
    
    public Cursor getWhitelistCursor()
    {
    	Cursor cursor = null;
    	
    	try{cursor = db.query(WHITELIST_TABLE, null, null, null, null, null, null);}catch(SQLiteException sq_exc){Log.e(TAG,sq_exc.getMessage());}
    	
    	return cursor;
    }
    
    public void insertIntoBlacklist(String number, String type)
	{
    	
    	try{
    		ContentValues value = new ContentValues();
	    	value.put(Key_number, number);
	    	value.put(Key_type, type);
	    	
	    	// The returned row id is not checked: insert reports failures such as a null number
	    	// against the NOT NULL column as -1 rather than throwing, so only other exceptions
	    	// reach the log.
	    	db.insert(BLACKLIST_TABLE, null, value);
    	}catch(Exception exc){Log.e(TAG, exc.getMessage());}
	}
    
    public void insertIntoFilterLog(String number, String type, long time)
	{
    	
    	try{
    		ContentValues value = new ContentValues();
	    	value.put(Key_number, number);
	    	value.put(Key_type, type);
	    	// SQLite gives the declared type LONG numeric affinity, so a millisecond time is kept
	    	// as an integer.
	    	value.put(Key_time, time);
	    	
	    	db.insert(FILTERLOG_TABLE, null, value);
    	}catch(Exception exc){Log.e(TAG, exc.getMessage());}
	}
    
    public void insertIntoWhitelist(String number, String type)
	{
    	
    	try{
    		ContentValues value = new ContentValues();
	    	value.put(Key_number, number);
	    	value.put(Key_type, type);
	    	
	    	db.insert(WHITELIST_TABLE, null, value);
    	}catch(Exception exc){Log.e(TAG, exc.getMessage());}
	}
    
    public void onCreate(Context context)
    {
		database_helper = new smsncall_database_helper(context, DATABASE_NAME, null, 1);
    }

    public void open() throws SQLiteException
    {
    	// If the writable open throws, a read-only handle is used instead, and inserts then have
    	// no effect beyond a log line; an exception from the read-only attempt reaches the caller.
    	try{db = database_helper.getWritableDatabase();}catch(Exception exc){Log.e(TAG, exc.getMessage());db = database_helper.getReadableDatabase();}
    }
    
    private class smsncall_database_helper extends SQLiteOpenHelper
	{
    	/**
    	 * Each table has an autoincrementing _id, which cursor adapters need as their row id, and
    	 * a required _number.
    	 */
    	private static final String CREATE_BLACKLIST_TABLE = "CREATE TABLE " + BLACKLIST_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT " + ", _number TEXT NOT NULL, type TEXT );";
    	private static final String CREATE_WHITELIST_TABLE = "CREATE TABLE " + WHITELIST_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT " + ", _number TEXT NOT NULL, type TEXT );";
    	private static final String CREATE_FILTERLOG_TABLE = "CREATE TABLE " + FILTERLOG_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT " + ", _number TEXT NOT NULL, type TEXT, time LONG );";
		
		public smsncall_database_helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(CREATE_BLACKLIST_TABLE);
			db.execSQL(CREATE_WHITELIST_TABLE);
			db.execSQL(CREATE_FILTERLOG_TABLE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Any version change drops all three tables and recreates them, so stored lists and
			// log entries are lost.
			db.execSQL("DROP TABLE IF EXISTS " + BLACKLIST_TABLE);
			db.execSQL("Drop Table if exists " + WHITELIST_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FILTERLOG_TABLE);
			
			onCreate(db);
		}
	}
}
