/*
 * Pops up for an incoming call or SMS from a number and lets the user block the number, allow it,
 * or skip. onCreate reads the number, an optional message and the type from the intent extras,
 * then looks up a contact display name for the number to show beside it. It then wires the two
 * choice views to match the type. Each choice opens Database, calls insertTypeBoth with the raw
 * number (1 from the block view, 0 from the allow view), closes it and finishes.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class BlockPopUp extends Activity {
	
	/**
	 * Extra keys the starting intent uses; KEY_TYPE holds CALL or SMS.
	 */
	public static final String KEY_PHONE_MSG = "phone_message";
	public static final String KEY_PHONE_NUM = "phone_number";
	public static final String KEY_TYPE = "type";
	public static final String CALL = "call";
	public static final String SMS = "sms";
	private TableRow trSMS;
	private String ph_num, ph_msg;
	private Context context;
	private static final int DIALOG_CALL = 0;
	private static final int DIALOG_SMS = 1;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		WriteLogToFile.write_general_log("BlockPopUp- create", BlockPopUp.this);
		super.onCreate(savedInstanceState);
		context=this;
		// The starting intent must carry extras with at least the number and the type.
		Bundle bundle = getIntent().getExtras();
		ph_num = bundle.getString(KEY_PHONE_NUM);
		// The message is optional; without it ph_msg stays null, and it is shown only in the SMS
		// branch.
		if (bundle.containsKey(KEY_PHONE_MSG))
			ph_msg = bundle.getString(KEY_PHONE_MSG);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.block_popup_dialog);
		getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		TextView tv_msg = (TextView) findViewById(R.id.tv_block_popup_select_smsText);
		TextView tv_from_value = (TextView) findViewById(R.id.tv_from_value);
		TextView tv_skip = (TextView) findViewById(R.id.tv_block_popup_Skip);
		trSMS = (TableRow) findViewById(R.id.tr_sms);
		TextView tvIncomingCall = (TextView) findViewById(R.id.tvIncomingCall);
		 tv_skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});

		// PhoneLookup's filter URI matches contacts by phone number. Only the first row's display
		// name is used, and no match leaves name empty.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ph_num));
		Cursor cursor = getContentResolver().query(uri, new String[] { ContactsContract.Data.DISPLAY_NAME }, null,
				null, null);
		String name = "";
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			int nameFieldColumnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);

			name = cursor.getString(nameFieldColumnIndex);
			
		}
		if (cursor != null)
			cursor.close();
		// Shown text only; the stored number stays the raw one
		String from = ph_num;
		// With a contact match, the shown text is the number, a line break, and the name in
		// parentheses; otherwise it is the number alone.
		if (name.trim().length() != 0)
			from = from + "\n (" + name + ")";

		final TextView tv_block = (TextView) findViewById(R.id.tv_block_popup_addToBlackList);
		final TextView tv_allow = (TextView) findViewById(R.id.tv_block_popup_addToWhiteList);
		// A type other than CALL or SMS wires neither choice view, so only skip does anything.
		if (bundle.getString(KEY_TYPE).equals(CALL)) {
			tvIncomingCall.setText(R.string.incoming_Call);
			tv_from_value.setText(from);
			tv_block.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					WriteLogToFile.write_general_log("BlockPopUp- BLclick", BlockPopUp.this);
					// Each click opens its own Database, writes once and closes it before the
					// popup finishes.
					Database db = new Database(context);
					db.open();
					db.insertTypeBoth(ph_num, 1);
					db.close();
					finish();
				}
			});
			tv_allow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					WriteLogToFile.write_general_log("BlockPopUp- WLclick", BlockPopUp.this);
					Database db = new Database(context);
					db.open();
					db.insertTypeBoth(ph_num, 0);
					db.close();
					finish();
				}
			});
		} else if (bundle.getString(KEY_TYPE).equals(SMS)) {
			tv_from_value.setText(from);
			tvIncomingCall.setText(R.string.incoming_SMS);
			// The message row is made visible only for SMS; for calls it keeps whatever visibility
			// the layout gives it.
			trSMS.setVisibility(TableRow.VISIBLE);
			tv_msg.setText(ph_msg);
			tv_block.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					WriteLogToFile.write_general_log("BlockPopUp- add to BL", BlockPopUp.this);
					Database db = new Database(context);
					db.open();
					db.insertTypeBoth(ph_num, 1);
					db.close();
					finish();
				}
			});
			tv_allow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					WriteLogToFile.write_general_log("BlockPopUp- add to WL", BlockPopUp.this);
					Database db = new Database(context);
					db.open();
					db.insertTypeBoth(ph_num, 0);
					db.close();
					finish();
				}
			});
		}
	}
}
