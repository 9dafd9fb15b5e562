/*
 * Shows the websites stored in the database's website table as a list, and lets the user add,
 * edit, delete or clear them. getWebsite opens the Database in onCreate and binds its managed
 * cursor to the list. Every later change goes through that same database and cursor, and the
 * confirmation dialogs and onResume call requery so the list reflects edits made here or in
 * AddWebsitePopupActivity. The database stays open until onDestroy closes it, so database and cur
 * are valid only between onCreate and onDestroy.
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

public class WebsiteList extends ListActivity
{
	private Database database;
	private Cursor cur;
	/**
	 * Guards onAddClick against opening the add popup twice; it is cleared when the popup is
	 * launched and set again in onResume when this screen returns.
	 */
	private boolean isClickable = true;
	
	private void deleteRow(long id)
	{
		 database.deleteWebsiteRow(id);
	}

	/**
	 * Must run before onResume uses cur. startManagingCursor ties the cursor to the activity's
	 * lifecycle, and only the websiteName column is shown, in each row's tvRow text view.
	 */
	private void getWebsite()
	{
		WriteLogToFile.write_general_log("WebsiteList - getWebsite", this);
		database = new Database(this);
		database.open();
		cur = database.getWebsiteTableCursor();
		startManagingCursor(cur);
		String[] from = new String[]{"websiteName"};
		int[] to = new int[]{R.id.tvRow};

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
		        R.layout.multi_choice_row, cur, from, to);
		setListAdapter(adapter);
	}

	public void onAddClick(View view)
	{
		WriteLogToFile.write_general_log("WebsiteList - onAddClick", this);
		// A second tap before the popup appears is ignored; onResume re-enables the button.
		if(!isClickable)
			return ;
		setIsClickable(false);
		Intent intent = new Intent(this, AddWebsitePopupActivity.class);
		// Opens the popup in add mode with no row id; the change path below passes TYPE_CHANGE
		// together with a row id instead.
		intent.putExtra(AddWebsitePopupActivity.KEY_TYPE, AddWebsitePopupActivity.TYPE_GENERAL);
		startActivity(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.id is the row id the adapter reports for the chosen item, which for a cursor
		// adapter is that row's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId())
		{
			case R.id.delete_context_menu:
				WriteLogToFile.write_general_log("website list - delete_context_menu", this);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.are_you_sure_you_want_to_delete)
				       .setCancelable(false)
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				       {
					       public void onClick(DialogInterface dialog, int id)
					       {
						       // Deletion happens only after the user taps yes; requery then drops
						       // the row from the list.
						       deleteRow(info.id);
						       cur.requery();
					       }
				       })
				       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				       {
					       public void onClick(DialogInterface dialog, int id)
					       {
						       dialog.cancel();
					       }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				return true;

			case R.id.change_context_menu:
                // The row id tells the popup which entry to edit.
                long col_id = info.id;
				Intent intent = new Intent(this, AddWebsitePopupActivity.class);
				intent.putExtra(AddWebsitePopupActivity.KEY_ROW_ID, col_id);
				intent.putExtra(AddWebsitePopupActivity.KEY_TYPE, AddWebsitePopupActivity.TYPE_CHANGE);
				startActivity(intent);
				// startActivity returns at once, so the edited values are picked up by the requery
				// in onResume once this screen is shown again.
				cur.requery();
				return true;

			case R.id.delete_all_context_menu:
				WriteLogToFile.write_general_log("WebsiteList - del all", this);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setMessage(R.string.are_you_sure_you_want_to_delete_all_entries_from_the_list)
				       .setCancelable(false)
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				       {
					       public void onClick(DialogInterface dialog, int id)
					       {
						       // Clears every entry in the website table, then requery shows the
						       // empty list.
						       database.deleteWebsiteTableItems();
						       cur.requery();
					       }
				       })
				       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				       {
					       public void onClick(DialogInterface dialog, int id)
					       {
						       dialog.cancel();
					       }
				       });
				AlertDialog alert1 = builder1.create();
				alert1.show();

				return true;
			// Unknown items are also reported as handled.
			default:
				return true;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("website list - create", this);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.picker_list_layout);
	    ((TextView)findViewById(R.id.tvPickerHead)).setText(R.string.exclusion_list);
	    ((TextView)findViewById(R.id.tvHead)).setText(getString(R.string.you_can_allow_children_to_view_specified));
	    ((TextView)findViewById(R.id.tvSubHead)).setText(getString(R.string.web_filtering_allows_children));
	    ((Button)findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
		getWebsite();
		ListView listView = (ListView) findViewById(android.R.id.list);
		 // Long press opens the context menu, and the click listener below opens the same menu on
		 // a single tap.
		 registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
			{
				v.showContextMenu();
			}
		});
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		WriteLogToFile.write_general_log("website list - onCreateContextMenu", this);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.setHeaderTitle(R.string.website);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// super.onDestroy closes the managed cursor, so the database is closed after it.
		database.close();
	}

	@Override
	protected void onResume()
	{
		WriteLogToFile.write_general_log("website list - resume", this);
		super.onResume();
		setIsClickable(true);
		// Re-reads the table so entries added or changed in AddWebsitePopupActivity show up on
		// return.
		cur.requery();
	}
	private void setIsClickable(boolean isClickable)
	{
		this.isClickable = isClickable;
	}
}
