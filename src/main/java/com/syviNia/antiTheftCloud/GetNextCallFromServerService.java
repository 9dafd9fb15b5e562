/*
 * Fetches the next anti-theft command for this device from a remote endpoint and hands it on for
 * execution. onStartCommand checks for an active network. If one is up, it runs
 * communicateWithServer on a new thread through communcateWithServerInThread. Otherwise
 * executeOnInternet registers a connectivity receiver that starts the same thread once a network
 * connects, then stops the service. communicateWithServer builds a device identity from
 * preferences, the telephony device id or Android ID, and the Wi-Fi MAC address, posts it, parses
 * the brace-separated reply, dispatches the command and schedules the next poll through a stored
 * due time and an alarm.
 */
package com.syviNia.antiTheftCloud;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service that asks the server for the next anti-theft command, waiting for
 * connectivity first when the device is offline.
 */
public class GetNextCallFromServerService extends Service {

    /**
     * Action string of the system connectivity broadcast, used both to build the receiver's filter
     * and to recheck the action inside onReceive.
     */
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Starts MainIntentService with the anti-theft sync id and command as the "sync_id" and
     * "command" int extras.
     */
    public void callMainIntentService(int sync_id_for_anti_theft, int command_for_anti_theft) {
        Intent serviceIntent = new Intent(this, MainIntentService.class);
        serviceIntent.putExtra("sync_id", sync_id_for_anti_theft);
        serviceIntent.putExtra("command",
                command_for_anti_theft);
        startService(serviceIntent);
    }


    /**
     * Runs on the worker thread started by communcateWithServerInThread, which logs any exception
     * thrown from here.
     */
    protected void communicateWithServer() throws EscanException {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String c2dmRegID = sharedPreferences.getString("registration_id", "UNKNOWN");
        // ktlk is sent as the third field of the request, and "UNKNOWN" is sent when it was never
        // stored.
        String ktlk = sharedPreferences.getString("ktlk", "UNKNOWN");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imeiNum="";
        try
        {
            // Reading the device id needs phone-state permission. Without it a SecurityException
            // is thrown, which is logged, and the Android ID is used instead.
            imeiNum= telephonyManager.getDeviceId();
        }
        catch(SecurityException e)
        {
            imeiNum = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            WriteLogToFile.write_general_log("Secutiry Exception " + e.getMessage(),this);

        }
        // A null or empty device id also falls back to the Android ID. If that is null too, the
        // MAC address becomes the identifier below.
        if (imeiNum == null || imeiNum.length() == 0) {
            imeiNum = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wm.getConnectionInfo();
        String macAddress;
        // From Android M on, the MAC comes from a helper rather than from WifiInfo.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            macAddress = commonGlobalVariables.getMacAddrForMashMallow();
        else
            macAddress = wInfo.getMacAddress();
        // An empty MAC is replaced by commonGlobalVariables.mac_Address. A non-empty one is saved
        // under "mac_address" only when it differs, ignoring case, from the stored value, so an
        // unchanged MAC causes no preference write.
        if (macAddress == "UNKNOWN" || macAddress.length() <= 0) {
            macAddress = commonGlobalVariables.mac_Address(this);
        } else {
            if (macAddress == "UNKNOWN" && macAddress.length() < 0) {

            } else {
                if (!macAddress.equalsIgnoreCase(sharedPreferences.getString("mac_address", "UNKNOWN"))) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("mac_address", macAddress);
                    editor.commit();
                }
            }
        }

        String uniqueDeviceID;
        if (imeiNum != null) {
            uniqueDeviceID = imeiNum.toUpperCase();
        } else {
            uniqueDeviceID = macAddress.toUpperCase();
        }
        // Fields are joined with '{': a fixed leading 2, the registration id, ktlk, the
        // upper-cased device id and three zeros, then the data separator and the app version. With
        // registration id "R", ktlk "K" and device id "abc" the string starts "2{R{K{ABC{0{0{0".
        String paramsString = "2{" + sharedPreferences.getString("registration_id", "UNKNOWN") + "{" + ktlk + "{" + uniqueDeviceID + "{0{0{0" + commonGlobalVariables.DATA_SEPARATER + getString(R.string.version_number);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The whole string travels as the single POST parameter "action".
        nameValuePairs.add(new BasicNameValuePair("action", paramsString));
        EscanServerCommunication escanServerCommunication = null;
        try {
            escanServerCommunication = new EscanServerCommunication(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        String SERVER_ADDRESS_FOR_ANTI_THEFT ="https://db.vendor.example/mwscnew/chkatservices1.asp";
        WriteLogToFile.write_general_log("GetNextCallFromServer - parameters  " + paramsString, this);
        // An empty reply, or one without '{', ends the method below before the alarm is re-armed.
        String response = escanServerCommunication.communicate(SERVER_ADDRESS_FOR_ANTI_THEFT, nameValuePairs, EscanServerCommunication.POST);
        WriteLogToFile.write_general_log("GetNextCallFromServer - response  " + response, this);
        if (response == null || response.trim().length() == 0)
            return;

        response = response.trim();

        if (!response.contains("{"))
            return;

        String[] data = null;
        try {
            data = response.split("\\{");
        } catch (Exception e) {
            return;
        }

        String featureStatus = "";
        // Defaults for missing fields. A reply "A{x{30" gives featureStatus "A", command 0 because
        // "x" fails to parse, and nextDueTime 30.
        int command = 0;
        int nextDueTime = 0;
        // Each field is read when it is present. So "A{5" sets featureStatus and command.
        if (data.length > 0) featureStatus = data[0];
        if (data.length > 1) {
            String temp = data[1];
            try {
                command = Integer.parseInt(temp);
            } catch (Exception e) {

            }
        }
        // Dispatch happens even when the command field was missing or non-numeric, in which case
        // command is 0.
        CommonUtilities.callMainIntentServiceUsingFeatureStatus(this, command, featureStatus);

        // nextDueTime is set only when a third field exists; otherwise it stays 0.
        if (data.length > 2) {
            String temp = data[2];
            try {
                // A non-numeric third field throws here, skipping both the preference write and
                // this alarm call.
                nextDueTime = Integer.parseInt(temp);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("next_request_to_server", nextDueTime);
                editor.commit();
                commonGlobalVariables.setAlarm(this);
            } catch (Exception e) {

            }
        }
        // This write repeats the one above, and is skipped when the due time was missing or
        // could not be parsed; the alarm is then re-armed with the stored value.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (nextDueTime != 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("next_request_to_server", nextDueTime);
            editor.commit();
        }
        commonGlobalVariables.setAlarm(this);
    }

    private void executeOnInternet() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
        intentFilter.setPriority(100);
        // Stays registered until a connected network is seen; disconnect events leave it in place.
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!action.equalsIgnoreCase(ANDROID_NET_CONN_CONNECTIVITY_CHANGE)) {
                    return;
                }
                WriteLogToFile.write_general_log("GetNext Call - execute on Internet", GetNextCallFromServerService.this);
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                Log.v("ac", "internet connection available");
                if (info != null && info.isConnected()) {
                    try {
                        // The worker thread is not tied to the service, so it keeps running after
                        // stopSelf below.
                        new Thread(communcateWithServerInThread).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unregistering here means a later connectivity change cannot start a second
                    // request through this receiver.
                    unregisterReceiver(this);
                    stopSelf();
                }

            }
        };
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Shared by both start paths. Each start creates a new Thread, so two starts in a row run two
     * separate requests.
     */
    Runnable communcateWithServerInThread=new Runnable() {
        @Override
        public void run() {
            try {
                communicateWithServer();
            } catch (EscanException e) {
                e.printStackTrace();
                // Server errors log their error code; any other exception, including runtime ones,
                // logs its message.
                WriteLogToFile.write_general_log("GetNextCallFromServer - escanException " + e.getErrorCode(), GetNextCallFromServerService.this);
            } catch (Exception e) {
                WriteLogToFile.write_general_log("GetNextCallFromServer - Exception " + e.getMessage(), GetNextCallFromServerService.this);
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as offline.
        boolean isConnected = info != null ? info.isConnected() : false;
        if (isConnected) {
            try {
                new Thread(communcateWithServerInThread).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            executeOnInternet();
        }
        // START_STICKY asks the system to recreate the service if it is killed. The connected
        // branch above does not call stopSelf.
        return START_STICKY;
    }
}
