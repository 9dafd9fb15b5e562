/*
 * Reacts to boot and package-replaced broadcasts by starting the parental service when the stored
 * lock state is on. Before that it checks a decoded time kept in preferences.
 */
package com.syviNia.parental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;

/**
 * @file ParentalBroadcastReceiver.java
 * @brief This is a broadcast receiver class
 */

public class ParentalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A decoded value other than UNKNOWN must parse as a long; if that time is later than
            // the clock, the app is blocked and the broadcast is not handled further.
            String itfs = PreferenceManager.getDefaultSharedPreferences(context).getString("itfs", null);
            String iv = EscanEncoder.androidDecode(itfs).trim();
            if (!iv.equals("UNKNOWN")) {
                Long lValue = Long.valueOf(iv);
                if (System.currentTimeMillis() < lValue) {
                    commonGlobalVariables.BlockApplication(context);
                    return;
                }
            }

            WriteLogToFile.write_general_log("ParentalBroadcastReceiver- recv",context);
            if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                checkNStartParentalService(context);
            }
            else if((intent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))) {
                // PACKAGE_REPLACED arrives for any package, so the service restarts only when the
                // UID matches this app's own.
                int uid = intent.getIntExtra(Intent.EXTRA_UID, 404);
                if (uid == context.getApplicationInfo().uid) {
                    checkNStartParentalService(context);
                }
            }
            else if((intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))){
            }
        }
        /**
         * Starts the service only when parentalLockState is true and passes the saved
         * parental_mode (0 if unset); ContextCompat uses the foreground-start call on Android
         * versions that need it.
         */
        private void checkNStartParentalService(Context context) {
            WriteLogToFile.write_general_log("ParentalBroadcastReceiver- checknstart",context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean parentflag = prefs.getBoolean("parentalLockState",false);
            int parentalmode = prefs.getInt("parental_mode", 0);
            if (parentflag) {
                Intent _intent = new Intent(context, ParentalService.class);
                _intent.putExtra("isRunning", true);
                _intent.putExtra("parental_mode", parentalmode);
                ContextCompat.startForegroundService(context, _intent);
            }
        }
}
