/*
 * Keeps statistics and events in an SQLite database named bdreports through one shared instance
 * that wraps a DBGenericAdapter. create must run before getInstance returns anything, and the
 * constructor hands this object to the generic adapter as the observer whose onCreate builds the
 * STATS and EVENTS tables. Writes go through saveEntry and saveEvent, which copy entry fields into
 * ContentValues. Reads select rows by their TYPE number, then test for a match, count rows, or
 * parse each DATA string as a JSON object. Every read closes its cursor and logs failures instead
 * of throwing, returning false, 0, null or what it gathered before the error.
 */
package com.bd.android.shared.stats;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bd.android.shared.BDLogging;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;
import com.bd.android.shared.stats.DBDefinesTables.EventsTable;
import com.bd.android.shared.stats.DBDefinesTables.StatsTable;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DBStatsAdapter implements DBGenericAdapter.DBObserver {


	/**
	 * Stays null until create is called, so getInstance can return null.
	 */
	private static DBStatsAdapter mInstance = null;

	// DEBUG
	private static final String TAG = DBStatsAdapter.class.getSimpleName();

	// Generic DB Adapter
	private DBGenericAdapter mDBGenAdapter = null;

	// Database variables
	private static final String DATABASE_NAME = "bdreports";
	private static final int DATABASE_VERSION = 2;

	// Create the single instance
	public static void create(Context context) {
		// Only the first call builds the instance; later calls keep it, even when given another
		// context.
		if (mInstance==null) {
			mInstance = new DBStatsAdapter(context);
		}
	}


	public static DBStatsAdapter getInstance() {
		return mInstance;
	}

	private DBStatsAdapter(Context context) {
		// This object is passed as the DBGenericAdapter.DBObserver, whose onCreate and onUpgrade
		// are implemented below.
		mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME,
				DATABASE_VERSION, this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Create tables
			createStatsTable(db);
			createEventsTable(db);
		} catch (SQLException e) {
			// A failed CREATE is logged and rethrown, so the database version is not recorded and
			// creation is tried again on the next open.
			BDLogging.Log_ERROR("BDAndroidShared - DBHandler " + e.toString());
			throw e;
		}
	}

	/**
	 * Only logs in debug builds; existing tables are left as they are, whatever oldVersion and
	 * newVersion are.
	 */
	@Override
	// not used
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// DEBUG
		if (BDUtils.DEBUG) {
			Log.e("BMS", "DBSTATS adapter  - onupgrade");
		}

	}

	// Method for creating the stats table
	private void createStatsTable(SQLiteDatabase db) {
		// The list starts with the table name and then alternates column name and column type, in
		// the order generateSQLQueryCreateTable receives them.
		ArrayList<String> columns = new ArrayList<String>();
		columns.add(DBDefinesTables.StatsTable.TABLE_NAME);
		columns.add(DBDefinesTables.StatsTable.ID);
		columns.add(DBDefinesTables.StatsTable.ID_OPT);
		columns.add(DBDefinesTables.StatsTable.DATA);
		columns.add(DBDefinesTables.StatsTable.DATA_OPT);
		columns.add(DBDefinesTables.StatsTable.TYPE);
		columns.add(DBDefinesTables.StatsTable.TYPE_OPT);
		columns.add(DBDefinesTables.StatsTable.TIME);
		columns.add(DBDefinesTables.StatsTable.TIME_OPT);

		db.execSQL(mDBGenAdapter.generateSQLQueryCreateTable(columns));
	}

	private void createEventsTable(SQLiteDatabase db) {
		// Same layout as createStatsTable; getEvents reads positions 1, 2 and 3 following this
		// order of DATA, TIMESTAMP and TYPE after _id.
		ArrayList<String> columns = new ArrayList<String>();
		columns.add(DBDefinesTables.EventsTable.TABLE_NAME);
		columns.add(DBDefinesTables.EventsTable.ID);
		columns.add(DBDefinesTables.EventsTable.ID_OPT);
		columns.add(DBDefinesTables.EventsTable.DATA);
		columns.add(DBDefinesTables.EventsTable.DATA_OPT);
		columns.add(DBDefinesTables.EventsTable.TIME);
		columns.add(DBDefinesTables.EventsTable.TIME_OPT);
		columns.add(DBDefinesTables.EventsTable.TYPE);
		columns.add(DBDefinesTables.EventsTable.TYPE_OPT);

		db.execSQL(mDBGenAdapter.generateSQLQueryCreateTable(columns));
	}

	// Close the database
	public synchronized void close() {
		// Synchronized like the save methods, so a close cannot interleave with an insert on this
		// instance.
		if (mDBGenAdapter == null) {
			return;
		}

		mDBGenAdapter.close();
	}


	// add Event to DB
	synchronized void saveEvent(EventDBEntry event) {
		// A null event is dropped without error.
		if (mDBGenAdapter == null || event == null )
			return;

		// Put data in the content values
		ContentValues cv = new ContentValues();
		cv.put(DBDefinesTables.EventsTable.DATA, event.data);
		// The timestamp string is stored as given; hasRecentWifiNetworkEntry later parses it with
		// the default DateFormat.
		cv.put(DBDefinesTables.EventsTable.TIME, event.timeStamp);
		cv.put(DBDefinesTables.EventsTable.TYPE, event.type);

		// Insert row
		mDBGenAdapter.insertRow(DBDefinesTables.EventsTable.TABLE_NAME, cv);

	}

	// add  Entry to DB
	synchronized void saveEntry(StatsDBEntry entry) {
		if (mDBGenAdapter == null ||  entry == null )
			return;

		// Put data in the content values
		ContentValues cv = new ContentValues();
		cv.put(DBDefinesTables.StatsTable.DATA, entry.sData);
		cv.put(DBDefinesTables.StatsTable.TYPE, entry.type);
		cv.put(DBDefinesTables.StatsTable.TIME, entry.timeStamp);

		// Insert row
		mDBGenAdapter.insertRow(DBDefinesTables.StatsTable.TABLE_NAME, cv);
	}

	// Clear Table
	void clearTable(String table) {
		if (mDBGenAdapter == null)
			return;

		// The table name is passed on unchecked; callers pass StatsTable.TABLE_NAME or
		// EventsTable.TABLE_NAME.
		mDBGenAdapter.deleteTable(table);
	}

	// find if URL is found
	boolean findURL(URL url) {
		if (mDBGenAdapter == null)
			return false;

		Cursor cursor = null;

		boolean ret = false;

		try {
			// Scans only TYPE 3 rows and tests whether DATA contains the URL's text as a
			// substring, so a stored string holding more text around the URL also matches.
			cursor = mDBGenAdapter.execQuery(StatsTable.TABLE_NAME, null,
					StatsTable.TYPE + " = 3", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				int index = cursor.getColumnIndex(StatsTable.DATA);
				// Stops at the first match; a null DATA or null url throws, is logged, and the
				// result is false.
				do {
					ret = cursor.getString(index).contains(url.toString());
				} while (!ret && cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}


	// find if Network is already recorded
	boolean findNetwork(String ssid) {
		if (mDBGenAdapter == null)
			return false;

		Cursor cursor = null;

		boolean ret = false;

		try {
			// Unlike findURL, the whole DATA string must equal ssid.
			cursor = mDBGenAdapter.execQuery(StatsTable.TABLE_NAME, null,
					StatsTable.TYPE + " = 4", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				// DATA column
				int index = 1;
				// Index 1 is fixed, so this relies on DATA being the second column, as
				// createStatsTable lists it.
				do {
					ret = cursor.getString(index).equals(ssid);
				} while (!ret && cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}

	boolean hasRecentWifiNetworkEntry(String ssid, String curTimeStr) {
		if (mDBGenAdapter == null)
			return false;

		Cursor cursor = null;

		boolean ret = false;

		try {
			// The ssid is a bound argument, so it is matched as a literal value.
			cursor = mDBGenAdapter.execQuery(EventsTable.TABLE_NAME, null,
					EventsTable.TYPE + " = 5 AND " +
					EventsTable.DATA + " = ?", new String[]{ssid}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				// Both stored TIMESTAMP and curTimeStr must be in the default-locale date-time
				// format; a failed parse throws, is logged, and the method returns false.
				DateFormat df = DateFormat.getDateTimeInstance();
				int index = cursor.getColumnIndex(EventsTable.TIME);
				do {
					Date d = df.parse(cursor.getString(index));
					// True when the current time is under 60000 ms after the stored one: stored
					// 10:00:00 and current 10:00:45 give 45000, so true; a stored time later than
					// curTimeStr gives a negative gap and also counts.
					ret = df.parse(curTimeStr).getTime() - d.getTime() < TimeUnit.MINUTES.toMillis(1);
				} while (!ret && cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}





	// delete Last Week Report
	void deleteLastWeekReport() {
		if (mDBGenAdapter == null)
			return;

		// Removes every STATS row with TYPE 7, whatever its TIME.
		mDBGenAdapter.deleteRows(DBDefinesTables.StatsTable.TABLE_NAME, StatsTable.TYPE + " = 7");
	}

	// Get Stats entries by passing type
	LinkedList<JSONObject> getStatsList(int type) {
		// Null with no adapter but an empty list when nothing matches, so callers see both cases.
		if (mDBGenAdapter == null)
			return null;

		Cursor cursor = null;
		LinkedList<JSONObject> stats = new LinkedList<JSONObject>();


		try {
			cursor = mDBGenAdapter.execQuery(StatsTable.TABLE_NAME, null,
					StatsTable.TYPE + " = " + type, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				int index = cursor.getColumnIndex(StatsTable.DATA);

				String json;
				do {
					json = cursor.getString(index);
					// Each DATA string must parse as a JSON object; a row that does not throws, is
					// logged, and the list keeps only rows parsed before it.
					stats.add((JSONObject) new JSONTokener(json).nextValue());
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stats;
	}

	public LinkedList<EventDBEntry> getEvents() {
		if (mDBGenAdapter == null)
			return null;

		Cursor cursor = null;
		LinkedList<EventDBEntry> stats = new LinkedList<EventDBEntry>();

		try {
			cursor = mDBGenAdapter.execQuery(EventsTable.TABLE_NAME, null,
					null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {

				do {
					// addFirst puts each later row ahead of earlier ones, so the list runs in
					// reverse of cursor order.
					stats.addFirst(new EventDBEntry(cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stats;
	}

	/**
	 * Counts EVENTS rows matching the caller's selection and arguments; 0 with no adapter or on a
	 * failed query.
	 */
	int countMalwareEvents(String selection, String[] selectionArgs) {
		if (mDBGenAdapter == null) {
			return 0;
		}

		Cursor cursor = null;
		int ret = 0;

		try {
			cursor = mDBGenAdapter.execQuery(EventsTable.TABLE_NAME, null,
					selection, selectionArgs, null, null, null);
			if (cursor != null)
				ret = cursor.getCount();
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;
	}

	/**
	 * Counts TYPE 4 STATS rows, the same rows findNetwork searches.
	 */
	int countUnsecureNetworks(){
		if (mDBGenAdapter == null) {
			return 0;
		}

		Cursor cursor = null;
		int ret = 0;

		try {
			cursor = mDBGenAdapter.execQuery(StatsTable.TABLE_NAME, null,
					StatsTable.TYPE + " = 4", null, null, null, null);
			if (cursor != null)
				ret = cursor.getCount();
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ret;

	}


	/**
	 * Collects TYPE 5 STATS rows whose PACKAGE the PackageManager no longer finds.
	 */
	Collection<JSONObject> getRemovedApps(Context context){
		if (mDBGenAdapter == null) {
			return null;
		}

		Cursor cursor = null;
		// Built lazily, so the method returns null rather than an empty collection when no removed
		// app is found.
		Hashtable<String, JSONObject> removed = null;

		try {
			cursor = mDBGenAdapter.execQuery(DBDefinesTables.StatsTable.TABLE_NAME, null,StatsTable.TYPE+" = 5",
					null, null,null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String json;

				int index = cursor.getColumnIndex(DBDefinesTables.StatsTable.DATA);

				JSONObject jobj;


				PackageManager pm = context.getPackageManager();

				String packagename;
				do {
					json = cursor.getString(index);
					jobj = (JSONObject) new JSONTokener(json).nextValue();
					// A row without PACKAGE throws a JSONException, which ends the scan; rows
					// collected before it are still returned.
					packagename = jobj.getString("PACKAGE");
					if(!isAppInstalled(pm, packagename)){
						if(removed==null){
							removed = new Hashtable<>(16);
						}
						// Keyed by package name, so a package stored twice comes back once, with
						// its later row.
						removed.put(packagename, jobj);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return removed==null?null:removed.values();
	}


	/**
	 * Same scan as getRemovedApps over TYPE 1 rows without the installed check; duplicates
	 * collapse by PACKAGE, values come in no set order, and null means no rows.
	 */
	Collection<JSONObject> getInstalledApps() {
		if (mDBGenAdapter == null) {
			return null;
		}

		Cursor cursor = null;
		Hashtable<String, JSONObject> installed = null;

		try {
			cursor = mDBGenAdapter.execQuery(DBDefinesTables.StatsTable.TABLE_NAME, null,StatsTable.TYPE+" = 1",
					null, null,null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String json;

				int index = cursor.getColumnIndex(DBDefinesTables.StatsTable.DATA);

				JSONObject jobj;


				String packagename;
				do {
					json = cursor.getString(index);
					jobj = (JSONObject) new JSONTokener(json).nextValue();
					packagename = jobj.getString("PACKAGE");
					if(installed==null){
						installed = new Hashtable<>(16);
					}
					installed.put(packagename, jobj);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			BDLogging.Log_ERROR(e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return installed==null?null:installed.values();
	}

	private boolean isAppInstalled(PackageManager pm, String packagename){
		if(packagename==null){
			return false;
		}
		try {
			// Flags 0 asks for no extra package details; an unknown package throws
			// NameNotFoundException, which ends in false.
			return pm.getPackageInfo(packagename, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}


}
