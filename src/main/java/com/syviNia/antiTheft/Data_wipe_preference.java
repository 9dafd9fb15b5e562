/*
 * Settings screen for the anti-theft data wipe: a checkbox turns wiping on, and two dependent
 * entries, personal data and a folders screen in WipeFolders, choose what gets wiped. Both entries
 * are enabled only while the checkbox is on, which the change listener and onResume both enforce.
 * Pressing back checks that something is selected. It counts rows in the Database folder table and
 * reads the personal-data flag, and if wiping is on with neither, it shows a dialog instead of
 * leaving. The dialog either returns to the screen to pick data or turns wiping off and closes.
 */
package com.syviNia.antiTheft;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.syviNia.common.Database;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

public class Data_wipe_preference extends PreferenceActivity {
    /**
     * These keys must match the preference XML, since onCreate and onResume find the entries with
     * them and onBackPressed reads the stored values under them.
     */
    public static final String KEY_ENABLE_DATA_WIPE = "antiTheft_data_wipe";
    public static final String KEY_PERSONAL_DATA = "antiTheft_personal_data";
    private static final int DIALOG_NO_DATA_TO_WIPE = 0;

    private CheckBoxPreference enableDataWipe;
    private Preference personalData;
    private Preference folders;

    /**
     * Opens the database on each back press and closes both cursor and database before deciding.
     * For example, with wiping on, personal data off and 0 folder rows, the dialog shows; with 2
     * folder rows, or with personal data on, the screen finishes.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences sharedpreference = PreferenceManager.getDefaultSharedPreferences(Data_wipe_preference.this);
        Database oDb = new Database(Data_wipe_preference.this);
        oDb.open();
        Cursor cursor = oDb.getFolderTableCursor();
        int FolderCount = cursor.getCount();
        cursor.close();
        oDb.close();
        if (sharedpreference.getBoolean(KEY_ENABLE_DATA_WIPE, false)) {
            if (sharedpreference.getBoolean(KEY_PERSONAL_DATA, false) || FolderCount != 0) {
                finish();
            } else {
                showDialog(DIALOG_NO_DATA_TO_WIPE);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.anti_theft_wipe_data_preference);
        // "inner_pref" is the folders entry, which opens WipeFolders when clicked.
        folders = (Preference) findPreference("inner_pref");
        enableDataWipe = (CheckBoxPreference) findPreference(KEY_ENABLE_DATA_WIPE);
        personalData = (Preference) findPreference(KEY_PERSONAL_DATA);
        folders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                Intent i = new Intent(Data_wipe_preference.this, WipeFolders.class);
                startActivity(i);
                // Returning false reports the click as not consumed, so the preference's default
                // click handling still runs after WipeFolders is started.
                return false;
            }
        });
        enableDataWipe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // newValue is the Boolean the checkbox is changing to; parsing its string form
                // gives the same value. Returning true lets the change be stored.
                if (Boolean.parseBoolean(newValue.toString())) {
                    personalData.setEnabled(true);
                    folders.setEnabled(true);
                } else {
                    personalData.setEnabled(false);
                    folders.setEnabled(false);
                }
                return true;
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_NO_DATA_TO_WIPE:
                dialog.setTitle(R.string.no_information_has_been_selected_for_deletion);
                dialog.setMessage(R.string.to_enable_data_wipe_select_information_to_be_deleted);
                dialog.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Select only closes the dialog, leaving wiping on and the user on this
                        // screen to pick data.
                        Data_wipe_preference.this.dismissDialog(DIALOG_NO_DATA_TO_WIPE);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Cancel unchecks wiping and then closes, so no wipe stays on with nothing
                        // selected to wipe.
                        enableDataWipe.setChecked(false);
                        Data_wipe_preference.this.finish();
                    }
                });
                return dialog.create();
        }
        return null;

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.icontext) {
            final Intent i = new Intent(Data_wipe_preference.this, MainHelp.class);
            i.putExtra("raw_id", R.raw.data_wipe_help);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs again on return from WipeFolders; it fetches personalData afresh and sets both
     * dependents from the stored flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedpreference = PreferenceManager.getDefaultSharedPreferences(Data_wipe_preference.this);
        personalData = (Preference) findPreference(KEY_PERSONAL_DATA);
        if (sharedpreference.getBoolean(KEY_ENABLE_DATA_WIPE, false)) {
            personalData.setEnabled(true);
            folders.setEnabled(true);
        } else {
            personalData.setEnabled(false);
            folders.setEnabled(false);
        }
    }
}
