/*
 * Shows a popup while RegistrationThread enrols the device, then reports the result. onCreate sets
 * the title from the licence type, records Bluetooth availability in preferences and starts the
 * thread with this activity's handler. The thread answers with Messages whose what field carries a
 * result code, with arg1 adding detail for -14. The handler turns each code into text, a result
 * for the caller and sometimes preference writes or finish; until a message arrives OK stays
 * disabled and Back does nothing.
 */
package com.syviNia.license;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

/**
 * This file is to connect device to server for registration. It initiates thread to connect to server
 * and shows the server response.
 * */


public class ConnectToServer extends Activity {

	private Button btnOk;
	private TextView tvTitle,tvMessage;
	private RegistrationThread regThread;
	private ProgressBar pbServer;

	/**
	 * Returned for code -1, when an SMS was sent and activation waits for the server.
	 */
	public static final int RESULT_SMS_SERVER_RESPONSE = -3;
	/**
	 * Set true when the user presses OK and after code 3003.
	 */
	public static final String SET_PREFERENCE_IF_SERVER_ERROR_FOR_ALPHAMART = "set_preference_if_server_error_for_alphamart";
	public static final String BLUETOOTHSTATUS = "bluetoothstatus";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		// The popup spans the screen width while its height follows the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		LinearLayout middleLayout=(LinearLayout)findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_server_response_dialog, middleLayout);
		
		//textView title
		tvTitle = (TextView)findViewById(R.id.commonTitleId);	
		
		//textView message
		tvMessage = (TextView)findViewById(R.id.tvMessage);
		tvMessage.setText(R.string.enrolling_now_please_wait_);
		
		btnOk = (Button)findViewById(R.id.btnOkCommon);
		// Stays disabled until the handler receives the first result, so OK cannot close the popup
		// mid-registration.
		btnOk.setEnabled(false);
		
		Button btnClose = (Button)findViewById(R.id.btnCloseCommon);
		Button btnCancel = (Button)findViewById(R.id.btnCancelCommon);
		pbServer	=(ProgressBar)findViewById(R.id.pbServer);
		btnCancel.setVisibility(View.VISIBLE);
		btnClose.setVisibility(View.GONE);
		// Close and Cancel both end hidden, leaving OK as the only way to dismiss the popup.
		btnCancel.setVisibility(View.GONE);

		//On pressing ok button
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConnectToServer.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SET_PREFERENCE_IF_SERVER_ERROR_FOR_ALPHAMART, true);
				editor.commit();
				finish();
			}
		});
		
		Intent startIntent = getIntent();
        // Both extras default to 1 when absent; registration type 2 selects the full-registration
        // title and any other value the trial title.
        int method = startIntent.getIntExtra("method", 1);
		
		int lic_type = startIntent.getIntExtra("registration type", 1);
		if(lic_type == 2){
			tvTitle.setText(R.string.full_registration);
		}else{
			tvTitle.setText(R.string.trial_registration);
		}
        
        try
        {
        	WriteLogToFile.writeCommunicationLog("RegistrationThread started", this);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
		}
		// Runs before the thread starts, so the Bluetooth value is already committed when
		// registration begins.
		bluetoothStatus();
        regThread = new RegistrationThread(this,handler,method,lic_type);
        regThread.start();		
	}
	
	
	/**
	 * Stores "1" under BLUETOOTHSTATUS when the device has a Bluetooth adapter; it stores "0" when
	 * there is none or the check throws, because the variable keeps its initial value.
	 */
	public void bluetoothStatus()
    {
    	String bluetoothstatus = "0";
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConnectToServer.this);
		SharedPreferences.Editor editor = pref.edit();
    	try
    	{
    		WriteLogToFile.writeCommunicationLog("CHECKING BLUETOOTH", ConnectToServer.this);
    		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();        		
        	if(mBluetoothAdapter != null)
        	{
        		bluetoothstatus="1";
        		WriteLogToFile.writeCommunicationLog("CHECKING BLUETOOTH Adaptor not null so value is 1", ConnectToServer.this);
        	}	
        	else
        	{
        		bluetoothstatus="0";
        		WriteLogToFile.writeCommunicationLog("CHECKING BLUETOOTH Adaptor is null so value is 0", ConnectToServer.this);
        	}
    	}
    	catch(Exception e)
    	{
    		WriteLogToFile.writeCommunicationLog("EXCEPTION IN CHECKING BLUETOOTH EXCEPTION-"+e.getMessage(), ConnectToServer.this);
    	}
    	
		editor.putString(BLUETOOTHSTATUS, bluetoothstatus);
		editor.commit();
    }
	
	// Back is disabled while registration is running
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Created on the UI thread, so messages from the registration thread can update views here.
	 * Every message enables OK and hides the progress bar before the code is examined.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			int server_code = msg.what;
			btnOk.setEnabled(true);
			pbServer.setVisibility(View.GONE);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConnectToServer.this);
			WriteLogToFile.writeCommunicationLog("In ConnectToServer Handler msg - "+String.valueOf(server_code), ConnectToServer.this);
			switch (server_code)
			{
			// Connection failures show the generic connect text with the code appended, for
			// example -3 gives that text, the error-code label and -3.
			case -2:
			case -3:
			case -4:
			case -5:
			case -12:
				tvMessage.setText(getString(R.string.not_able_to_connect_to_server_please_check_internet_connection_or_try_again_later_)+" ("+getResources().getString(R.string.error_code)+msg.what+")");
				pbServer.setVisibility(View.GONE);
				break;
				
			case 1:
			case 2:
			case 3:
			case 4:
				tvMessage.setText(getString(R.string.network_error_please_check_your_network_and_try_again_)+" ("+getResources().getString(R.string.error_code)+msg.what+")");
				pbServer.setVisibility(View.GONE);
				break;
			case -6:
			case -8:
				tvMessage.setText(getString(R.string.server_error_please_try_again_later_) +" (Error Code :"+msg.what+")");
				pbServer.setVisibility(View.GONE);
				break;
			// Records the send time in epoch milliseconds and returns RESULT_SMS_SERVER_RESPONSE
			// instead of RESULT_OK.
			case -1:
				tvMessage.setText(getString(R.string.sms_sent_successfully_activation_will_be_processed_as_soon_as_server_response_));
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("lastSMSSent", System.currentTimeMillis());
				editor.commit();
				setResult(RESULT_SMS_SERVER_RESPONSE);
				break;
				
			case 2001:
				tvMessage.setText(getString(R.string.trial_period_expired));
				setResult(RESULT_OK);
				break;
			// 3001, 2002 and 3002 only show text and set no result, so the caller gets the default
			// RESULT_CANCELED when the user presses OK.
			case 3001:
				tvMessage.setText(R.string.your_license_period_is_expried);
				break;
			case 2002:
				tvMessage.setText(R.string.your_trial_period_is_suspended);
				break;
			case 3002:
				tvMessage.setText(R.string.your_key_has_been_suspended_by_the_administrator);
				break;

			// The stored "csfs" value, read through EscanEncoder, is treated as epoch milliseconds
			// and shown as whole days left; integer division truncates, so 10 days and 5 hours
			// remaining shows 10. A non-numeric value throws in Long.valueOf.
			case 2003:
				
				String epochTime = EscanEncoder.androidDecode(pref.getString("csfs", null)).trim();
				Long expiry_time = Long.valueOf(epochTime);
				long remainingDaysMillis=expiry_time-System.currentTimeMillis();
				long remainingDays=remainingDaysMillis/(1000*60*60*24);
				tvMessage.setText(String.format(getString(R.string.registration_successful_enjoy_using_trial_version_of_escan),remainingDays));
				setResult(RESULT_OK);
				finish();
				break;
			// Waits up to five seconds on the handler's own monitor, then marks the device as
			// registered on the local server, sets the OK flag and finishes with RESULT_OK.
			case 3003:
				synchronized (this)
				{
					try 
					{
						this.wait(5000);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				SharedPreferences.Editor edior = pref.edit();
				edior.putBoolean("is_regester_on_local_server", true);
				edior.commit();
				setResult(RESULT_OK);
				SharedPreferences.Editor editor1 = pref.edit();
				editor1.putBoolean(ConnectToServer.SET_PREFERENCE_IF_SERVER_ERROR_FOR_ALPHAMART, true);
				editor1.commit();
				finish();
				break;
			// A timeout finishes with RESULT_OK but attaches error_code 3004, so callers must read
			// that extra to tell it from success.
			case 3004:
				Toast.makeText(ConnectToServer.this, R.string.connection_timeout_please_try_again_, Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.putExtra("error_code", 3004);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case -13:
				tvMessage.setText(R.string.no_network_connection_try_again_later);
				break;
			// The detail code is in arg1; unlisted values show the activation-failed text with
			// arg1 appended.
			case -14:
				if(msg.arg1 == 1009)
				{
					tvMessage.setText(getString(R.string.device_date_not_correct_please_correct_the_date_and_try_again));
				}
				else if(msg.arg1==1005)
				{
					WriteLogToFile.writeCommunicationLog("ConnectToServer - Invalid Lic key response from server -14 & 1005", ConnectToServer.this);
					tvMessage.setText(getString(R.string.invalid_license_key));
				}
				else if(msg.arg1==1007)
				{
					tvMessage.setText(getString(R.string.license_key_is_already_in_use_on_another_device));
				}
				else if(msg.arg1==1006)
				{
					tvMessage.setText(getString(R.string.license_key_expired_));
				}		
				else if(msg.arg1==1010)
				{
					tvMessage.setText("Application is deactive");
				}	
				
				else if(msg.arg1==1011)
				{
					tvMessage.setText(R.string.short_code_does_not_match);
				}	
				else if(msg.arg1==1012)
				{
					tvMessage.setText("Invalid secret code");
				}
				else if(msg.arg1==1013)
				{
					tvMessage.setText("Invalid IP");
				}
				else if(msg.arg1==1014)
				{
					tvMessage.setText("Invalid keyword");
				}			
				else
				{
					tvMessage.setText(getString(R.string.server_response_activation_failed)+" (Error Code :"+msg.arg1+")");
				}
				break;
			case -15:
				tvMessage.setText(getString(R.string.this_facility_is_not_currently_available_on_your_device_));
				break;
			// Any other code shows only the raw number.
			default:
				tvMessage.setText("Error Code :"+msg.what);
				pbServer.setVisibility(View.GONE);
			}
		}
	};
	
}
