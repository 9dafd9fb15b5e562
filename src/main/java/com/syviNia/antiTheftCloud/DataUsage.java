/*
 * Runs on its own thread to record a one-time baseline of mobile data use. dataUsage reads the
 * device traffic counters and, only on the first successful run, stores mobile received plus sent
 * bytes under before_install in the default SharedPreferences. Later runs refresh the static
 * counter fields but leave the stored baseline unchanged.
 */
package com.syviNia.antiTheftCloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;

import java.util.ArrayList;
import java.util.List;

public class DataUsage extends Thread {

	public static final String TAG = "DataUsage";

	public static long mStartRx;
	public static long mStartTx;
	public static long totalBytes = 0;
	public static long currentBytes;
	public static long firstValue;
	private Database mDataBase;
	SharedPreferences mPref;
	long sum = 0;
	List<Long> arrayList = new ArrayList<Long>();
	Context mcontext;

	public DataUsage(Context mcontext) {

		this.mcontext = mcontext;
	}

	@Override

	public void run() {
		super.run();
		dataUsage();
	}

	public void dataUsage() {

		WriteLogToFile.write_general_log("DataUsage - monitoring device", mcontext);
		mPref = PreferenceManager.getDefaultSharedPreferences(mcontext);
		// -1 means no baseline has been stored yet.
		long mTValue = mPref.getLong("before_install", -1);
		Log.d(TAG, "Temp value before installation ->" + mTValue);

		mStartRx = TrafficStats.getTotalRxBytes();
		mStartTx = TrafficStats.getTotalTxBytes();
		// If either device-wide counter is unsupported, nothing is stored, so the baseline stays
		// unset and a later run tries again.
		if (mStartRx == TrafficStats.UNSUPPORTED
				|| mStartTx == TrafficStats.UNSUPPORTED) {

			Log.d(TAG, "UNSUPPORTED");
		} else {
			currentBytes = TrafficStats.getMobileRxBytes()
					+ TrafficStats.getMobileTxBytes();
			Log.d(TAG, "Total bytes usage current ->" + currentBytes);
			if (mTValue == -1) {
				long mdata_Dump = currentBytes;
				SharedPreferences.Editor mEditor = mPref.edit();
				mEditor.putLong("before_install", mdata_Dump);
				mEditor.commit();
				Log.d(TAG, "TEMP Value initilized ->" + mdata_Dump);

			}
			
		}

	}

}
