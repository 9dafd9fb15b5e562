package com.syviNia.communication;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

/**
 * A popup on the shared comon_pupup layout that shows one message from the server, passed in the
 * extra "server_message_to_be_shown".
 */
public class ShowServerMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater.from(this).inflate(R.layout.show_server_message, linearLayout);

		TextView tvTitle = (TextView) findViewById(R.id.commonTitleId);
		tvTitle.setText(R.string.message_from_server);
		TextView tvMessage = (TextView) findViewById(R.id.tvServerMessage);
		tvMessage.setText(getIntent().getStringExtra("server_message_to_be_shown"));

		findViewById(R.id.btnCancelCommon).setVisibility(View.GONE);
		findViewById(R.id.btnCloseCommon).setVisibility(View.GONE);
		Button btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
