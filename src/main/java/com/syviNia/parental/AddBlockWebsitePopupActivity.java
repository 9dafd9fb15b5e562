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

/**
 * Activity class of Add block website popup. This class checks whether the website already exists
 * in the allowed or blocked list and, if not, adds it to the block list or updates the edited entry.
 */
public class AddBlockWebsitePopupActivity extends Activity {
	
	public static String KEY_TYPE = "type";
	public static String KEY_ROW_ID = "row_id";
	
	public static int TYPE_GENERAL = 0;
	public static int TYPE_CHANGE = 1;
	
	EditText edtWebsiteName;
	Button btnSave;
	
	private int type;
	private long rowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("AddWebsitePopupActivity - create", AddBlockWebsitePopupActivity.this);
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
				WriteLogToFile.write_general_log("AddWebsitePopupActivity - afterTextChanged", AddBlockWebsitePopupActivity.this);
				String dowmbTxt = editable.toString().trim();
				if (dowmbTxt.length() == 0) {
					btnSave.setEnabled(false);
				} else {
					btnSave.setEnabled(true);
				}
			}
		});
		
		Bundle extras = getIntent().getExtras();
		// Throws if the intent has no extras. Without KEY_TYPE, type stays 0, which is
		// TYPE_GENERAL.
		if (extras.containsKey(KEY_TYPE)) {
			type = extras.getInt(KEY_TYPE);
			
			if (type == TYPE_CHANGE) {
				rowId = extras.getLong(KEY_ROW_ID);
				
				Database dbScan = new Database(this);
				dbScan.open();
				
				Cursor clsCursor = dbScan.getBlockWebsite(rowId);
				// The row is assumed to exist; an empty cursor makes getString throw. The cursor
				// and database are closed after reading.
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
	 * on click listener of Save button. Strips a leading "www.", "http://" or
	 * "https://" prefix to make the entry uniform.
	 */
	public View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			WriteLogToFile.write_general_log("AddWebsitePopupActivity - save", AddBlockWebsitePopupActivity.this);
			
			Database dbScan = new Database(AddBlockWebsitePopupActivity.this);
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


			// dowmbTxt cannot be null here. Entries with inner spaces are rejected, and the
			// database is closed on this return.
			if (dowmbTxt != null && dowmbTxt.contains(" ")){
				Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.failed_space_not_allowed_in_website,1).show();
				dbScan.close();
				return;
			}
			
			if (type == TYPE_GENERAL) {
				// For a block entry, a name already on the allowed list is refused and the popup
				// closes. A duplicate block entry keeps the popup open so it can be edited.
				if (dbScan.checkWebsite(dowmbTxt)) {
					// show msg website is already exist in allowed website list.
					// so user can not added into the block website list.
					Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.failed_website_exist_in_allow_list,1).show();
					dbScan.close();
					finish();
				} else if (dbScan.checkBlockWebsite(dowmbTxt)) {
					// show msg website is already exist in block website list
					Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.entry_already_exist,1).show();
					dbScan.close();
				} else {
					// A return of 3 from addBlockWebsite suppresses the success toast, but the
					// popup closes either way.
					if (dbScan.addBlockWebsite(dowmbTxt) != 3){
						Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.website_name_added_to_the_list,1).show();
					}
					dbScan.close();
					finish();
				}
			} else if (type == TYPE_CHANGE) {
				// Editing a block entry to a name already blocked, including its own unchanged
				// name, is refused and the popup stays open.
				if (dbScan.checkBlockWebsite(dowmbTxt)) {
					// show msg this website is already exist into the block list.
					// so can' update name of the website
					Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.entry_already_exist,1).show();
					dbScan.close();
				} else {
					if(dbScan.checkWebsite(dowmbTxt)) {
						// show msg website is already exist in allowed website list.
						// so user can not edit name of the website.
						Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.failed_website_exist_in_allowed_list,1).show();
					}else {
						// The success toast appears only if at least one row was updated. The
						// popup closes even when nothing changed.
						if (dbScan.updateBlockWebsite(rowId, dowmbTxt) > 0) {
							Toast.makeText(AddBlockWebsitePopupActivity.this, R.string.changes_saved_successfully,1).show();
						}
					}
					dbScan.close();
					finish();
				}
			}
		}
	};
	
}
