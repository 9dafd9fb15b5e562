/*
 * Shows a popup built on the shared common popup layout, with the internet-connection content
 * inflated into its middle area. The user can open the system wireless settings or dismiss the
 * popup, and each choice is written to the general log before the activity finishes.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class InternetConnectionPopUp extends Activity {

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout mainContent = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing mainContent as the root attaches the inflated content inside the middle section
		// of the common popup.
		inflater.inflate(R.layout.internet_connection, mainContent);

		// The common popup's close button is reused as the Configure button, and the OK button is
		// hidden, so only Configure and Cancel are shown.
		Button btnConfigure = (Button) findViewById(R.id.btnCloseCommon);
		Button btnOK = (Button) findViewById(R.id.btnOkCommon);
		btnOK.setVisibility(View.GONE);
		btnConfigure.setText(R.string.configure);
		((TextView) findViewById(R.id.commonTitleId))
				.setText(R.string.internetConnection);
		((ImageView) findViewById(R.id.titleImageView))
				.setImageResource(R.drawable.escan_logo);
		btnConfigure.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				WriteLogToFile.write_general_log("Internet Configure CLick",
						InternetConnectionPopUp.this);
				// Finishing right after starting the settings screen keeps the popup from
				// reappearing when the user comes back from settings.
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
				InternetConnectionPopUp.this.finish();
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btnCancelCommon);
		btnCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				WriteLogToFile.write_general_log("Internet Cancel CLick",
						InternetConnectionPopUp.this);
				InternetConnectionPopUp.this.finish();

			}
		});
	}
}
