/*
 * Reacts to Wi-Fi network-state broadcasts: it stores the SSID of any connection and, when
 * is_wifi_restricted is set in default SharedPreferences, runs restriction checks on connect and
 * alarm or lock actions on disconnect. The IsSecondTimeCallBroadcast flag makes each connect and
 * disconnect act once. CONNECTED runs the checks only while the flag is false and then sets it;
 * DISCONNECTED acts only while it is true, and both DISCONNECTED and CONNECTING clear it. On
 * disconnect it can post a notification and launch WifiAlarm, and can start
 * DeviceBlockOverlayService as a foreground service.
 */
package com.syviNia.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

public class Wifibroadcast extends BroadcastReceiver {
	
	/**
	 * Preference key for the once-per-connection guard; true means the current connection has
	 * already been handled.
	 */
	public static final String IsSecondTimeCallBroadcast="IsSecondTimeCallBroadcast";
     
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		String actionString=intent.getAction();
		// This extra holds the NetworkInfo whose state drives every branch below.
		NetworkInfo networkInfo=intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		NetworkInfo.State state= networkInfo.getState();
		// Any connection, restricted or not, stores the SSID exactly as WifiInfo returns it,
		// without the quote stripping done further down.
		if(state== NetworkInfo.State.CONNECTED)
		{
			WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			String SSID=connectionInfo.getSSID();
			SharedPreferences.Editor prefrnceEdit = preferences.edit();
			prefrnceEdit.putString("wif_ssid_for_block", SSID);
			prefrnceEdit.commit();
		}
		

		// Everything past this point runs only when Wi-Fi restriction is enabled.
		if (preferences.getBoolean("is_wifi_restricted", false)) {
			Log.v("state", state.toString());


			if (state == NetworkInfo.State.CONNECTED) {
				
				Log.v("Wifibroadcast:- ", "CONNECTED");
				
				// The default is false, so the first CONNECTED event, or the first one after a
				// DISCONNECTED or CONNECTING event cleared the flag, runs the checks; repeated
				// CONNECTED broadcasts for the same connection are skipped.
				if (!preferences.getBoolean(IsSecondTimeCallBroadcast, false)) {
					
					preferences.edit().putBoolean(IsSecondTimeCallBroadcast, true).commit();
					Log.v("Wifibroadcast:- ", "in CONNECTED");
					// Get connected WiFi info
					WifiManager wifiMgr = (WifiManager) context
							.getApplicationContext().getSystemService(
									context.WIFI_SERVICE);
					WifiInfo currentWifi = wifiMgr.getConnectionInfo();

					String currentConnectedWifi = currentWifi.getSSID();
					// Strip the surrounding quotes from the SSID
					if (currentConnectedWifi.substring(0, 1).equals("\"")
							&& currentConnectedWifi
									.substring(
											currentConnectedWifi.length() - 1,
											currentConnectedWifi.length())
											.equals("\"")) {
										 // For example, the reported value "Home" with quotes
										 // becomes Home; a value that lacks either quote is left
										 // unchanged.
										 currentConnectedWifi = currentConnectedWifi
												.substring(
														1,
														currentConnectedWifi.length() - 1);
									}
					// The value passed on is the SSID, a pipe and the BSSID, so both the name and
					// the access point reach WifiLockOrScream.
					currentConnectedWifi=currentConnectedWifi+"|"+currentWifi.getBSSID();


					String LockScreamSSIDValue = preferences.getString("wifi_lock_scream_ssid", "");
					// Each check runs on a new WiFiRestriction: first with the lock/scream SSID
					// setting and the current SSID|BSSID, then connectToSSID1 with the restriction
					// SSID setting.
					new WiFiRestriction(context).WifiLockOrScream(context,LockScreamSSIDValue, currentConnectedWifi);
					String restrictedSSIDValue = preferences.getString("wifi_restriction_ssid", "");
					new WiFiRestriction(context).connectToSSID1(context,restrictedSSIDValue);
				}
			}

			else if (state == NetworkInfo.State.DISCONNECTED) {
				Log.v("Wifibroadcast:- ", "DISCONNECTED");
				// The default here is true, so a DISCONNECTED event with no stored flag still
				// acts; clearing the flag re-arms the CONNECTED branch and makes further
				// DISCONNECTED broadcasts skip until the next connect.
				if (preferences.getBoolean(IsSecondTimeCallBroadcast, true))
				{
					SharedPreferences.Editor prefEditor = preferences.edit();
					prefEditor.putBoolean(IsSecondTimeCallBroadcast, false);
					prefEditor.commit();
					
					Log.v("Wifibroadcast:- ", "in DISCONNECTED");
					
					// The alarm needs SET_ALARM_ON_WIFI, and IS_SCREEN_ON must not be false; when
					// IS_SCREEN_ON is unset it counts as true.
					if (preferences.getBoolean("SET_ALARM_ON_WIFI", false) && preferences.getBoolean("IS_SCREEN_ON", true)) {
							preferences.edit().putBoolean("is_wifi_scream_started", true ).commit();
							// Reset to false so that WifiAlarm's onCreate does not stop the alarm
							// at once; its Stop button sets the flag true again.
							preferences.edit().putBoolean("is__wifi_scream_enabled", false ).commit();
							commonGlobalVariables.WIFIAlarmNotification(context, "Device is Out Of Network");

							Intent scream_intent = new Intent(context, WifiAlarm.class);
							// NEW_TASK is required because the context here is not an activity.
							scream_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							scream_intent.addFlags(0x00020000);
							context.startActivity(scream_intent);
							
							WriteLogToFile.writeCommunicationLog("WifiBroadcast Scream started ", context);

					}
					if (preferences.getBoolean("SET_LOCK_ON_WIFI", false)) {
						try {
							new Events(context);
							// CUSTOM_SCREENLOCK acts as a guard: the overlay service starts only
							// while it is false, and it is set true right after, so a second
							// disconnect does not start the service again.
							if ((!preferences
									.getBoolean(
											"CUSTOM_SCREENLOCK",
											false))) {
								ContextCompat.startForegroundService(context,
										new Intent(context, DeviceBlockOverlayService.class));

								SharedPreferences.Editor editor=preferences.edit();
								editor.putBoolean("CUSTOM_SCREENLOCK", true);
								editor.apply();

								WriteLogToFile.writeCommunicationLog("WifiBroadcast Device Lock ", context);
							}
						} catch (Exception e) {
							e.printStackTrace();
							WriteLogToFile.writeCommunicationLog("WifiBroadcast Device Lock Exception "+e.getMessage(), context);
							

						}
					}
				}

			}
			else if (state == NetworkInfo.State.CONNECTING) {
				Log.v("Wifibroadcast:- ", "CONNECTING");
				// A CONNECTING event clears the guard so that the following CONNECTED event runs
				// the checks again.
				if (preferences.getBoolean(IsSecondTimeCallBroadcast, true))
				{
					Log.v("Wifibroadcast:- ", "in CONNECTING");
					SharedPreferences.Editor prefEditor = preferences.edit();
					prefEditor.putBoolean(IsSecondTimeCallBroadcast, false);
					prefEditor.commit();
				}
			}
			
			
		}
		
	}
}
