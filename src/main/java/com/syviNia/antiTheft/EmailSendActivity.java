/*
 * Reports either a location alert or a SIM-change alert to a remote server from a foreground
 * service. onStartCommand fills the shared fields from default shared preferences and the start
 * intent's extras, and switches Wi-Fi on if it is off. If a network is already connected, it runs
 * runnable on a new thread. Otherwise it registers a connectivity receiver that starts the same
 * runnable once a connection appears, then unregisters itself and stops the service. The worker
 * picks its branch from the "from_locate" extra, builds one "action" parameter joined with "{",
 * and issues a GET request. Afterwards it may lock the device and record the result as an event.
 * sendMailAndSM repeats these steps on the calling thread, using fixed server addresses.
 */
package com.syviNia.antiTheft;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EmailSendActivity extends Service {
	/**
	 * Extras of the latest start intent. Both senders read it to choose the locate or SIM branch,
	 * so it must be set before either runs.
	 */
	private Bundle bundle;
	public Context context;
	private String email_locate;
	/**
	 * First field of the SIM-change payload, read from "email_simwatch_address".
	 */
	private String email_sim_changed;
	/**
	 * Destination number for the SIM-change SMS, read from "phone_simwatch_address".
	 */
	private String phn_number;
	private String path;
	private SharedPreferences pref;
	private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public IBinder onBind(Intent intent) {

		// Binding is not supported; the service only runs through startService.
		return null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Promotes the service to the foreground with notification id 9 before any other work.
		commonGlobalVariables.startForegroundWithNotification(this,
				getString(R.string.emailsend_service_notification_message), 9);
		context = this;
		android.util.Log.v("Email Send", "in email send");
		bundle = intent.getExtras();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		email_locate = pref.getString("email_address_locate", null);
		email_sim_changed = pref.getString("email_simwatch_address", null);
		phn_number = pref.getString("phone_simwatch_address", null);
		path = pref.getString("path", null);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())

		{

			// The network check below does not wait for Wi-Fi to connect. If no network is active
			// yet, the receiver branch handles a connection that appears later.
			wifiManager.setWifiEnabled(true);

		}
		ConnectivityManager cm = null;

		try {

			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnected()) {

				try {
					// The request runs on a worker thread because network I/O is not allowed on
					// the main thread.
					new Thread(runnable).start();

				} catch (Exception e) {

					e.printStackTrace();
				}

			} else {

				final IntentFilter filter = new IntentFilter();

				filter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);

				filter.setPriority(100);

				BroadcastReceiver receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// The receiver fires on every connectivity change, including disconnects.
						// Only a change that leaves a connected network starts the send; otherwise
						// it keeps waiting.
						if (intent.getAction().equalsIgnoreCase(
								ANDROID_NET_CONN_CONNECTIVITY_CHANGE)) {
							android.util.Log.v("onRecive",
									"internet connection available");
							ConnectivityManager connManager = (ConnectivityManager) context
									.getSystemService(Service.CONNECTIVITY_SERVICE);

							NetworkInfo netInfo = connManager
									.getActiveNetworkInfo();

							android.util.Log.v("ac",
									"internet connection available");

							if (netInfo != null && netInfo.isConnected()) {

								try {

									android.util.Log.v("onRecive",
											"internet connection available3");
									new Thread(runnable).start();

									android.util.Log.v("onRecive",
											"internet connection available4");

								} catch (Exception e) {

									e.printStackTrace();
								}

								// Unregistering after the first send stops later changes from
								// reporting again. The thread already started is not tied to the
								// service, so stopSelf does not end it.
								unregisterReceiver(this);

								stopSelf();

							}
						}
					}

				};

				registerReceiver(receiver, filter);

				// Sticky, so the system may recreate the service if it is killed while waiting for
				// a network.
				return START_STICKY;
			}

		} catch (Exception e) {

			// Any failure while reading connectivity is logged, and the service is not restarted.
			Log.e("SendMail", e.getMessage(), e);

			return START_NOT_STICKY;

		}

		return START_NOT_STICKY;
	}

	/**
	 * Performs the same report as runnable, but synchronously on the caller's thread. It uses
	 * fixed server addresses instead of the "antitheft_server" preference.
	 */
	public void sendMailAndSM() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String ANDROID_ID;
		try {
			// getDeviceId throws SecurityException without phone-state permission. In that case
			// the Settings.Secure ANDROID_ID is used instead.
			ANDROID_ID = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			ANDROID_ID = android.provider.Settings.Secure.getString(
					getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			WriteLogToFile
					.write_general_log("Secutiry Exception " + e.getMessage(),
							EmailSendActivity.this);
		}
		// A null or empty device id also falls back to ANDROID_ID.
		if (ANDROID_ID == null || ANDROID_ID.length() == 0) {
			ANDROID_ID = android.provider.Settings.Secure.getString(
					getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		ANDROID_ID = commonGlobalVariables.checkIfUnknown(ANDROID_ID);
		EscanServerCommunication communication = new EscanServerCommunication(
				EmailSendActivity.this);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String url;

		// Bundle.getBoolean returns false when the key is missing, so any start without
		// "from_locate" takes the SIM-change branch.
		if (bundle.getBoolean("from_locate")) {

			String latitude = prefs.getString("latitude", "0.0");
			String longitude = prefs.getString("longitude", "0.0");
			String mobile_number = prefs
					.getString("user_mobile_number", "UNKNOWN");
			String group_name = prefs.getString("group_name", "UNKNOWN");
			String user_name = prefs.getString("user_name", "UNKNOWN");
			String email_id = prefs.getString("locate_email_id",
					"someone@mail.example");

			WriteLogToFile.writeCommunicationLog(email_id + "{" + latitude
					+ "{" + longitude + "{" + mobile_number + "{" + user_name
					+ "{" + group_name, EmailSendActivity.this);

			// Example: latitude "12.5", longitude "77.1" and no other keys stored gives the stored
			// email followed by "{12.5{77.1{UNKNOWN{UNKNOWN{UNKNOWN".
			nameValuePairs.add(new BasicNameValuePair("action", email_id + "{"
					+ latitude + "{" + longitude + "{" + mobile_number + "{"
					+ user_name + "{" + group_name));

			url = "https://www.server.example/mwscnew/mdm_locationalertemail.asp";

		} else {
			String newSIMSubscriberId = bundle.getString("new_sim_number");
			String newSIMSerialNumber = bundle
					.getString("new_sim_serial_number");
			newSIMSubscriberId = commonGlobalVariables.checkIfUnknown(newSIMSubscriberId);
			newSIMSerialNumber = commonGlobalVariables.checkIfUnknown(newSIMSerialNumber);

			SmsManager smsManager = SmsManager.getDefault();
			// The SMS body is two formatted string resources joined by a space: one with the
			// subscriber id, one with the SIM serial number.
			smsManager.sendTextMessage(
					phn_number,
					null,
					String.format(
							getString(R.string.escan_mobile_security_your_sim_has_been_changed_imsi_sim_number_),
							newSIMSubscriberId)
							+ " "
							+ String
									.format(getString(R.string._new_sim_serial_number_),
											newSIMSerialNumber), null, null);

			nameValuePairs.add(new BasicNameValuePair("action",
					email_sim_changed + "{" + newSIMSubscriberId + "{"
							+ newSIMSerialNumber + "{" + ANDROID_ID));

			// Locking here happens before the server call, so the device is blocked even if the
			// request later fails.
			if (pref.getBoolean("block_state_sim_watch", false)) {
				final SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("is_blocked", true);
				editor.commit();
				com.syviNia.antiTheftCloud.AntiTheftFunctioning antiTheftCloud = new com.syviNia.antiTheftCloud.AntiTheftFunctioning(
						this);
				antiTheftCloud.onBlockMessageUsingDeviceAdmin();
			}
			url = "https://db.server.example/mwscnew/antitheftmobile_simchange.asp";
		}

		try {
			communication.communicate(url, nameValuePairs,
					EscanServerCommunication.GET);
			// Reached only when communicate does not throw. The lock result decides which event is
			// recorded, and this applies to both branches.
			if (pref.getBoolean("key_simwatch_action", false)) {
				com.syviNia.antiTheftCloud.AntiTheftFunctioning at = new com.syviNia.antiTheftCloud.AntiTheftFunctioning(context);
				Events event = new Events(context);
				if (at.onBlockMessageUsingDeviceAdmin()) {
					event.eventAntiTheftLock();
				} else {
					event.eventAntiTheftLockUnsuccessful();
				}
			}
		} catch (EscanException e) {

			// Neither exception is rethrown. Server errors are logged with their error code, and
			// all other exceptions with their message.
			WriteLogToFile
					.write_general_log(
							"EmailSendActivity - escanexception"
									+ e.getErrorCode(), EmailSendActivity.this);

		} catch (Exception e) {

			WriteLogToFile.write_general_log(
					"EmailSendActivity - exception" + e.getMessage(),
					EmailSendActivity.this);

		}

	}

	public void CheckForInternet() {

	}

	/**
	 * Worker body started by onStartCommand or by the connectivity receiver. It reads the fields
	 * set in onStartCommand.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			TelephonyManager tpManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String ANDROID_ID;
			try {
				ANDROID_ID = tpManager.getDeviceId();
			} catch (SecurityException e) {
				ANDROID_ID = android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
				WriteLogToFile
						.write_general_log(
								"Secutiry Exception " + e.getMessage(), context);
			}
			if (ANDROID_ID == null || ANDROID_ID.length() == 0) {
				ANDROID_ID = android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
			ANDROID_ID = commonGlobalVariables.checkIfUnknown(ANDROID_ID);
			EscanServerCommunication communication = new EscanServerCommunication(
					context);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url;

			if (bundle.getBoolean("from_locate")) {

				String latitude = prefs.getString("latitude", "0.0");
				String longitude = prefs.getString("longitude", "0.0");
				String mobile_number = prefs.getString("user_mobile_number",
						"UNKNOWN");
				String group_name = prefs.getString("group_name", "UNKNOWN");
				String user_name = prefs.getString("user_name", "UNKNOWN");
				String email_id = prefs.getString("locate_email_id",
						"test@test.com");

				WriteLogToFile.writeCommunicationLog(email_id + "{" + latitude
						+ "{" + longitude + "{" + mobile_number + "{"
						+ user_name + "{" + group_name, EmailSendActivity.this);

				nameValuePairs.add(new BasicNameValuePair("action", email_id
						+ "{" + latitude + "{" + longitude + "{"
						+ mobile_number + "{" + user_name + "{" + group_name));

				// The path is appended to the stored base, so a base ending in "/" yields a double
				// slash in the URL.
				url = prefs.getString("antitheft_server", "https://www.server.example") + "/mwscnew/mdm_locationalertemail.asp";

			} else {
				String newSIMSubscriberId = bundle.getString("new_sim_number");
				String newSIMSerialNumber = bundle
						.getString("new_sim_serial_number");
				newSIMSubscriberId = commonGlobalVariables.checkIfUnknown(newSIMSubscriberId);
				newSIMSerialNumber = commonGlobalVariables.checkIfUnknown(newSIMSerialNumber);

				SmsManager smsManager = SmsManager.getDefault();
				smsManager
						.sendTextMessage(
								phn_number,
								null,
								String.format(
										getString(R.string.escan_mobile_security_your_sim_has_been_changed_imsi_sim_number_),
										newSIMSubscriberId)
										+ " "
										+ String.format(
												getString(R.string._new_sim_serial_number_),
												newSIMSerialNumber), null, null);

				nameValuePairs.add(new BasicNameValuePair("action",
						email_sim_changed + "{" + newSIMSubscriberId + "{"
								+ newSIMSerialNumber + "{" + ANDROID_ID));

				// Uses the field pref rather than the local prefs. Both are the default shared
				// preferences.
				if (pref.getBoolean("block_state_sim_watch", false)) {
					final SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("is_blocked", true);
					editor.commit();
					com.syviNia.antiTheftCloud.AntiTheftFunctioning antiTheftCloud = new com.syviNia.antiTheftCloud.AntiTheftFunctioning(
							context);
					antiTheftCloud.onBlockMessageUsingDeviceAdmin();
				}
				url = prefs.getString("antitheft_server", "https://db.server.example") + "/mwscnew/antitheftmobile_simchange.asp";
			}

			try {
				communication.communicate(url, nameValuePairs,
						EscanServerCommunication.GET);
				// Same post-send lock and event step as in sendMailAndSM.
				if (pref.getBoolean("key_simwatch_action", false)) {
					com.syviNia.antiTheftCloud.AntiTheftFunctioning at = new com.syviNia.antiTheftCloud.AntiTheftFunctioning(context);
					Events event = new Events(context);
					if (at.onBlockMessageUsingDeviceAdmin()) {
						event.eventAntiTheftLock();
					} else {
						event.eventAntiTheftLockUnsuccessful();
					}
				}
			} catch (EscanException e) {

				WriteLogToFile.write_general_log("EmailSendActivity - escanexception" + e.getErrorCode(), context);

			} catch (Exception e) {

				WriteLogToFile.write_general_log(
						"EmailSendActivity - exception" + e.getMessage(),
						context);

			}
		}
	};
}
