/*
 * Shows a text message in the common popup layout, taking the text and an optional title from
 * intent extras. Pressing OK stops ScanService and closes the popup.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

public class MessageActivity extends Activity {
	public static String MESSAGE = "message";
	public static String TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		String message = "";
		if (getIntent().hasExtra(MESSAGE)) {
			message = getIntent().getStringExtra(MESSAGE);
		} else {
			finish();
		}
		TextView tvMessage = (TextView) findViewById(R.id.message);
		tvMessage.setVisibility(View.VISIBLE);
		tvMessage.setPadding(10, 10, 10, 10);
		tvMessage.setText(message);
		findViewById(R.id.btnOkCommon).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// OK does more than dismiss: it also stops any running ScanService.
						Intent myService = new Intent(MessageActivity.this,
								ScanService.class);
						stopService(myService);
						finish();
					}
				});
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		findViewById(R.id.btnCancelCommon).setVisibility(View.GONE);
		// If no TITLE extra is given, the title reads "Error".
		String title = "Error";
		if (getIntent().hasExtra(TITLE)) {
			title = getIntent().getStringExtra(TITLE);
		}
		((TextView) findViewById(R.id.commonTitleId)).setText(title);

	}
}
