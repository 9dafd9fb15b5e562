package com.syviNia.additional;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

/**
 * The "additional" screen of the main page: it shows the time of the last policy sync and leads
 * to the manual sync, about, settings, device information, OTP, message history, test tool and
 * Wi-Fi restriction screens. It closes itself once a sync has set "should_additional_finish".
 */
public class AdditionalActivity extends Activity {

	public static final String LAST_SYNC_DATE = "last_sync_date";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref.getBoolean("should_additional_finish", false)) {
			pref.edit().putBoolean("should_additional_finish", false).commit();
			finish();
			return;
		}
		TextView tvLastSync = (TextView) findViewById(R.id.tvLastSync);
		tvLastSync.setText(getString(R.string.last_sync_) + " " + pref.getString(LAST_SYNC_DATE, getString(R.string.never)));
	}

	/** Called from the layout's buttons. */
	public void openScreen(View view) {
		Class<?> screen;
		switch (view.getId()) {
		case R.id.btnSync:
			screen = SyncProgrees.class;
			break;
		case R.id.btnAbout:
			screen = About.class;
			break;
		case R.id.btnSettings:
			screen = SettingsActivity.class;
			break;
		case R.id.btnDeviceInformation:
			screen = AdditionalInformationActivity.class;
			break;
		case R.id.btnOtp:
			screen = OtpVerification.class;
			break;
		case R.id.btnMessageHistory:
			screen = MessageHistory.class;
			break;
		case R.id.btnTestTool:
			screen = TestTool.class;
			break;
		case R.id.btnWifiRestriction:
			screen = WifiRestictionEnableDisable.class;
			break;
		default:
			return;
		}
		WriteLogToFile.write_general_log("AdditionalActivity - open " + screen.getSimpleName(), this);
		startActivity(new Intent(this, screen));
	}
}
