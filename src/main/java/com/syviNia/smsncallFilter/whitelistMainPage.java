/*
 * Shows the whitelist rows from Database in a list and lets the user add, change or delete entries
 * through a context menu and a popup activity. onCreate opens the database and the whitelist
 * cursor that back the list adapter, and onDestroy closes both, so every other handler relies on
 * onCreate having run first. Add and change requests are sent to CallAndSMSPopUp with extras that
 * describe the entry. Its result comes back through onActivityResult, which picks a dialog from
 * the result code and requeries the shared cursor so the list stays in step with the table.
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

public class whitelistMainPage extends Activity
{

    /**
     * Key for the message string in the bundle handed to showDialog. The Dialog_entry_exists case
     * prefers this text over its default.
     */
    private static final String MSG_DIALOG = "message_dialog";

    private Database database;
    /**
     * Cursor over the whitelist table that backs the list adapter. Every change to the table is
     * followed by requery() on it so the list redraws, and it is closed in onDestroy.
     */
    private Cursor whiteListCursor;
    private static final String TAG = "whitelistMainPage";
    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private static final int Dialog_add = 0;
    private static final int Dialog_entry_exists = 1;
    private static final int DIALOG_ERROR = 2;
    /**
     * Request code used for every CallAndSMSPopUp launch. onActivityResult branches on resultCode
     * only and never checks this value.
     */
    private static final int RC_CALLnSMSPOPUP = 1001;

    /**
     * _id of the row last picked for "change". It is copied into the popup intent as row_id.
     */
    private long rowId = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        WriteLogToFile.write_general_log("WhitelistMainPage- on act res", whitelistMainPage.this);
        // Only the custom result codes 1, 2 and 3 show a dialog. Any other code, including
        // RESULT_OK and RESULT_CANCELED, just refreshes the list. Dialogs shown by id are cached,
        // so the old duplicate dialog is dropped to build the next one from its own values.
        removeDialog(Dialog_entry_exists);
        switch (resultCode)
        {
        case 1:
            // The dialog's args are the returned intent's extras plus this message. This lets the
            // dialog's "change" button relaunch the popup with the same values the popup sent
            // back.
            data.putExtra(MSG_DIALOG, getString(R.string.similar_entry_already_exists_in_whitelist));
            showDialog(Dialog_entry_exists, data.getExtras());
            break;
        case 2:
            data.putExtra(MSG_DIALOG, getString(R.string.similar_entry_already_exists_in_blacklist));
            showDialog(Dialog_entry_exists, data.getExtras());
            break;
        case 3:
            showDialog(DIALOG_ERROR);
            break;
        }

        // Runs for every result code, so an entry added or changed in the popup shows up even when
        // no dialog is shown.
        whiteListCursor.requery();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        WriteLogToFile.write_general_log("WhitelistMainPage- contextSelect", whitelistMainPage.this);
        AdapterView.AdapterContextMenuInfo menuInfo;
        // For a cursor-backed list, menuInfo.id is the _id of the chosen row. The delete and
        // change actions both key on it.
        menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {
        case R.id.delete_context_menu:
            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
            deleteBuilder
                    .setMessage(getString(R.string.are_you_sure_you_want_to_delete_))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The listener captured menuInfo when the menu item was chosen, so the
                            // row deleted is the one the menu was opened on, even though the click
                            // comes later.
                            deleteRow(menuInfo.id);
                            whiteListCursor.requery();
                            Log.v(TAG, "yes selected:" + String.valueOf(which));
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.v(TAG, "no selected:" + String.valueOf(which));
                            dialog.cancel();
                        }
                    });
            AlertDialog deleteAlert = deleteBuilder.create();
            deleteAlert.show();
            return true;
        case R.id.delete_all_context_menu:
            WriteLogToFile.write_general_log("WhitelistMainPage- del all", whitelistMainPage.this);
            AlertDialog.Builder delall = new AlertDialog.Builder(this);
            delall.setMessage(R.string.are_you_sure_you_want_to_delete_all_entries_from_the_list)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The table is emptied through Database, then the cursor is requeried
                            // so the list shows the table's new state.
                            database.deleteWhitelist();
                            whiteListCursor.requery();
                            Log.v(TAG, "yes selected:" + String.valueOf(which));

                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Log.v(TAG, "no selected:" + String.valueOf(which));
                            dialog.cancel();

                        }
                    });
            AlertDialog deleteAllAlert = delall.create();
            deleteAllAlert.show();
            return true;
        case R.id.change_context_menu:
            WriteLogToFile.write_general_log("WhitelistMainPage- change", whitelistMainPage.this);
            rowId = menuInfo.id;
            // Reads just the chosen row. If moveToFirst finds nothing, no popup opens, but the
            // item still counts as handled because true is returned.
            Cursor cursor = database.getRowFromId(rowId);
            if (cursor.moveToFirst())
            {
                String phoneNo =
                        cursor.getString(cursor.getColumnIndex("_number"));
                String list_text =
                        cursor.getString(cursor.getColumnIndex("forbidden_text"));
                // the wildcard marker is shown as an empty text
                if (list_text != null)
                {
                    if (list_text.trim().equals("$any$")) list_text = "";
                }

                // filter_type and list_type go to the popup under the same keys the add paths use
                // (dialog_type, dialog_list). For example, a row with filter_type 1 and list_type
                // 0 reopens the popup just as addButtonClick would. The extras change_item and
                // row_id are added on top.
                int type_of_filter =
                        cursor.getInt(cursor.getColumnIndex("filter_type"));
                int type_of_call = cursor.getInt(cursor.getColumnIndex("list_type"));

                // The values are already copied into locals, so the cursor can be closed before
                // the popup starts.
                cursor.close();
                Intent change = new Intent(whitelistMainPage.this, CallAndSMSPopUp.class);
                change.putExtra("change_item", true);
                change.putExtra("dialog_type", type_of_filter);
                change.putExtra("number", phoneNo);
                change.putExtra("text", list_text);
                change.putExtra("dialog_list", type_of_call);
                change.putExtra("row_id", rowId);
                startActivityForResult(change, RC_CALLnSMSPOPUP);
            }
            return true;
        default:
            return super.onContextItemSelected(item);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        WriteLogToFile.write_general_log("WhitelistMainPage- create", whitelistMainPage.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklist_whitelist_mainpage);
        ((TextView) findViewById(R.id.tvPageHead)).setText(R.string.white_List);

        ((TextView) findViewById(R.id.tvPageHead)).setText(R.string.white_List);
        // The layout is the one named for both lists, so the header is set to the whitelist title.
        ListView l_view = (ListView) findViewById(R.id.blacklist_view);
        database = new Database(this);
        database.open();
        // Must come after database.open(); the adapter built next reads from this cursor.
        whiteListCursor = database.getWhitelistCursor();

        // The three column names are handed to CustomViewAdaptor together with the row layout. The
        // two ids are the number text view and the type image view.
        CustomViewAdaptor view =
                new CustomViewAdaptor(this, R.layout.blacklist_whitelist_row_item, whiteListCursor,
                    new String[] { "_number",
                                   "filter_type",
                                   "forbidden_text" }, new int[] {
                                                                                   R.id.phoneNoBlacknWhiteList,
                                                                                   R.id.type_image },
                    null);

        view.notifyDataSetChanged();
        l_view.setAdapter(view);

        registerForContextMenu(l_view);

        // A short tap opens the same context menu as a long press, so every row action can be
        // reached with one tap.
        l_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                view.showContextMenu();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        WriteLogToFile.write_general_log("WhitelistMainPage- on createcontext", whitelistMainPage.this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
        // The menu resource is shared, so only the header title marks it as the whitelist menu.
        menu.setHeaderTitle(getString(R.string.white_List));

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Dialogs built here are cached per id by Activity. args is read only in the
        // Dialog_entry_exists case.
        WriteLogToFile.write_general_log("WwhitelistMainPage- on create dia", whitelistMainPage.this);
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id)
        {
        case Dialog_add:
            WriteLogToFile.write_general_log("WhitelistMainPage- dia add", whitelistMainPage.this);
            // The position of each item in this array becomes dialog_type directly: 0, 1 or 2.
            String[] type = getResources().getStringArray(R.array.callnsmsFilter_blacklist_addItems);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.allow_incoming) + " :");
            builder.setCancelable(true);
            builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    dialog.dismiss();
                }
            });

            builder.setItems(type, new DialogInterface.OnClickListener()
            {

                // One Intent is created with the listener and reused. Each click overwrites the
                // same two extras before launching, so values from an earlier pick do not stay
                // behind.
                Intent intent = new Intent(whitelistMainPage.this, CallAndSMSPopUp.class);

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case 0:
                        intent.putExtra("dialog_type", 0);
                        // Every add path on this page sends dialog_list 0, matching
                        // addButtonClick.
                        intent.putExtra("dialog_list", 0);
                        startActivityForResult(intent, RC_CALLnSMSPOPUP);
                        break;
                    case 1:
                        intent.putExtra("dialog_type", 1);
                        intent.putExtra("dialog_list", 0);
                        startActivityForResult(intent, RC_CALLnSMSPOPUP);
                        break;
                    case 2:
                        intent.putExtra("dialog_type", 2);
                        intent.putExtra("dialog_list", 0);
                        startActivityForResult(intent, RC_CALLnSMSPOPUP);
                        break;
                    }
                }
            });
            dialog = builder.create();
            break;
        case Dialog_entry_exists:

            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.note) + " :");
            String message = getString(R.string.an_entry_with_same_criteria_already_exists);
            // Uses the caller's message when one was put in the bundle; otherwise it keeps the
            // generic "already exists" text.
            if (args.containsKey(MSG_DIALOG))
            {
                message = args.getString(MSG_DIALOG);
            }
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(whitelistMainPage.this, CallAndSMSPopUp.class);
                    // args holds the extras the popup returned plus MSG_DIALOG. The relaunched
                    // popup therefore starts from the values of the entry that was turned down.
                    intent.putExtras(args);
                    startActivityForResult(intent, RC_CALLnSMSPOPUP);

                }

            });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNeutralButton(getString(R.string.cancel), null);
            dialog = builder.create();
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        WriteLogToFile.write_general_log("WhitelistMainPage- optionmenu", whitelistMainPage.this);
        MenuInflater inflater = getMenuInflater();
        // The options menu holds only the help entry, which is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_help, menu);

        return true;

    }

    @Override
    protected void onDestroy()
    {
        WriteLogToFile.write_general_log("WhitelistMainPage- destroy", whitelistMainPage.this);
        super.onDestroy();
        // The cursor is closed before the database it came from.
        whiteListCursor.close();
        database.close();
        setResult(RESULT_CANCELED);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        WriteLogToFile.write_general_log("WhitelistMainPage- option menu sel", whitelistMainPage.this);
        switch (item.getItemId())
        {
        case R.id.icontext:
            Intent iHelp = new Intent(this, MainHelp.class);
            // The raw resource id tells MainHelp which help text to show, here the whitelist help.
            iHelp.putExtra("raw_id", R.raw.white_list_help);
            startActivity(iHelp);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Skips the Dialog_add choice and opens the popup with dialog_type 1, the same values as the
     * second item in that list. The View parameter matches the signature Android needs for a
     * layout onClick handler.
     */
    public void addButtonClick(View view)
    {

        Intent intent = new Intent(this, CallAndSMSPopUp.class);
        intent.putExtra("dialog_type", 1);
        intent.putExtra("dialog_list", 0);
        startActivityForResult(intent, RC_CALLnSMSPOPUP);
    }

    /**
     * Only removes the row through Database. The caller must requery whiteListCursor afterwards,
     * as the delete confirmation does, or the list keeps showing the row.
     */
    public void deleteRow(long id)
    {
        database.deleteRow(id);
    }

}
