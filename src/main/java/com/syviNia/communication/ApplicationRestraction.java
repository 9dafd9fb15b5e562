/*
 * Shows a borderless popup telling the user the device is not registered, with a reason passed by
 * the launching intent. The reason is first saved under LAST_MESSAGE_STORED in the default shared
 * preferences and then read back from there into the message view, so the last reason stays stored
 * after the screen closes. Retry opens RegistrationActivity, while Cancel and Back both send the
 * user to the home screen and close this popup.
 */
package com.syviNia.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.license.RegistrationActivity;
import com.syviNia.mdm.adp.R;

public class ApplicationRestraction extends Activity {
	public static final String LAST_MESSAGE_STORED = "last_message_stored";
	public static final String REASON_PHRAS = "reason_phras";
	public static final String WILL_COMPANY_ID_SHOW = "WILL_COMPANY_ID_SHOW";
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reason arrives in the REASON_PHRAS extra; a missing extra yields null, which is not
		// equal to the empty string and so takes the first branch.
		String msg = getIntent().getStringExtra(REASON_PHRAS);
		WriteLogToFile.writeCommunicationLog("In ApplicationRestraction msg - " + msg, this);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		// An empty reason is replaced by a fixed text before saving, so that case never shows a
		// blank message.
		if (!"".equals(msg)) {
			edit.putString(LAST_MESSAGE_STORED, msg);
			edit.commit();
		} else {
			edit.putString(LAST_MESSAGE_STORED, "Local Server Not Found");
			edit.commit();
		}

		// The no-title feature has to be requested before setContentView, which is why it comes
		// ahead of the layout calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// setting layout
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout middileCommonLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The restriction content is inflated into the middle container of the shared popup frame,
		// so the buttons and title found below belong to the common layout.
		inflater.inflate(R.layout.application_restraction_layout, middileCommonLayout);

		// buttons
		Button btnCancel = (Button) findViewById(R.id.btnCancelCommon);
		Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
		Button btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnCancel.setOnClickListener(cancleClickListener);
		// Only Cancel and OK stay visible, and OK is relabelled as retry.
		btnClose.setVisibility(View.GONE);
		btnOk.setText(R.string.retry);
		btnOk.setOnClickListener(okClickListener);

		TextView tvPopUptitle = (TextView) findViewById(R.id.commonTitleId);
		tvPopUptitle.setText(R.string.device_not_registered);

		TextView userMessgae = (TextView) findViewById(R.id.tvMessageRestraction);
		// The default text is used only when nothing is stored under the key.
		userMessgae.setText(pref.getString(LAST_MESSAGE_STORED, "Device not Enrolled"));

	}

	/**
	 * Opens the launcher home screen as its own task, then finishes this popup; Back does the
	 * same.
	 */
	public View.OnClickListener cancleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent succesForResultIntent = new Intent(Intent.ACTION_MAIN);
			succesForResultIntent.addCategory(Intent.CATEGORY_HOME);
			succesForResultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(succesForResultIntent);
			finish();

		}
	};

	public View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent activityRegistrationt = new Intent(ApplicationRestraction.this, RegistrationActivity.class);
			// The value 2 in activation_using is read by RegistrationActivity, which decides its
			// meaning; CLEAR_TOP closes any activities above an existing RegistrationActivity in
			// the task.
			activityRegistrationt.putExtra("activation_using", 2);
			activityRegistrationt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(activityRegistrationt);
			finish();

		}
	};

	@Override
	public void onBackPressed() {
		Intent succesForResultIntent = new Intent(Intent.ACTION_MAIN);
		succesForResultIntent.addCategory(Intent.CATEGORY_HOME);
		succesForResultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(succesForResultIntent);
		finish();
		super.onBackPressed();
	}
}
