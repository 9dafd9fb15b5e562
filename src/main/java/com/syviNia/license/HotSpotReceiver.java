/*
 * Turns the Wi-Fi hotspot off through WifiAPUtils each time this broadcast arrives, but only while
 * the default preference IS_HOTSPOT_BLOCK_FROM_POLICYSETTER is true; if that key was never written
 * it reads as false and the broadcast is ignored.
 */
package com.syviNia.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class HotSpotReceiver extends BroadcastReceiver {
    SharedPreferences pref;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Hotspot", "on hotspotreceiver class");
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isHotspotBlockFromPolicySetter = pref.getBoolean("IS_HOTSPOT_BLOCK_FROM_POLICYSETTER", false);
        if (isHotspotBlockFromPolicySetter) {
            WifiAPUtils lsClazz = new WifiAPUtils(context);
            lsClazz.setHotspotOff();
        }
    }
}
