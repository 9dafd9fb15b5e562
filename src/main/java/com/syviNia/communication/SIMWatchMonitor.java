/*
 * Keeps SIM-watch settings in default shared preferences through static helpers. Enabling takes a
 * snapshot of the serials of both SIM slots and sets the watch flag, disabling clears only the
 * flag, and a separate call stores the phone number to alert. sendMessage always records a
 * SIM-watch event. When a number is stored and the watch is on, it also starts the
 * EmailSendActivity service with the new serial and texts the stored number with a slot-specific
 * message.
 */
package com.syviNia.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.antivirus.Schedule_Scan_BroadCast;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class SIMWatchMonitor
{
	
	/**
	 * Preference keys shared by the helpers below; the enable, disable and send methods read and
	 * write under these names.
	 */
	public static final String FIRST_SIM_NUMBER = "first_sim_number";
	public static final String SECOND_SIM_NUMBER = "second_sim_number";
	public static final String KEY_MOBILE_NUMBER = "mobile_number";
	public static final String KEY_EMAIL_ID = "email_id";
	public static final String KEY_ENABLE_SIM_WATCH = "enable_sim_watch";
	
	Context context ;
	public SIMWatchMonitor(Context context)
	{
		this.context=context;
	}
	
	public static void enableSIMWatch(Context context)
	{
	
		SharedPreferences reading = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = reading.edit();
		
		// Each slot defaults to "UNKNOWN", so a null or unread serial is stored as that text.
		String FirstSIMNumber2 = "UNKNOWN", SecondSIMNumber1 = "UNKNOWN", FirstSIMNumber = "UNKNOWN" , SecondSIMNumber = "UNKNOWN" ;
		
		try
		{
			TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
			FirstSIMNumber2 = telephonyInfo.getsimSerial1();
			SecondSIMNumber1 = telephonyInfo.getsimSerial2();
			if(FirstSIMNumber2 != null) 
				FirstSIMNumber = FirstSIMNumber2;
			if(SecondSIMNumber1 != null) 
				SecondSIMNumber = SecondSIMNumber1;
		}
		catch (Exception e) 
		{
			// Repeats the null checks so a serial read before the exception is kept; e.g. if
			// getsimSerial2 throws, slot 1 keeps the serial already read and slot 2 stays
			// "UNKNOWN".
			if(FirstSIMNumber2 != null) 
				FirstSIMNumber = FirstSIMNumber2;
			if(SecondSIMNumber1 != null) 
				SecondSIMNumber = SecondSIMNumber1;
		}
		
		WriteLogToFile.writeCommunicationLog("FIRST_SIM_NUMBER "+ FirstSIMNumber +" SECOND_SIM_NUMBER"+ SecondSIMNumber,context);
		Log.v("Set Sim","FIRST_SIM_NUMBER "+ FirstSIMNumber +" SECOND_SIM_NUMBER"+ SecondSIMNumber);
		//Storing in shared preference
		
		editor.putString(FIRST_SIM_NUMBER, FirstSIMNumber);
		editor.putString(SECOND_SIM_NUMBER, SecondSIMNumber);
		editor.putBoolean(KEY_ENABLE_SIM_WATCH, true);
		// Both serials and the enabled flag are written in one commit, replacing any earlier
		// snapshot.
		editor.commit();
	}
	
	
	public static void SetMobileNumberToSIMWatch(Context context, String mobileNumber)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString(KEY_MOBILE_NUMBER, mobileNumber);
		editor.commit();
	}
	
	public static void disableSIMWatch(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Only the flag is cleared; the stored serials and mobile number remain in preferences.
		editor.putBoolean(KEY_ENABLE_SIM_WATCH, false);
		editor.commit();
	}
	
	public static void sendMessage(Context context, String serialNumber , String message, int slot)
	{
		SharedPreferences reading = PreferenceManager.getDefaultSharedPreferences(context);
		// "123456789" is the fallback when no number has been stored.
		String MobileNumber = reading.getString(KEY_MOBILE_NUMBER, "123456789");
		
		Events events = new Events(context);
		// The event is recorded before any other check, with an empty number when none is stored.
		events.eventSIMWatch(slot, serialNumber, message, reading.getString(KEY_MOBILE_NUMBER, ""));
		if( MobileNumber == "123456789")
			return ;
		
		// The flag defaults to false, so nothing is sent until enableSIMWatch has run.
		boolean enable_sim_watch = reading.getBoolean(KEY_ENABLE_SIM_WATCH, false);
		if(enable_sim_watch)
		{
			// Started as a foreground service with FROM_SIM_CHANGED set and the new serial, before
			// any SMS is sent.
			ContextCompat.startForegroundService(context, new Intent(context, EmailSendActivity.class)
					.putExtra(Schedule_Scan_BroadCast.FROM_SIM_CHANGED, true)
					.putExtra(Schedule_Scan_BroadCast.NEW_SIM_SERIAL_NUMBER, serialNumber));
			SmsManager smsManager = SmsManager.getDefault();
			// Slot 1 and slot 2 use different message resources with the serial formatted in; any
			// other slot value sends no SMS, although the service above is still started. The sent
			// and delivery intents are null, so no result of the send is reported back.
			if(slot == 1)
			{
				smsManager.sendTextMessage(MobileNumber, 
											null, 
											String.format(context.getString(R.string.escan_mobile_security_your_master_sim_has_been_changed_imsi_sim_number_), serialNumber), 
											null, 
											null);
			}
			else if(slot == 2)
			{
				smsManager.sendTextMessage(MobileNumber, 
										null, 
										String.format(context.getString(R.string.escan_mobile_security_your_slave_sim_has_been_changed_imsi_sim_number_), serialNumber), 
										null, 
										null);
			}
		}
	}
	
}
