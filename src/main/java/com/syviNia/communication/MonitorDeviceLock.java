/*
 * Tracks whether the screen is on and keeps the CPU awake while it is off. The first start
 * registers one ScreenStateReceiver for screen-off and screen-on broadcasts. The receiver shares
 * the service's wake lock field: it acquires a partial wake lock on screen-off and releases it on
 * screen-on, and onDestroy unregisters the receiver and releases any lock still held. Each
 * broadcast also records IS_SCREEN_ON in default shared preferences and then runs
 * GeneralFunctions.check.
 */
package com.syviNia.communication;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;

/**
 * This Class for the Monitoring the device lock and calling vpn checking function in the GeneralFunctions.
 */
public class MonitorDeviceLock extends Service{

	/**
	 * Null until the first start command; the null check in onStartCommand keeps repeated start
	 * commands from registering a second receiver.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Shared by the inner receiver and onDestroy, and held from a screen-off until the next
	 * screen-on.
	 */
	private PowerManager.WakeLock newWakeLock;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (receiver == null) {
			receiver = new ScreenStateReceiver();
			IntentFilter screenBroadCastFilter = new IntentFilter();
			screenBroadCastFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenBroadCastFilter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(receiver, screenBroadCastFilter);
		}
		// START_STICKY asks the system to recreate a killed service, and the new instance
		// registers its receiver again here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// The isHeld check avoids releasing a lock that a screen-on has already released.
		if (newWakeLock != null && newWakeLock.isHeld()) {
			newWakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	

	public class ScreenStateReceiver extends BroadcastReceiver {
		private static final String TAG = "MonitorDeviceLock";
		public static final String IS_SCREEN_ON = "IS_SCREEN_ON";
		SharedPreferences 	prefs;
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences.Editor _objEditor = null;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Log.v("ScreenOnOffBroadCast", "called");
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)){
				_objEditor = prefs.edit();
				_objEditor.putBoolean(IS_SCREEN_ON,false);
				_objEditor.commit();
				WriteLogToFile.writeCommunicationLog("ScreenOnOffBroadCast off ",context);
				// keep the CPU running while the screen is off
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A wake lock still held from an earlier screen-off is kept, so the one that
				// screen-on or onDestroy releases is the only one.
				if (newWakeLock == null || !newWakeLock.isHeld()) {
					// PARTIAL_WAKE_LOCK keeps only the CPU running, and the screen may stay off.
					newWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					newWakeLock.acquire();
				}
				
			}else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)){
				_objEditor = prefs.edit();
				_objEditor.putBoolean(IS_SCREEN_ON,true);
				_objEditor.commit();
				WriteLogToFile.writeCommunicationLog("ScreenOnOffBroadCast On ",context);
				if (newWakeLock != null) {
					newWakeLock.release();
				}	
			}else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)){
				_objEditor = prefs.edit();
				_objEditor.putBoolean(IS_SCREEN_ON,true);
				_objEditor.commit();
				WriteLogToFile.writeCommunicationLog("ScreenOnOffBroadCast On1 ",context);
			}
			// Runs after every branch, including screen-off, so the check follows each screen
			// change.
			WriteLogToFile.writeVpnLog("Checking VPN is running or not on device unlock", context);	
			GeneralFunctions _objGeneralFunctions = new GeneralFunctions(context);
			_objGeneralFunctions.check(context);
		}
	}
}
