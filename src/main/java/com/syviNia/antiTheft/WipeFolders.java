package com.syviNia.antiTheft;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.antivirus.Antivirus_Folder_Explorer;
import com.syviNia.common.Database;
import com.syviNia.mdm.adp.R;

/**
 * The folders a wipe command deletes (folder_table). Folders are added through the folder explorer
 * and deleted from the context menu, one at a time or all together.
 */
public class WipeFolders extends ListActivity {
	private Database database;
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_list_layout);
		((TextView) findViewById(R.id.tvPickerHead)).setText(R.string.wipe_data);
		((TextView) findViewById(R.id.tvHead)).setText(R.string.filter_wipe_folders_head);
		((TextView) findViewById(R.id.tvSubHead)).setText(R.string.filter_wipe_folders_subhead);
		findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
		database = new Database(this);
		database.open();
		cursor = database.getFolderTableCursor();
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { Database.KEY_FOLDER_PATH }, new int[] { android.R.id.text1 }));
		getListView().setEmptyView(findViewById(R.id.tvNoLog));
		registerForContextMenu(getListView());
	}

	public void onAddClick(View view) {
		Intent intent = new Intent(this, Antivirus_Folder_Explorer.class);
		intent.putExtra("wipe_data_call", true);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cursor.requery();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.findItem(R.id.change_context_menu).setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_context_menu) {
			database.deleteFolderTableItems(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
		} else if (item.getItemId() == R.id.delete_all_context_menu) {
			database.deleteFolderTableAll();
		} else {
			return super.onContextItemSelected(item);
		}
		cursor.requery();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		database.close();
	}
}
