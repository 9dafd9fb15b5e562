/*
 * Forwards package-installation broadcasts to the app's own scan receiver. onReceive ignores
 * intents with no action or an empty one. For ACTION_PACKAGE_ADDED, it readdresses the same intent
 * object to Schedule_Scan_BroadCast under a private action string and rebroadcasts it, so the
 * original data and extras travel along. getReceiver hands out one shared instance.
 */
package com.syviNia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.antivirus.Schedule_Scan_BroadCast;

public class EscanContextReceiver extends BroadcastReceiver {
    public static final String ESCAN_ACTION_PACKAGE_ADDED = "eScan.intent.action.PACKAGE_ADDED";
    SharedPreferences pref;
    Intent intent;
    static EscanContextReceiver escanContextReceiver;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static EscanContextReceiver getReceiver() {
        if (escanContextReceiver == null) {
            escanContextReceiver = new EscanContextReceiver();
        }
        return escanContextReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.intent = intent;
        String action = intent.getAction();
        if (action == null || action.isEmpty())
            return;
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // An explicit class limits the rebroadcast to Schedule_Scan_BroadCast, and the new
                // action lets that receiver tell the forwarded intent apart from the system one.
                intent.setClass(context.getApplicationContext(), Schedule_Scan_BroadCast.class);
                intent.setAction(ESCAN_ACTION_PACKAGE_ADDED);
                context.sendBroadcast(intent);
                break;
        }
    }
}
