/*
 * Shows the stored message history as a list and lets the user open or clear it. onCreate opens
 * one Database that lives as long as the activity, gets its history cursor and binds it through
 * customAdaptor. Tapping a row reads the row id back from its text view, fetches the full message
 * with a short-lived second Database and opens ShowServerMessage with it. The menu's clear item
 * deletes the table and requeries the shared cursor, and onDestroy closes both.
 */
package com.syviNia.additional;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.ShowServerMessage;
import com.syviNia.mdm.adp.R;

public class MessageHistory extends ListActivity {

	Database database;
	Cursor cur;

	/**
	 * Uses its own Database for the delete, but requeries cur, which onCreate sets, so this must
	 * only run after onCreate.
	 */
	public void clearhistoryTable() {

		WriteLogToFile.write_general_log("MessageHistory- clear table",
				MessageHistory.this);

		Database db = new Database(MessageHistory.this);
		db.open();
		db.deleteMessageHistory();
		db.close();
		// Reloading the managed cursor lets the adapter show the now empty table, which switches
		// the list to its empty view without building a new adapter.
		cur.requery();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		WriteLogToFile.write_general_log("MessageHistory- create",
				MessageHistory.this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_history);

		database = new Database(this);
		database.open();

		cur = database.getMessageHistoryCursor();
		// Hands the cursor to the activity so it is deactivated and requeried along with the
		// activity's stop and restart.
		startManagingCursor(cur);

		// Columns and view ids pair by position: _description goes to txtDescription, time to
		// txtTime and _id to txtid; bindView sets all three itself.
		customAdaptor customAdapter = new customAdaptor(this,
				R.layout.smsncall_filter_log_listitem, cur, new String[] {
						"_description", "time", "_id" }, new int[] {
						R.id.txtDescription, R.id.txtTime, R.id.txtid });

		// Shown in place of the list whenever the cursor has no rows.
		getListView().setEmptyView(findViewById(R.id.nomsghistoryLogItem));

		setListAdapter(customAdapter);

		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long _id) {
						// The id comes from the text that bindView wrote from the _id column, not
						// from the _id parameter of this callback.
						String messageValue = ((TextView) v
								.findViewById(R.id.txtid)).getText().toString();

						Database db = new Database(MessageHistory.this);
						db.open();
						String messageToShow = db
								.getHistoryMessage(messageValue);
						db.close();

						Intent intent = new Intent(MessageHistory.this,
								ShowServerMessage.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						intent.putExtra("server_message_to_be_shown",
								messageToShow);

						startActivity(intent);
					}
				});
	}

	public class customAdaptor extends SimpleCursorAdapter {

		public customAdaptor(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		/**
		 * Each row's time column is read as epoch milliseconds and formatted as hour, minutes,
		 * AM/PM, weekday, month name, day and four-digit year; the time text is also recoloured on
		 * every bind.
		 */
		@Override
		public void bindView(View row, Context context, Cursor cursor) {

			WriteLogToFile.write_general_log("MessageHistory- bind",
					context);

			TextView txtTime = (TextView) row.findViewById(R.id.txtTime);
			txtTime.setTextColor(Color.parseColor("#c0d234"));
			TextView txtId = (TextView) row.findViewById(R.id.txtid);
			TextView txtDescription = (TextView) row
					.findViewById(R.id.txtDescription);

			int timeCol = cursor.getColumnIndex("time");
			long milliSeconds = cursor.getLong(timeCol);

			int idCol = cursor.getColumnIndex("_id");

			txtId.setText(cursor.getString(idCol));
			txtTime.setText(DateFormat.format("h:mmaa EEEE, MMMM dd, yyyy",
					milliSeconds));

			int eventsCol = cursor.getColumnIndex("_description");
			txtDescription.setText(cursor.getString(eventsCol));
		}
	}

	@Override
	protected void onDestroy() {

		WriteLogToFile.write_general_log("MessageHistory- destroy",
				MessageHistory.this);

		super.onDestroy();

		// Closes the activity's cursor and database after the superclass teardown.
		cur.close();
		database.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		WriteLogToFile.write_general_log("MessageHistory- onoption create",
				MessageHistory.this);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.filter_log_option_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		WriteLogToFile.write_general_log("MessageHistory- option select",
				MessageHistory.this);

		switch (item.getItemId()) {
		case R.id.clearMenu:
			clearhistoryTable();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
