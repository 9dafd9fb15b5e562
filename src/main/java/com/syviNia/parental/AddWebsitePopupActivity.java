package com.syviNia.parental;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class AddWebsitePopupActivity extends Activity {
	
	public static String KEY_TYPE = "type";
	public static String KEY_ROW_ID = "row_id";
	
	public static int TYPE_GENERAL = 0;
	public static int TYPE_CHANGE = 1; // type defined for the websites that are exist in the allowed website list
	
	EditText edtWebsiteName;
	Button btnSave;
	
	private int type;
	private long rowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("AddWebsitePopupActivity - create", AddWebsitePopupActivity.this);
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.add_website_dialog, layout);
		
		Button cancle = (Button) findViewById(R.id.btnCancelCommon);
		cancle.setOnClickListener(cancleClickListener);
		
		TextView tvAddWebsiteName = (TextView) findViewById(R.id.tvAddWebsiteName);
		tvAddWebsiteName.setText(getString(R.string.add_url_of_a_specific_website) + "\n" + getString(R.string.note) + " : " + getString(R.string.the_excluded_website_will_not_be_filtered_) + "\n" + getString(R.string.example) + " : " + getString(R.string.www_google_com));
		
		Button close = (Button) findViewById(R.id.btnCloseCommon);
		close.setVisibility(View.GONE);
		
		TextView title = (TextView) findViewById(R.id.commonTitleId);
		title.setText(R.string.add_exclusion);
		
		btnSave = (Button) findViewById(R.id.btnOkCommon);
		btnSave.setText(getString(R.string.save));
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(saveClickListener);
		
		edtWebsiteName = (EditText) findViewById(R.id.edtAddWebsiteName);
		edtWebsiteName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				WriteLogToFile.write_general_log("AddWebsitePopupActivity - afterTextChanged", AddWebsitePopupActivity.this);
				String dowmbTxt = editable.toString().trim();
				if (dowmbTxt.length() == 0) {
					btnSave.setEnabled(false);
				} else {
					btnSave.setEnabled(true);
				}
			}
		});
		
		Bundle extras = getIntent().getExtras();
		// Throws if the intent has no extras. Without KEY_TYPE, type stays TYPE_GENERAL.
		if (extras.containsKey(KEY_TYPE)) {
			type = extras.getInt(KEY_TYPE);
			
			if (type == TYPE_CHANGE) {
				rowId = extras.getLong(KEY_ROW_ID);
				
				Database dbScan = new Database(this);
				dbScan.open();
				
				Cursor clsCursor = dbScan.getWebsite(rowId);
				// Assumes the row exists; an empty cursor makes getString throw. The cursor and
				// database are closed once the name is read.
				clsCursor.moveToFirst();
				int nWebsite = clsCursor.getColumnIndex("websiteName");
				edtWebsiteName.setText(clsCursor.getString(nWebsite));
				clsCursor.close();
				dbScan.close();
			}
		}
	}
	
	// on click listener of canceled button
	public View.OnClickListener cancleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * on click listener of Save button. Strips a leading "www.", "http://" or "https://" prefix to make the entry uniform.
	 */
	public View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			WriteLogToFile.write_general_log("AddWebsitePopupActivity - save", AddWebsitePopupActivity.this);
			
			Database dbScan = new Database(AddWebsitePopupActivity.this);
			dbScan.open();
			
			String dowmbTxt = edtWebsiteName.getText().toString().trim();
			if (dowmbTxt.startsWith("www.")) {
				dowmbTxt = dowmbTxt.replaceFirst("www.", "");
			} else if (dowmbTxt.startsWith("http://www.")) {
				dowmbTxt = dowmbTxt.replaceFirst("http://www.", "");
			} else if (dowmbTxt.startsWith("http://")) {
				dowmbTxt = dowmbTxt.replaceFirst("http://", "");
			} else if (dowmbTxt.startsWith("https://www.")) {
				dowmbTxt = dowmbTxt.replaceFirst("https://www.", "");
			} else if (dowmbTxt.startsWith("https://")) {
				dowmbTxt = dowmbTxt.replaceFirst("https://", "");
			}


			// Names containing spaces are rejected.
			if (dowmbTxt != null && dowmbTxt.contains(" ")){
				Toast.makeText(AddWebsitePopupActivity.this, R.string.failed_space_not_allowed_in_website,1).show();
				dbScan.close();
				return;
			}
			
			if (type == TYPE_GENERAL) {
				// For the allowed list, the check is the mirror of the block popup: a blocked name
				// is refused and closes the popup, while a duplicate allowed name keeps it open.
				if (dbScan.checkBlockWebsite(dowmbTxt)) {
					// show msg website is already exist in block list.
					// so website can not be added to allowed website list.
					Toast.makeText(AddWebsitePopupActivity.this, R.string.failed_website_exist_in_block_list,1).show();
					dbScan.close();
					finish();
				} else if (dbScan.checkWebsite(dowmbTxt)) {
					// show msg website is already exist in the allowed website list
					Toast.makeText(AddWebsitePopupActivity.this, R.string.entry_already_exist,1).show();
					dbScan.close();
				} else {
					// A result of 3 from addWebsite hides the success toast, but the popup still
					// closes.
					if (dbScan.addWebsite(dowmbTxt) != 3){
						Toast.makeText(AddWebsitePopupActivity.this, R.string.website_name_added_to_the_list,1).show();
					}
					dbScan.close();
					finish();
				}
			} else if (type == TYPE_CHANGE) {
				// Re-saving an unchanged name also matches here and is refused as a duplicate.
				if (dbScan.checkWebsite(dowmbTxt)) {
					// show msg this website is already exist into allowed website list.
					// so can' update name of the website
					Toast.makeText(AddWebsitePopupActivity.this, R.string.entry_already_exist,1).show();
					dbScan.close();
				} else {
					if(dbScan.checkBlockWebsite(dowmbTxt)) {
						// show msg website is already exist in block list.
						// so user can not edit name of the website.
						Toast.makeText(AddWebsitePopupActivity.this, R.string.failed_website_exist_in_block_list,1).show();
					}else {
						// The success toast appears only when at least one row changes. The popup
						// closes regardless.
						if (dbScan.updateWebsite(rowId, dowmbTxt) > 0) {
							Toast.makeText(AddWebsitePopupActivity.this, R.string.changes_saved_successfully,1).show();
						}
					}
					dbScan.close();
					finish();
				}
			}
		}
	};
	
}
