/*
 * Wraps one SQLite database for an Android app. It holds call and SMS black- and whitelist rules,
 * a filter log, website, block-website and category lists, a domain-to-category cache, folders,
 * alerts, cached events, OTP keys, content library entries, message history and daily data usage.
 * The constructor only builds the inner open helper, and open() must run before any other data
 * method, because every query goes through the db field it sets. The inner helper creates the
 * tables on a new install and upgrades older files through fall-through cases, ending with a
 * background re-application of the stored policy file. Rule checks share status codes: 0 means
 * absent or inserted, 1 whitelist, 2 blacklist and 3 error.
 */
package com.syviNia.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.communication.PolicySetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One instance owns one SQLiteDatabase handle, which the constructor does not open and close()
 * releases. Cursors returned by the getter methods are still open and belong to the caller, who
 * must close them.
 */
public class Database {

	// For Data Usage
	public static final String DATA_USAGE_TABLE = "data_usage";
	/**
	 * Holds the running byte total for one day; insertDataUsage adds to it in place rather than
	 * adding rows.
	 */
	public static final String COLUMN_TOAL_BYTES = "data_description";
	/**
	 * Same column name as KEY_TIME; in the data usage table it holds the 12-hour clock text from
	 * getCurrentTime.
	 */
	public static final String COLUMN_TIME = "time";
	/**
	 * Holds yyyy-MM-dd text from getDateForDataUsage; insertDataUsage keeps one row per value.
	 */
	public static final String COLUMN_DATE = "date";
	/**
	 * Starts at 0 from the column default; syncEventUpdate sets it to 1 for a day and
	 * getDataUsageSync selects on it.
	 */
	public static final String COLUMN_SYNC = "isSync";

	// Content Library Related Tables
	public static final String CONTENT_LIBRARY_TABLE = "content_library_table";
	public static final String CONTENT_LIB_IMAGE = "content_lib_image";
	/**
	 * Used as the lookup key by updateStatusContentLibrary and isEntryinContentLibTable.
	 */
	public static final String CONTENT_LIB_NAME = "content_lib_name";
	public static final String CONTENT_LIB_DATE = "content_lib_date";
	public static final String CONTENT_LIB_SIZE = "content_lib_size";
	/**
	 * Free text; getfilesForDownloadCursor selects rows whose value is exactly Download.
	 */
	public static final String CONTENT_LIB_STATUS = "content_lib_status";
	public static final String KEY_LIBRARY_ID = "key_content_ID";
	
	
	/**
	 * Second event table, kept to a bounded size by checkEventServer and filled by
	 * insertEventTableServer.
	 */
	public static final String EVENT_TABLE_SERVER = "event_table_server";

	//
	// To Save SMS/Call in Database
	//
	private static final String DATABASE_NAME = "escan_database";

	/**
	 * A table name, not a separate database file; each row maps a domain to a category id along
	 * with the time it was last read.
	 */
	private static final String CACHE_DATABASE = "cache_database";
	public static final String KEY_WEBSITE_DOMAIN = "websiteDomain";
	/**
	 * Milliseconds from System.currentTimeMillis, compared by clearUnusedCache.
	 */
	public static final String KEY_LAST_FETCHED_TIME = "lastFetchedTime";
	// Alert Table
	public static final String ALERT_TABLE = "elert_table";
	public static final String ALERT_TYPE = "elert_type";
	public static final String ALERT_CONTENT = "elert_content";

	// Data for main table
	private static final String MAIN_TABLE = "common_table";
	/**
	 * Holds cached event strings; key_event is UNIQUE, so inserts with CONFLICT_REPLACE keep one
	 * row per string.
	 */
	public static final String EVENT_TABLE = "event_table";
	public static final String KEY_ID = "_id";
	/**
	 * Stored phone number of a rule. The entry checks use it as a suffix pattern, and SMS rules
	 * may store ANY here instead of a number.
	 */
	public static final String KEY_NUMBER = "_number";
	/**
	 * Text that an SMS rule looks for inside a message, or ANY when the rule applies to every
	 * message; call and both-type rules leave it null.
	 */
	public static final String KEY_FORBIDDEN_TEXT = "forbidden_text";
	public static final String KEY_LIST_TYPE = "list_type";
	public static final String KEY_EVENT = "key_event";
	/**
	 * Holds SMS, CALL or BOTH; filter log rows reuse the column to record which kind of event was
	 * logged.
	 */
	public static final String KEY_FILTER_TYPE = "filter_type";
	public static final String KEY_TIME = "time";

	/**
	 * Projection used by the data usage getters, in this column order.
	 */
	public static final String[] DATA_USAGE_COLUMN = { KEY_ID, COLUMN_TOAL_BYTES,
			COLUMN_DATE, COLUMN_TIME, COLUMN_SYNC };

	
	/**
	 * Keys recorded by insertOtpTable and looked up by IsOTPUsedBefore; the column has no
	 * uniqueness constraint.
	 */
	public static final String OTP_TABLE = "otp_table";
	//
	// Blacklist/Whitelist
	//
	public static final int BLACKLIST = 1;
	/**
	 * Values stored in KEY_LIST_TYPE. The check methods map only BLACKLIST to
	 * IS_PRESENT_IN_BLACKLIST, and any other stored value reports as whitelist.
	 */
	public static final int WHITELIST = 0;

	//
	// Filter Type
	//
	public static final int CALL = 1;
	/**
	 * Filter types stored in KEY_FILTER_TYPE, with CALL above. The insert methods refuse a new
	 * call or SMS rule when a BOTH rule for the same number already exists.
	 */
	public static final int SMS = 0;
	public static final int BOTH = 2;

	//
	// Database opening Errors
	//
	public static final int NOT_FOUND = -1;
	/**
	 * Returned by the rule, check and insert methods when SQLite throws, and by addWebsite when
	 * insert reports -1; it is distinct from the list status codes 0, 1 and 2.
	 */
	public static final int ERROR = 3;

	//
	// insert status
	//
	public static final int INSERTED_SUCCESSFULLY = 0;
	/**
	 * Check methods return these. IS_NOT_PRESENT and INSERTED_SUCCESSFULLY share the value 0, so a
	 * check that finds nothing is read by the insert methods as permission to insert.
	 */
	public static final int IS_PRESENT_IN_WHITELIST = 1;
	public static final int IS_PRESENT_IN_BLACKLIST = 2;
	public static final int IS_NOT_PRESENT = 0;

	//
	// Database fields
	//
	private static final String TAG = "Database";

	/**
	 * Log of filtered numbers with their filter type and a millisecond timestamp; the log getters
	 * return it newest first.
	 */
	private static final String FILTERLOG_TABLE = "filterlog_table";

	private static final String CATEGORY_TABLE = "category_table";
	/**
	 * Website names, looked up by exact equality in checkWebsite and by substring in
	 * checkWebsiteWildCard.
	 */
	private static final String WEBSITE_TABLE = "website_table";
	private static final String FOLDER_TABLE = "folder_table";
	public static final String KEY_WEBSITE_NAME = "websiteName";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_CATEGORY_NAME = "category_name";
	public static final String KEY_CATEGORY_DISC = "category_disp";
	public static final String KEY_CATEGORY_STATUS = "category_status";
	public static final String KEY_FOLDER_NAME = "folder_name";
	public static final String KEY_FOLDER_PATH = "folder_path";
	/**
	 * Marker stored in KEY_NUMBER or KEY_FORBIDDEN_TEXT to mean any sender or any text; empty
	 * input is replaced by it before storing or matching.
	 */
	public static final String ANY = "$any$";

	/**
	 * Returned by getCategoryName and getHistoryMessage when no row matches or the query throws.
	 */
	public static final String UNKNOWN = "UNKNOWN";
	/**
	 * Created by onCreate(Context); open() asks it for the database handle.
	 */
	private database_helper database_helper;
	/**
	 * Null until open() runs, so every data method depends on that call.
	 */
	private SQLiteDatabase db;
	private Context ctx;

	PolicySetter policySetter;
	SharedPreferences pref11;

	/**
	 * Directory that holds policy.txt for appliedExistingPolicy; the constructor replaces this
	 * default with a path under commonGlobalVariables.getDirectoryPath.
	 */
	public String apk_download_path = Environment
			.getExternalStorageDirectory() + "/eScan/eScanPolicyTask";

	/**
	 * Stores the context for logging and policy work, then builds the helper; the database file is
	 * not opened until open().
	 */
	public Database(Context context) {
		Log.v("Database", "constrcutor database");
		ctx = context;
		apk_download_path = commonGlobalVariables.getDirectoryPath(context) + "/eScan/eScanPolicyTask";
		this.onCreate(context);

	}

	/**
	 * Inserts a website name without a duplicate check. It returns 1 when SQLite gives a row id
	 * and ERROR when insert reports -1.
	 */
	public int addWebsite(String website) {
		WriteLogToFile.write_general_log("Database - add website",ctx);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEBSITE_NAME, website);
		long result = db.insert(WEBSITE_TABLE, null, initialValues);
		if (result == -1)
			return ERROR;
		else
			return 1;
	}

	/**
	 * Looks for a BOTH rule whose stored number is a suffix of the given one, because the clause
	 * reads ? LIKE '%'||_number. With 9876543210 stored, an incoming +919876543210 becomes
	 * *+919876543210, which matches %9876543210. LIKE also ignores ASCII case and treats any % or
	 * _ in a stored number as wildcards. The first matching row decides the result.
	 */
	public int BothEntryPresent(String number) {
		WriteLogToFile.writeCommunicationLog("Database - both entry",ctx);
		// For ordinary stored numbers the pattern's leading % absorbs this added *; it only
		// changes the result for stored numbers that themselves begin with *.
		number = "*" + number;
		try {
			Cursor cursor = db.query(MAIN_TABLE, new String[] { KEY_NUMBER,
					KEY_LIST_TYPE }, " ? like '%'||" + KEY_NUMBER
					+ " and " + " " + KEY_FILTER_TYPE + "=?",
					new String[] { number, String.valueOf(BOTH) }, null, null, null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return IS_NOT_PRESENT;
			} else {
				cursor.moveToFirst();
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow(KEY_LIST_TYPE));
				cursor.close();

				// A list type of BLACKLIST gives 2; every other value gives 1.
				return id == Database.BLACKLIST ? Database.IS_PRESENT_IN_BLACKLIST
						: Database.IS_PRESENT_IN_WHITELIST;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}

	}

	/**
	 * Uses the same suffix match as BothEntryPresent, but only against CALL rules. A number
	 * covered only by a BOTH rule gives IS_NOT_PRESENT here, so callers that need both answers
	 * call both methods.
	 */
	public int callEntryPresent(String number) {
		try {
			number = "*" + number;
			Cursor cursor = db.query(MAIN_TABLE, new String[] { KEY_NUMBER,
					KEY_LIST_TYPE }, " ? like '%'||" + KEY_NUMBER
					+ " and " + " " + KEY_FILTER_TYPE + "=?",
					new String[] { number, String.valueOf(CALL) }, null, null, null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return IS_NOT_PRESENT;
			} else {
				cursor.moveToFirst();
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow(KEY_LIST_TYPE));
				cursor.close();

				return id == Database.BLACKLIST ? Database.IS_PRESENT_IN_BLACKLIST
						: Database.IS_PRESENT_IN_WHITELIST;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}

	}

	/**
	 * Replaces the rule at rowIndex with row, but only when the duplicate check for its filter
	 * type returns 0. The check searches every row, including the one being edited, so saving a
	 * rule whose number and type are unchanged finds that rule and returns its list status without
	 * updating. An unknown filter type gives ERROR and nothing is written.
	 */
	public int changeRow(long rowIndex, ContentValues row) {
		
		int result;

		try {
			// row must hold KEY_FILTER_TYPE, KEY_NUMBER and KEY_FORBIDDEN_TEXT. Only the SMS check
			// compares the text; the CALL and BOTH checks match on the number alone.
			int type = row.getAsInteger(KEY_FILTER_TYPE);
			if (type == Database.SMS) {
				result = typeSmsAlreadyExists(row.getAsString(KEY_NUMBER),
						row.getAsString(KEY_FORBIDDEN_TEXT));
			} else if (type == Database.CALL) {
				result = typeCallExists(row.getAsString(KEY_NUMBER));
			} else if (type == Database.BOTH) {
				result = typeBothExists(row.getAsString(KEY_NUMBER));
			} else {
				result = ERROR;
			}

			// Empty text is stored as ANY, the form the SMS lookups expect; typeSmsAlreadyExists
			// already made the same substitution for the check above.
			if (row.getAsString(KEY_FORBIDDEN_TEXT).equals("")) {
				row.put(KEY_FORBIDDEN_TEXT, Database.ANY);
			}

			if (result == INSERTED_SUCCESSFULLY) {
				// Database updated iff insertion is success otherwise no
				// updation
				db.update(MAIN_TABLE, row, KEY_ID + "=?",
						new String[] { String.valueOf(rowIndex) });
			}

			return result;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * True when any category row has this category id; the id is compared with the category_id
	 * column, not with _id.
	 */
	public Boolean checkCategoryId(int id) {
		Cursor cursor = db.query(CATEGORY_TABLE, null, KEY_CATEGORY_ID
				+ " = ? ", new String[] { String.valueOf(id) }, null, null,
				null);
		int count = cursor.getCount();
		cursor.close();
		if (count != 0)
			return true;
		else
			return false;
	}

	/**
	 * Finds an SMS rule for the sender that applies to all text, meaning its forbidden text is
	 * ANY. It uses the same suffix match as the call checks, but without prepending *. Only the
	 * first matching row is read.
	 */
	public int CheckSmsInAny(String sender) {

		int result = 0;
		try {

			WriteLogToFile.write_general_log("Database - CheckSmsInAny",ctx);
			Cursor cursor = db.query(MAIN_TABLE,
					new String[] { KEY_NUMBER, KEY_LIST_TYPE },
					" ? like '%'||" + KEY_NUMBER + " and " + " "
							+ KEY_FILTER_TYPE + "=?" + " and "
							+ KEY_FORBIDDEN_TEXT + "=?",
					new String[] { sender, String.valueOf(SMS), Database.ANY },
					null, null, null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return IS_NOT_PRESENT;
			}

			else {
				cursor.moveToFirst();
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(
						KEY_LIST_TYPE));

				// The cursor stays open here and is closed after the if/else.
				result = id == Database.BLACKLIST ? Database.IS_PRESENT_IN_BLACKLIST
						: Database.IS_PRESENT_IN_WHITELIST;
			}

			cursor.close();

		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage() + "dkjfskdjfklds");
			result = Database.ERROR;
		}

		return result;

	}

	/**
	 * Finds an SMS rule whose number is a suffix of the sender and whose forbidden text occurs
	 * inside the message. A rule with text win and the message You win a prize give the pattern
	 * %win%, which matches. An empty message is replaced by ANY, so it then matches only rules
	 * whose text appears inside the ANY marker, ANY itself included.
	 */
	public int CheckSmsInTextFilters(String sender, String msg) {
		try {
			WriteLogToFile.write_general_log("Database - CheckSmsInTextFilters",ctx);
			sender = "*" + sender;
			msg = msg.equals("") ? Database.ANY : msg;

			Cursor cursor = db.query(MAIN_TABLE,
					new String[] { KEY_NUMBER, KEY_LIST_TYPE },
					" ? like '%'||" + KEY_NUMBER + " and " + " "
							+ KEY_FILTER_TYPE + "=?" + " and ?"
							+ " like '%'||" + KEY_FORBIDDEN_TEXT
							+ "||'%'",
							new String[] { sender, String.valueOf(SMS), msg }, null, null,
							null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return IS_NOT_PRESENT;
			} else {
				cursor.moveToFirst();
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow(KEY_LIST_TYPE));
				cursor.close();

				return id == Database.BLACKLIST ? Database.IS_PRESENT_IN_BLACKLIST
						: Database.IS_PRESENT_IN_WHITELIST;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage() + "dkjfskdjfklds");
			return Database.ERROR;
		}
	}

	/**
	 * Finds an SMS rule stored with the number ANY whose text occurs in the trimmed message,
	 * whatever the sender. A rule whose text is ANY matches only messages that contain that
	 * marker.
	 */
	public int checkSmsTextInAny(String msg) {
		WriteLogToFile.write_general_log("Database - checkSmsTextInAny",ctx);
		try {

			Cursor cursor = db.query(MAIN_TABLE,
					new String[] { KEY_NUMBER, KEY_LIST_TYPE }, KEY_NUMBER
							+ " = ?" + " and " + KEY_FILTER_TYPE + "=?"
							+ " and ?"
							+ " like '%'||" + KEY_FORBIDDEN_TEXT
							+ "||'%'", new String[] {
							 Database.ANY, String.valueOf(SMS), msg.trim() },  null,
									null, null);

									if (cursor.getCount() == 0) {
										cursor.close();
										return IS_NOT_PRESENT;
									} else {
										cursor.moveToFirst();
										int id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LIST_TYPE));
										cursor.close();

										return id == Database.BLACKLIST ? Database.IS_PRESENT_IN_BLACKLIST
												: Database.IS_PRESENT_IN_WHITELIST;
									}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/*
	 * Block Website
	 */
	public boolean checkWebsite(String website) {
		// Compares with = under SQLite's default case-sensitive collation, so names must match
		// exactly; checkWebsiteWildCard does substring matching instead.
		WriteLogToFile.write_general_log("Database - checkWebsite",ctx);
		Boolean flag = false;

		Cursor cursor = db.query(WEBSITE_TABLE, null, (KEY_WEBSITE_NAME + " = ?"),
				new String[] { website }, null, null, null);

		int count = cursor.getCount();
		cursor.close();

		if (count != 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/*
	 * check wild card entries such as example.*
	 */

	public boolean checkWebsiteWildCard(String domain) {

		boolean flag = false;
		String url = null;

		Cursor cursor = db.query(WEBSITE_TABLE, null, null,
				null, null, null, null);

		if (cursor.getCount() > 0) {
			// looping through all rows
			if (cursor.moveToFirst()) {
				do {
					url = cursor.getString(cursor
							.getColumnIndex(Database.KEY_WEBSITE_NAME));

					if (domain.contains(url)) {
						flag = true;
						cursor.close();
						break;

					} else {
						flag = false;
					}

				} while (cursor.moveToNext());

			}

			cursor.close();
		} else {
			flag = false;
			cursor.close();
		}

		return flag;

	}

	/**
	 * Deletes cache rows not read for three days. 3*24*60*60*1000 is 259,200,000 ms, which still
	 * fits in an int before it is subtracted from the long clock. getCategoryId refreshes the time
	 * on each hit, so domains that are still in use stay cached.
	 */
	public void clearUnusedCache() {
		long expiryDate = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000);
		db.delete(CACHE_DATABASE, "lastFetchedTime<?",
				new String[] { String.valueOf(expiryDate) });
	}

	/**
	 * Closes the handle from open(); a failure is logged rather than thrown. Any later query needs
	 * a fresh call to open().
	 */
	public void close() {
		try {
			db.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteAllCategories() {
		WriteLogToFile.write_general_log("Database - deleteAllCategories",ctx);
		db.delete(CATEGORY_TABLE, null, null);
	}

	/**
	 * Removes every BLACKLIST rule of every filter type; whitelist rules stay.
	 */
	public void deleteBlacklist() {
		WriteLogToFile.write_general_log("Database - deleteBlacklist",ctx);
		try {
			db.delete(MAIN_TABLE, KEY_LIST_TYPE + "=?",
					new String[] { String.valueOf(BLACKLIST) });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteFilterLog() {
		WriteLogToFile.write_general_log("Database - deleteFilterLog",ctx);
		try {
			db.delete(FILTERLOG_TABLE, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Drops the folder table itself, not only its rows. The folder methods then fail until the
	 * table exists again, and only the helper's onCreate and the version 2 upgrade step create it.
	 */
	public void deleteFolderTable() {
		db.execSQL("Drop Table if exists " + FOLDER_TABLE);
	}

	public void deleteFolderTableAll() {
		db.delete(FOLDER_TABLE, null, null);
	}

	/**
	 * Deletes one folder entry by _id; SQLite errors are logged and swallowed.
	 */
	public void deleteFolderTableItems(long rowIndex) {
		try {
			db.delete(FOLDER_TABLE, KEY_ID + " = ? ",
					new String[] { String.valueOf(rowIndex) });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Deletes a rule by _id whatever its list or filter type.
	 */
	public void deleteRow(long rowIndex) {
		try {
			db.delete(MAIN_TABLE, KEY_ID + "=?",
					new String[] { String.valueOf(rowIndex) });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteWebsiteRow(long rowIndex) {
		WriteLogToFile.write_general_log("Database - deleteWebsiteRow",ctx);
		try {
			db.delete(WEBSITE_TABLE, KEY_ID + "=?",
					new String[] { String.valueOf(rowIndex) });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteWebsiteTableItems() {
		WriteLogToFile.write_general_log("Database - deleteWebsiteTableItems",ctx);
		try {
			db.delete(WEBSITE_TABLE, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteWhitelist() {
		WriteLogToFile.write_general_log("Database - deleteWhitelist",ctx);
		try {
			db.delete(MAIN_TABLE, KEY_LIST_TYPE + "=?",
					new String[] { String.valueOf(WHITELIST) });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	/**
	 * Returns all blacklist rules as an open cursor that the caller must close, or null if the
	 * query throws.
	 */
	public Cursor getBlacklistCursor() {
		WriteLogToFile.write_general_log("Database - getBlacklistCursor",ctx);
		Cursor cursor = null;
		try {

			cursor = db.query(MAIN_TABLE, null, KEY_LIST_TYPE + "=?",
					new String[] { String.valueOf(Database.BLACKLIST) }, null,
					null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}

		return cursor;
	}

	/**
	 * Looks up the cached category id for the trimmed domain and returns -1 when none is cached or
	 * the query throws. A hit also refreshes lastFetchedTime through updateCacheTime, which keeps
	 * the entry out of clearUnusedCache. If several rows match, the first one returned wins.
	 */
	public int getCategoryId(String domain) {

		try {
			int CategoryId;

			Cursor cursor = db.query(Database.CACHE_DATABASE, null,
					Database.KEY_WEBSITE_DOMAIN + "=?",
					new String[] { domain.trim() }, null, null, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				return -1;
			} else {
				cursor.moveToFirst();
				CategoryId = cursor.getInt(cursor
						.getColumnIndexOrThrow(Database.KEY_CATEGORY_ID));

				updateCacheTime(domain);
				cursor.close();
				return CategoryId;

			}

		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
			return -1;
		}
	}

	/**
	 * Maps a category id to its name, or to UNKNOWN when no row matches or the query fails.
	 */
	public String getCategoryName(int id) {
		try {
			String categoryName;
			Cursor cursor = db.query(Database.CATEGORY_TABLE, null,
					Database.KEY_CATEGORY_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				return Database.UNKNOWN;
			} else {
				cursor.moveToFirst();
				categoryName = cursor.getString(cursor
						.getColumnIndexOrThrow(Database.KEY_CATEGORY_NAME));
				cursor.close();
				return categoryName;

			}
		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
			return Database.UNKNOWN;
		}
	}

	/**
	 * Reads the status of the category with this category id, expecting such a row to exist.
	 * insertCategory and the update methods store the Boolean as 1 or 0, read back here as text
	 * and compared with "1" and "0"; any other text leaves the result null.
	 */
	public Boolean getCategoryStatus(int rowId) {
		WriteLogToFile.write_general_log("Database - getCategoryStatus",ctx);
		String stat;
		Boolean value = null;
		Cursor cursor = db
				.query(CATEGORY_TABLE, new String[] { KEY_CATEGORY_ID,
						KEY_CATEGORY_STATUS }, KEY_CATEGORY_ID + " = ? ",
						new String[] { String.valueOf(rowId) }, null, null,
						null);
		cursor.moveToFirst();
		stat = cursor.getString(cursor
				.getColumnIndex(Database.KEY_CATEGORY_STATUS));
		if (stat.equals("1"))
			value = true;
		else if (stat.equals("0"))
			value = false;

		cursor.close();

		return value;

	}

	public Cursor getCategoryTableCursor() {

		Cursor cursor;

		cursor = db.query(CATEGORY_TABLE, null, null, null, null, null, null);
		return cursor;
	}

	/**
	 * Call entries of the filter log, newest first, or null if the query throws.
	 */
	public Cursor getFilterCallLogCursor() {
		WriteLogToFile.write_general_log("Database - getFilterCallLogCursor",ctx);
		Cursor cursor = null;

		try {
			cursor = db.query(FILTERLOG_TABLE, null, KEY_FILTER_TYPE + "=?",
					new String[] { String.valueOf(CALL) }, null, null,
					KEY_TIME + " DESC");
		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
		}

		return cursor;
	}

	/**
	 * The whole filter log ordered by the millisecond time column, newest first.
	 */
	public Cursor getFilterlogCursor() {
		Cursor cursor = null;

		try {
			cursor = db.query(FILTERLOG_TABLE, null, null, null, null, null,
					KEY_TIME + " DESC");
		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
		}

		return cursor;
	}

	/**
	 * SMS entries of the filter log only, newest first.
	 */
	public Cursor getFilterSMSlogCursor() {
		Cursor cursor = null;

		try {
			cursor = db.query(FILTERLOG_TABLE, null, KEY_FILTER_TYPE + "=?",
					new String[] { String.valueOf(SMS) }, null, null, KEY_TIME
					+ " DESC");
		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
		}

		return cursor;
	}

	public Cursor getFolderTableCursor() {

		Cursor cursor;

		cursor = db.query(FOLDER_TABLE, null, null, null, null, null, null);
		return cursor;
	}

	/**
	 * Returns a cursor over the rule with this _id, empty if there is none, or null on a SQLite
	 * error. The caller must move to the first row before reading it.
	 */
	public Cursor getRowFromId(long rowIndex) {
		try {

			Cursor cursor = db.query(MAIN_TABLE, null, KEY_ID + "=?",
					new String[] { String.valueOf(rowIndex) }, null, null, null);
			return cursor;

		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Cursor over only the name column of one website row.
	 */
	public Cursor getWebsite(long rowIndex) {

		Cursor cursor;
		WriteLogToFile.write_general_log("Database - getWebsite",ctx);
		cursor = db.query(WEBSITE_TABLE, new String[] { KEY_WEBSITE_NAME },
				KEY_ID + "=?", new String[] { String.valueOf(rowIndex) }, null,
				null, null);
		return cursor;
	}

	public Cursor getWebsiteTableCursor() {
		Cursor cursor;

		cursor = db.query(WEBSITE_TABLE, null, null, null, null, null, null);
		return cursor;
	}

	public Cursor getWhitelistCursor() {
		Cursor cursor = null;

		try {
			cursor = db.query(MAIN_TABLE, null, KEY_LIST_TYPE + "=?",
					new String[] { String.valueOf(Database.WHITELIST) }, null,
					null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}

		return cursor;
	}

	@Override
	public int hashCode() {
		return super.hashCode();

	}

	/**
	 * Adds a domain-to-category mapping stamped with the current time, without checking for an
	 * existing row. The domain is stored as given, while getCategoryId and updateCacheTime trim
	 * their argument before matching.
	 */
	public void insertCacheEntry(String domain, int catId) {
		ContentValues initalValue = new ContentValues();
		initalValue.put(KEY_WEBSITE_DOMAIN, domain);
		initalValue.put(KEY_CATEGORY_ID, catId);
		initalValue.put(KEY_LAST_FETCHED_TIME, System.currentTimeMillis());
		db.insert(CACHE_DATABASE, null, initalValue);
	}

	/**
	 * Stores the category with status false.
	 */
	public void insertCategory(int catIn, String category, String desc) {
		WriteLogToFile.write_general_log("Database - insertCategory",ctx);
		insertCategory(catIn, category, desc, false);
	}

	/**
	 * Adds one category row; an existing row with the same catIn is not checked for, and the
	 * status Boolean is stored as 1 or 0.
	 */
	public void insertCategory(int catIn, String category, String desc,
			boolean flag) {
		ContentValues initalValue = new ContentValues();
		initalValue.put(KEY_CATEGORY_ID, catIn);
		initalValue.put(KEY_CATEGORY_NAME, category);
		initalValue.put(KEY_CATEGORY_DISC, desc);
		initalValue.put(KEY_CATEGORY_STATUS, flag);
		db.insert(CATEGORY_TABLE, null, initalValue);
	}

	/**
	 * Records a key in the OTP table. The same key can be stored more than once, and
	 * IsOTPUsedBefore only asks whether at least one copy exists.
	 */
	public void insertOtpTable (String key){

		ContentValues initalValue = new ContentValues();
		initalValue.put(KEY_EVENT, key);
		db.insert(OTP_TABLE, null, initalValue);


	}

	/**
	 * True when this exact key was stored earlier by insertOtpTable.
	 */
	public boolean IsOTPUsedBefore(String key) {
		boolean flag = false;
		WriteLogToFile.write_general_log("Database - checkEvent",ctx);
		Cursor cursor = db.query(OTP_TABLE, null, KEY_EVENT + " = ?",
				new String[] { key }, null, null, null);
		int count = cursor.getCount();
		cursor.close();

		if (count > 0)
			flag = true;
		else
			flag = false;

		return flag;
	}


	/**
	 * Logs a filtered number with its filter type and the current time in milliseconds. Any
	 * exception, not only SQLite ones, is logged and dropped.
	 */
	public void insertIntoFilterLog(String string, int type) {
		try {
			WriteLogToFile.write_general_log("Database - insertIntoFilterLog",ctx);
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, string);
			initialValues.put(KEY_FILTER_TYPE, type);
			long t = new Date().getTime();
			initialValues.put(KEY_TIME, t);
			db.insert(FILTERLOG_TABLE, null, initialValues);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());

		}
	}

	/**
	 * Stores a folder path, which IsFolderPresentInFolderTable matches as a prefix.
	 */
	public void insertIntoFolderTable(String path) {
		ContentValues initialFolderValue = new ContentValues();

		initialFolderValue.put(KEY_FOLDER_PATH, path);
		db.insert(FOLDER_TABLE, null, initialFolderValue);

	}

	/**
	 * Adds a rule that covers calls and SMS. It refuses, returning the existing rule's list
	 * status, when the number already has a CALL rule, an SMS rule with text ANY, or a BOTH rule,
	 * checked in that order. Matching here is exact on the number, unlike the suffix match of the
	 * entry checks. The new row leaves the forbidden text null.
	 */
	public int insertTypeBoth(String number, int columnNumber) {
		try {

			WriteLogToFile.write_general_log("Database - insertTypeBoth",ctx);
			int result;

			result = typeCallExists(number);
			int smsResult = typeSmsAlreadyExists(number, "");
			if (result != INSERTED_SUCCESSFULLY) {
				return result;
			}

			if (smsResult != INSERTED_SUCCESSFULLY)
				return smsResult;

			result = typeBothExists(number);
			if (result != INSERTED_SUCCESSFULLY)
				return result;

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_LIST_TYPE, columnNumber);
			initialValues.put(KEY_FILTER_TYPE, BOTH);
			db.insert(MAIN_TABLE, null, initialValues);
			return INSERTED_SUCCESSFULLY;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * Adds a call rule unless the same number already has a CALL or BOTH rule; SMS rules for the
	 * number do not block it. It returns 0 on insert, the existing rule's status, or ERROR.
	 */
	public int insertTypeCAll(String number, int columnNumber) {
		try {
			WriteLogToFile.write_general_log("Database - insertTypeCAll",ctx);
			int result = typeCallExists(number);
			if (result != INSERTED_SUCCESSFULLY) {

				return result;
			}

			result = typeBothExists(number);
			if (result != INSERTED_SUCCESSFULLY) {

				return result;
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_LIST_TYPE, columnNumber);
			initialValues.put(KEY_FILTER_TYPE, CALL);
			db.insert(MAIN_TABLE, null, initialValues);
			return INSERTED_SUCCESSFULLY;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * Adds an SMS rule that applies to any text.
	 */
	public int insertTypeSMS(String number, int columnNumber) {
		return insertTypeSMS(number, columnNumber, "");
	}

	/**
	 * Adds an SMS rule. A blank number becomes ANY, meaning any sender, and empty text is stored
	 * as ANY. It refuses when the number has an SMS rule with the same text or has a BOTH rule.
	 * The duplicate check compares the trimmed text, while the stored value is the text as passed
	 * in.
	 */
	public int insertTypeSMS(String number, int columnNumber, String text) {
		try {
			if (number.trim().equals(""))
				number = Database.ANY;

			int result = typeSmsAlreadyExists(number, text);
			if (result != INSERTED_SUCCESSFULLY) {
				return result;
			}

			result = typeBothExists(number);
			if (result != INSERTED_SUCCESSFULLY) {

				return result;
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_NUMBER, number);
			initialValues.put(KEY_LIST_TYPE, columnNumber);
			if (text.equals(""))
				initialValues.put(KEY_FORBIDDEN_TEXT, Database.ANY);
			else
				initialValues.put(KEY_FORBIDDEN_TEXT, text);
			initialValues.put(KEY_FILTER_TYPE, SMS);

			db.insert(MAIN_TABLE, null, initialValues);

			return INSERTED_SUCCESSFULLY;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * True when the given path starts with any stored folder path, through ? LIKE
	 * folder_path||'%'. With /sdcard/Music stored, /sdcard/Music/a.mp3 matches, and so does
	 * /sdcard/MusicOld. LIKE ignores ASCII case and treats % or _ in a stored path as wildcards.
	 */
	public Boolean IsFolderPresentInFolderTable(String folder_name) {
		boolean flag = false;

		Cursor cursor = db.query(FOLDER_TABLE, null, " ? like "
				+ KEY_FOLDER_PATH + "||'%'", new String[] { folder_name },
				null, null, null);

		int count = cursor.getCount();
		cursor.close();

		if (count > 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/**
	 * Builds the open helper for schema version 7. Raising this number makes SQLite call onUpgrade
	 * with the stored older version on the next open().
	 */
	public void onCreate(Context context) {

		database_helper = new database_helper(context, DATABASE_NAME, null, 7);
	}

	/**
	 * Must run before any other data method. A writable handle is tried first; if that throws,
	 * getReadableDatabase is tried, and any exception it raises goes to the caller.
	 */
	public void open() throws SQLiteException {
		WriteLogToFile.write_general_log("Database - open",ctx);
		try {
			db = database_helper.getWritableDatabase();

		} catch (Exception e) {
			db = database_helper.getReadableDatabase();
		}

	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Private check used before inserts: an exact number match against BOTH rules, returning 0
	 * when none exists and otherwise the first rule's list status.
	 */
	private int typeBothExists(String number) {
		try {
			Cursor cursor = db.query(MAIN_TABLE, new String[] { KEY_NUMBER,
					KEY_LIST_TYPE }, KEY_NUMBER + "=? " + " and " + " "
					+ KEY_FILTER_TYPE + "=?", new String[] { number,
					String.valueOf(BOTH) }, null, null, null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return INSERTED_SUCCESSFULLY;
			} else {
				cursor.moveToFirst();
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow(KEY_LIST_TYPE));
				cursor.close();

				return id == Database.BLACKLIST ? IS_PRESENT_IN_BLACKLIST
						: IS_PRESENT_IN_WHITELIST;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * Exact number match against CALL rules, unlike the suffix match in callEntryPresent.
	 */
	public int typeCallExists(String number) {
		try {
			Cursor cursor = db.query(MAIN_TABLE, new String[] { KEY_NUMBER,
					KEY_LIST_TYPE }, KEY_NUMBER + "=? " + " and " + " "
					+ KEY_FILTER_TYPE + "=?", new String[] { number,
					String.valueOf(CALL) }, null, null, null);

			if (cursor.getCount() == 0) {
				cursor.close();
				return INSERTED_SUCCESSFULLY;
			} else {
				cursor.moveToFirst();
				int id = cursor.getInt(cursor
						.getColumnIndexOrThrow(KEY_LIST_TYPE));
				cursor.close();

				return id == Database.BLACKLIST ? IS_PRESENT_IN_BLACKLIST
						: IS_PRESENT_IN_WHITELIST;
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * Exact match on number, SMS type and text. The text is trimmed and empty becomes ANY first,
	 * so an any-text rule is found whether the caller passes empty text or ANY.
	 */
	public int typeSmsAlreadyExists(String number, String text) {
		WriteLogToFile.write_general_log("Database - typeSmsAlreadyExists",ctx);
		text = text.trim();
		Cursor cursor;
		try {
			int id;
			if (text.equals(""))
				text = Database.ANY;
			cursor = db.query(MAIN_TABLE, new String[] { KEY_NUMBER,
					KEY_LIST_TYPE }, KEY_NUMBER + "=?  and " + KEY_FILTER_TYPE
					+ "=?" + " and " + KEY_FORBIDDEN_TEXT + "=?", new String[] {
					number, String.valueOf(SMS), text }, null, null, null);

			if (cursor.getCount() == 0) {
				id = Database.INSERTED_SUCCESSFULLY;
			} else {
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LIST_TYPE));

				id = id == Database.BLACKLIST ? Database.IS_PRESENT_IN_BLACKLIST
						: Database.IS_PRESENT_IN_WHITELIST;
			}
			cursor.close();
			return id;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}

	/**
	 * Sets every category row to the same status.
	 */
	public void updateAllCategoryStatus(Boolean status) {
		WriteLogToFile.write_general_log("Database - updateAllCategoryStatus",ctx);
		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORY_STATUS, status);
		db.update(CATEGORY_TABLE, values, null, null);
	}

	/**
	 * Refreshes the last fetched time of the trimmed domain, which delays its removal by
	 * clearUnusedCache.
	 */
	public void updateCacheTime(String domain) {
		ContentValues initalValue = new ContentValues();
		initalValue.put(KEY_LAST_FETCHED_TIME, System.currentTimeMillis());
		db.update(CACHE_DATABASE, initalValue,
				(KEY_WEBSITE_DOMAIN + " =? "), new String[] { domain.trim() });
	}

	public void updateCategoryStatus(int catId, Boolean data) {
		ContentValues initalValue = new ContentValues();
		initalValue.put(KEY_CATEGORY_STATUS, data);
		db.update(CATEGORY_TABLE, initalValue,
				(KEY_CATEGORY_ID + " =? "), new String[] { String.valueOf(catId) });
	}

	/**
	 * Renames a website row and returns the number of rows changed, which is 0 when the id is
	 * absent.
	 */
	public int updateWebsite(long index, String string) {
		WriteLogToFile.write_general_log("Database - updateWebsite",ctx);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEBSITE_NAME, string);

		return db.update(WEBSITE_TABLE, initialValues, KEY_ID + "=?",
				new String[] { String.valueOf(index) });
	}

	/**
	 * Backup and restore log lines, each stored as date text and message text.
	 */
	private static final String LOG_TABLE = "BackupRestoreLog_Table";

	public static final String KEY_DESCRIPTION = "_description";
	public static final String KEY_DATA = "log_data";
	public static final String KEY_LOGDATE = "log_date";

	/**
	 * Returns the new row id, or -1 when SQLite's insert fails.
	 */
	public long insertlogmessage(String logDate, String logData) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LOGDATE, logDate);
		initialValues.put(KEY_DATA, logData);
		return db.insert(LOG_TABLE, null, initialValues);
	}

	/**
	 * Every log row in table order; the caller closes the cursor.
	 */
	public Cursor getAllLogMessage() {
		return db.query(LOG_TABLE, new String[] { KEY_ID, KEY_LOGDATE,
				KEY_DATA }, null, null, null, null, null, null);
	}

	/**
	 * Creates the schema for a new database file and migrates older files on upgrade. A new
	 * install runs only onCreate and an existing file runs only onUpgrade, so any table change
	 * must be made in both. The class is an inner, non-static class, which lets it reach ctx and
	 * appliedExistingPolicy.
	 */
	private class database_helper extends SQLiteOpenHelper {
		/**
		 * forbidden_text is the only nullable column, because call and both-type rules never set
		 * it.
		 */
		private static final String CREATE_MAIN_TABLE = ("CREATE TABLE "
				+ MAIN_TABLE + " ( " + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT , " + KEY_NUMBER
				+ " TEXT NOT NULL , " + KEY_FILTER_TYPE
				+ " INTEGER NOT NULL, " + KEY_LIST_TYPE + " INTEGER NOT NULL, "
				+ KEY_FORBIDDEN_TEXT + " TEXT );");

		/**
		 * LONG gives the column NUMERIC affinity in SQLite, so the millisecond values are kept as
		 * integers and sort numerically.
		 */
		private static final String CREATE_FILTERLOG_TABLE = ("CREATE TABLE "
				+ FILTERLOG_TABLE + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT , " + KEY_NUMBER
				+ " TEXT NOT NULL, " + KEY_FILTER_TYPE + " INTEGER NOT NULL, "
				+ KEY_TIME + " LONG NOT NULL);");

		private static final String CREATE_OTP_TABLE = ("CREATE TABLE " + OTP_TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_EVENT + " TEXT NOT NULL);");

		private static final String CREATE_WEBSITE_TABLE = ("CREATE TABLE "
				+ WEBSITE_TABLE + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_WEBSITE_NAME
				+ " TEXT NOT NULL );");

		/**
		 * category_id is the id that the lookups use, while _id is only the row key. BOOLEAN also
		 * gets NUMERIC affinity, which holds the stored 1 and 0.
		 */
		private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE "
				+ CATEGORY_TABLE + " ( " + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CATEGORY_ID
				+ " INTEGER NOT NULL, " + KEY_CATEGORY_NAME
				+ " TEXT NOT NULL, " + KEY_CATEGORY_DISC
				+ " TEXT, " + KEY_CATEGORY_STATUS
				+ " BOOLEAN );";

		private static final String CREATE_FOLDER_TABLE = ("CREATE TABLE "
				+ FOLDER_TABLE + " ( " + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_FOLDER_PATH
				+ " TEXT NOT NULL); ");

		/**
		 * lastFetchedTime holds milliseconds that clearUnusedCache compares against its three-day
		 * cutoff.
		 */
		private static final String CREATE_CACHE_TABLE = "CREATE TABLE "
				+ CACHE_DATABASE + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CATEGORY_ID
				+ " INTEGER NOT NULL, " + KEY_WEBSITE_DOMAIN
				+ " TEXT NOT NULL, " + KEY_LAST_FETCHED_TIME
				+ " INTEGER NOT NULL );";
		private static final String CREATE_BACKUPRESTORELOG_TABLE = ("CREATE TABLE "
				+ LOG_TABLE + " (" + KEY_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_LOGDATE + " TEXT NOT NULL, " + KEY_DATA + " TEXT NOT NULL );");

		/**
		 * UNIQUE on key_event lets insertWithOnConflict with CONFLICT_REPLACE swap an existing row
		 * for the new one instead of failing.
		 */
		private static final String CREATE_CACHE_EVENT_TABLE = ("CREATE TABLE "
				+ EVENT_TABLE + " (" + KEY_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_EVENT + " TEXT NOT NULL UNIQUE );");


		/**
		 * The literal name block_website_table matches BLOCK_WEBSITE_TABLE and the drop statements
		 * in onUpgrade.
		 */
		private static final String CREATE_BLOCK_WEBSITE_TABLE = ("CREATE TABLE block_website_table (" 
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ KEY_WEBSITE_NAME + " TEXT NOT NULL );");
		
		/**
		 * The column is named number, matching KEY_Nameid.
		 */
		private static final String CREATE_OUTGOING_CALLS_TABLE = ("CREATE TABLE calls ("
                + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number" + " TEXT NOT NULL);");	
		
		private static final String CREATE_ALERT_TABLE = ("CREATE TABLE "
				+ ALERT_TABLE + " (" + KEY_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ ALERT_TYPE + " TEXT NOT NULL, " 
						+ ALERT_CONTENT + " TEXT NOT NULL );");
		
		/**
		 * Rows hold a description and a millisecond time, which getMessageHistoryCursor sorts
		 * newest first.
		 */
		private static final String CREATE_MESSAGE_HISTORY_TABLE = ("CREATE TABLE message_history_table (" 
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " 
				+ KEY_DESCRIPTION
				+ " TEXT NOT NULL, " 
				+ KEY_TIME + " LONG NOT NULL);");
		
		/**
		 * Every library column is NOT NULL, so an insert that lacks any of the five values fails.
		 */
		private static final String CREATE_CONTENT_LIBRARY_TABLE = "CREATE TABLE "
				+ CONTENT_LIBRARY_TABLE + " ( " + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CONTENT_LIB_IMAGE + " TEXT NOT NULL, " 
				+ CONTENT_LIB_NAME + " TEXT NOT NULL, " 
				+ CONTENT_LIB_DATE + " TEXT NOT NULL, " 
				+ CONTENT_LIB_SIZE + " TEXT NOT NULL, " 
				+ CONTENT_LIB_STATUS + " TEXT NOT NULL);";
		
		/**
		 * isSync defaults to 0, so rows added by insertDataUsage start out unsynced.
		 */
		private static final String CREATE_DATA_USAGE_TABLE = "CREATE TABLE "
				+ DATA_USAGE_TABLE + " ( " + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_TOAL_BYTES + " LONG, " 
				+ COLUMN_TIME + " TEXT, " 
				+ COLUMN_DATE + " TEXT, "  
				+ COLUMN_SYNC + " INTEGER DEFAULT 0 );";
		
		
		/**
		 * Same layout as the event table, UNIQUE column included, which insertEventTableServer
		 * relies on for replacement.
		 */
		private static final String CREATE_CACHE_EVENT_TABLE_FOR_SERVER = ("CREATE TABLE "
				+ EVENT_TABLE_SERVER + " (" + KEY_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_EVENT + " TEXT NOT NULL UNIQUE );");

		
		public database_helper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when no database file exists and creates all sixteen tables. Existing installs
		 * get a new table only if an onUpgrade case also creates it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			WriteLogToFile.writeCommunicationLog(
					"Database - create", ctx);
			db.execSQL(CREATE_MAIN_TABLE);
			Log.v(TAG,"main table created");

			db.execSQL(CREATE_FILTERLOG_TABLE);
			Log.v(TAG,"filterlog table created");
			
			db.execSQL(CREATE_OTP_TABLE);
			Log.v(TAG,"OTP table created");
			
			db.execSQL(CREATE_WEBSITE_TABLE);
			Log.v(TAG,"website table created");
			db.execSQL(CREATE_CATEGORY_TABLE);
			Log.v(TAG,"category table created");

			db.execSQL(CREATE_FOLDER_TABLE);

			db.execSQL(CREATE_CACHE_TABLE);
			Log.v(TAG,"cache table created");
			
			db.execSQL(CREATE_BACKUPRESTORELOG_TABLE);
			Log.v(TAG,"BACKUPRESTORELOG_TABLE created successfully");
			
			db.execSQL(CREATE_CACHE_EVENT_TABLE);
			Log.v(TAG,"Cache Event Table created successfully");
			
			db.execSQL(CREATE_ALERT_TABLE);
			Log.v(TAG,"Alert Table created successfully");
			
			db.execSQL(CREATE_OUTGOING_CALLS_TABLE);
			Log.v(TAG,"Outgoing calls Table created successfully");
			
			db.execSQL(CREATE_BLOCK_WEBSITE_TABLE);
			Log.v(TAG,"CREATE_BLOCK_WEBSITE_TABLE created successfully");

			db.execSQL(CREATE_MESSAGE_HISTORY_TABLE);
			Log.v(TAG,"create_message_history_table created successfully");
			
			db.execSQL(CREATE_CONTENT_LIBRARY_TABLE);
			Log.v(TAG,"content library Table created successfully");
			
			db.execSQL(CREATE_DATA_USAGE_TABLE);
			Log.v(TAG,"Data usage table created successfully");
			
			db.execSQL(CREATE_CACHE_EVENT_TABLE_FOR_SERVER);
			Log.v(TAG,"Cache Event_Server Table created successfully");

		}

		/**
		 * Migrates from the stored version to 7. The cases fall through, so a file at version 2
		 * runs every step from 2 to 6 in order, while a file at version 6 runs only the last one.
		 * Most steps drop and recreate tables, which discards their rows; a stored version with no
		 * case runs nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			WriteLogToFile.writeCommunicationLog(
					"Database - upgrade", ctx);
			switch (oldVersion) {

			case 2:
				WriteLogToFile
				.writeCommunicationLog("Version 2", ctx);

				// Rebuilds the folder table with a single path column. The old table is renamed
				// and recreated, and each row's path is written as folder_path joined directly to
				// folder_name before the old copy is dropped. A folder_path of /sdcard/ and a
				// folder_name of Music give /sdcard/Music.
				db.execSQL("ALTER TABLE " + FOLDER_TABLE + " RENAME TO "
						+ "temp");
				db.execSQL(CREATE_FOLDER_TABLE);
				db.execSQL("INSERT INTO " + FOLDER_TABLE + "(" + KEY_ID + ", "
						+ KEY_FOLDER_PATH + ") " + "SELECT " + KEY_ID + ", "
						+ KEY_FOLDER_PATH + "||" + KEY_FOLDER_NAME + " FROM "
						+ "temp" + ";");
				db.execSQL("DROP TABLE " + ("temp") + ";");

				// The alert table is recreated empty here, and the later cases recreate it again.
				db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE);

				db.execSQL(CREATE_ALERT_TABLE);
				Log.v("Alert Table ", "Alert Table upgrade successfully");

				WriteLogToFile.write_update_log(ctx);

				Cursor cursor = db.query(FOLDER_TABLE, null, null, null, null,
						null, null);

				int columnCount = cursor.getColumnCount();
				String result = "";
				while (cursor.moveToNext()) {
					for (int i = 0; i < columnCount; i++) {
						result = result + cursor.getString(i) + "    -    ";
					}
				}
				cursor.close();
				// fall through

			case 3:
				WriteLogToFile
				.writeCommunicationLog("Version 3", ctx);

				// A file at version 3 starts here; the alert and calls tables are recreated empty.
				db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE);

				db.execSQL(CREATE_ALERT_TABLE);
				Log.v(TAG, "Alert Table upgrade successfully");
				
				// Dropping calls discards every number stored through insertcallnumber.
				db.execSQL("DROP TABLE IF EXISTS calls");
				
				db.execSQL(CREATE_OUTGOING_CALLS_TABLE);
				Log.v(TAG,"Outgoing calls Table created successfully");

				WriteLogToFile.writeCommunicationLog(
						"After creation alert table", ctx);

				Cursor cursor3 = db.query(FOLDER_TABLE, null, null, null, null,
						null, null);

				int columnCount3 = cursor3.getColumnCount();
				String result3 = "";
				while (cursor3.moveToNext()) {
					for (int i = 0; i < columnCount3; i++) {
						result3 = result3 + cursor3.getString(i) + "    -    ";
					}
				}
				cursor3.close();
				// fall through

			case 4:
				WriteLogToFile
				.writeCommunicationLog("Version 4", ctx);

				// A file at version 4 starts here. Besides the alert and calls tables, this step
				// recreates the block website, message history and content library tables empty.
				db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE);

				db.execSQL(CREATE_ALERT_TABLE);
				Log.v(TAG, "Alert Table upgrade successfully");
				
				db.execSQL("DROP TABLE IF EXISTS calls");
				
				db.execSQL(CREATE_OUTGOING_CALLS_TABLE);
				Log.v(TAG,"Outgoing calls Table created successfully");
				
				db.execSQL("DROP TABLE IF EXISTS block_website_table");

				db.execSQL(CREATE_BLOCK_WEBSITE_TABLE);
				Log.v(TAG,"CREATE_BLOCK_WEBSITE_TABLE created successfully");

				WriteLogToFile.writeCommunicationLog(
						"After creation alert table", ctx);

				Cursor cursor4 = db.query(FOLDER_TABLE, null, null, null, null,
						null, null);

				int columnCount4 = cursor4.getColumnCount();
				String result4 = "";
				while (cursor4.moveToNext()) {
					for (int i = 0; i < columnCount4; i++) {
						result4 = result4 + cursor4.getString(i) + "    -    ";
					}
				}
				cursor4.close();

				db.execSQL("DROP TABLE IF EXISTS message_history_table");
				db.execSQL(CREATE_MESSAGE_HISTORY_TABLE);
				Log.v(TAG,"create_message_history_table upgraded successfully");
				
				db.execSQL("DROP TABLE IF EXISTS content_library_table");
				db.execSQL(CREATE_CONTENT_LIBRARY_TABLE);
				Log.v(TAG,"content library Table upgraded successfully");
				// fall through

			case 5:
				WriteLogToFile
				.writeCommunicationLog("Version 5", ctx);

				// A file at version 5 starts here and repeats the same recreations as version 4.
				db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE);

				db.execSQL(CREATE_ALERT_TABLE);
				
				db.execSQL("DROP TABLE IF EXISTS calls");
				
				db.execSQL(CREATE_OUTGOING_CALLS_TABLE);
				Log.v(TAG,"Outgoing calls Table upgraded successfully");
				Log.v(TAG, "Alert Table upgrade successfully");

				db.execSQL("DROP TABLE IF EXISTS block_website_table");

				db.execSQL(CREATE_BLOCK_WEBSITE_TABLE);
				Log.v(TAG,"CREATE_BLOCK_WEBSITE_TABLE upgraded successfully");

				WriteLogToFile.writeCommunicationLog(
						"After creation alert table", ctx);

				Cursor cursor5 = db.query(FOLDER_TABLE, null, null, null, null,
						null, null);

				int columnCount5 = cursor5.getColumnCount();
				String result5 = "";
				while (cursor5.moveToNext()) {
					for (int i = 0; i < columnCount5; i++) {
						result5 = result5 + cursor5.getString(i) + "    -    ";
					}
				}
				cursor5.close();
				
				
				db.execSQL("DROP TABLE IF EXISTS message_history_table");
				db.execSQL(CREATE_MESSAGE_HISTORY_TABLE);
				Log.v(TAG,"create_message_history_table upgraded successfully");
				
				db.execSQL("DROP TABLE IF EXISTS content_library_table");
				db.execSQL(CREATE_CONTENT_LIBRARY_TABLE);
				Log.v(TAG,"CREATE_CONTENT_LIBRARY_TABLE upgraded successfully");
				// fall through

			case 6:
				WriteLogToFile
				.writeCommunicationLog("Version 6", ctx);

				// Recreates the data usage, event, OTP and server event tables empty, so usage
				// totals, cached events and OTP keys stored before the upgrade are lost.
				db.execSQL("DROP TABLE IF EXISTS "+ DATA_USAGE_TABLE);
				db.execSQL(CREATE_DATA_USAGE_TABLE);
				Log.v(TAG,"TABLE upgraded successfully");

				db.execSQL("DROP TABLE IF EXISTS "+ EVENT_TABLE);
				db.execSQL(CREATE_CACHE_EVENT_TABLE);
				Log.v(TAG,"CREATE_CACHE_EVENT_TABLE upgraded successfully");
				
				db.execSQL("DROP TABLE IF EXISTS "+ OTP_TABLE);
				db.execSQL(CREATE_OTP_TABLE);
				Log.v(TAG,"CREATE_CACHE_EVENT_TABLE_FOR_SERVER upgraded successfully");

				db.execSQL("DROP TABLE IF EXISTS "+ EVENT_TABLE_SERVER);
				db.execSQL(CREATE_CACHE_EVENT_TABLE_FOR_SERVER);
				Log.v(TAG,"CREATE_CACHE_EVENT_TABLE_FOR_SERVER upgraded successfully");
				
				// Policy re-application runs on a new thread, so the upgrade returns without
				// waiting for the file read and policy decoding. Exceptions are printed rather
				// than rethrown.
				new Thread(new Runnable() {
					public void run() {
						try {
							appliedExistingPolicy();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;

			}

		}

	}

	/**
	 * Reads policy.txt under apk_download_path and passes its text to PolicySetter.decodePolicies
	 * with false. Lines are joined without separators, so line breaks are lost, and the result is
	 * trimmed. If the file is missing or unreadable, the error is logged and an empty string is
	 * still passed on.
	 */
	public void appliedExistingPolicy() {

		String policy_response = "";
		File file_for_policy = new File(apk_download_path
				+ "/policy.txt");

		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(
					new FileReader(file_for_policy));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();

		} catch (Exception e) {
			Log.v("policy", e.getMessage() + "");
		} finally {
			// Closes the reader again when reading threw before the close inside the try; an
			// exception from a second close is caught and ignored.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		policy_response = text.toString();
		policy_response = policy_response.trim();

		// re-apply the policies stored in the policy file
		new PolicySetter(ctx).decodePolicies(policy_response, false);

	}

	/**
	 * Caches an event string in the event table after marking it. An event that already contains
	 * [C] anywhere is ignored. Otherwise the text is split on semicolons, the seventh field gets a
	 * [C] prefix, and the fields are joined again, so a;b;c;d;e;f;g becomes a;b;c;d;e;f;[C]g. The
	 * event needs at least seven fields, and split drops trailing empty fields, so a;b;c;d;e;f;g;;
	 * comes back without its last two semicolons.
	 */
	public void insertEventTable(String Event) {

		if (!Event.contains("[C]")) {
			Log.v(TAG, "if !event.contains([c])");
			String[] separated = new String[Event.split("\\;").length];
			separated = Event.split("\\;");
			separated[6] = "[C]" + separated[6];

			StringBuilder builder = new StringBuilder();
			boolean flag = false;
			for (String string : separated) {
				if (flag) {
					builder.append(";");
				}
				builder.append(string);
				flag = true;
			}
			Event = builder.toString();
			Log.v(TAG, "adding [c] now event -> " + Event);
			// The check runs on the marked text, which is the form that is stored.
			if (!checkEvent(Event)) {
				WriteLogToFile
				.writeCommunicationLog(
						"Writing cached events to table", ctx);
				WriteLogToFile.writeEventLog("Event Inserted - "+Event,ctx);
				ContentValues initalValue = new ContentValues();
				initalValue.put(KEY_EVENT, Event);
				// With the UNIQUE column, CONFLICT_REPLACE makes a duplicate replace the old row
				// rather than throw.
				db.insertWithOnConflict(EVENT_TABLE, null, initalValue, SQLiteDatabase.CONFLICT_REPLACE);
				Log.v(TAG, "if event not exist event then inserting ->"+Event);
			}
		}
	}

	/**
	 * This method checks whether event is already cached or not
	 */

	public boolean checkEvent(String Event) {
		// Exact match against the cached events, which are stored in the [C]-marked form produced
		// by insertEventTable.
		boolean flag = false;
		WriteLogToFile.write_general_log("Database - checkEvent",ctx);
		Cursor cursor = db.query(EVENT_TABLE, null, KEY_EVENT + " = ?",
				new String[] { Event }, null, null, null);
		int count = cursor.getCount();
		cursor.close();

		if (count > 0){
			Log.v(TAG, "This event present into DB -> "+Event);
			flag = true;
		}
		else{
			flag = false;
			Log.v(TAG, "This event not present into DB -> "+Event);
		}

		return flag;
	}

	/**
	 * Deletes the cached event with exactly this text. It returns false only when delete throws,
	 * and true even when no row matched.
	 */
	public boolean deleteEvent(String event) {
		WriteLogToFile.writeEventLog("Event Deleted - "+event,ctx);
		try {
			db.delete(EVENT_TABLE, KEY_EVENT + " = ?", new String[] { event });
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * True when the event table has at least one row.
	 */
	public boolean isEntryinEventTable() {
		String[] columns = new String[] { KEY_ID, KEY_EVENT };
		Cursor cursor = db.query(EVENT_TABLE, columns, null, null, null,
				null, null);
		int count = cursor.getCount();
		cursor.close();
		if (count == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Every cached event with its id and text; the caller closes the cursor.
	 */
	public Cursor queueAll() {
		String[] columns = new String[] { KEY_ID, KEY_EVENT };
		Cursor c = db.query(EVENT_TABLE, columns, null, null, null, null, null);
		return c;
	}

	/**
	 * Removes every row of the server event table; errors are printed and dropped.
	 */
	public void deleteEventFromServerTable() {
		try {

			db.execSQL("delete from " + EVENT_TABLE_SERVER);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Method to insert data usage in database
	 * 
	 * @param bytes
	 *            Data in bytes
	 */
	public void insertDataUsage(Long bytes) {
		// Keeps one running total per day. If a row for today's yyyy-MM-dd exists, the bytes are
		// added to it in SQL; otherwise a new row is inserted with the current time. A value of
		// zero changes nothing and creates no row. Calls with 100 and then 250 on the same day
		// leave one row holding 350.
		WriteLogToFile.write_general_log("Database - DATA_USAGE ", ctx);
		boolean flag = checkDatePresent(getDateForDataUsage());
		Log.v(TAG, "DATE PRESENT  ->" + flag + " DATE ->"
				+ getDateForDataUsage());
		String date = getDateForDataUsage();

		if (flag) {
			if (bytes != 0) {
				Log.v(TAG, "Value updated in DATA_USAGE_TABLE" + bytes);
				// bytes is written into the SQL text as a number, while the date goes in as a
				// bound argument. The date holds no % or _, so LIKE acts as equality here.
				db.execSQL("Update " + DATA_USAGE_TABLE + " Set "
						+ COLUMN_TOAL_BYTES + " = " + COLUMN_TOAL_BYTES + " + "
						+ bytes +
						" where " + COLUMN_DATE + " LIKE ?;",
						new Object[] { date });
			}

		} else {
			if (bytes != 0) {
				WriteLogToFile
				.write_general_log("Database - DATA_USAGE insert query", ctx);
				ContentValues initalValue = new ContentValues();
				initalValue.put(COLUMN_TOAL_BYTES, bytes);
				initalValue.put(COLUMN_DATE, getDateForDataUsage());
				initalValue.put(COLUMN_TIME, getCurrentTime());
				
				db.insert(DATA_USAGE_TABLE, null, initalValue);
				Log.v(TAG, "Value inserted in DATA_USAGE_TABLE");
			}

		}

	}

	/**
	 * Number of day rows in the data usage table.
	 */
	public int getDataUsageCount() {

		Cursor cur = db.query(DATA_USAGE_TABLE, null, null,
				null, null, null, null);

		int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * True when a row exists for exactly this date.
	 */
	public boolean checkDatePresent(String date) {
		boolean flag = false;
		Cursor cursor = db.query(DATA_USAGE_TABLE,
				null, (COLUMN_DATE + " = ?"),
				new String[] { date }, null, null, null);

		int count = cursor.getCount();
		cursor.close();

		if (count != 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/**
	 * Marks the day's usage rows as synced by setting isSync to 1.
	 */
	public void syncEventUpdate(String date) {
		db.execSQL("Update " + DATA_USAGE_TABLE + " Set "
				+ COLUMN_SYNC + "=1" +
				" where " + COLUMN_DATE + " LIKE ?;", new Object[] { date });
	}

	public Cursor getAllUsageData() {
		Cursor cursor;
		cursor = db.query(DATA_USAGE_TABLE, DATA_USAGE_COLUMN, null,
				null, null, null, null, null);

		return cursor;
	}

	/**
	 * date is a LIKE pattern, so a yyyy-MM- prefix followed by % returns every day of that month.
	 */
	public Cursor getDataUsage(String date) {
		Cursor cursor;
		cursor = db.query(DATA_USAGE_TABLE, DATA_USAGE_COLUMN,
				COLUMN_DATE + " LIKE ?", new String[] { date }, null, null, null,
				null);

		return cursor;
	}

	/**
	 * flag is written into the clause; 0 selects unsynced days and 1 synced ones.
	 */
	public Cursor getDataUsageSync(int flag) {
		Cursor c;
		c = db.query(DATA_USAGE_TABLE, DATA_USAGE_COLUMN,
				COLUMN_SYNC + " = " + flag, null, null, null, null, null);

		return c;
	}

	/**
	 * Runs the same exact-date test as checkDatePresent.
	 */
	public boolean checkDate(String date) {
		boolean flag = false;
		Cursor cursor = db.query(DATA_USAGE_TABLE, null,
				(COLUMN_DATE + " = ?"), new String[] { date }, null, null,
				null);

		int count = cursor.getCount();
		cursor.close();

		if (count != 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	/**
	 * Type and content of every stored alert; the caller closes the cursor.
	 */
	public Cursor getalertContent() {
		Cursor cursor = null;

		cursor = db.query(ALERT_TABLE,
				new String[] { ALERT_TYPE, ALERT_CONTENT }, null, null, null,
				null, null);

		return cursor;

	}

	public void deleteAlert() {
		WriteLogToFile.write_general_log("Database - deleteAlert",ctx);
		try {
			db.delete(ALERT_TABLE, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}


	/**
	 * Adds an alert row and returns 0, or ERROR when SQLite throws; a -1 result from insert still
	 * returns 0.
	 */
	public int insertAlertMsg(String string, String msg) {

		try {
			WriteLogToFile.write_general_log("Database - insertTypeCAll",ctx);
			ContentValues initialValues = new ContentValues();
			initialValues.put(ALERT_TYPE, string);
			initialValues.put(ALERT_CONTENT, msg);
			db.insert(ALERT_TABLE, null, initialValues);
			return INSERTED_SUCCESSFULLY;
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			return Database.ERROR;
		}
	}


	/**
	 * Column of the calls table, which holds only _id and this number text.
	 */
	public static final String KEY_Nameid = "number";
	public Cursor getAllcallnumber() {
		return db.query("calls", new String[] {
				KEY_ID, KEY_Nameid }, null, null, null, null, null, null);
	}

	public long insertcallnumber(String string) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_Nameid, string);
		long id = db.insert("calls", null, cv);
		return id;
	}

	/**
	 * rowIndex is written into the clause; the method returns true when at least one row was
	 * removed.
	 */
	public boolean Delete(long rowIndex) {

		return db.delete("calls", KEY_ID + "=" + rowIndex, null) > 0;
	}

	/**
	 * True when any row was removed, so an empty table gives false.
	 */
	public boolean DeleteAll() {

		return db.delete("calls", null, null) > 0;

	}

	/**
	 * key is the row _id as text; errors are printed and dropped.
	 */
	public void UpdateDb(String key, String name) {

		try {

			ContentValues values = new ContentValues();
			values.put(KEY_Nameid, name);
			db.update("calls", values, KEY_ID + "=?",
					new String[] { key });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The table created by CREATE_BLOCK_WEBSITE_TABLE; the methods below do for it what the
	 * website methods do for the website table.
	 */
	private static final String BLOCK_WEBSITE_TABLE = "block_website_table";
	private static final String MESSAGE_HISTORY_TABLE = "message_history_table";


	public Cursor getBlockWebsiteTableCursor() {
		return db.query(BLOCK_WEBSITE_TABLE, null, null,
				null, null, null, null);

	}


	public void deleteBlockWebsiteRow(long rowIndex) {
		WriteLogToFile.write_general_log("Database - deleteWebsiteRow",ctx);
		try {
			db.delete(BLOCK_WEBSITE_TABLE, KEY_ID+"=?",
					new String[] { String.valueOf(rowIndex) });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Removes every row whose name equals Url exactly.
	 */
	public void deleteBlockWebsiteHost(String Url) {
		WriteLogToFile.write_general_log("Database - deleteWebsiteHost",ctx);
		try {
			db.delete(BLOCK_WEBSITE_TABLE, KEY_WEBSITE_NAME+"=?",
					new String[] { Url });
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteBlockWebsiteTableItems() {
		WriteLogToFile.write_general_log("Database - deleteWebsiteTableItems",ctx);
		try {
			db.delete(BLOCK_WEBSITE_TABLE, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}		
	}

	/**
	 * Returns 1 or ERROR, like addWebsite. Duplicates are not rejected; checkBlockWebsite reports
	 * whether a name is already stored.
	 */
	public int addBlockWebsite(String Url) {
		WriteLogToFile.write_general_log("Database - add website",ctx);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEBSITE_NAME, Url);
		long result = db.insert(BLOCK_WEBSITE_TABLE, null, initialValues);
		if (result == -1)
			return ERROR;
		else
			return 1;
	}

	public boolean checkBlockWebsite(String Url) {
		WriteLogToFile.write_general_log("Database - checkWebsite",ctx);
		Boolean flag = false;

		Cursor cursor = db.query(BLOCK_WEBSITE_TABLE, null, (KEY_WEBSITE_NAME + " = ?"),
				new String[] { Url }, null, null, null);

		int count = cursor.getCount();
		cursor.close();

		if (count != 0)
			flag = true;
		else
			flag = false;

		return flag;
	}

	public int updateBlockWebsite(long index, String Url) {

		WriteLogToFile.write_general_log("Database - updateWebsite",ctx);
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WEBSITE_NAME, Url);

		return db.update(BLOCK_WEBSITE_TABLE, initialValues, KEY_ID + "=?", new String[] { String.valueOf(index) });
	}

	public Cursor getBlockWebsite(long rowIndex) {

		Cursor cursor;
		WriteLogToFile.write_general_log("Database - getWebsite",ctx);
		cursor = db.query(BLOCK_WEBSITE_TABLE, new String[] { KEY_WEBSITE_NAME },
				KEY_ID + "=?", new String[] { String.valueOf(rowIndex) }, null,
				null, null);
		return cursor;
	}

	/**
	 * The same substring scan as checkWebsiteWildCard, run against the block list.
	 */
	public boolean checkBlockWebsiteWildCard(String domain) {

		boolean flag = false;
		String url = null;

		Cursor cursor = db.query(BLOCK_WEBSITE_TABLE, null, null,
				null, null, null, null);

		if (cursor.getCount() > 0) {
			// looping through all rows
			if (cursor.moveToFirst()) {
				do {
					url = cursor.getString(cursor.getColumnIndex(KEY_WEBSITE_NAME));
					if(domain.contains(url)){
						flag = true;
						cursor.close();
						break;
					}
					else{
						flag = false;
					}

				} while (cursor.moveToNext());

			}

			cursor.close();
		} else {
			flag = false;
			cursor.close();
		}

		return flag;

	}


	/**
	 * Message history newest first, or null if the query throws.
	 */
	public Cursor getMessageHistoryCursor() {
		Cursor cursor = null;

		try {
			cursor = db.query(MESSAGE_HISTORY_TABLE, null, null,
					null, null, null, KEY_TIME + " DESC");
		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
		}

		return cursor;
	}



	public void deleteMessageHistory() {
		WriteLogToFile.write_general_log("Database - MESSAGE_HISTORY_TABLE",ctx);
		try {
			db.delete(MESSAGE_HISTORY_TABLE, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}		

	}

	/**
	 * Stores a description with the current millisecond time; any exception is logged and dropped.
	 */
	public void insertMessageHistory(String description) {
		try {
			WriteLogToFile.write_general_log("Database - insert MESSAGE_HISTORY_TABLE",ctx);
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_DESCRIPTION, description);
			long t = new Date().getTime();
			initialValues.put(KEY_TIME, t);
			db.insert(MESSAGE_HISTORY_TABLE, null, initialValues);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());

		}
	}

	/**
	 * id is trimmed and compared with _id. The method returns UNKNOWN when no row matches or the
	 * query throws.
	 */
	public String getHistoryMessage(String id) {
		try {
			String historyMessage;
			Cursor cursor = db.query(MESSAGE_HISTORY_TABLE, null,
					KEY_ID + "=?",
					new String[] { id.trim() }, null, null, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				return UNKNOWN;
			} else {
				cursor.moveToFirst();
				historyMessage = cursor.getString(cursor
						.getColumnIndexOrThrow(KEY_DESCRIPTION));
				cursor.close();
				return historyMessage;

			}

		} catch (SQLiteException e) {
			Log.v(TAG, e.getMessage());
			return UNKNOWN;
		}	}

	
	/**
	 * Adds a content library row. Every column is NOT NULL, so a null argument makes the insert
	 * fail, and SQLiteDatabase.insert then returns -1, which is not checked here.
	 */
	public void insertContentLibraryEntry(String fileImage, String fileName, String fileDate, String fileSize, String filestatus) {
		ContentValues initalValue = new ContentValues();
		initalValue.put(CONTENT_LIB_IMAGE, fileImage);
		initalValue.put(CONTENT_LIB_NAME, fileName);
		initalValue.put(CONTENT_LIB_DATE, fileDate);
		initalValue.put(CONTENT_LIB_SIZE, fileSize);
		initalValue.put(CONTENT_LIB_STATUS, filestatus);
		db.insert(CONTENT_LIBRARY_TABLE, null, initalValue);
	}
	
	public Cursor getContentLibraryCursor() {

		Cursor cursor;

		cursor = db.query(CONTENT_LIBRARY_TABLE, null, null, null, null, null, null);
		return cursor;
	}
	
	/**
	 * Rows whose status is exactly Download.
	 */
	public Cursor getfilesForDownloadCursor() {

		Cursor cursor;

		cursor = db.query(CONTENT_LIBRARY_TABLE, null, CONTENT_LIB_STATUS +" = ?", new String[]{"Download"}, null, null, null);
		return cursor;
	}




	public void deleteAllCantentLibrary() {
		db.delete(CONTENT_LIBRARY_TABLE, null, null);
	}

	/**
	 * Sets the status of every row named libID after each %20 is turned into a space, so
	 * my%20file.pdf updates the row named my file.pdf.
	 */
	public void updateStatusContentLibrary(String libID, String status ) {
		
		String Content_name = libID.replaceAll ("%20", " ");
		
		ContentValues values = new ContentValues();
		values.put(CONTENT_LIB_STATUS, status);
		db.update(CONTENT_LIBRARY_TABLE, values, (CONTENT_LIB_NAME + " =? "), new String[] { Content_name });
			}
	
	/**
	 * True when a row has exactly this name; unlike updateStatusContentLibrary, %20 is not decoded
	 * here.
	 */
	public boolean isEntryinContentLibTable(String checkcontentId) {

		Cursor cursor = db.query(CONTENT_LIBRARY_TABLE, null, CONTENT_LIB_NAME+" = ?", new String[]{checkcontentId}, null, null, null);
		
		int count = cursor.getCount();
		cursor.close();

		if (count != 0)
			return true;
		else
			return false;
	}
	
	public Cursor getEvent() {
		
		WriteLogToFile.write_general_log("Database - getEvent",ctx);
		return db.query(EVENT_TABLE, null, null, null, null, null, null);	
	}

	
	/**
	 * Formats the date in the default locale as abbreviated weekday, day of month, abbreviated
	 * month and four-digit year.
	 */
	public String getCurrentDate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM, yyyy");
		return dateFormat.format(c.getTime());
	}
	
	/**
	 * Time on a 12-hour clock with seconds and an AM/PM marker; insertDataUsage stores it with new
	 * rows.
	 */
	public String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
		return dateFormat.format(c.getTime());
	}
	
	/**
	 * Key for the data usage table; insertDataUsage and the date checks depend on this exact
	 * pattern.
	 */
	public String getDateForDataUsage() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(c.getTime());
	}

	/**
	 * True when the stored group_property preference is 2 or 4; a missing value defaults to 1 and
	 * gives false.
	 */
	public static boolean is_cod_byod(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref.getInt("group_property", 1) == 4
				|| pref.getInt("group_property", 1) == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reports whether the event text is in the server event table and also trims that table: when
	 * it holds more than 50 rows, the 10 with the lowest _id are deleted. The count is taken
	 * before trimming, so an event removed by the trim still reports true for this call. With 51
	 * rows, one call leaves 41.
	 */
	public boolean checkEventServer(String Event) {
		boolean flag = false;
		Cursor cursor = db.query(EVENT_TABLE_SERVER, null, KEY_EVENT + " = ?",  new String[] { Event }, null, null, null);
		
		int count = cursor.getCount();
		cursor.close();
		
		// keep the server event table small by removing the oldest entries
		if(DatabaseUtils.queryNumEntries(db, EVENT_TABLE_SERVER)>50){
       	 db.execSQL("delete from "+ EVENT_TABLE_SERVER +" where key_event IN (SELECT key_event from "+ EVENT_TABLE_SERVER +" order by " + KEY_ID + " asc limit 10)");
        }
		if (count > 0){
			flag=true;
		}
		else
			flag = false;
		
		return flag;
	}
	
	
	/**
	 * Because of the UNIQUE column, inserting an event that is already stored replaces its row.
	 * The new row gets a fresh _id, which moves it to the end of the order that checkEventServer
	 * trims from.
	 */
	public void insertEventTableServer(String Event) {
		
		
			ContentValues initalValue = new ContentValues();
			initalValue.put(KEY_EVENT, Event);
			db.insertWithOnConflict(EVENT_TABLE_SERVER, null, initalValue, SQLiteDatabase.CONFLICT_REPLACE);
			Log.v(TAG, "Event inserted into EVENT_TABLE_SERVER after write on server side");
		}


}
