/*
 * Shows the blacklist stored in Database as a list and lets the user add, change, delete or clear
 * its entries. onCreate opens the database and binds its blacklist cursor to a CustomViewAdaptor,
 * and a plain tap on a row opens the same context menu as a long press. Adding and changing both
 * start CallAndSMSPopUp for a result. onActivityResult then turns the result code into a note or
 * error dialog and requeries the shared cursor so the list redraws. The database and cursor stay
 * open from onCreate to onDestroy, and every handler in between depends on both.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.common.CustomViewAdaptor;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

public class blacklistMainPage extends Activity
{
	private static final String TAG = "blacklistMainPage";
	/**
	 * Request code used for every CallAndSMSPopUp launch; onActivityResult does not check it and
	 * acts on the result code alone.
	 */
	private static final int RC_CALLnSMSPOPUP = 1001;
	/**
	 * Ids of the managed dialogs built in onCreateDialog; Dialog_entry_exists is removed before
	 * each reuse because its message and extras change from call to call.
	 */
	private static final int Dialog_add = 0, Dialog_entry_exists = 1,DIALOG_ERROR = 2;

	/**
	 * Id of the row last chosen for change, taken from the context menu info and sent to the popup
	 * as row_id.
	 */
	private long rowId = 0;

	/**
	 * Bundle key that carries the text for the duplicate-entry dialog; when it is absent,
	 * onCreateDialog falls back to a generic message.
	 */
	private static final String MSG_DIALOG = "message_dialog";

	private Database database;

	/**
	 * Cursor over the blacklist, shared by the adapter and every handler; each change to the table
	 * is followed by requery so the list shows it.
	 */
	private Cursor blackListCursor;

	public void addButtonClick(View view)
	{
		showDialog(Dialog_add);
	}

	/**
	 * Deletes one row by the database id that the adapter reports for the long-pressed item; the
	 * caller requeries the cursor afterwards.
	 */
	public void deleteRow(long prowId)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- delRow", this);

		database.deleteRow(prowId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Dialogs shown by id are cached after the first creation, so the old duplicate dialog is
		// dropped to build the next one from its own message and values.
		removeDialog(Dialog_entry_exists);
		// Result codes from the popup: 1 and 2 show the duplicate dialog with a whitelist or
		// blacklist message, and 3 shows the database error dialog. A cancelled popup returns
		// RESULT_CANCELED, which is 0, and falls into the first case without touching data.
		switch (resultCode)
		{
			case 0:
			{
				break;
			}

			case 1:
			{
				// The popup's own extras are kept along with the message, so the dialog's Change
				// button can reopen the popup with the same values.
				data.putExtra(MSG_DIALOG, getString(R.string.similar_entry_already_exists_in_whitelist));
				showDialog(Dialog_entry_exists, data.getExtras());
				break;
			}

			case 2:
			{
				data.putExtra(MSG_DIALOG, getString(R.string.similar_entry_already_exists_in_blacklist));
				showDialog(Dialog_entry_exists, data.getExtras());
				break;
			}

			case 3:
			{
				showDialog(DIALOG_ERROR);
				break;
			}
		}
		// Requery runs for every result, so entries saved by the popup appear even when no dialog
		// is shown.
		blackListCursor.requery();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int cntxSelectedId;
		final AdapterView.AdapterContextMenuInfo info;
		AlertDialog.Builder ctxDialogBuilder;

		// info.id is the _id of the row under the press, taken from the adapter's cursor.
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		cntxSelectedId = item.getItemId();
		switch (cntxSelectedId)
		{
			case R.id.change_context_menu:
			{
				WriteLogToFile.write_general_log("blacklistMainPage- change", this);

				rowId = info.id;
				Cursor cursorrowId = database.getRowFromId(rowId);

				// The editor opens only when the row is still found in the table.
				if(cursorrowId.moveToFirst() == true)
				{
					String sNumber = cursorrowId.getString(cursorrowId.getColumnIndex("_number"));
					String sText = cursorrowId.getString(cursorrowId.getColumnIndex("forbidden_text"));
					int iFilter_type = cursorrowId.getInt(cursorrowId.getColumnIndex("filter_type")); 
					int iList_type = cursorrowId.getInt(cursorrowId.getColumnIndex("list_type"));
					
					// The stored marker $any$ becomes an empty text field, so the editor shows no
					// text for such entries.
					if(sText != null && sText.trim().equals("$any$"))
						sText = "";
					
					cursorrowId.close();

					// The popup receives the row's stored number, text, filter type and list type,
					// plus its id and a change_item flag.
					Intent intent = new Intent(blacklistMainPage.this, CallAndSMSPopUp.class);
					intent.putExtra("change_item", true);
					intent.putExtra("dialog_type", iFilter_type);
					intent.putExtra("number", sNumber);
					intent.putExtra("text", sText);
					intent.putExtra("dialog_list", iList_type);
					intent.putExtra("row_id", rowId);
					startActivityForResult(intent, RC_CALLnSMSPOPUP);
				}
				break;
			}

			case R.id.delete_context_menu:
			{
				ctxDialogBuilder = new AlertDialog.Builder(this);
				// Non-cancelable, so only Yes or No closes it. Yes deletes the row captured in the
				// final info object and requeries the list.
				ctxDialogBuilder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						deleteRow(info.id);
						blackListCursor.requery();

						Log.v(TAG, "yes selected:" + String.valueOf(id));
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Log.v(TAG, "no selected:" + String.valueOf(id));
						dialog.cancel();
					}
				});

				AlertDialog alert = ctxDialogBuilder.create();
				alert.show();
				break;
			}

			case R.id.delete_all_context_menu:
			{
				WriteLogToFile.write_general_log("blacklistMainPage- del all", this);

				ctxDialogBuilder = new AlertDialog.Builder(this);
				// Same confirmation pattern as single delete, but Yes calls deleteBlacklist and
				// then requeries the list.
				ctxDialogBuilder.setMessage(R.string.are_you_sure_you_want_to_delete_all_entries_from_the_list).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						database.deleteBlacklist();
						blackListCursor.requery();
						Log.v(TAG, "yes selected:" + String.valueOf(id));
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Log.v(TAG, "no selected:" + String.valueOf(id));
						dialog.cancel();
					}
				});

				AlertDialog alert = ctxDialogBuilder.create();
				alert.show();
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// A handled item returns true so the event is not passed on.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		WriteLogToFile.write_general_log("blacklistMainPage- create", this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.blacklist_whitelist_mainpage);

		((TextView)findViewById(R.id.tvPageHead)).setText(R.string.black_List);

		ListView blacklistListView = (ListView) findViewById(R.id.blacklist_view);
		((TextView)findViewById(R.id.tvPageHead)).setText(R.string.black_List);

		// Opened here and closed in onDestroy; every handler uses this instance.
		database = new Database(this);
		database.open();


		blackListCursor = database.getBlacklistCursor();

		// CustomViewAdaptor receives the three column names and the two row view ids, and it
		// decides how the columns fill the row.
		CustomViewAdaptor listAdapter = new CustomViewAdaptor(this, R.layout.blacklist_whitelist_row_item, blackListCursor, new String[] { "_number", "filter_type", "forbidden_text" }, new int[] { R.id.phoneNoBlacknWhiteList, R.id.type_image }, null);
		listAdapter.notifyDataSetChanged();
		blacklistListView.setAdapter(listAdapter);
		registerForContextMenu(blacklistListView);
		// A plain tap opens the context menu, so change and delete do not need a long press.
		blacklistListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				view.showContextMenu();
			}
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- ctx menu", this);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.setHeaderTitle(R.string.black_List);
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle bd)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;

		WriteLogToFile.write_general_log("blacklistMainPage- dialog create", this);

		switch (id)
		{
			case Dialog_add:
			{
				final String[] items = getResources().getStringArray(R.array.callnsmsFilter_blacklist_addItems);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.block_incoming) + " :");
				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				// Each item starts the popup with dialog_list 1 and a dialog_type equal to the
				// item position; for example, the third item sends dialog_type 2.
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					// This listener keeps one intent for the life of the cached dialog, and each
					// click overwrites both extras before launching.
					Intent intent = new Intent(blacklistMainPage.this, CallAndSMSPopUp.class);

					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						switch (item)
						{
							case 0:
							{
								intent.putExtra("dialog_type", 0);
								intent.putExtra("dialog_list", 1);
								startActivityForResult(intent, RC_CALLnSMSPOPUP);
								break;
							}

							case 1:
							{
								intent.putExtra("dialog_type", 1);
								intent.putExtra("dialog_list", 1);
								startActivityForResult(intent, RC_CALLnSMSPOPUP);
								break;
							}

							case 2:
							{
								intent.putExtra("dialog_type", 2);
								intent.putExtra("dialog_list", 1);
								startActivityForResult(intent, RC_CALLnSMSPOPUP);
								break;
							}
						}
					}
				});

				AlertDialog alert = builder.create();
				dialog = alert;
				break;
			}

			case Dialog_entry_exists:
			{
				WriteLogToFile.write_general_log("blacklistMainPage- dialg entry exsist", this);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.note) + " :");

				String message = getString(R.string.an_entry_with_same_criteria_already_exists);

				// The message from the bundle wins; the generic text is used only when the key is
				// missing.
				message = (bd.containsKey(MSG_DIALOG)) ? bd.getString(MSG_DIALOG) : message;
				builder.setMessage(message);
				builder.setCancelable(true);

				// Change reopens the popup with the whole bundle of the rejected attempt, message
				// key included, so the user can edit those values.
				builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Intent intent = new Intent(blacklistMainPage.this, CallAndSMSPopUp.class);
						intent.putExtras(bd);
						startActivityForResult(intent, RC_CALLnSMSPOPUP);
					}
				});

				// A null listener makes Cancel just close the dialog.
				builder.setNeutralButton(getString(R.string.cancel), (DialogInterface.OnClickListener) null);

				AlertDialog alert = builder.create();
				dialog = alert;
				break;
			}
			case DIALOG_ERROR:
			{
				WriteLogToFile.write_general_log("blacklistMainPage- dial error", this);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error) + " :");
				builder.setMessage(getString(R.string.database_error_occured_try_again));
				builder.setCancelable(true);

				builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the error dialog ends the activity, not only the dialog.
						finish();
					}
				});

				AlertDialog alert = builder.create();
				dialog = alert;
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- option create", this);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		WriteLogToFile.write_general_log("blacklistMainPage- destroy", this);
		super.onDestroy();

		// Releases the database and cursor that were opened in onCreate.
		database.close();
		blackListCursor.close();
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- option select", this);
		int selItemId = item.getItemId();
		// The help item opens MainHelp with the blacklist help resource id; any other item gets
		// the default handling.
		if (selItemId == R.id.icontext)
		{
			Intent intent = new Intent(this, MainHelp.class);
			intent.putExtra("raw_id", R.raw.black_list_help);
			startActivity(intent);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
}
