package com.syviNia.antiTheft;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syviNia.mdm.adp.R;

/**
 * SIM watch settings: enable_sim_watch, where a SIM change is reported (email_simwatch_address,
 * phone_simwatch_address) and whether the phone is blocked (block_state_sim_watch) or locked
 * (key_simwatch_action). EmailSendActivity and SIMWatchMonitor read them.
 */
public class SIMWatchPreference extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sim_watch_preference);
	}
}
