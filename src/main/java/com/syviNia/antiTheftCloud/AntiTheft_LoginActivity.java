/*
 * Signs the device in to an anti-theft account and hands off to the Block screen once the server
 * accepts it. onCreate goes straight to Block when the stored registered_on_server flag is set.
 * Otherwise the Login button runs doLogin, which checks the three fields and the network and then
 * starts antiTheftLoginRunnable on a worker thread. That thread gathers the registration id, ktlk,
 * device id and MAC address, posts a brace-delimited request, and parses the numeric status from
 * the reply. It passes the status to antiTheftLoginHandler on the main thread, then sends a second
 * request that reports the stored block state.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.antivirus.InternetConnectionPopUp;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.license.License;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AntiTheft_LoginActivity extends Activity {

	/**
	 * Both the login request and the block-state report are posted to this endpoint; only the
	 * action parameter differs.
	 */
	public static final String ANTI_THEFT_LOGIN_URL = "http://db.antitheft-portal.example/mwscnew/chkatservices1.asp";
	
	//Anti theft login status
	private static final int BEGIN = 1001;
	/**
	 * SUCCESS is 1 so that a server status of 1 can be passed to the handler unchanged; BEGIN is
	 * 1001 to stay clear of the statuses 1 and 0 to -6 handled below.
	 */
	protected static final int SUCCESS = 1;
	
	//Log.message
	private static final String TAG = "ANtiTheft_LoginActivity";
	
	//Dialog box to be displayed
	private static final int DIALOG_LOGIN = 1;
	/**
	 * Only DIALOG_LOGIN is shown by the code here; onCreateDialog can still build the other ids if
	 * they are requested.
	 */
	private static final int DIALOG_LOGIN_ERROR = 2;
	private static final int DIALOG_LOGIN_SUCCESS = 3;	
	private static final int DIALOG_NO_REGISTRATION = 4;
	/**
	 * Sent as the last request field to tell the server whether the device has telephony hardware.
	 */
	protected static final String NO = "NO";
	protected static final String YES = "YES";
	
	//EditText controls of the form
	private EditText aliasName;
	EditText login,
			 password;
	TextView tvError;	
	
	private String packageName;
	public SharedPreferences pref;
	private String recoveryKey;
	
	//Handler to take action after server communication
	final Handler antiTheftLoginHandler = new Handler()
	{
		// Runs on the thread that created the activity, so results from the worker thread reach
		// the views through here. msg.what is either BEGIN or the server status, and each status
		// case first dismisses the progress dialog that BEGIN opened.
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case BEGIN:
					showDialog(DIALOG_LOGIN);
					break;
				// Persisting registered_on_server makes later launches skip the form in onCreate;
				// commit writes synchronously before Block is started and this screen is finished.
				case SUCCESS:
					dismissDialog(DIALOG_LOGIN);
					
					SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(AntiTheft_LoginActivity.this).edit();
					prefEditor.putBoolean("registered_on_server",true);
					prefEditor.commit();
					
					Intent blockIntent = new Intent(AntiTheft_LoginActivity.this, Block.class);
					startActivity(blockIntent);
					
					commonGlobalVariables.setAlarm(AntiTheft_LoginActivity.this);
					AntiTheft_LoginActivity.this.finish();
					break;
				// Status 0 also covers a reply whose first field is not a number, because parsing
				// falls back to 0.
				case 0:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(getString(R.string.authentication_fails));
					break;
				case -2:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(getString(R.string.account_suspended));
					break;
				case -3:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(getString(R.string.registration_not_completed));
					break;
				case -4:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(getString(R.string.this_device_is_managed_by_another_anti_theft_account));
					break;
				case -5:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(getString(R.string.device_registration_id_does_not_match_with_the_one_in_the_server));
					break;
				case -6:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(getString(R.string.server_error_please_try_again_later_));
					break;
				// -6 is also produced locally: for a failed request, an empty reply or a reply
				// without a brace.
				case -1:
					dismissDialog(DIALOG_LOGIN);
					tvError.setVisibility(View.VISIBLE);
					tvError.setText("Service not available");
					break;					
			}
		}
	};

	/**
	 * Created with the activity and shared by the worker thread for both requests.
	 */
	EscanServerCommunication esc = new EscanServerCommunication(this);
	private boolean registrationDone = false;
	
	/** Check network availability*/
	public boolean checkNetwork()
	{
		ConnectivityManager conManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conManager.getActiveNetworkInfo();
		if(net != null)
		{
			return net.isConnected();
		}
		else
		{
			return false;
		}
	}
	
	/** Called after Create account button is clicked*/
	public void createAccountClick(View view)
	{
		WriteLogToFile.write_registration_log("Create Account", AntiTheft_LoginActivity.this);
		Intent createAcct = new Intent(Intent.ACTION_VIEW);
		try
		{
			createAcct.setData(Uri.parse("http://db.antitheft-portal.example/mwscnew/customerlogin.asp?deviceid=XXXXXXX&key=YYYYYYY"));
			startActivity(createAcct);
		}
		catch(ActivityNotFoundException e)
		{
			Toast.makeText(getApplicationContext(), R.string.browser_not_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Validates on the main thread before any network work; the worker thread reads the same
	 * fields again rather than receiving these values.
	 */
	private void doLogin() {
		String loginString = login.getText().toString().trim();
		String passwordString = password.getText().toString().trim();
		String aliasString = aliasName.getText().toString().trim();
		
		// All three trimmed fields must be non-empty; for example, an alias made only of spaces
		// fails here and shows the fill-all-fields message.
		if ((loginString != null && loginString.length() != 0) && (passwordString != null && passwordString.length() != 0) && (aliasString != null && aliasString.length() != 0)) {
			if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
				Thread antiTheftThread = new Thread(antiTheftLoginRunnable);
				antiTheftThread.start();
			} else {

				// Without an active network the login is not attempted, and a separate connection
				// prompt activity is opened instead.
				Intent widgetAction = new Intent(AntiTheft_LoginActivity.this, InternetConnectionPopUp.class);
				widgetAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(widgetAction);
			}

		} else {
			tvError.setText(R.string.please_enter_all_the_fields);
			tvError.setVisibility(View.VISIBLE);
		}
	}
	
	/** Called after Login button is clicked*/
	public void loginClick(View view) {
		doLogin();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anti_theft_login);

        SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isRegistered = prefrences.getBoolean("registered_on_server",false);
        // finish does not stop the rest of onCreate, so the views below are still bound before the
        // activity closes.
        if(isRegistered)
        {
        	Intent intent = new Intent(this, Block.class);
        	startActivity(intent);
        	finish();
        }
        
        login = (EditText)findViewById(R.id.etEmailAddress);
        password = (EditText)findViewById(R.id.etPassword);
        aliasName = (EditText)findViewById(R.id.etAlias);
        tvError = (TextView)findViewById(R.id.tvError);
	}
	
	/**
	 * Called by showDialog the first time an id is requested; the returned dialog is cached and
	 * reused, so dismissDialog in the handler closes this same instance. An unknown id returns
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.anti_theft_login);
		switch (id)
		{
		// Not cancelable, so the user cannot leave the progress state while the request runs; only
		// the handler closes it.
		case DIALOG_LOGIN:
			dialog = ProgressDialog.show(this, getString(R.string.anti_theft_login),
					getString(R.string.verifying_username_and_password));
			dialog.setCancelable(false);
			break;
		case DIALOG_LOGIN_ERROR:
		case DIALOG_LOGIN_SUCCESS:
			builder.setCancelable(false);
			if (DIALOG_LOGIN_ERROR == id)
			{
				builder.setMessage(R.string.login_error_please_check_username_and_password);
			}
			else
			{
				builder.setMessage(R.string.login_successfull);
			}
			builder.setPositiveButton(R.string.ok, null);
			dialog = builder.create();
			break;
		// Its OK button opens the License screen with showPage set to true.
		case DIALOG_NO_REGISTRATION:
			builder.setMessage(R.string.email_id_not_found_please_register_application_for_password_recovery_);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					WriteLogToFile.write_general_log("Password recovery click - no email id found", AntiTheft_LoginActivity.this);

					Intent registerPageIntent = new Intent(AntiTheft_LoginActivity.this, License.class);
					registerPageIntent.putExtra("showPage", true);
					startActivity(registerPageIntent);
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * Runs off the main thread because it makes blocking network calls; every UI change goes back
	 * through antiTheftLoginHandler messages.
	 */
	private final Runnable antiTheftLoginRunnable = new Runnable()
	{
		public void run()
		{
			// Sent first so the progress dialog is up before any slow work starts.
			antiTheftLoginHandler.sendEmptyMessage(BEGIN);
			String loginString = null;
			String passwordString = null;
			String responseString = null;
			String aliasString = null;
			String registration_id = "-1";
			String ktlk = "-1";
			String device_id = "-1";
			int statusVar = 0;
			int test_tvariable = 0;
			int nextRequestToServer = 0;
			
			SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(AntiTheft_LoginActivity.this);
			boolean is_blocked = prefrences.getBoolean("block_state",false);
			
			loginString = login.getText().toString().trim();
			passwordString = password.getText().toString().trim();
			aliasString = aliasName.getText().toString().trim();
			
			SharedPreferences.Editor preferenceEditor = prefrences.edit();
			// Missing registration_id or ktlk values are sent as UNKNOWN rather than left out, so
			// the field count stays fixed.
			registration_id = prefrences.getString("registration_id","UNKNOWN");
			
			ktlk = prefrences.getString("ktlk","UNKNOWN");
			
			TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw SecurityException when the phone-state permission is not
			// granted; the Android ID is used in that case.
			try
			{

				device_id = mTelephonyManager.getDeviceId();

			} catch (SecurityException e)
			{
				device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				WriteLogToFile.write_general_log("Secutiry Exception "+e.getMessage(), AntiTheft_LoginActivity.this);
			}
			
			// The fallback order is telephony id, then Android ID, then the literal UNKNOWN, so
			// device_id is not null by the time toUpperCase runs.
			if(device_id == null || device_id.length() ==0)
			{
				device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			if(device_id == null || device_id.length() ==0)
			{
				device_id = "UNKNOWN";
			}
			
			device_id = device_id.toUpperCase();
			String mac_Address = "";
			WifiManager manager = null;
			WifiInfo wifiInfo = null;
			manager = (WifiManager) (getApplicationContext().
					getSystemService(Context.WIFI_SERVICE));
			wifiInfo = manager.getConnectionInfo();

			/* code for android 6 */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// From Android 6, WifiInfo no longer reports the hardware MAC, so a helper
				// supplies the address instead.
				mac_Address = commonGlobalVariables.getMacAddrForMashMallow();
			}
			else
			{
				mac_Address = wifiInfo.getMacAddress().toUpperCase();
			}
			/* end code for android 6 */
			
			if(mac_Address == "UNKNOWN" || mac_Address.length() <= 0)
			{
				if(mac_Address == "UNKNOWN" && mac_Address.length() < 0){
					
				}else{
					mac_Address = commonGlobalVariables.mac_Address(AntiTheft_LoginActivity.this);
				}
				
			}
			else
			{
				// A MAC that differs from the stored one, compared ignoring case, replaces it, so
				// the preference holds the latest address found.
				String from_preference = prefrences.getString("mac_address","UNKNOWN");
				if(!mac_Address.equalsIgnoreCase(from_preference) && (mac_Address != "UNKNOWN" && mac_Address.length() > 0) )
				{
					preferenceEditor.putString("mac_address", mac_Address);
					preferenceEditor.commit();
				}
			}

			String isPhoneAvailable = "";
				
			// The login request is one string of brace-separated fields: a leading 1, registration
			// id, ktlk, device id, login, password, 1, 1, 0, test_tvariable and statusVar (both
			// still 0 here), and the alias. DATA_SEPARATER and the YES or NO from this check
			// follow the alias.
			if(AntiTheft_LoginActivity.this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
				isPhoneAvailable = YES;
			}
			else{
				isPhoneAvailable = NO;
			}
			
			/*
			 * 1{register{ktlk{deviceid{login{password{1{1{0{0{0{alias<separator>phone available
			 */
			
			String parameters = "1{"+registration_id+"{"+ktlk+"{"+device_id+"{"+loginString+"{"+passwordString+"{"+1+"{"+1+"{"+0+"{"+
					test_tvariable+"{"+ statusVar
			+"{"+aliasString+commonGlobalVariables.DATA_SEPARATER+isPhoneAvailable;
			
			EscanEncoder.androidEncode(parameters);
			// Keep the password out of the log file
			String loggedParameters = passwordString.length() != 0 ? parameters.replace(passwordString, "****") : parameters;
			WriteLogToFile.write_general_log("ANtiTheft_LoginActivitySending Parameters - "+loggedParameters, AntiTheft_LoginActivity.this);
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("action", parameters));

				// Blocking call on this worker thread; on EscanException responseString stays
				// null.
				responseString = esc.communicate(ANTI_THEFT_LOGIN_URL, nameValuePairs,	EscanServerCommunication.POST);
				WriteLogToFile.write_general_log("ANtiTheft_LoginActivityServer response - "+responseString, AntiTheft_LoginActivity.this);
			} catch (EscanException e) {
				antiTheftLoginHandler.sendEmptyMessage(-6);
			}
				
			if(responseString != null && responseString.trim().length() != 0)
			{
				responseString = responseString.trim();
				// A reply needs at least one brace to be parsed; plain text without one is treated
				// as a server error.
				if(responseString.contains("{"))
				{
					/*
					 * status{next_request_to_server{...
					 */
					String responseParts [] = null;
					try
					{
						responseParts = responseString.split("\\{");
					}
					catch (Exception e)
					{
						return;
					}
	
					// Field 0 is the status. For example, the reply 1{30{0 gives status 1
					// (SUCCESS), next request 30 and test value 0. Missing or non-numeric fields
					// default to 0.
					int statusResponse = 0;
					if(responseParts.length > 0)
					{
						String tempStr = responseParts[0];
						try
						{
							statusResponse = Integer.parseInt(tempStr);
						}catch(Exception e)
						{
							statusResponse = 0;
						}
					}

					
					if(responseParts.length > 1)
					{
						String tempStr = responseParts[1];
						try
						{
							nextRequestToServer = Integer.parseInt(tempStr);
						}catch(Exception e)
						{
							nextRequestToServer = 0 ;
						}
					
					}
					
					
					// Stored whatever the login status, so a reply with no second field overwrites
					// any earlier value with 0.
					preferenceEditor.putInt("next_request_to_server", nextRequestToServer);
					preferenceEditor.commit();
					
					if(responseParts.length > 2)
					{
						String tempStr = responseParts[2];
						try
						{
							test_tvariable = Integer.parseInt(tempStr);
						}catch(Exception e)
						{
							test_tvariable = 0;
						}
					}

					
					// The status goes to the UI before the block-state report is sent, so on
					// SUCCESS the screen may already be finishing while this thread continues.
					antiTheftLoginHandler.sendEmptyMessage(statusResponse);
					//Report the current block state to the server
					String parameters2 = "";
					// The report uses action code 4 with device id, MAC and ktlk, followed by 1
					// when block_state was true at the start of this run, or -1 otherwise. It is
					// sent for every parsed reply, whatever the login status.
					if(is_blocked)
					{
						parameters2 = "4{"+device_id+"{"+mac_Address+"{"+ktlk+"{"+1;
						Log.v("Parameters", parameters2);
					}
					else
					{
						parameters2 = "4{"+device_id+"{"+mac_Address+"{"+ktlk+"{"+-1;
						Log.v("Parameters", parameters2);
					}
							
					if(parameters2 != null && parameters2.length() !=0)
					{
						send_anti_theft_status_to_Server(parameters2);
					}
				}
				else
				{
					antiTheftLoginHandler.sendEmptyMessage(-6);
				}
			}
			else
				antiTheftLoginHandler.sendEmptyMessage(-6);
		}

		// Sends the report with the same blocking call as the login; its reply is only logged, and
		// a failure posts -6 to the handler.
		private void send_anti_theft_status_to_Server(String parameters2) {
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("action", parameters2));
				String srv_res = esc.communicate(ANTI_THEFT_LOGIN_URL, nameValuePairs,	EscanServerCommunication.POST);
				WriteLogToFile.write_general_log("ANtiTheft_LoginActivityServer response - "+srv_res, AntiTheft_LoginActivity.this);
				
			} catch (EscanException e) {
				antiTheftLoginHandler.sendEmptyMessage(-6);
			}
			
		}
	};
	
    /**
     * Delivered instead of onCreate when an existing instance is reused, so the
     * registered_on_server check does not run again here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // hint: onCreate() is not triggered!
        super.onNewIntent(intent);
    }
}
