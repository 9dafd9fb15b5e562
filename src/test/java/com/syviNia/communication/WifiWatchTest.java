package com.syviNia.communication;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi watch: with the restriction on, leaving the office network screams (WifiAlarm). */
@RunWith(RobolectricTestRunner.class)
public class WifiWatchTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("is_wifi_restricted", true).putBoolean("SET_ALARM_ON_WIFI", true)
				.putString("wifi_lock_scream_ssid", "Office|aa:bb:cc:dd:ee:ff").commit();
	}

	Intent stateChange(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
						? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	void connectTo(String ssid, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	String nextActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void screamsOnLeavingTheOfficeNetworkOnly() {
		Wifibroadcast receiver = new Wifibroadcast();

		connectTo("Office", "aa:bb:cc:dd:ee:ff");
		receiver.onReceive(app, stateChange(NetworkInfo.State.CONNECTED));
		assertNull(nextActivity());

		receiver.onReceive(app, stateChange(NetworkInfo.State.DISCONNECTED));
		assertEquals(WifiAlarm.class.getName(), nextActivity());

		connectTo("Cafe", "11:22:33:44:55:66");
		receiver.onReceive(app, stateChange(NetworkInfo.State.CONNECTED));
		assertEquals(WifiAlarm.class.getName(), nextActivity());
	}
}
