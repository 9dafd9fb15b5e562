package com.syviNia.common;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.syviNia.mdm.adp.R;

/**
 * this service will take care of registering receiver depending on the condition
 */
public class EscanReceiverService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate; every other method relies on it being non-null.
     */
    SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens to the default preferences so toggling real-time scan registers or unregisters
        // the package receiver at runtime.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        setNotification();
        registerEscanContextReceiver();
        // Restarted by the system after being killed, which re-runs the foreground notification
        // and receiver registration.
        return START_STICKY;
    }

    void registerEscanContextReceiver() {
        // Nothing is registered while real-time scan is off.
        if (!preferences.getBoolean("real_time_scan", false)) return;
        final EscanContextReceiver escanContextReceiver = EscanContextReceiver.getReceiver();
        final IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a "package:" data URI; without this scheme the filter never
        // matches ACTION_PACKAGE_ADDED.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        registerReceiver(escanContextReceiver, filter);
    }

    void unregisterEscanContextReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which happens when scan was off; it is swallowed here.
        try {
            final EscanContextReceiver escanContextReceiver = EscanContextReceiver.getReceiver();
            unregisterReceiver(escanContextReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        unregisterEscanContextReceiver();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. A null key, which newer platforms send when preferences are
        // cleared, would throw in this string switch.
        switch (key) {
            case "real_time_scan":
                setNotification();
                if (sharedPreferences.getBoolean(key, false)) registerEscanContextReceiver();
                else unregisterEscanContextReceiver();
                break;
            case "showNotification":
                setNotification();
                break;
        }

    }

    void setNotification() {
        // Notification text is HTML; the disabled state wraps the word in a red font tag. Id 1 is
        // the foreground notification id.
        commonGlobalVariables.startForegroundWithNotification(this, PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("real_time_scan", false) ? getString(R.string.protection) + " : " + getString(R.string.enabled) : getString(R.string.protection) + " : <font color=\"red\">" + getResources().getString(R.string.disabled) + "</font>", 1);
    }
}
