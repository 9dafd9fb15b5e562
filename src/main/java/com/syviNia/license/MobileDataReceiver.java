/*
 * Measures mobile data per connection session and writes each session's byte count to the
 * Database. When a connectivity broadcast brings up a mobile network, it reads the TrafficStats
 * mobile counters against a baseline kept in the preference before_install. On the next broadcast
 * that reports no connectivity, it stores the bytes counted since that baseline and moves the
 * baseline forward. The static firstConnect flag carries the session state from one broadcast to
 * the next within a process.
 */
package com.syviNia.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;

public class MobileDataReceiver extends BroadcastReceiver {
	public static final String TAG = "MobileDataReceiver";

	public static long currentBytes,totalBytes,totalBytesConsumed = 0;
	
	SharedPreferences mPref;
	public final static String TEMP_KEY = "before_install";
	
	public static long firstValue = 0;
	/**
	 * True while no mobile session is open; set false once a mobile connect is handled, and back
	 * to true on every disconnect broadcast.
	 */
	public static boolean firstConnect = true;
	public static long mStartRx;
	public static long mStartTx;
	ConnectivityManager mConnectivity = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
			
			mPref = PreferenceManager.getDefaultSharedPreferences(context);
			// -1 means no baseline has been saved yet, so the first reading is stored as the
			// baseline instead of being counted.
			long prefValue = mPref.getLong(TEMP_KEY, -1);
			
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				boolean isConnected = false;
				
				
				if (netInfo != null) {
					isConnected = netInfo.isConnected();
				}
				if (!noConnectivity) {
					if (firstConnect) {

						if (isConnected && netInfo != null
								&& netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							mStartRx = TrafficStats.getTotalRxBytes();
							mStartTx = TrafficStats.getTotalTxBytes();
							// If the device cannot report total counters, the baseline is left as
							// it is, yet firstConnect still becomes false below, so the next
							// disconnect is counted against the old baseline.
							if (mStartRx == TrafficStats.UNSUPPORTED
									|| mStartTx == TrafficStats.UNSUPPORTED) {

							} else {
								currentBytes = TrafficStats.getMobileRxBytes()
										+ TrafficStats.getMobileTxBytes();
								if (prefValue == -1) {
									Editor editor = mPref.edit();
									editor.putLong(TEMP_KEY, currentBytes);
									editor.commit();
								} else {
									
									
									// Usually the baseline is kept as it was: with prefValue 1000
									// and currentBytes 1500, totalBytes is 500 and 1500 - 500
									// writes 1000 back. Counters below the baseline, as after a
									// reset, make totalBytes equal to currentBytes, so the
									// baseline becomes 0.
									if((prefValue > currentBytes)){										
										totalBytes = currentBytes;
									}
									else{
										totalBytes = currentBytes - prefValue; 
									}						
	
									long bytesBeforeSession = currentBytes - totalBytes;

									Editor editor = mPref.edit();
									editor.putLong(TEMP_KEY, bytesBeforeSession);
									editor.commit();
								}
							}
							firstConnect = false;
						}
					}

				} else {

					if (!firstConnect) {

						long mStopRx = TrafficStats.getMobileRxBytes()
								+ TrafficStats.getMobileTxBytes();

						if (prefValue == -1) {
							Editor editor = mPref.edit();
							editor.putLong(TEMP_KEY, mStopRx);
							editor.commit();
						} else {
							
							// The same reset rule applies on disconnect: with baseline 1000,
							// mStopRx 5000 records 4000 bytes, while mStopRx 300 records all 300.
							if((prefValue > mStopRx)){																
								totalBytes = mStopRx;
							}
							else{
								totalBytes = mStopRx - prefValue; 
							}

							Database mDatabase = new Database(context);
							mDatabase.open();
							
							try {
								// This is the difference of amount of data being used
								if (totalBytes > 0) {																	
									mDatabase.insertDataUsage(totalBytes);
									mDatabase.getDataUsageCount();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Moving the baseline to the current counter means the next session
							// counts only its own bytes.
							Editor editor = mPref.edit();
							editor.putLong(TEMP_KEY, mStopRx);
							editor.commit();
							mDatabase.close();
						}

					}
					firstConnect = true;
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
