/*
 * Lists the websites stored in the block table of Database and lets the user add, change or delete
 * them. The database is opened in onCreate through getWebsite and closed in onDestroy. The cursor
 * it returns is managed by the activity and requeried after deletes and on every resume. Adds and
 * changes go through AddBlockWebsitePopupActivity, and tapping a row opens the same context menu
 * as a long press.
 */
package com.syviNia.parental;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class BlockWebsite extends ListActivity {

	/**
	 * Opened in getWebsite and held open until onDestroy, since the cursor reads through it.
	 */
	private Database database;
	private Cursor cur;
	/**
	 * Stops the add popup from being started twice before this screen resumes.
	 */
	private boolean isClickable = true;

	private void deleteRow(long rowId) {
		database.deleteBlockWebsiteRow(rowId);
	}

	/**
	 * Must run before onResume, which requeries cur. startManagingCursor ties the cursor to the
	 * activity lifecycle. The adapter binds only the websiteName column to the row text;
	 * SimpleCursorAdapter also needs an _id column, which supplies the row ids the context menu
	 * uses.
	 */
	private void getWebsite() {
		WriteLogToFile.write_general_log("WebsiteList - getWebsite", this);

		database = new Database(this);
		database.open();
		cur = database.getBlockWebsiteTableCursor();
		startManagingCursor(cur);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.multi_choice_row, cur, new String[] { "websiteName" }, new int[] { R.id.tvRow });
		setListAdapter(adapter);
	}

	/**
	 * Clicks are ignored until onResume sets the flag back, so repeated taps start one popup.
	 */
	public void onAddClick(View target) {
		WriteLogToFile.write_general_log("WebsiteList - onAddClick", this);
		if (!isClickable)
			return;

		setIsClickable(false);
		Intent intent = new Intent(this, AddBlockWebsitePopupActivity.class);
		intent.putExtra(AddBlockWebsitePopupActivity.KEY_TYPE, AddBlockWebsitePopupActivity.TYPE_GENERAL);
		startActivity(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Intent intent;

		switch (item.getItemId()) {
		case R.id.change_context_menu:
			// info.id is the cursor row id of the pressed row, sent with TYPE_CHANGE under
			// KEY_ROW_ID.
			long id = info.id;
			intent = new Intent(this, AddBlockWebsitePopupActivity.class);
			intent.putExtra(AddBlockWebsitePopupActivity.KEY_ROW_ID, id);
			intent.putExtra(AddBlockWebsitePopupActivity.KEY_TYPE, AddBlockWebsitePopupActivity.TYPE_CHANGE);
			startActivity(intent);
			// This requery runs as the popup starts, before any edit; onResume requeries again
			// when this screen returns.
			cur.requery();
			return true;

		case R.id.delete_context_menu:

			WriteLogToFile.write_general_log("website list - delete_context_menu", this);
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled; only Yes deletes, and info is final so the click
			// handler can read the chosen row id.
			alertbox.setMessage(R.string.are_you_sure_you_want_to_delete).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteRow(info.id);
					cur.requery();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = alertbox.create();
			alert.show();
			return true;

		case R.id.delete_all_context_menu:
			WriteLogToFile.write_general_log("WebsiteList - del all", this);
			AlertDialog.Builder alertbox2 = new AlertDialog.Builder(this);
			alertbox2.setMessage(R.string.are_you_sure_you_want_to_delete_all_entries_from_the_list).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clears every row of the block table, not only the chosen one.
					database.deleteBlockWebsiteTableItems();
					cur.requery();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert2 = alertbox2.create();
			alert2.show();
			return true;

		// Unknown items are still reported as handled.
		default:
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("block website list - create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_list_layout);
		((TextView) findViewById(R.id.tvPickerHead)).setText(R.string.block_list);
		((TextView) findViewById(R.id.tvHead)).setText(R.string.you_block_specified_websites_or_web_pages_by_adding_them_to_block_list_);
		((TextView) findViewById(R.id.tvSubHead)).setText(R.string.web_filtering_blocks_to_view_websites_from_the_block_list_regardless_of_the_selected_categories_);
		((Button) findViewById(R.id.btnAdd)).setVisibility(android.view.View.VISIBLE);

		getWebsite();
		final ListView listView = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(listView);
		// A plain tap opens the context menu, so edit and delete work without a long press.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.showContextMenu();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		WriteLogToFile.write_general_log("website list - onCreateContextMenu", this);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.setHeaderTitle(R.string.website);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, which closes cursors the activity manages.
		database.close();
	}

	@Override
	protected void onResume() {
		WriteLogToFile.write_general_log("website list - resume", this);
		super.onResume();
		// Re-enables Add and refreshes the list after the popup returns.
		setIsClickable(true);
		cur.requery();
	}

	private void setIsClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}
}
