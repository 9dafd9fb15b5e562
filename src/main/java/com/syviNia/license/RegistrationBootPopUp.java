/*
 * Shows a registration prompt as a full-width popup with no title bar. It is built from the shared
 * comon_pupup layout, with the registration body inflated into its middle section. Only the OK
 * button stays visible; tapping it opens the License activity as a launcher-style main entry and
 * closes this popup.
 */
package com.syviNia.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

public class RegistrationBootPopUp extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout ll = (LinearLayout)findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.registration_popup_boot, ll);
		((Button)findViewById(R.id.btnCancelCommon)).setVisibility(View.GONE);
		((Button)findViewById(R.id.btnCloseCommon)).setVisibility(View.GONE);
		((Button)findViewById(R.id.btnOkCommon)).setOnClickListener(saveClickListener);
		((TextView)findViewById(R.id.commonTitleId)).setText(R.string.register);
	}
	
	/**
	 * Builds the intent with ACTION_MAIN and CATEGORY_LAUNCHER, then calls finish so this popup
	 * leaves the back stack once License starts.
	 */
	OnClickListener saveClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
            Intent mainActivityIntent = new Intent(RegistrationBootPopUp.this, License.class);
            mainActivityIntent.setAction(Intent.ACTION_MAIN);
            mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(mainActivityIntent);
            finish();
		}
	};
}
