/*
 * Handles phone-state and incoming-SMS broadcasts for the call and SMS filter. Each broadcast
 * first reads a stored time value; while that time lies in the future, the app is blocked and
 * nothing else runs. The ringing, idle and off-hook states pass the number or state to
 * CallBlockerService together with the callnsms_mode preference. Flags in the default
 * SharedPreferences make each call handled once and are reset when the line goes idle. An SMS goes
 * to SMSBlockerService, whose result decides whether the message is aborted and logged or shown in
 * BlockPopUp.
 */
package com.syviNia.smsncallFilter;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.syviNia.common.Database;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

public class callnsmsBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "callnsmsBroadcastReceiver";

	/**
	 * These flags are true while the next ringing or off-hook event should be handled; handling
	 * clears them, and IDLE sets both back to true.
	 */
	public static final String CALL_TWICE_INCOMING = "call_twice_incoming", CALL_TWICE_OUTGOING = "call_twice_outgoing";
	/**
	 * Set when a ringing call was handled, so the OFFHOOK branch leaves incoming calls alone.
	 */
	public static final String IS_INCOMING_NUMBER = "is_incoming_number";

	String phone_number;
	ContentResolver contentResolver;
	Bundle bundle1;
	/**
	 * Static, so the last outgoing number survives across receiver instances; it is overwritten
	 * only when a broadcast carries EXTRA_PHONE_NUMBER.
	 */
	static String pNo_out;
	String pNo_outgoing;

	@Override
	public void onReceive(Context context, Intent intent) {

		bundle1 = intent.getExtras();
		pNo_outgoing = bundle1.getString(Intent.EXTRA_PHONE_NUMBER);

		if (pNo_outgoing != null)
			pNo_out = pNo_outgoing;

		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The itfs value is decoded and trimmed. Unless it reads UNKNOWN, it is parsed as a
		// millisecond time, and while the current time is before it the application is blocked and
		// the broadcast goes no further.
		String obfuscatedMsg = sharedPreference.getString("itfs", null);
		String deObfuscatedMsg = EscanEncoder.androidDecode(obfuscatedMsg);
		deObfuscatedMsg = deObfuscatedMsg.trim();

		if(!deObfuscatedMsg.equals("UNKNOWN")) {
			if(System.currentTimeMillis() < Long.valueOf(deObfuscatedMsg)) {
				commonGlobalVariables.BlockApplication(context);
				return;
			}
		}

		// The mode defaults to none when it was never set, and it is passed unchanged to
		// CallBlockerService.
		String mode = sharedPreference.getString("callnsms_mode", "none");

		// Compared in this order, a null action throws. SMS_RECEIVED goes to checkBlockSMS.
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {

			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
					TelephonyManager.EXTRA_STATE_RINGING)) {
				// The default of true means the first RINGING of a call is handled; the flag then
				// stays false until IDLE, so a repeated RINGING skips the service.
				if (sharedPreference.getBoolean(CALL_TWICE_INCOMING, true)) {
					Intent callblockerservice = new Intent(context,
							CallBlockerService.class);
					callblockerservice
							.putExtra("number", intent
									.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
					new CallBlockerService(context)
							.start(callblockerservice, mode);

					// mark the incoming call as processed so a repeated RINGING broadcast is ignored
					sharedPreference.edit().putBoolean(CALL_TWICE_INCOMING, false).commit();
					sharedPreference.edit().putBoolean(IS_INCOMING_NUMBER, true).commit(); 
					intent.getStringExtra("incoming_number");
				}
			} else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
					TelephonyManager.EXTRA_STATE_IDLE)) {
				// IDLE returns both flags to true so the next call is handled again, and it starts
				// the service with the idle state instead of a number.
				sharedPreference.edit()
					.putBoolean(CALL_TWICE_INCOMING, true)
					.putBoolean(CALL_TWICE_OUTGOING, true).commit();
				
				Intent callblockerservice = new Intent(context,
						CallBlockerService.class);
				callblockerservice.putExtra("state",
						TelephonyManager.EXTRA_STATE_IDLE);
				new CallBlockerService(context).start(callblockerservice, mode);
			} else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
					TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				// OFFHOOK clears the outgoing flag only for a call that did not ring in, and only
				// once per call.
				if (!sharedPreference.getBoolean(IS_INCOMING_NUMBER, false)
						&& sharedPreference.getBoolean(CALL_TWICE_OUTGOING, true)) {
					sharedPreference.edit().putBoolean(CALL_TWICE_OUTGOING, false)
							.commit();
				}
			}
		} else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			checkBlockSMS(context, new SMSBlockerService(intent, context));
		}
	}

	/**
	 * The SMSBlockerService result picks the branch: 0 blocks and 2 allows, and any other value
	 * does nothing.
	 */
	private void checkBlockSMS(Context context, SMSBlockerService smsBlockService) {

		final int SMS_BLOCKED = 0, SMS_ALLOWED = 2;
		int blockResult = smsBlockService.checkIfHasToBeBlocked();
		if (blockResult == SMS_BLOCKED) {

			Events event = new Events(context);
			event.eventSMSReceived(smsBlockService.getPhoneNumber(), "Blocked");

			// abortBroadcast keeps the SMS from lower-priority receivers; it takes effect only
			// because SMS_RECEIVED is sent as an ordered broadcast.
			this.abortBroadcast();

			Database database = new Database(context);
			database.open();
			// The blocked message is logged with the same status code 0 that signalled the block.
			database.insertIntoFilterLog(smsBlockService.getPhoneNumber(),
					SMS_BLOCKED);
			database.close();
			String toast_message = String.format(context
					.getString(R.string.sms_blocked_from_s), smsBlockService
					.getPhoneNumber());
			commonGlobalVariables.callNSMSNotification(context,
					toast_message);
		}
		
		else if(blockResult == SMS_ALLOWED){

			Events event = new Events(context);
			event.eventSMSReceived(smsBlockService.getPhoneNumber(), "Allowed");

			// An allowed message opens BlockPopUp with type, number and text. NEW_TASK is required
			// because a receiver context has no activity task, and MULTIPLE_TASK gives each
			// message its own task.
			Intent ob_Intent = new Intent(context, BlockPopUp.class);  
			Bundle data = new Bundle();
			data.putString("type", "sms");
			data.putString("phone_number", smsBlockService.getPhoneNumber());
			data.putString("phone_message", smsBlockService.getMessage());
			ob_Intent.putExtras(data);
			ob_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ob_Intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(ob_Intent);
		}
	}
}
