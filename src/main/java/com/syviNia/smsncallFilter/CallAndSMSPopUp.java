package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

/**
 * Popup for adding or editing one call/SMS filter entry; the caller passes the filter type, list
 * type and optional existing values as extras and gets the outcome as the result code.
 */
public class CallAndSMSPopUp extends Activity {

	private static final String TAG = "CallAndSMSPopUp";
	/**
	 * Request codes for the three pickers; onActivityResult routes on them, so each must stay
	 * distinct.
	 */
	private static final int RC_CONTACT_PICKER = 1001;
	private static final int RC_LOG_PICKER = 1002;
	private static final int RC_SMS_PICKER = 1003;
	public static final String KEY_TYPE_DIALOG = "dialog_type";
	public static final String KEY_IS_CHANGE_ITEM = "change_item";
	public static final String KEY_ROW_ID = "row_id";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_TEXT = "text";
	public static final String KEY_TYPE_LIST = "dialog_list";

	TextView tvCallnSMSTitle;
	EditText etAddNum;
	EditText etAssignText;
	private int checkList;

	private static final int CALL_PICKER_DIALOG = 0;
	private static final int BOTH_DIALOG_PICKER = 1;
	Dialog dialog;
	SharedPreferences pref;
	Bundle bundle;
	private Database database;

	private int dialogType;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Any picker result replaces the typed number, and the number is reduced to '+', letters
		// and digits, so "+1 (555) 010-2" becomes "+15550102".
		if (resultCode == RESULT_OK) {
			etAddNum.setText("");
			switch (requestCode) {

			case RC_CONTACT_PICKER:
				Uri result = data.getData();
				@SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(result, null, null, null, null);
				// The picked contact URI can yield no row; the field is then left empty.
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					String noBlocked = cursor.getString(cursor
							.getColumnIndexOrThrow(Phone.NUMBER)).trim();
					etAddNum.setText(noBlocked.replaceAll("[^+a-zA-Z0-9]+", ""));
				}
				break;

			case RC_LOG_PICKER:
				String logNo = data.getStringExtra("number");
				etAddNum.setText(logNo.replaceAll("[^+a-zA-Z0-9]+", ""));

				break;

			case RC_SMS_PICKER:
				String smsNo = data.getStringExtra("number");
				etAddNum.setText(smsNo.replaceAll("[^+a-zA-Z0-9]+", ""));
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		WriteLogToFile.write_general_log(TAG + "- create", this);
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();
		// Without a dialog_type the activity returns before any layout is set, so it shows nothing
		// and never sets a result.
		if (bundle != null && bundle.containsKey(KEY_TYPE_DIALOG)) {
			dialogType = bundle.getInt(KEY_TYPE_DIALOG);
		} else {
			return;
		}

		// Must run before setContentView, since window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.comon_pupup);

		// Widens the dialog-style window to the full screen width; the height follows the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		String phoneNum = "";
		ImageButton pickerImg;
		String forbText = "";

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout mainLay = (LinearLayout) findViewById(R.id.middelCommonLayout);

		// dialog_type tells whether the entry is for calls, SMS or both
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.smsncall_custom_dialog, mainLay);

		final Button btnCancel = (Button) findViewById(R.id.btnCancelCommon);
		btnCancel.setOnClickListener(cancleClickListener);

		Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
		btnClose.setVisibility(View.GONE);
		Button btnSave = (Button) findViewById(R.id.btnOkCommon);

		btnSave.setOnClickListener(saveClickListener);

		tvCallnSMSTitle = (TextView) findViewById(R.id.commonTitleId);
		TextView tvNum = (TextView) findViewById(R.id.blocked_phoneno_txt);

		if (bundle.containsKey(KEY_NUMBER)) {
			phoneNum = bundle.getString(KEY_NUMBER);
			if (phoneNum.trim().equals("$any$"))
				phoneNum = "";
		}
		if (bundle.containsKey(KEY_TEXT)) {
			forbText = bundle.getString(KEY_TEXT);
		}

		// checkList 1 selects the block list; any other value is treated as the allow list here,
		// though saving only inserts for 0 or 1.
		if (bundle.containsKey(KEY_TYPE_LIST)) {
			checkList = bundle.getInt(KEY_TYPE_LIST);
		}

		etAddNum = (EditText) findViewById(R.id.blocked_phoneno_edt);
		etAddNum.setText(phoneNum);
		etAssignText = (EditText) findViewById(R.id.assign_txt_edt);
		etAssignText.setText(forbText);

		pickerImg = (ImageButton) findViewById(R.id.btnPicker);

		// Type 1 picks from contacts only, type 0 also shows the forbidden-text row and picks from
		// SMS, and type 2 offers contacts, call log or SMS.
		switch (dialogType) {

		case 1: // call
			if (checkList == 1) {
				tvCallnSMSTitle.setText(R.string.block_incoming_call_title_tag);
				tvNum.setText(getString(R.string.blocked_phoneno_tag) + " : ");
			} else {
				tvCallnSMSTitle
						.setText(R.string.allow_incoming_call_title_tag);
				tvNum.setText(getString(R.string.allowed_phoneno_tag) + " : ");
			}

			pickerImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pickContactFromContacts();
				}
			});
			break;

		case 0: // SMS
			LinearLayout llforbiddenTxtLay = (LinearLayout) findViewById(R.id.forbidden_text_layout);
			TextView forb_text = (TextView) findViewById(R.id.forbidden_txt);
			llforbiddenTxtLay.setVisibility(View.VISIBLE);

			if (checkList == 1) {
				tvCallnSMSTitle.setText(R.string.block_incoming_sms_title_tag);
				tvNum.setText(R.string.blocked_phoneno_tag);
				forb_text.setText(getString(R.string.forbidden_text_tag_block)
						+ " : ");
			} else {
				tvCallnSMSTitle.setText(R.string.allow_incoming_sms_title_tag);
				tvNum.setText(getString(R.string.allowed_phoneno_tag) + " : ");
				forb_text.setText(getString(R.string.forbidden_text_tag_allow)
						+ " : ");
			}

			etAssignText.setText(forbText);

			pickerImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CallAndSMSPopUp.this,
							SMSPicker.class);
					startActivityForResult(intent, RC_SMS_PICKER);
					WriteLogToFile
							.write_general_log(TAG + "- picker create", CallAndSMSPopUp.this);
				}
			});

			break;

		case 2: // call and SMS

			if (checkList == 1) {
				tvCallnSMSTitle
						.setText(R.string.block_incoming_callnsms_title_tag);
				tvNum.setText(R.string.blocked_phoneno_tag);
			} else {
				tvCallnSMSTitle
						.setText(R.string.allow_incoming_callnsms_title_tag);
				tvNum.setText(getString(R.string.allowed_phoneno_tag) + " : ");

			}

			pickerImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(BOTH_DIALOG_PICKER);
				}
			});
			break;
		}
		// The same button as btnSave; it starts disabled until a text watcher sees input in either
		// field.
		final Button btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnOk.setText(R.string.save);
		btnOk.setEnabled(false);

		// Enter in the number field saves only when the field is not blank.
		etAddNum.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				EditText t = (EditText) v;
				String chk = t.getText().toString().trim();

				if (keyCode == KeyEvent.KEYCODE_ENTER && !chk.equals("")) {
					btnOk.performClick();
					return true;
				} else
					return false;
			}
		});

		etAddNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				WriteLogToFile.write_general_log(TAG + "- addtxt", CallAndSMSPopUp.this);
				String txt = s.toString().trim();
				String assgnTxt = etAssignText.getText().toString().trim();
				// Enables Save when either the number or the forbidden text is non-blank, so a
				// text-only SMS rule can be saved.
				if (!(!txt.equals("") || !assgnTxt.equals(""))) {
					btnOk.setEnabled(false);
				} else {
					btnOk.setEnabled(true);

				}

			}
		});

		etAssignText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String txt = s.toString().trim();
				String assgnTxt = etAddNum.getText().toString().trim();
				if (!(!txt.equals("") || !assgnTxt.equals(""))) {
					btnOk.setEnabled(false);
				} else {
					btnOk.setEnabled(true);

				}

			}
		});

	}

	/**
	 * Dialogs built here are cached by the activity and reused for the same id on later showDialog
	 * calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		WriteLogToFile.write_general_log(TAG + "- dialog create", this);
		switch (id) {
		case CALL_PICKER_DIALOG:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(getString(R.string.select_from) + " :");
			builder1.setItems(
					getResources().getStringArray(R.array.listOptionsArray),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								pickContactFromContacts();
								break;
							case 1:
								Intent intent = new Intent(
										CallAndSMSPopUp.this, LogPicker.class);
								startActivityForResult(intent, RC_LOG_PICKER);
								break;
							default:

							}
						}
					});
			AlertDialog alert1 = builder1.create();
			dialog = alert1;
			break;

		case BOTH_DIALOG_PICKER:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getString(R.string.select_from) + " :");
			builder2.setItems(
					getResources().getStringArray(R.array.bothListOptionsArray),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							switch (which) {
							case 0:
								pickContactFromContacts();
								break;
							case 1:
								intent = new Intent(CallAndSMSPopUp.this,
										LogPicker.class);
								startActivityForResult(intent, RC_LOG_PICKER);
								break;
							case 2:
								intent = new Intent(CallAndSMSPopUp.this,
										SMSPicker.class);
								startActivityForResult(intent, RC_SMS_PICKER);
								break;
							default:
								break;
							}
						}
					});
			AlertDialog alert2 = builder2.create();
			dialog = alert2;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public void pickContactFromContacts() {
		WriteLogToFile.write_general_log(TAG + "- pickContact", this);
		// The type limits the picker to phone entries, so the returned URI has a Phone.NUMBER
		// column.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		intent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(intent, RC_CONTACT_PICKER);
	}

	public OnClickListener cancleClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			WriteLogToFile.write_general_log(TAG + "- cancelClick", CallAndSMSPopUp.this);
			finish();
		}
	};
	public OnClickListener saveClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			saveClick(v);
			WriteLogToFile.write_general_log(TAG + "- SaveClick", CallAndSMSPopUp.this);

		}
	};

	/**
	 * Saves the entry and finishes, passing the database return code as the result code and
	 * echoing the stored number and text.
	 */
	public void saveClick(View v) {
		WriteLogToFile.write_general_log(TAG + "- saveClick", this);
		String number = ((TextView) findViewById(R.id.blocked_phoneno_edt))
				.getText().toString().trim();
		// An empty number is stored as the "$any$" placeholder, so a rule can match on text alone.
		if (number.equals("")) {
			number = "$any$";
		}

		if (number.matches("")) {

		} else {
			// Strips every leading zero, so "00441234" is stored as "441234" and "000" becomes
			// empty.
			while (number.length() > 0 && number.charAt(0) == '0') {
				number = number.substring(1);
			}
		}
		String text = ((TextView) findViewById(R.id.assign_txt_edt)).getText()
				.toString().trim();
		// Stays 3 if no branch writes, for example an edit without a row id or a list type other
		// than 0 or 1.
		int returnCode = 3;
		database = new Database(this);
		database.open();
		// With change_item set, the existing row is rewritten with all four columns; otherwise a
		// new row is inserted for the list and filter type.
		if (bundle.containsKey(KEY_IS_CHANGE_ITEM)) {
			if (bundle.containsKey(KEY_ROW_ID)) {
				ContentValues cont = new ContentValues();
				cont.put("filter_type", dialogType);
				cont.put("_number", number);
				cont.put("forbidden_text", text);
				cont.put("list_type", checkList);
				long rowId = bundle.getLong(KEY_ROW_ID);
				returnCode = database.changeRow(rowId, cont);

			}
		} else {
			if (checkList == 1) {
				switch (dialogType) {
				case 0: // SMS
					returnCode = database
							.insertTypeSMS(number, 1, text);
					break;

				case 1: // call
					returnCode = database.insertTypeCAll(number,
							1);
					break;

				case 2: // call and SMS
					returnCode = database
							.insertTypeBoth(number, 1);
					break;
				}
			} else if (checkList == 0) {
				switch (dialogType) {
				case 0: // SMS
					returnCode = database
							.insertTypeSMS(number, 0, text);
					break;

				case 1: // call
					returnCode = database.insertTypeCAll(number,
							0);
					break;

				case 2: // call and SMS
					returnCode = database
							.insertTypeBoth(number, 0);
					break;
				}
			}
		}
		WriteLogToFile.write_general_log(TAG + "- DbClose", CallAndSMSPopUp.this);
		database.close();

		Intent intent = new Intent();

		// Reuses the incoming extras, so the caller also gets back dialog_type, dialog_list and
		// any row id.
		bundle.putString(KEY_NUMBER, number);
		bundle.putString(KEY_TEXT, text);
		intent.putExtras(bundle);
		setResult(returnCode, intent);
		finish();

	}

}
