/*
 * Preference screen for the locate feature. It pairs the "enable_gps" checkbox with an email entry
 * that is enabled only while locating is on. Tapping the entry opens EmailPopUp. Pressing Back
 * with locating on but an empty "email_address_locate" shows a dialog. In that dialog, Select
 * returns to the screen and Cancel unchecks locating and closes it. onResume refreshes the entry's
 * summary, so an address saved in the popup shows up on return.
 */
package com.syviNia.antiTheft;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

public class Locate extends PreferenceActivity {

	public static final String KEY_LOCATE_STATUS = "enable_gps";

	public CheckBoxPreference chkEnableGPS;

	public Preference emailPreference;

	private SharedPreferences pref;

	private static final int DIALOG_NO_EMAIL = 0;

	/**
	 * Returns false after starting EmailPopUp, so the preference does no further click handling.
	 */
	Preference.OnPreferenceClickListener emailListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Locate.this, EmailPopUp.class);
			startActivity(intent);
			return false;
		}
	};

	Preference.OnPreferenceChangeListener GPSChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// toggle the checkbox by hand and enable the email entry only
			// while locating is switched on
			if (chkEnableGPS.isChecked()) {
				chkEnableGPS.setChecked(false);
				emailPreference.setEnabled(false);
			} else {
				chkEnableGPS.setChecked(true);
				emailPreference.setEnabled(true);
			}
			// newValue is the opposite of the current state, so the manual toggle matches what the
			// framework applies after true is returned.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.locate);

		chkEnableGPS = (CheckBoxPreference) findPreference(KEY_LOCATE_STATUS);

		chkEnableGPS.setOnPreferenceChangeListener(GPSChangeListener);

		emailPreference = (Preference) findPreference("email_address");

		emailPreference.setOnPreferenceClickListener(emailListener);

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing key counts as off, so the email entry starts disabled.
		if (!pref.getBoolean(KEY_LOCATE_STATUS, false))
			emailPreference.setEnabled(false);

	}

	@Override
	public void onBackPressed() {

		if (pref.getBoolean(KEY_LOCATE_STATUS, false)) {

			// The empty-string default makes a missing address behave the same as an empty one.
			if (pref.getString("email_address_locate", "").equals(""))
				showDialog(DIALOG_NO_EMAIL);
			else
				finish();

		} else

			finish();
	}

	/**
	 * Managed dialog: it is built once per id and reused by showDialog. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_NO_EMAIL:
			builder.setTitle(R.string.email_not_available);
			builder.setMessage(R.string.there_is_no_email_address_to_send_the_location_please_provide_email_address);
			builder.setPositiveButton(R.string.select,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Dismissing leaves the user on this screen to enter an address.
							dismissDialog(DIALOG_NO_EMAIL);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Unchecking persists locating as off, so the screen can close without
							// an address.
							chkEnableGPS.setChecked(false);
							finish();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.icontext:
			Intent intentMainHelp = new Intent(this, MainHelp.class);
			final int raw_id = R.raw.gps_find_help;
			intentMainHelp.putExtra("raw_id", raw_id);
			startActivity(intentMainHelp);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// A null summary shows nothing when no address is stored.
		emailPreference.setSummary(prefs.getString("email_address_locate", null));
	}
}
