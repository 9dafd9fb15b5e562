/*
 * Popup-style screen that asks the user to grant usage access, built from the shared comon_pupup
 * frame with the applock permission body in its middle. Next opens the system usage-access
 * settings with REQUEST_ENABLE. Whatever the user does there, the return reports RESULT_OK and
 * closes the screen. Skip finishes with result code 2000. Both buttons call
 * commonGlobalVariables.notifyFirst first, and Back is ignored, so the caller always gets one of
 * the two results.
 */
package com.syviNia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

/**
 * Silences the API-level lint check for calls such as ACTION_USAGE_ACCESS_SETTINGS, which exists
 * from API 21.
 */
@SuppressLint("NewApi")
public class DevicePermisionActivity extends Activity {
	ComponentName mAdminName;
	/**
	 * Request code matched in onActivityResult for the return from usage-access settings.
	 */
	public static final int REQUEST_ENABLE = 1002;
	public static final String TAG = "DevicePermissionActivity";
	public SharedPreferences getPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		LinearLayout ll = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_applock_permission, ll);

		TextView commonTitleId = (TextView) findViewById(R.id.commonTitleId);
		commonTitleId.setText(R.string.title_activity_parental_permission);
		Button btnCancelCommon = (Button) findViewById(R.id.btnCancelCommon);
		btnCancelCommon.setVisibility(View.GONE);
		Button btnCloseCommon = (Button) findViewById(R.id.btnCloseCommon);
		btnCloseCommon.setText(R.string.skip);
		btnCloseCommon.setOnClickListener(skipListener);
		Button btnOkCommon = (Button) findViewById(R.id.btnOkCommon);
		btnOkCommon.setText(R.string.next);
		btnOkCommon.setOnClickListener(clickListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_device_admin, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("Request code", requestCode + ":" + resultCode + ":" + data);

		// The settings screen returns no result, so the return itself is taken as completion.
		// Whether access was granted is not checked here.
		if (requestCode == REQUEST_ENABLE) {
			setResult(Activity.RESULT_OK);
			finish();
		}

	}

	@Override
	public void onBackPressed() {

	}

	View.OnClickListener skipListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			commonGlobalVariables.notifyFirst(DevicePermisionActivity.this);
			// 2000 is the code callers receive for a skipped step; AccessibilityPermisionActivity
			// and DeviceAdminActivity use the same value.
			setResult(2000);
			finish();

		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			commonGlobalVariables.notifyFirst(DevicePermisionActivity.this);
			Intent intent = new Intent(
					Settings.ACTION_USAGE_ACCESS_SETTINGS);

			startActivityForResult(intent, REQUEST_ENABLE);

		}
	};
}
