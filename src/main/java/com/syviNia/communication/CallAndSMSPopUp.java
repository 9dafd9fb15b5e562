/*
 * Popup for entering a phone number or '%' pattern into the outgoing-call list handled by
 * OutgoingCallsMainActivity, either adding an entry or editing an existing row. The static
 * OutgoingCallsMainActivity.checkedclickflag picks the mode: when set, onCreate fills the field
 * from the ROWID and SELECTNUMBER extras and OK calls modifyDB on that row, otherwise OK calls
 * insertInDB. The number can be typed or picked from contacts or the call-log picker, whose
 * results are cleaned in onActivityResult before filling the field. The field, context and current
 * row sit in static fields so changeclicked can set them.
 */
package com.syviNia.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.mdm.adp.R;
import com.syviNia.smsncallFilter.LogPicker;

public class CallAndSMSPopUp extends Activity {
	/**
	 * Static so the static changeclicked can write to it; it holds the field of the most recently
	 * created popup.
	 */
	public static EditText etAddNum;
	public static Context mycontext;
	static boolean checkedchangedflag;
	/**
	 * Row id and number of the entry being edited; publicrow is the row passed to modifyDB.
	 */
	public static String publicrow = "";
	public static String publicnumber = "";
	private static final int RC_CONTACT_PICKER = 1001;
	private static final int RC_LOG_PICKER = 1002;
	SharedPreferences pref;
	String number = "";
	String text = "";

	/**
	 * Must run only after onCreate has assigned etAddNum, otherwise setText hits a null reference.
	 */
	public static void changeclicked(String presentrowid, String presentnumber) {
		etAddNum.setText(presentnumber);
		publicrow = presentrowid;
		publicnumber = presentnumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// setting layout
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mycontext = this;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout middileCommonLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.smsncall_custom_dialog, middileCommonLayout);

		// buttons
		Button btnCancel = (Button) findViewById(R.id.btnCancelCommon);
		TextView tvPopUptitle = (TextView) findViewById(R.id.commonTitleId);
		tvPopUptitle.setText(R.string.allow_outgoing_calls);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
		btnClose.setVisibility(View.GONE);
		Button btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkedclickflag chooses between edit mode (modifyDB on publicrow) and add mode
				// (insertInDB). The flag is cleared only once an edit is saved, so a rejected edit
				// stays in edit mode on the next OK.
				if (OutgoingCallsMainActivity.checkedclickflag) {
					String add_num = etAddNum.getText().toString();
					// Counts '%' signs, which the rules below use to recognise the wrapped pattern
					// form.
					int p = 0;

					for (int i = 0; i < add_num.length(); i++) {
						if (add_num.charAt(i) == '%') {
							p++;
						}
					}

					// Allowed input is an optional single leading '+' then at least one digit or
					// '%'; the empty string fails both patterns and is rejected here, e.g. "+12%"
					// passes while "12+3" and "1-2" fail.
					if (add_num.contains("+")) {
						if (!(add_num.matches("^[+][0-9%]+$"))) {
							Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						if (!(add_num.matches("^[0-9%]+$"))) {
							Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							return;
						}
					}
					if (!add_num.equalsIgnoreCase("")) {
						// With exactly two '%' the number must be wrapped by them with something
						// between, e.g. "%123%" is saved, while "%%", "1%2%" and "+%1%" are
						// rejected.
						if (p == 2) {
							if (add_num.startsWith("%") && add_num.endsWith("%")) {
								String check_num = add_num;
								if (!(check_num.trim().contains("%%"))) {
									// The flag is cleared before saving so the next popup opens in
									// add mode.
									OutgoingCallsMainActivity.checkedclickflag = false;
									OutgoingCallsMainActivity objRef1 = new OutgoingCallsMainActivity();
									objRef1.modifyDB(publicrow, add_num, mycontext);
									finish();
								} else {
									Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							}
						} else {
							// Any other count of '%', including zero, one or three, is saved as
							// typed, e.g. "12%3" or "%1%2%".
							if (!add_num.equalsIgnoreCase("")) {
								OutgoingCallsMainActivity.checkedclickflag = false;
								OutgoingCallsMainActivity objRef1 = new OutgoingCallsMainActivity();
								objRef1.modifyDB(publicrow, add_num, mycontext);
								finish();
							} else {
								Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// Add mode applies the same checks as edit mode and differs only in calling
					// insertInDB.
					String add_num = etAddNum.getText().toString();
					int p = 0;

					for (int i = 0; i < add_num.length(); i++) {
						if (add_num.charAt(i) == '%') {
							p++;
						}
					}

					if (add_num.contains("+")) {
						if (!(add_num.matches("^[+][0-9%]+$"))) {
							Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						if (!(add_num.matches("^[0-9%]+$"))) {
							Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							return;
						}
					}

					if (!add_num.equalsIgnoreCase("")) {

						if (p == 2) {

							if (add_num.startsWith("%") && add_num.endsWith("%")) {
								String check_num = add_num;

								if (!(check_num.trim().contains("%%"))) {
									OutgoingCallsMainActivity objRef1 = new OutgoingCallsMainActivity();
									objRef1.insertInDB(add_num, mycontext);
									finish();
								} else {
									Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							}
						} else {
							if (!add_num.equalsIgnoreCase("")) {
								OutgoingCallsMainActivity objRef1 = new OutgoingCallsMainActivity();
								objRef1.insertInDB(add_num, mycontext);
								finish();
							} else {

								Toast.makeText(mycontext, R.string.not_allowed, Toast.LENGTH_LONG).show();
							}

						}

					}
				}
			}
		});

		etAddNum = (EditText) findViewById(R.id.blocked_phoneno_edt);
		// In edit mode the extras prefill the field and row id; without extras the field stays
		// empty while edit mode stays on.
		if (OutgoingCallsMainActivity.checkedclickflag) {
			Bundle extras;
			extras = getIntent().getExtras();
			if (extras != null) {
				String presentrowid = extras.getString("ROWID");
				String presentnumber = extras.getString("SELECTNUMBER");
				changeclicked(presentrowid, presentnumber);
			}
		}
		ImageButton btnPicker = (ImageButton) findViewById(R.id.btnPicker);
		btnPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CallAndSMSPopUp.this);
				builder.setTitle(getString(R.string.select_from) + " :");
				String strList[] = { getResources().getString(R.string.contacts),
						getResources().getString(R.string.call_logs) };
				builder.setItems(strList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Index 0 is contacts and 1 the call-log picker; both results come back
						// through onActivityResult under their request codes.
						switch (which) {
						case 0:
							pickContactFromContacts();
							break;

						case 1:
							Intent intent = new Intent(CallAndSMSPopUp.this, LogPicker.class);
							startActivityForResult(intent, RC_LOG_PICKER);
							break;
						default:
							break;
						}
					}
				});

				builder.show();
			}
		});
	}

	public void pickContactFromContacts() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// The phone content type makes the picker return a phone-number row, whose NUMBER column
		// onActivityResult reads.
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, RC_CONTACT_PICKER);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the field unchanged; a successful one clears it first.
		if (resultCode == RESULT_OK) {
			etAddNum.setText("");

			switch (requestCode) {
			case RC_CONTACT_PICKER:
				Uri uriContact = data.getData();
				Cursor cursor = managedQuery(uriContact, null, null, null, null);

				// Only the first row of the returned contact is used.
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
						String phnNum = cursor.getString(index).trim();
						// Strips everything but '+', letters and digits, e.g. "+1 (555) 010-2000"
						// becomes "+15550102000"; letters survive here but are rejected by the OK
						// checks.
						String phnNumReplace = phnNum.replaceAll("[^+a-zA-Z0-9]+", "");
						etAddNum.setText(phnNumReplace);
					}
				}
				break;

			case RC_LOG_PICKER:
				// The call-log picker returns the chosen number in the "number" extra, cleaned the
				// same way as a contact number.
				String number = data.getStringExtra("number");
				String phnNumReplace = number.replaceAll("[^+a-zA-Z0-9]+", "");
				etAddNum.setText(phnNumReplace);
				break;
			}
		}
	}
}
