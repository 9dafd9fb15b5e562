/*
 * Acts only on broadcasts whose action equals registrationNotification, ignoring case: it shows a
 * first notification, blocks the application, then saves an encoded "true" under the preference
 * key khe.
 */
package com.syviNia.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.common.commonGlobalVariables;

public class LicenseBroadcastReceiver extends BroadcastReceiver{

	final private static String TAG = "LicBroadcastReceiver";
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("registrationNotification") == true) {
        	commonGlobalVariables.notifyFirst(context);
    	
	        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
	        commonGlobalVariables.BlockApplication(context);
	        SharedPreferences.Editor editor = mPref.edit();
	  		// The flag is stored encoded by EscanEncoder, so a reader must decode it before
	  		// comparing it with true.
	  		editor.putString("khe", EscanEncoder.androidEncode("true"));
	  		editor.commit();
        }
    }
}
