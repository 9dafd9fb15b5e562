/*
 * Preference screen for the call and SMS filter, built from an XML resource. The chosen mode value
 * is mapped to its index in the entry-values array. That index decides whether the allow-contacts
 * checkbox is enabled, which enable or disable event is sent, and which summary is shown. onResume
 * rebuilds the summary and checkbox state from the stored value and shows the filter-log entry
 * count. A mode change and every resume set is_setting_change to true.
 */
package com.syviNia.smsncallFilter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.Events;
import com.syviNia.communication.OutgoingCallsMainActivity;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

public class mainFilterPage extends PreferenceActivity
{
	private static final String TAG = "mainFilterPage";

	/**
	 * KEY_MODE is the same callnsms_mode key that callnsmsBroadcastReceiver reads.
	 */
	public static final String KEY_MODE = "callnsms_mode", KEY_ALLOW_CONTACTS = "allow_contacts", KEY_EVENT_LOG = "callnsms_event_log", KEY_BLOCK_NON_NUMERIC = "block_non_numeric";

	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("create- contextSelect", this);
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.smsncallfilter_preferences);
		ListPreference modePref = (ListPreference) findPreference(KEY_MODE);
		modePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				final String[] entries = getResources().getStringArray(
						R.array.prefs_callnsmsFilter_mode_entries);
				final String[] entryValues = getResources().getStringArray(
						R.array.prefs_callnsmsFilter_mode_entryValues);
				// Linear search for the new value; for example, a match on the third entry value
				// gives entryId 2.
				int entryId = 0;
				for (String s : entryValues)
				{
					if (newValue.equals(s))
						break;
					else 
						entryId++;
				}

				// Uses the pending value, because the preference still holds the old one while
				// this listener runs.
				setCheckPreferences(entryId); 
				
				// Mode 0 reports the filter disabled only when the outgoing mode is also 0;
				// otherwise it reports the filter enabled.
				int outgoingMode = prefs.getInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);
				Events events = new Events(mainFilterPage.this);
				
				switch(entryId)
				{
					case 0:
					{
						if(outgoingMode == 0) {
							events.eventCallSMSFilterDisabled();
						} else {
							events.eventCallSMSFilterEnable();
						}
						
						break;
					}
					
					case 1:
					case 2:
					case 3:
					{
						events.eventCallSMSFilterEnable();
						break;
					}
				}
				SharedPreferences.Editor editor = prefs.edit();
				// Marks the settings as changed; setCheckPreferences sets the same flag again.
				editor.putBoolean("is_setting_change", true);
				editor.commit();

				// Set the summary to reflect the new value.
				preference.setSummary(entries[entryId]);
				// Returning true lets the ListPreference store newValue.
				return true;
			}
		});

		Preference eventPref = findPreference(KEY_EVENT_LOG);

		eventPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				WriteLogToFile.write_general_log("mainFilterPage- pref click", mainFilterPage.this);

				Intent intentFilterlog = new Intent(getApplicationContext(), FilterLog.class);
				startActivity(intentFilterlog);
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		WriteLogToFile.write_general_log("mainFilterPage- option menu create", this);

		MenuInflater menuInflaterObj = getMenuInflater();
		menuInflaterObj.inflate(R.menu.menu_help, menu);
		return true; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItemObj)
	{
		WriteLogToFile.write_general_log("mainFilterPage- option menu sel", this);
		int selItemId = menuItemObj.getItemId();
		if (selItemId == R.id.icontext)
		{
			Intent intent = new Intent(this, MainHelp.class);
			intent.putExtra("raw_id", R.raw.call_sms_help);
			startActivity(intent);
		}
		// Returns true for any item, including items that are not help.
		return true;
	}

	@Override
	protected void onResume()
	{
		WriteLogToFile.write_general_log("mainFilterPage- resume", this);
		super.onResume();
		Preference prefEventLog = findPreference(KEY_EVENT_LOG);
		ListPreference prefMode = (ListPreference) findPreference(KEY_MODE);

		// getEntry gives the label of the stored value, so the summary matches the current mode
		// after a restart.
		CharSequence summaryString = prefMode.getEntry();
		prefMode.setSummary(summaryString);

		Database database = new Database(this);
		database.open();

		// Only the row count is needed, so the cursor and database are closed right away.
		Cursor filterLogCursor = database.getFilterlogCursor();
		int eventLogCount = filterLogCursor.getCount();
		prefEventLog.setSummary(getString(R.string.entries) + " : " + String.valueOf(eventLogCount));
		filterLogCursor.close();
		database.close();

		String currentMode = prefMode.getValue();
		final String[] entryValues = getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entryValues);
		int entryId = 0;
		// Same index lookup as in the change listener, but ignoring case.
		for (String s : entryValues)
		{
			if (s.equalsIgnoreCase(currentMode))
				break;
			entryId++;
		}
		
		setCheckPreferences(entryId);
	}
	
	/**
	 * Modes 0 and 1 disable the allow-contacts checkbox and modes 2 and 3 enable it; any other
	 * index leaves it unchanged, but is_setting_change is still set.
	 */
	public void setCheckPreferences(int entryId) {

		WriteLogToFile.write_general_log("mainFilterPage- setcheck Pref", this);

		CheckBoxPreference allowContactsPref = (CheckBoxPreference) findPreference(KEY_ALLOW_CONTACTS); 
		
		switch (entryId)
		{
			case 0:
			{
				allowContactsPref.setEnabled(false);
				break;
			}
			case 1:
			{
				allowContactsPref.setEnabled(false);
				break;
			}
			case 2:
			{
				allowContactsPref.setEnabled(true);
				break;
			}
			case 3:
			{
				allowContactsPref.setEnabled(true);
				break;
			}
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_setting_change", true);
		editor.commit();
	}
	
}
