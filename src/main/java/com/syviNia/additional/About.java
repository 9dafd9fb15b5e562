package com.syviNia.additional;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EnDecode;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

import java.util.Calendar;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android throws if this call
		// comes after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int height = metrics.heightPixels;
		// The window takes the full width but wraps its height, so the popup grows with its text.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayoutMiddel = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
		// Passing the middle layout as root attaches the about content inside the common frame.
		View view = inflater.inflate(R.layout.about_pop_up,linearLayoutMiddel);
		Button btnCancelCommon = (Button) findViewById(R.id.btnCancelCommon);
		// Cancel is hidden, which leaves OK as the only action button.
		btnCancelCommon.setVisibility(View.GONE);
		
		TextView tvDevelopers = (TextView) findViewById(R.id.tv_about_developers);
		tvDevelopers.setText(getString(R.string.developed_by_microworld)+ "\n" + getString(R.string.http_www_escanav_com)+ "\n" +getString(R.string.sales_escanav_com));
		
		TextView tvHelp = (TextView) findViewById(R.id.tv_about_help);
		tvHelp.setText(getString(R.string.for_mail_support)+ " " + getString(R.string.gsupport_escanav_com)+ "\n" + getString(R.string.for_online_knowledge)+ "\n" + getString(R.string.http_www_escanav_com_wiki)+ "\n"+ getString(R.string.forums)+ " : \n" + getString(R.string.http_forums_escanav_com));
		// For this product both texts set above are overwritten with fixed reseller contact and
		// help text.
		if (CustomizableClass.PRODUCT == CustomizableClass.Products.ANTIVIRUSPRO)
		{
			tvDevelopers.setText(getString(R.string.developed_by_microworld) + "\nhttp://www.reseller.example/\ninfo@reseller.example");
			
			tvHelp.setText(getString(R.string.for_mail_support) + " support@reseller.example\n"+
                    						getString(R.string.for_online_knowledge) + "\nhttp://www.vendor.example/wiki\n");
		}
		
		TextView tvWarning = (TextView) findViewById(R.id.tv_about_warning);
		tvWarning.setText(getString(R.string.warning) + " : " + getString(R.string.this_program_is_protected_by_copyright)+ "\n" + getString(R.string.copyright_microworld_tech));

		TextView tvVersion = (TextView) findViewById(R.id.tv_about_version);
		tvVersion.setText(getString(R.string.version) + " : "+ getString(R.string.version_number));

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(About.this);
		
		// The "csfs" value is decoded, trimmed and parsed as a millisecond timestamp; Long.valueOf
		// throws NumberFormatException if the decoded text is not a whole number. This timestamp
		// is shown below as the expiry date.
		String tempString = sharedPreferences.getString("csfs", null);
		tempString = EscanEncoder.androidDecode(tempString);
		tempString =tempString.trim();
		long currensSystemTimeForSign = Long.valueOf(tempString);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currensSystemTimeForSign);
		
		// The "itfs" value is decoded the same way and gives the install time in milliseconds.
		tempString = sharedPreferences.getString("itfs", null);
		tempString = EscanEncoder.androidDecode(tempString);
		tempString = tempString.trim();
		long installationTimeLong = Long.valueOf(tempString);
		Calendar installDay = Calendar.getInstance();
		installDay.setTimeInMillis(installationTimeLong);
		int ID_install_Month = installDay.get(Calendar.MONTH);
		int ID_install_day = installDay.get(Calendar.DAY_OF_MONTH);
		int ID_install_year = installDay.get(Calendar.YEAR);

		installDay.setTimeInMillis(currensSystemTimeForSign);
		int ID_exp_Month = installDay.get(Calendar.MONTH);
		int ID_exp_day = installDay.get(Calendar.DAY_OF_MONTH);
		int ID_exp_year = installDay.get(Calendar.YEAR);

		TextView tvLicense = (TextView) findViewById(R.id.tv_about_License);
		String temp = sharedPreferences.getString("ktlk", null);
		EnDecode endec = new EnDecode();
		int errorCode = 0;
		// The stored "ktlk" key is trimmed and passed to tDecode as characters. An error code of 0
		// means it decoded, and only then is getResult consulted.
		char[] licenseKey = temp.trim().toCharArray();
		errorCode = endec.tDecode(licenseKey);

		if (errorCode == 0) {
			// A decoded month count of 60 shows the expiry as the literal "Unlimited" instead of a
			// date.
			if (endec.getResult().getNoOfMonth() ==60) {
				// VNM shows the install date as dd/MM/yyyy, while other products spell out the
				// month name. The expiry date, when shown, always uses the spelled-out form.
				if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM)
				{
					tvLicense.setText(getString(R.string.install_date_)+ " " + DateFormat.format("dd/MM/yyyy", installationTimeLong)
										+"\n"+ getString(R.string.expiry_date)+ " " + "Unlimited");
				}
				else
				{
				tvLicense.setText(getString(R.string.install_date_)+ " " + DateFormat.format("dd, MMMM yyyy", installationTimeLong)
									+"\n"+ getString(R.string.expiry_date)+ " " + "Unlimited");
				}
			} else {
				// Other month counts show the decoded "csfs" timestamp as the expiry date.
				if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM)
				{
					tvLicense.setText(getString(R.string.install_date_)+ " " + DateFormat.format("dd/MM/yyyy", installationTimeLong)
										+ "\n" + getString(R.string.expiry_date)+ " " + DateFormat.format("dd, MMMM yyyy", currensSystemTimeForSign));
				}
				else
				{
				tvLicense.setText(getString(R.string.install_date_)+ " " + DateFormat.format("dd, MMMM yyyy", installationTimeLong)
									+ "\n" + getString(R.string.expiry_date)+ " " + DateFormat.format("dd, MMMM yyyy", currensSystemTimeForSign));
				}
			}
		} else {
			// When decoding fails, the screen still shows both stored timestamps, in the same
			// layout as the non-60 case.
			if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM) {
				tvLicense.setText(getString(R.string.install_date_)
						+ " "
						+ DateFormat.format("dd/MM/yyyy",
								installationTimeLong) + "\n"
						+ getString(R.string.expiry_date) + " "
						+ DateFormat.format("dd, MMMM yyyy",
								currensSystemTimeForSign));
			}else 
			{
				tvLicense.setText(getString(R.string.install_date_)
						+ " "
						+ DateFormat.format("dd, MMMM yyyy",
								installationTimeLong) + "\n"
						+ getString(R.string.expiry_date) + " "
						+ DateFormat.format("dd, MMMM yyyy",
								currensSystemTimeForSign));
			}
		}

		Button btnOk = (Button) findViewById(R.id.btnOkCommon);
		// OK simply closes the activity; nothing is saved.
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnClose = (Button)findViewById(R.id.btnCloseCommon);
		// The close button is hidden as well, leaving OK alone.
		btnClose.setVisibility(View.GONE);
		
		ImageView titleImageViewCommon = (ImageView) findViewById(R.id.titleImageView);
		titleImageViewCommon.setImageResource(R.drawable.escan_logo_shadow);
		
		
		// set title of selected application
		TextView agentTextView = (TextView) findViewById(R.id.commonTitleId);
		
			// The title is set from a string resource.
			agentTextView.setText(R.string.about_us);
		
		TelephonyManager tManager;
		// getDeviceId needs phone-state permission. Without it a SecurityException is logged to
		// the general default log, and the id stays null until checkIfUnknown runs.
		tManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE); // used to read the device id
		String deviceidstring = null;
		try
		{
		deviceidstring= tManager.getDeviceId();
		}
		catch(SecurityException se)
		{
		String errorMessage="Security Exception "+se.getMessage();
		WriteLogToFile.write_general_default_log(errorMessage , About.this, 1);
		}
		// The device id is upper-cased after normalization, while the Android ID below keeps its
		// case.
		deviceidstring = commonGlobalVariables.checkIfUnknown(deviceidstring).toUpperCase() ;
		String androidIDString = null;
		try {
			// Any failure reading the Android ID is printed, and the value stays null until
			// checkIfUnknown runs.
			androidIDString = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		androidIDString = commonGlobalVariables.checkIfUnknown(androidIDString);
		TextView deviceId_textView= (TextView) findViewById(R.id.tv_about_imeiid);
		TextView androidId_textView= (TextView) findViewById(R.id.tv_about_androidid);
		
		deviceId_textView.setText(getString(R.string.imei) +" : " +  deviceidstring);
		androidId_textView.setText(getString(R.string.android_id)+ " : " +androidIDString);

	}
	

}
