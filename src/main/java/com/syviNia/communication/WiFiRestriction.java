package com.syviNia.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.util.List;

/**
 * Applies the Wi-Fi lists of the policy. Each list is "SSID|BSSID" entries joined with '{'
 * (an entry without BSSID matches any access point of that SSID).
 * connectToSSID1: the device may only use the listed networks (policy-WiFiRestriction.txt).
 * WifiLockOrScream: outside the listed networks the device screams and/or locks
 * (policy-WiFiAlarm_Lock.txt, SET_ALARM_ON_WIFI / SET_LOCK_ON_WIFI).
 */
public class WiFiRestriction {

	Context context;
	SharedPreferences preferences;
	WifiManager wifiManager;

	public WiFiRestriction(Context context) {
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** True when connected ("SSID|BSSID") matches an entry of list. */
	static boolean isInList(String list, String connected) {
		if (list == null || connected == null) {
			return false;
		}
		String[] current = connected.split("\\|", 2);
		for (String entry : list.split("\\{")) {
			String[] allowed = entry.trim().split("\\|", 2);
			if (allowed[0].length() == 0 || !allowed[0].equals(current[0])) {
				continue;
			}
			if (allowed.length < 2 || allowed[1].length() == 0
					|| (current.length > 1 && allowed[1].equalsIgnoreCase(current[1]))) {
				return true;
			}
		}
		return false;
	}

	String connectedWifi() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid + "|" + info.getBSSID();
	}

	/**
	 * With the SSID restriction on, leaves a network that is not in restrictedList and turns to
	 * a saved network that is.
	 */
	public void connectToSSID1(Context context, String restrictedList) {
		if (!preferences.getBoolean("is_wifi_restriction_ssid", false) || restrictedList == null
				|| restrictedList.length() == 0) {
			return;
		}
		String connected = connectedWifi();
		if (connected == null || connected.startsWith("<unknown ssid>") || isInList(restrictedList, connected)) {
			return;
		}
		WriteLogToFile.writeCommunicationLog("Wi-Fi " + connected + " is not allowed, disconnecting", context);
		wifiManager.disconnect();
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured == null) {
			return;
		}
		for (WifiConfiguration config : configured) {
			String ssid = config.SSID == null ? "" : config.SSID.replaceAll("^\"|\"$", "");
			if (isInList(restrictedList, ssid + "|" + config.BSSID)) {
				wifiManager.enableNetwork(config.networkId, true);
				return;
			}
		}
	}

	/**
	 * Inside a network of lockScreamList nothing happens. Outside it the WifiAlarm siren starts
	 * (SET_ALARM_ON_WIFI) and/or the device is locked (SET_LOCK_ON_WIFI).
	 */
	public void WifiLockOrScream(Context context, String lockScreamList, String connectedWifi) {
		if (lockScreamList == null || lockScreamList.length() == 0 || isInList(lockScreamList, connectedWifi)) {
			return;
		}
		WriteLogToFile.writeCommunicationLog("Wi-Fi " + connectedWifi + " is out of network", context);
		if (preferences.getBoolean("SET_ALARM_ON_WIFI", false) && preferences.getBoolean("IS_SCREEN_ON", true)) {
			preferences.edit().putBoolean("is_wifi_scream_started", true).putBoolean("is__wifi_scream_enabled", false).commit();
			commonGlobalVariables.WIFIAlarmNotification(context, "Device is Out Of Network");
			Intent screamIntent = new Intent(context, WifiAlarm.class);
			screamIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(screamIntent);
		}
		if (preferences.getBoolean("SET_LOCK_ON_WIFI", false) && !preferences.getBoolean("CUSTOM_SCREENLOCK", false)) {
			ContextCompat.startForegroundService(context, new Intent(context, DeviceBlockOverlayService.class));
			preferences.edit().putBoolean("CUSTOM_SCREENLOCK", true).apply();
		}
	}
}
