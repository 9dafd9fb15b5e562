package com.syviNia.smsncallFilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.ITelephonyMSim;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.mdm.adp.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Decides per incoming call whether to block it, let it through, or let it through and queue a
 * popup, using the stored filter lists and the active mode.
 */
public class CallBlockerService {

	private static final String TAG = "CallBlockerService";

	private Context context;
	String phone_number;
	private static final String UNKNOWN_NUMBER = "UNKNOWN NUMBER";
	/**
	 * The three outcomes of checkIfHasToBeBlocked.
	 */
	private static final int BLOCK = 0, UNBLOCK = 1, UNBLOCK_WITH_POPUP = 2;
	/**
	 * Static, so popups queued during one call survive until a later IDLE broadcast, even when
	 * that broadcast comes to a new instance.
	 */
	private static final ArrayList<Intent> intentList = new ArrayList<Intent>();
	private Database database;
	private String mode_active;

	public CallBlockerService(Context c) {
		context = c;
	}

	/**
	 * Ends the current call: through TelecomManager from Android 9 on, before that through the
	 * hidden telephony interface obtained by reflection; every failure is only logged.
	 */
	public void blockCall() {
		WriteLogToFile.write_general_log(TAG + "- block call", context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WriteLogToFile.write_general_log(String.valueOf(((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall()), context);
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> c = Class.forName(telephonyManager.getClass().getName());
			WriteLogToFile.write_general_log(context);
			Method m;
			String str = null;
			try {
				// Single-SIM builds expose getITelephony; if that lookup fails, the multi-SIM
				// getter is tried instead.
				m = c.getDeclaredMethod("getITelephony");
				WriteLogToFile.write_general_log(context);
			} catch (Exception e) {
				WriteLogToFile.write_general_log(e.getMessage(), context);
				try {
					m = c.getDeclaredMethod("getITelephonyMSim");
					WriteLogToFile.write_general_log(context);
				} catch (Exception e1) {
					Method[] methods = c.getDeclaredMethods();

					for (int i = 0; i < methods.length; i++) {
						str += methods[i].toString() + "\n";
					}
					WriteLogToFile.write_general_log(str, context);
					return;
				}
			}
			m.setAccessible(true);
			WriteLogToFile.write_general_log(context);
			Object iTelephony = m.invoke(telephonyManager);
			WriteLogToFile.write_general_log(context);

			ITelephony telephonyService;
			ITelephonyMSim telephonyMSimService;

			try {
				telephonyService = (ITelephony) iTelephony;
				WriteLogToFile.write_general_log(context);
			} catch (Exception e) {
				// A release such as "4.1.2" becomes 412. A two-part release like "4.4" becomes 44,
				// and a release with letters makes parseInt throw, which the outer catch only
				// logs.
				if (Integer
						.parseInt((Build.VERSION.RELEASE.replace(".", ""))) < 412) {
					try {
						telephonyMSimService = (ITelephonyMSim) iTelephony;
						WriteLogToFile.write_general_log(context);
					} catch (Exception e1) {
						Method[] methods = c.getDeclaredMethods();

						for (int i = 0; i < methods.length; i++) {
							str += methods[i].toString() + "\n";
						}
						WriteLogToFile.write_general_log(str, context);
						return;
					}
					try {
						// endCall on each listed SIM slot index is tried in turn; a failure moves
						// on to the shorter fallback sequences.
						int ret = telephonyMSimService.endCall(0);
						WriteLogToFile.write_general_log(String.valueOf(ret),
								context);
					} catch (Exception e1) {
						try {
							telephonyMSimService.endCall(4);
							telephonyMSimService.endCall(1);
							telephonyMSimService.endCall(2);
						} catch (Exception e2) {

							try {
								telephonyMSimService.endCall(1);
								telephonyMSimService.endCall(2);
							} catch (Exception e3) {

								telephonyMSimService.endCall(2);
							}
						}

						WriteLogToFile.write_general_log(e1.getMessage(),
								context);
						Method[] methods = telephonyMSimService.getClass()
								.getDeclaredMethods();

						for (int i = 0; i < methods.length; i++) {
							str += methods[i].toString() + "\n";
						}
						WriteLogToFile.write_general_log(str, context);
						return;
					}

				} else {
					com.android.internal.telephony.msim.ITelephonyMSim telephonyMSimService1;
					try {
						telephonyMSimService1 = (com.android.internal.telephony.msim.ITelephonyMSim) iTelephony;
						WriteLogToFile.write_general_log(context);
					} catch (Exception e1) {
						Method[] methods = c.getDeclaredMethods();

						for (int i = 0; i < methods.length; i++) {
							str += methods[i].toString() + "\n";
						}
						WriteLogToFile.write_general_log(str, context);
						return;
					}
					try {
						int ret = telephonyMSimService1.endCall(0);
						WriteLogToFile.write_general_log(String.valueOf(ret),
								context);
					} catch (Exception e1) {
						try {
							telephonyMSimService1.endCall(4);
							telephonyMSimService1.endCall(1);
							telephonyMSimService1.endCall(2);
						} catch (Exception e2) {

							try {
								telephonyMSimService1.endCall(1);
								telephonyMSimService1.endCall(2);
							} catch (Exception e3) {

								telephonyMSimService1.endCall(2);
							}
						}

						WriteLogToFile.write_general_log(e1.getMessage(),
								context);
						Method[] methods = telephonyMSimService1.getClass()
								.getDeclaredMethods();

						for (int i = 0; i < methods.length; i++) {
							str += methods[i].toString() + "\n";
						}
						WriteLogToFile.write_general_log(str, context);
						return;
					}

				}

				return;
			}
			try {
				Object ret = telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
				WriteLogToFile.write_general_log(String.valueOf(ret), context);
			} catch (Exception e) {
				WriteLogToFile.write_general_log(e.getMessage(), context);
				Method[] methods = telephonyService.getClass()
						.getDeclaredMethods();

				for (int i = 0; i < methods.length; i++) {
					str += methods[i].toString() + "\n";
				}
				WriteLogToFile.write_general_log(str, context);
			}
		} catch (Exception e) {
			WriteLogToFile.write_general_log(e.getLocalizedMessage(), context);
		}
	}

	/**
	 * Only when "allow_contacts" is on: true if the number matches any saved contact.
	 */
	private boolean checkContactExclusion(String phone_number) {
		WriteLogToFile.write_general_log(TAG + "- check exclu", context);
		boolean allowCall = false;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref.getBoolean("allow_contacts", false)) {
			Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
			String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
			Cursor cursor = context.getContentResolver().query(lookupUri,
					mPhoneNumberProjection, null, null, null);

			if (cursor.getCount() > 0) {
				allowCall = true;
			}
			cursor.close();
		}
		return allowCall;
	}

	/**
	 * True for the unknown-number placeholder unless non-numeric blocking is enabled.
	 */
	private boolean checkForNullEntry(String phone_number) {

		// an unknown number counts only while non numeric numbers are not blocked
		boolean allowedCall = false;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref.getBoolean("block_non_numeric", false)) {
			allowedCall = false;
		} else {
			allowedCall = phone_number.equals(UNKNOWN_NUMBER);
		}
		return allowedCall;

	}

	/**
	 * Check if the call has to be blocked according to the settings
	 * 
	 */
	private int checkIfHasToBeBlocked(String phone_number) {
		WriteLogToFile.write_general_log(TAG + "- check if to block", context);
		int callEntryPresent = database.callEntryPresent(phone_number);
		int bothEntryPresent = database.BothEntryPresent(phone_number);
		if (mode_active.equals("blacklist")) {
			if (callEntryPresent == 2 || bothEntryPresent == 2)
				return BLOCK;

		} else if (mode_active.equals("whitelist")) {
			// Whitelist blocks anything not on the allow list, unless the number is a saved
			// contact that is excluded.
			if (callEntryPresent != 1 && bothEntryPresent != 1 && !checkContactExclusion(phone_number))
				return BLOCK;
		} else if (mode_active.equals("both") && callEntryPresent != 1 && bothEntryPresent != 1) {
			if (callEntryPresent == 2 || bothEntryPresent == 2)
				return BLOCK;
			if (!checkContactExclusion(phone_number))
				return UNBLOCK_WITH_POPUP;
		}
		return UNBLOCK;
	}

	private boolean checkNonNumericBlocking(String phone_number) {
		WriteLogToFile.write_general_log(TAG + "- check non num", context);
		boolean statusCheck = false;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref.getBoolean("block_non_numeric", false)) {
			if (!isNumeric(phone_number))
				statusCheck = true;
		}
		return statusCheck;
	}

	private void insertToDatabase(String phone_number) {
		WriteLogToFile.write_general_log(TAG + "- insertDB", context);
		Database database = new Database(context);
		database.open();
		database.insertIntoFilterLog(phone_number, 1);
		database.close();
	}

	private boolean isNumeric(String str) { // only digits with an optional
											// leading '+', so "t9999" is false
		if (str != null)
			return str.matches("^\\+?\\d+");
		return false;
	}

	/**
	 * Handles one phone state broadcast; IDLE only flushes the queued popups, and any other state
	 * classifies the number.
	 */
	public void start(Intent intent, String mode_active) {
		WriteLogToFile.write_general_log(TAG + "- start", context);
		this.mode_active = mode_active;
		if (intent.hasExtra("state")) {
			if (intent.getStringExtra("state").equals(
					TelephonyManager.EXTRA_STATE_IDLE)) {
				// the call is over, show the queued popups
				for (int i = intentList.size() - 1; i >= 0; i--) {
					context.startActivity(intentList.get(i));
					intentList.remove(i);
				}
				return;
			}
		}

		database = new Database(context);
		database.open();

		phone_number = intent.getStringExtra("number");
		// A missing or blank caller number is classified as "UNKNOWN NUMBER".
		if (phone_number == null || phone_number.trim().length() == 0)
			phone_number = UNKNOWN_NUMBER;

		WriteLogToFile.write_general_log("phone_number-" + phone_number,
				context);
		int callAction = checkIfHasToBeBlocked(phone_number);
		if (callAction == BLOCK) {
			new Events(context).eventCallReceived(phone_number, "Blocked");
			blockCall();
			insertToDatabase(phone_number);
			commonGlobalVariables.callNSMSNotification(
					context,
					String.format(context
							.getString(R.string.call_blocked_from_s),
							phone_number));
		} else if (callAction == UNBLOCK_WITH_POPUP) {
			new Events(context).eventCallReceived(phone_number, "Allowed");
			Intent intent1 = new Intent(context, BlockPopUp.class);
			Bundle b = new Bundle();
			b.putString("type", "call");
			b.putString("phone_number", phone_number);
			intent1.putExtras(b);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// The popup is only queued here; it is launched after the call ends.
			intentList.add(intent1);
		} else if (callAction == UNBLOCK) {
			new Events(context).eventCallReceived(phone_number, "Allowed");
		}
		database.close();
	}

}
