/*
 * Shows the stored outgoing-call numbers in a list and lets the user add, change or delete them.
 * onCreate and onResume both read every row from Database.getAllcallnumber into the static list of
 * _id/number maps behind sAdapter. Because onResume clears the list first, the rows loaded by
 * onCreate are replaced rather than doubled. Tapping a row stores its id and number in row and
 * selectnumber and opens the context menu, which can delete that row, delete all rows, or open
 * CallAndSMSPopUp with the row's id and number. insertInDB and modifyDB write a number only when
 * checkdoubleentry finds no stored match, and refreshlist rebuilds the list after a delete.
 */
package com.syviNia.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OutgoingCallsMainActivity extends Activity {
	ListView outgoing_calls_list;

	Cursor mainCurson;
	Button ok;
	String enterednumber;

	public TextView two;
	public TextView one;
	/**
	 * Set to the current activity in onCreate and onResume; refreshlist opens its database with it
	 * and modifyDB shows its duplicate toast through it.
	 */
	public static Context maincontext;

	public EditText text;

	public static String OUTGOING_MODE = "outgoing_mode";
	String number;

	public static SimpleAdapter sAdapter;

	/**
	 * Static, so it outlives the activity instance; its indexes match list positions, which
	 * onCreateContextMenu uses to look up the pressed entry.
	 */
	public static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * Row id of the entry the context menu acts on, null until a row is tapped or long-pressed.
	 */
	public String row;
	String row_id;
	public String selectnumber;
	public static boolean checkedclickflag = false;

	protected void onResume() {
		super.onResume();
		// The content view is set again on each resume, so the list view and button are looked up
		// and wired afresh.
		setContentView(R.layout.activity_main);

		// Clearing stops the reload below from appending a second copy of rows that onCreate or an
		// earlier resume already loaded.
		list.clear();
		maincontext = this;
		try {
			ok = (Button) findViewById(R.id.ok_button);
			outgoing_calls_list = (ListView) findViewById(R.id.allow_list);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Database objDb = null;
			Cursor cur = null;
			objDb = new Database(getApplicationContext());
			objDb.open();

			if (objDb.equals(null)) {
				WriteLogToFile.writeCommunicationLog("DB ERROR:cant not open the database",this);
				System.exit(0);
			}
			cur = objDb.getAllcallnumber();
			// On an empty table moveToFirst returns false, which leaves the list and adapter empty
			// rather than failing.
			for (boolean hasItem = cur.moveToFirst(); hasItem; hasItem = cur.moveToNext()) {
				String _id = cur.getString(cur.getColumnIndexOrThrow("_id"));
				String str = cur.getString(cur.getColumnIndexOrThrow("number")).toString();

				HashMap<String, String> data = new HashMap<String, String>();
				data.put("_id", _id);
				data.put("number", str);
				list.add(data);
			}
			// The keys _id and number map in order to the hidden views hide_textid and
			// hide_textnum, and the item click reads the values back from those views.
			sAdapter = new SimpleAdapter(this, list, R.layout.out_trackerlist, new String[] { "_id", "number" }, new int[] { R.id.hide_textid, R.id.hide_textnum });

			cur.close();
			objDb.close();
		} catch (SQLiteException ex) {
			WriteLogToFile.writeCommunicationLog("SQLiteException:" + ex ,this);
		} catch (IllegalArgumentException ex) {
			WriteLogToFile.writeCommunicationLog("IllegalArgumentException:" + ex,this);
		} catch (Exception ex) {
			WriteLogToFile.writeCommunicationLog("Exception:" + ex ,this);
		}
		// If the load above threw, sAdapter still holds the adapter from the last successful load,
		// or null if none has run.
		outgoing_calls_list.setAdapter(sAdapter);
		registerForContextMenu(outgoing_calls_list);
		outgoing_calls_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getChildAt indexes only visible children, so the adapter position is shifted by
				// the first visible position; for example, position 12 with row 10 at the top
				// reads child 2.
				one = (TextView) parent.getChildAt(position - outgoing_calls_list.getFirstVisiblePosition()).findViewById(R.id.hide_textid);

				row = one.getText().toString();
				TextView numberView = (TextView) parent.getChildAt(position - outgoing_calls_list.getFirstVisiblePosition()).findViewById(R.id.hide_textnum);
				selectnumber = numberView.getText().toString();
				view.showContextMenu();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the change action, this intent adds no ROWID or SELECTNUMBER extras.
				Intent outgoingMode = new Intent(OutgoingCallsMainActivity.this, CallAndSMSPopUp.class);
				startActivity(outgoingMode);

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		maincontext = this;
		try {
			ok = (Button) findViewById(R.id.ok_button);
			outgoing_calls_list = (ListView) findViewById(R.id.allow_list);
		} catch (Exception ee) {
			WriteLogToFile.writeCommunicationLog("Exception:" + ee,this);
		}

		try {
			Database objDb = null;
			Cursor cur = null;
			objDb = new Database(getApplicationContext());
			objDb.open();
			if (objDb.equals(null)) {
				WriteLogToFile.writeCommunicationLog("DB ERROR:cant not open the database", this);
				System.exit(0);
			}
			cur = objDb.getAllcallnumber();

			// This load does not clear list first; the onResume that follows onCreate clears it
			// and reloads it.
			for (boolean hasItem = cur.moveToFirst(); hasItem; hasItem = cur.moveToNext()) {
				String _id = cur.getString(cur.getColumnIndexOrThrow("_id"));
				String str = cur.getString(cur.getColumnIndexOrThrow("number")).toString();

				HashMap<String, String> data = new HashMap<String, String>();
				data.put("_id", _id);
				data.put("number", str);
				list.add(data);
			}
			sAdapter = new SimpleAdapter(this, list, R.layout.out_trackerlist, new String[] { "_id", "number" }, new int[] { R.id.hide_textid, R.id.hide_textnum });

			cur.close();
			objDb.close();

		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException exx) {
			exx.printStackTrace();
		} catch (Exception ex) {
			WriteLogToFile.writeCommunicationLog("Exception:" + ex ,this);
		}

		outgoing_calls_list.setAdapter(sAdapter);
		registerForContextMenu(outgoing_calls_list);
		outgoing_calls_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				one = (TextView) parent.getChildAt(position - outgoing_calls_list.getFirstVisiblePosition())
						.findViewById(R.id.hide_textid);

				row = one.getText().toString();

				TextView numberView = (TextView) parent.getChildAt(position - outgoing_calls_list.getFirstVisiblePosition())
						.findViewById(R.id.hide_textnum);
				selectnumber = numberView.getText().toString();
				view.showContextMenu();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent outgoingMode = new Intent(
						OutgoingCallsMainActivity.this, CallAndSMSPopUp.class);
				startActivity(outgoingMode);

			}
		});		
	}

	/**
	 * Stores a new number unless it is empty or already listed and shows a toast for either
	 * outcome; it does not refresh the visible list.
	 */
	public void insertInDB(String enterednumber, Context cc) {
		try {
			Database objdb = null;
			objdb = new Database(cc);
			objdb.open();

			if (objdb.equals(null)) {
				WriteLogToFile.writeCommunicationLog("DB ERROR:cant not open the database", this);
				System.exit(0);
			}

			// Only the exact empty string is skipped, and in that case nothing is shown.
			if (!enterednumber.equalsIgnoreCase("")) {
				// The duplicate check compares the trimmed input, the same value that is stored.
				if (checkdoubleentry(enterednumber.trim(), cc)) {
					Database objInsertDb = new Database(cc);
					objInsertDb.open();
					objInsertDb.insertcallnumber(enterednumber.trim());
					objInsertDb.close();
					Toast.makeText(cc, R.string.inserted_successfully,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(cc, R.string.alread_exist,
							Toast.LENGTH_LONG).show();
				}
			}
			objdb.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the static list with a new object, reloads every row into it and binds a new
	 * adapter, which replaces the one built by onCreate or onResume.
	 */
	public void refreshlist(Context ctx) {
		try {
			list = new ArrayList<HashMap<String, String>>();
			list.clear();
			
			Cursor cur = null;
			Database objDb = new Database(maincontext);
			objDb.open();

			if (objDb.equals(null)) {
				WriteLogToFile.writeCommunicationLog("DB ERROR:cant not open the database", this);
				objDb.close();
			} else {
				cur = objDb.getAllcallnumber();
				// The adapter is built before the loop but keeps a reference to list, so rows
				// added afterwards appear once the adapter is set on the view.
				sAdapter = new SimpleAdapter(this, list,
						R.layout.out_trackerlist, new String[] { "_id",
								"number" }, new int[] { R.id.hide_textid,
								R.id.hide_textnum });

				for (boolean hasItem = cur.moveToFirst(); hasItem; hasItem = cur.moveToNext()) {
					String _id = cur.getString(cur.getColumnIndexOrThrow("_id"));
					String str = cur.getString(cur.getColumnIndexOrThrow("number")).toString();

					HashMap<String, String> data = new HashMap<String, String>();
					data.clear();
					data.put("_id", _id);
					data.put("number", str);
					list.add(data);
				}
				cur.close();
				objDb.close();
				outgoing_calls_list.setAdapter(sAdapter);
			}
		} catch (Exception ex) {
			WriteLogToFile.writeCommunicationLog("Exception" + ex ,this);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A long press supplies AdapterContextMenuInfo, whose position indexes list directly;
		// otherwise row and selectnumber keep the values stored by the item click.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			HashMap<String, String> entry = list.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			row = entry.get("_id");
			selectnumber = entry.get("number");
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.setHeaderTitle("Option List");
	}

	/**
	 * Delete and change act on row and selectnumber as set for the row the menu was opened on.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.delete_context_menu:
			AlertDialog.Builder alertDelete = new AlertDialog.Builder(this);
			alertDelete.setIcon(R.drawable.message);
			alertDelete.setTitle(R.string.remove_from_list);
			alertDelete.setMessage(R.string.are_you_sure_you_want_to_delete_);
			alertDelete.setPositiveButton("ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Database objDb = null;

							objDb = new Database(getApplicationContext());
							objDb.open();

							if (objDb.equals(null)) {
								Log.v("DB ERROR",
										"cant not open the database");
								System.exit(0);
							}
							try {
								// parseLong throws when row is still null; the catch below
								// swallows it.
								boolean isDeleted = objDb.Delete(Long
										.parseLong(row));
								objDb.close();
								if (isDeleted) {// reload list without the removed row
									refreshlist(OutgoingCallsMainActivity.this);
									Toast
											.makeText(
													OutgoingCallsMainActivity.this,
													R.string.deleted_successfully,
													Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							objDb.close();
						}
					});

			alertDelete.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			alertDelete.show();
			return true;

		case R.id.delete_all_context_menu:

			AlertDialog.Builder alertDeleteall = new AlertDialog.Builder(this);
			alertDeleteall.setIcon(R.drawable.message);
			alertDeleteall.setTitle(R.string.remove_from_list);
			alertDeleteall.setMessage(R.string.are_you_sure_you_want_to_delete_);
			alertDeleteall.setPositiveButton("ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Database objDb = null;

							objDb = new Database(getApplicationContext());
							objDb.open();

							if (objDb.equals(null)) {
								Log.v("DB ERROR",
										"cant not open the database");
								System.exit(0);
							}
							try {
								// The result of DeleteAll decides whether the list is reloaded and
								// the toast shown; a false result leaves the screen unchanged.
								boolean isDeleted = objDb.DeleteAll();
								objDb.close();
								if (isDeleted) {
									refreshlist(OutgoingCallsMainActivity.this);
									Toast
											.makeText(
													OutgoingCallsMainActivity.this,
													R.string.deleted_successfully,
													Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							objDb.close();
						}
					});

			alertDeleteall.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			alertDeleteall.show();
			return true;

		case R.id.change_context_menu:
			// Set just before the popup starts; it is public static, so it can be read without an
			// instance of this activity.
			checkedclickflag = true;
			Intent changeIntent = new Intent(this, CallAndSMSPopUp.class);
			// Either extra may be null if no row was recorded before the menu opened.
			changeIntent.putExtra("ROWID", row);
			changeIntent.putExtra("SELECTNUMBER", selectnumber);
			startActivity(changeIntent);

			return true;

		default:
			return super.onContextItemSelected(item);
		}

	}

	/**
	 * Overwrites the number of the given row only when no stored number matches the new one,
	 * ignoring case. Re-saving a row with its own unchanged number, for example 5551234 to
	 * 5551234, finds that row as a match and shows the already-exists toast. Unlike insertInDB,
	 * this method does not trim the value.
	 */
	public void modifyDB(String row, String enterednumber, Context cc) {
		Database objdb = null;
		try {
			objdb = new Database(cc);
			objdb.open();
			if (objdb.equals(null)) {
				Log.v("DB ERROR", "cant not open the database");
				System.exit(0);
			}
			if (!enterednumber.equalsIgnoreCase("")) {

				if (checkdoubleentry(enterednumber, cc)) {
					objdb.UpdateDb(row, enterednumber);
					Toast.makeText(cc, R.string.file_uploaded, Toast.LENGTH_LONG).show();
					objdb.close();
				} else {

					Toast.makeText(maincontext, R.string.alread_exist,
							Toast.LENGTH_LONG).show();
					objdb.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (objdb != null) {
				objdb.close();
			}
		}
	}

	/*
	 * contact picking methods
	 */

	private static final int RC_CONTACT_PICKER = 1001;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * picker returned.
	 */
	private static final int RC_LOG_PICKER = 1002;

	public void pickContactFromContacts() {
		// ACTION_PICK with the phone content type returns a phone-number row, whose URI
		// onActivityResult then queries for Phone.NUMBER.
		Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(i, RC_CONTACT_PICKER);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Cancelled or failed results leave text unchanged; on RESULT_OK the field is cleared
		// first, so a pick with no usable row leaves it empty.
		if (resultCode == Activity.RESULT_OK) {
			text.setText("");
			switch (requestCode) {
			case RC_LOG_PICKER:
				String phNumber = data.getStringExtra("number");
				// The pattern removes each run of characters other than +, letters and digits; for
				// example, +1 (555) 123-4567 becomes +15551234567.
				phNumber = phNumber.replaceAll("[^+a-zA-Z0-9]+", "");
				text.setText(phNumber);
				break;
			case RC_CONTACT_PICKER:
				Cursor cursor = managedQuery(data.getData(), null, null, null, null);
				// managedQuery ties the cursor to this activity's lifecycle, and only the first
				// row of the result is used.
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					String phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
					phone = phone.replaceAll("[^+a-zA-Z0-9]+", "");
					text.setText(phone);
				}
			}
		}
	}

	/**
	 * Returns true when the number is not yet stored and may be written. Returns false when a
	 * stored number equals it ignoring case, or when the database throws SQLiteException or
	 * IllegalArgumentException. Every row is scanned, and an empty table gives true.
	 */
	boolean checkdoubleentry(String number, Context context) {
		Database objThreatlogDB = null;
		Cursor logCursor = null;

		try {
			objThreatlogDB = new Database(context);
			objThreatlogDB.open();

			if (objThreatlogDB.equals(null)) {
				WriteLogToFile.writeCommunicationLog("can not open the database",this);
				objThreatlogDB.close();
				return false;
			}
			logCursor = objThreatlogDB.getAllcallnumber();
			boolean hasItem = false;
			for (hasItem = logCursor.moveToFirst(); hasItem; hasItem = logCursor.moveToNext()) {
				String dbNumber = logCursor.getString(logCursor.getColumnIndexOrThrow("number")).toString();
				// Ignoring case affects only letters; separators are not normalized, so 555-1234
				// and 5551234 count as different numbers.
				if (number.equalsIgnoreCase(dbNumber)) {
					/* number is already in the list */
					logCursor.close();
					objThreatlogDB.close();
					return false;
				}
			}
			
			logCursor.close();
			objThreatlogDB.close();
			return true;
		} catch (SQLiteException ex) {

		} catch (IllegalArgumentException exx) {
			exx.printStackTrace();
		}
		// Reached only after a caught exception, so a database failure is reported like a
		// duplicate and the caller does not write.
		return false;
	}
}
