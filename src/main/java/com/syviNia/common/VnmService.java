/*
 * Runs an update job in the background once the device has a network connection. If the device is
 * connected at start, callForUpdate runs at once. Otherwise a connectivity-change receiver waits
 * for the first broadcast that finds a connected network, runs the update, unregisters itself and
 * stops the service. callForUpdate sets the "vnm_update" flag to true and starts a
 * RegistrationThread with newHandler. Any message posted to that handler clears the flag and stops
 * the service. The pref field is assigned only in callForUpdate, so the handler depends on that
 * call having run first.
 */
package com.syviNia.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.license.RegistrationThread;

public class VnmService extends Service {
    /**
     * Action used both to build the intent filter and to check each received broadcast.
     */
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Assigned in callForUpdate and read later by newHandler when the registration thread reports
     * back.
     */
    SharedPreferences pref;
    /**
     * Non-null only while a receiver is registered; it serves as the guard against registering
     * twice and tells onDestroy whether to unregister.
     */
    private BroadcastReceiver netChangeReceiver;


    /**
     * Waits for a network connection, then runs the update and stops the service.
     */
    private void executeOnInternet(){

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
        intentFilter.setPriority(100);

        // A second start while still waiting, for example a sticky restart, returns here instead
        // of registering another receiver.
        if (netChangeReceiver != null)
            return;
        netChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                // Any broadcast with a different action is ignored.
                if (!(action.equalsIgnoreCase(ANDROID_NET_CONN_CONNECTIVITY_CHANGE)))
                    return;

                WriteLogToFile.write_general_log("GetNext Call - execute on Internet", VnmService.this);
                ConnectivityManager cm = (ConnectivityManager) arg0
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                Log.v("ac","internet connection available");
                // With no active or connected network, nothing changes and the receiver keeps
                // waiting for the next broadcast.
                if (ni != null && ni.isConnected()) {

                    // The exception is caught so the receiver is still unregistered and the
                    // service still stopped.
                    try {
                        callForUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    unregisterReceiver(this);
                    // Cleared so onDestroy does not unregister the same receiver again;
                    // unregistering an unknown receiver throws IllegalArgumentException.
                    netChangeReceiver = null;
                    VnmService.this.stopSelf();
                }
            }
        };

        registerReceiver(netChangeReceiver, intentFilter);

    }

    private void callForUpdate() {
        pref   = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("vnm_update", true);
        // commit writes synchronously, so the flag is stored before the registration thread
        // starts.
        editor.commit();

        RegistrationThread regThread = new RegistrationThread(VnmService.this,newHandler,1,2);
        regThread.start();
    }

    /**
     * Created with no Looper argument, so the handler binds to the looper of the thread that
     * builds the service, which is the main thread.
     */
    Handler newHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is handled the same way, whatever its what value.
            int whichVNMFailed = msg.what;
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("vnm_update", false);
            editor.commit();
            VnmService.this.stopSelf();

        }
    };


    @Override
    public void onDestroy() {
        // Unregisters a receiver that is still waiting, so it does not outlive the service.
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if(isConnected){
            try {
                callForUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            executeOnInternet();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // check again.
        return START_STICKY;
    }
}
