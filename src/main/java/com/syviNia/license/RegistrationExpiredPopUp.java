/*
 * Shows why the app is not registered, chosen from the key stored under the preference "ktlk". The
 * key is decoded with EnDecode. A decode status of 0 picks the trial-expired message for licence
 * type 1 or the licence-expired message for type 2. A missing key or a nonzero status falls back
 * to the please-register message. The chosen text goes into the common popup layout, where only
 * the OK button stays visible, and that button just closes the popup.
 */
package com.syviNia.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

public class RegistrationExpiredPopUp extends Activity {
	
	public static final String REGISTRATION_EXPIRED_STRING = "registration_expired_string";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				String regExpiredString = null;
				SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(RegistrationExpiredPopUp.this);
				String registrationKeyFromPref= prefs.getString("ktlk", null);
				if(registrationKeyFromPref!=null)
				{
					EnDecode endecode = new EnDecode();
					// Trimming drops whitespace around the stored key before decoding; getResult
					// is read only after a status of 0.
					int status=endecode.tDecode(registrationKeyFromPref.trim().toCharArray());

						if(status==0)
						{
							KeyData keyData = endecode.getResult();
							// A licence type other than 1 or 2 leaves regExpiredString null, so
							// the message view is given null text.
							if(keyData.getTypeOfLic()==1)
							{
								regExpiredString = getResources().getString(R.string.trial_period_expired);
							}
							else if(keyData.getTypeOfLic()==2)
							{
								regExpiredString = getResources().getString(R.string.license_has_expired);
							}
							
						}
						else
							regExpiredString= getResources().getString(R.string.please_register);
				}
				else
				{
					regExpiredString= getResources().getString(R.string.please_register);
				}
				
				// The message is chosen before any view exists, and requestWindowFeature still
				// comes before setContentView, as the window requires.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.comon_pupup);
				getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				LinearLayout ll = (LinearLayout) findViewById(R.id.middelCommonLayout);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.registration_expired_pop_up, ll);
				((TextView) findViewById(R.id.tvMessage)).setText(regExpiredString);
				((Button) findViewById(R.id.btnCancelCommon)).setVisibility(View.GONE);
				((Button) findViewById(R.id.btnCloseCommon)).setVisibility(View.GONE);
				((Button) findViewById(R.id.btnOkCommon)).setOnClickListener(this.okListener);
				((TextView) findViewById(R.id.commonTitleId)).setText(getResources().getString(R.string.please_register));
				((ImageView) findViewById(R.id.titleImageView)).setImageDrawable(getResources().getDrawable(R.drawable.escan_dialog_logo));
	}
	
	
	public View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

}
