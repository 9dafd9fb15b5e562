/*
 * Runs remote device-control commands: each start carries an integer command and a sync ID, and
 * the command is dispatched to an alarm, wipe, locate, lock or unlock, account transfer,
 * data-usage, OTP, software-inventory, work-profile, Wi-Fi fence or license action. onStartCommand
 * posts the foreground notification and then calls executeCommand. It does this directly for
 * account transfer and data-usage events, and for other commands only while the "block_state"
 * preference is true; otherwise it sends a -1/-1 status to the server. Server replies go through
 * respondToServer to a background thread, whose finish stops the service through the main-thread
 * handler. Location results come back asynchronously through locationResult, which reads the
 * static callFromLocate flag.
 */
package com.syviNia.antiTheftCloud;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.PolicySetter;
import com.syviNia.communication.SoftwareInformation;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mdm.adp.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Work happens in onStartCommand rather than on the IntentService worker, so executeCommand runs
 * on the thread that delivers service starts; only replies, OTP policy decoding and software
 * inventory are pushed to separate threads.
 */
public class MainIntentService extends IntentService {
    /**
     * Intent extra holding the server's sync ID; it is echoed back in every reply so the server
     * can match the status to its request.
     */
    public static final String SYNC_ID = "sync_id";
    /**
     * Preference key that mSoftInfoThread sets to true once its run finishes, whether or not
     * collecting the software information threw.
     */
    public static final String EVENT_PREF_MULTI = "event_pref_multi";
    /**
     * Intent extra holding the command code; a missing extra reads as 0, which matches no case in
     * executeCommand.
     */
    public static final String COMMAND = "command";
    public static final String TAG = "MainIntentService";
    public static final String DATA_USAGE="data_usage";
    /**
     * Command codes compared in executeCommand's switch; a code with no case there passes through
     * the switch without doing anything.
     */
    public static final int SCREAM = 1;
    public static final int WIPE = 2;
    public static final int LOCATE = 3;
    public static final int BLOCK = 4;
    public static final int TRANSFER_ACCOUNT = 5;
    public static final int BACKUP_SMS = 6;
    public static final int BACKUP_CONTACT = 7;
    public static final int RESTORE = 8;
    public static final int POLICY = 9;
    public static final int TASK = 10;
    public static final int LOCATEHISTORY = 11;
    public static final int UNBLOCK = 12;
    public static final int DATA_USAGE_COMMAND = 13;
    public static final int DATA_USAGE_COMMAND_EVENT = 14;
    public static final int OTP = 15;
    public static final int HARDWARE_SOFTWARE_EVENT = 16;
    public static final int CLIENT_COMMUNICATION = 17;
    public static final int WIFI_SSID_SCAN = 18;
    public static final int LICENSE_CHECK = 19;

    /**
     * Overwritten by every start, so it holds the sync ID of the most recent intent, not of any
     * particular pending command.
     */
    int syncId;
    /**
     * Scratch values filled row by row while DATA_USAGE_COMMAND_EVENT walks the unsynced
     * data-usage cursor; they keep the last row's values afterwards.
     */
    int sync = 0;
    long sum = 0, d = 0;
    String dat = null, time = null;
    List<Long> arrayList = new ArrayList<Long>();
    ConnectivityManager mConnectivity = null;
    /**
     * Kept as fields because the OTP background thread reads pref11 after executeCommand has
     * returned.
     */
    SharedPreferences pref11;
    SharedPreferences.Editor editOtp;
    PolicySetter policySetter;
    /**
     * Written by CLIENT_COMMUNICATION and by locationResult; inside executeCommand a local
     * variable of the same name shadows it, so only "this.eObj" reaches this field there.
     */
    com.syviNia.communication.Events eObj;
    /**
     * Static, so it lasts across service instances in the same process; it limits the
     * work-profile-removed event to one send until a work profile is seen again.
     */
    public static boolean sendEventOnce=false;

    /**
     * The name passed to the superclass labels the IntentService worker thread.
     */
    public MainIntentService() {
        super("MAIN_INTENT_SERVICE");
    }

    /**
     * Returns the SSID as WifiInfo reports it, which the platform may wrap in double quotes. It
     * returns null when Wi-Fi is not connected or the reported SSID is empty.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * True for LOCATE and false for LOCATEHISTORY. locationResult reads it only when a fix
     * arrives, so a later locate command sent before that fix decides how the earlier result is
     * handled.
     */
    public static boolean callFromLocate = false;

    /**
     * Left empty because onStartCommand is overridden without calling the superclass, so intents
     * are never queued to the worker thread and never reach this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Comes before the null check so every start, including a sticky restart, posts the
        // foreground notification.
        commonGlobalVariables.startForegroundWithCommonNotification(this);

        // A sticky restart after the process is killed delivers a null intent; there is no command
        // to run, so the service asks not to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Log.v("schedule for service", "true");
        // Missing extras default to 0 for both the command and the sync ID.
        int command = intent.getIntExtra(COMMAND, 0);
        syncId = intent.getIntExtra(SYNC_ID, 0);

        WriteLogToFile.writeCommunicationLog("MainIntentService - onStartCommand Command = " + command, MainIntentService.this);
        // Account transfer and data-usage event reports skip the block_state gate; every other
        // command depends on it.
        if (command == TRANSFER_ACCOUNT || command == DATA_USAGE_COMMAND_EVENT) {
            executeCommand(command, syncId);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp.getBoolean("block_state", false)) {
                executeCommand(command, syncId);
                Log.v("schedule for if", "true");
            } else {
                Log.v("schedule for else", "true");
                // With the gate closed the command is not run, and the server receives -1 for both
                // statuses under the same sync ID.
                respondToServer(-1, -1, syncId);
            }
        }


        // Asks the system to recreate the service after it is killed; the recreated start arrives
        // with a null intent, which is handled above.
        return START_STICKY;
    }

    /**
     * Convenience overload for replies without a position: coordinates 0, 0 and location time
     * "UNKNOWN". The log line is written after the reply thread has been started or the wait
     * receiver registered.
     */
    private void respondToServer(int sucessStatus, int failureStatus,
                                 int syncId) {
        respondToServer(sucessStatus, failureStatus, syncId, 0, 0, "UNKNOWN");
        WriteLogToFile.write_general_log("MainIntentService - Respond to Server" + sucessStatus + "_" + failureStatus + "_" + syncId, MainIntentService.this);
    }

    /**
     * Sends the reply at once on a new thread when an active network is connected. Otherwise it
     * registers a one-shot receiver that sends the reply on the first connected connectivity
     * broadcast. The parameters are captured by the anonymous receiver, so they must stay
     * effectively final.
     */
    private void respondToServer(final int sucessStatus,
                                 final int failureStatus, final int syncId, double latitude,
                                 double longitude, String locateTime) {
        try {
            WriteLogToFile.write_general_log("MainIntentService - Respond to Server" + sucessStatus + "_" + failureStatus + "_" + syncId + latitude + "_" + longitude + "_", MainIntentService.this);
            ConnectivityManager connectivityManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // A null active network means there is no network at all and is treated as
            // disconnected.
            boolean isConnected = networkInfo != null ? networkInfo
                    .isConnected() : false;
            if (isConnected) {
                try {
                    new connectToServerThread(sucessStatus, failureStatus, syncId,
                            latitude, longitude, locateTime).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Wait for connectivity and respond once the network is back
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
                // Priority 100 only affects ordering among receivers of an ordered broadcast; it
                // does not make the receiver fire sooner otherwise.
                intentFilter.setPriority(100);
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equalsIgnoreCase(
                                ANDROID_NET_CONN_CONNECTIVITY_CHANGE)) {
                            Log.v("onRecive", "internet connection available");

                            ConnectivityManager connectivityManager = (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo2 = connectivityManager
                                    .getActiveNetworkInfo();
                            Log.v("ac", "internet connection available");
                            // Connectivity broadcasts also arrive for disconnections, so the
                            // receiver re-checks the active network before sending.
                            if (networkInfo2 != null
                                    && networkInfo2.isConnected()) {
                                try {
                                    Log.v("onRecive", "internet connection available3");
                                    new connectToServerThread(sucessStatus, failureStatus, syncId,
                                            latitude, longitude, locateTime).start();
                                    Log.v("onRecive", "internet connection available4");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The receiver unregisters itself only after a connected
                                // broadcast, so it keeps listening through any disconnected
                                // broadcasts that come first.
                                unregisterReceiver(this);
                            }
                        }

                    }
                }, intentFilter);
            }
        } catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
            WriteLogToFile.write_general_log("MainIntentService - Respond to Server Exception" + e.getMessage(), MainIntentService.this);
        }
    }

    /**
     * Holds one reply's values so that the blocking network call in connectToServer runs off the
     * thread that handles service starts.
     */
    private class connectToServerThread extends Thread {
        private int sucessStatus;
        private int failureStatus;
        private double latitude;
        private double longitude;
        private int syncId;
        private String locateTime;

        public connectToServerThread(int sucessStatus, int failureStatus,
                                     int syncId, double latitude, double longitude,
                                     String locateTime) {
            super();
            this.sucessStatus = sucessStatus;
            this.failureStatus = failureStatus;
            this.latitude = latitude;
            this.longitude = longitude;
            this.syncId = syncId;
            this.locateTime = locateTime;
        }

        @Override
        public void run() {
            connectToServer(sucessStatus, failureStatus, syncId, latitude,
                    longitude, locateTime);
            // After the reply attempt finishes, whether it succeeded or not, the handler calls
            // stopSelf() with no start ID, which stops the service even if newer starts have
            // arrived since.
            handler.sendEmptyMessage(0);
        }

    }

    /**
     * Builds a device identity and a brace-separated status payload, then POSTs the payload as the
     * "action" form field and logs the server response. The call blocks on the network, so it is
     * only called from connectToServerThread.
     */
    private void connectToServer(int sucessStatus, int failureStatus,
                                 int syncId, double latitude, double longitude, String locateTime) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(MainIntentService.this);
        String registrationId = sp
                .getString("registration_id", "UNKNOWN");
        String ktlk = sp.getString("ktlk", "UNKNOWN");
        String imei = null;
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Reading the device ID needs phone-state permission, and newer platforms throw
            // SecurityException for ordinary apps; in that case ANDROID_ID is used instead.
            imei = TelephonyMgr.getDeviceId();
        } catch (SecurityException e) {
            imei = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            WriteLogToFile.write_general_log("Secutiry Exception " + e.getMessage(), MainIntentService.this);
        }

        // Also falls back to ANDROID_ID when the telephony call returned nothing usable without
        // throwing.
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        imei = imei.toUpperCase();
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress;

        // Get Mac Address
        if (Build.VERSION.SDK_INT >= 23)
            macAddress = commonGlobalVariables.getMacAddrForMashMallow();
        else
            macAddress = wInfo.getMacAddress().toUpperCase();
        // If no address is available the shared helper is called to work one out; otherwise the
        // stored "mac_address" is rewritten only when it differs, ignoring case.
        if (macAddress == "UNKNOWN" || macAddress.length() <= 0) {
            commonGlobalVariables.mac_Address(MainIntentService.this);
        } else if (!macAddress.equalsIgnoreCase(sp.getString(
                "mac_address", "UNKNOWN"))) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mac_address", macAddress);
            editor.commit();
        }
        // The fields are joined with "{". For example, sync 42, success 1, failure 0, latitude
        // 0.0, longitude 0.0 and registration "abc" give "3{42{1{0{0.0{0.0{abc", followed by
        // DATA_SEPARATER and the location time. The registration default here is "1234", not the
        // "UNKNOWN" used above.
        String parameter = new StringBuilder().append("3").append("{")
                .append(syncId)
                .append("{").append(sucessStatus).append("{")
                .append(failureStatus).append("{")
                .append(String.valueOf(latitude)).append("{")
                .append(String.valueOf(longitude)).append("{")
                .append(sp.getString("registration_id", "1234"))
                .append(commonGlobalVariables.DATA_SEPARATER).append(locateTime)
                .toString();
        WriteLogToFile.write_general_log("Main_intent_service - parameters " + parameter, MainIntentService.this);
        EscanEncoder.androidEncode(parameter);
        EscanServerCommunication serverCommunication = new EscanServerCommunication(
                MainIntentService.this);

        // Stays empty when the call fails; the response is only logged and never parsed, so a
        // failed reply is not retried.
        String serverResponse = "";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("action", parameter));
            WriteLogToFile.write_general_log("Main_intent_service - parameters to server " + parameter, MainIntentService.this);
            serverResponse = serverCommunication.communicate("https://db.vendor.example/service/chkatservices1.asp", params, EscanServerCommunication.POST);
            WriteLogToFile.write_general_log("Main_intent_service - response  " + serverResponse, MainIntentService.this);
        } catch (EscanException e) {
            WriteLogToFile.write_general_log("Main_intent_service - exception  " + e.getErrorCode(), MainIntentService.this);
        }
    }

    /**
     * Created with the no-argument constructor when the service instance is built, so it is bound
     * to that thread's looper and stopSelf runs there, not on the reply thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopSelf();
        }
    };

    /**
     * Switches the Wi-Fi radio on through WifiManager and logs the request.
     */
    private void turnWifiOn() {
        WriteLogToFile.write_general_log("MainIntentservice - Turn Wifi on", MainIntentService.this);
        WifiManager mainWifi = (WifiManager) getSystemService(WIFI_SERVICE);
        mainWifi.setWifiEnabled(true);
    }

    /**
     * Creates a fresh anti-theft helper and event sender on each call, then handles the command
     * synchronously. Cases that need network or heavy work start their own threads or asynchronous
     * callbacks.
     */
    private void executeCommand(int command, int syncId) {
        AntiTheftFunctioning at = new AntiTheftFunctioning(MainIntentService.this);
        Log.v("MainIntentService", "command -" + command);
        WriteLogToFile.write_general_log("MainIntentService - Execute Command" + String.valueOf(command) + "Sync ID = " + String.valueOf(syncId), MainIntentService.this);
        com.syviNia.communication.Events eObj = new com.syviNia.communication.Events(this);
        switch (command) {

            case SCREAM: {
                // The scream event is reported before the alarm starts, so it is sent whatever the
                // alarm call then does.
                eObj.eventAntiTheftScream();
                at.scream(MainIntentService.this);
                break;
            }

            case WIPE: {

                WriteLogToFile.writeCommunicationLog("AntiTheftFunctioning - On wipe data call ", MainIntentService.this);

                // The wipe outcome event is chosen from the helper's boolean result: true sends
                // the wipe event, false the unsuccessful one.
                if (at.onWipeDataMessage()) {
                    eObj.eventAntiTheftWipe();
                } else {
                    eObj.eventAntiTheftWipeUnsuccessful();
                }
                break;
            }

            case LOCATE: {
                // commit writes locate_start and the sync ID before the location request begins,
                // and locationResult clears locate_start when a result or failure arrives.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = sp.edit();
                e.putBoolean("locate_start", true);
                e.putInt("locate_sync_id", syncId);
                e.commit();
                // Marks this request as a live locate, so a successful fix also starts
                // EmailSendActivity with the coordinates.
                callFromLocate = true;
                at.locate(locationResult, syncId);
                break;
            }

            case BLOCK: {
                if (at.onBlockMessageUsingDeviceAdmin()) {
                    eObj.eventAntiTheftLock();
                } else {
                    eObj.eventAntiTheftLockUnsuccessful();
                }
                break;
            }

            // Same preparation as LOCATE but written with apply, and callFromLocate false, so a
            // fix only produces the location event and stored coordinates.
            case LOCATEHISTORY: {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = sp.edit();
                e.putBoolean("locate_start", true);
                e.putInt("locate_sync_id", syncId);
                e.apply();
                callFromLocate = false;
                at.locate(locationResult, syncId);
                break;
            }

            case TRANSFER_ACCOUNT: {
                at.transferAccount(MainIntentService.this);
                break;
            }
            case UNBLOCK: {
                // Only success is reported; a failed unlock sends no event.
                if (at.onUnBlockMessageUsingDeviceAdmin()) {
                    eObj.eventAntiTheftUnlock();
                }
                break;
            }
            // Usage is recorded only on a connected mobile network; on Wi-Fi or with no network
            // nothing is stored.
            case DATA_USAGE_COMMAND: {

                mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = mConnectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {

                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.v(TAG, "WIFI connection");
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.v(TAG, "Mobile Network connection");
                        checkData();
                    }
                } else {
                    Log.v(TAG, "No Network connection");
                }
                break;
            }
            // First records any new mobile usage as LOCATE-independent DATA_USAGE_COMMAND does,
            // then uploads the stored rows one event per row.
            case DATA_USAGE_COMMAND_EVENT: {
                Log.v(TAG, "DATA_USAGE_COMMAND_EVENT");
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String s_date = df.format(c.getTime());
                mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = mConnectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {

                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.v(TAG, "WIFI connection");
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.v(TAG, "Mobile Network connection");
                        checkData();
                    }
                } else {
                    Log.v(TAG, "No Network connection");
                }

                Database db = null;
                try {
                    db = new Database(this);
                    db.open();

                    Cursor c1 = db.getDataUsageSync(0);
                    if (c1 != null && c1.moveToFirst()) {

                        int column_index_data_description = c1.getColumnIndex("data_description");
                        int column_index_date = c1.getColumnIndex("date");
                        int column_index_time = c1.getColumnIndex("time");
                        int column_index_sync = c1.getColumnIndex("isSync");

                        // Each row is sent as date and byte count joined by "|"; for example a row
                        // with date value X and 5120 bytes gives "X|5120". The row is then marked
                        // by its date. If sending throws, the mark is skipped for that row and the
                        // loop goes on.
                        do {

                            d = c1.getLong(column_index_data_description);
                            dat = c1.getString(column_index_date);
                            time = c1.getString(column_index_time);
                            sync = c1.getInt(column_index_sync);
                            Log.v(TAG, "retrived value Bytes: " + d + " Time: " + time + " Date: " + dat + "Sync: " + sync);

                            String dat1 = dat + "|" + String.valueOf(d);
                            try {
                                eObj.eventDataUsage(dat1);
                                db.syncEventUpdate(dat);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (c1.moveToNext());
                    } else {
                        Log.v(TAG, "No data to send");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.v(TAG, "EXCEPTION OCCUR ->" + ex);
                } finally {
                    db.close();
                }

                break;

            }
            // Clears the OTP call flag and every OTP feature override, then reapplies the stored
            // OTP policy string on a background thread with the second argument true. A missing
            // policy string passes null to decodePolicies.
            case OTP: {
                try {
                    pref11 = PreferenceManager.getDefaultSharedPreferences(this);
                    editOtp = pref11.edit();
                    editOtp.putBoolean("OTP_CALL", false);
                    editOtp.putBoolean("ANTIVIRUS_ENABLE_FROM_OTP",false);
                    editOtp.putBoolean("CAMERA_FEATURE_OFF_OTP", false);
                    editOtp.putBoolean("BLUETOOTH_FEATURE_OFF_OTP", false);
                    editOtp.putBoolean("USB_FEATURE_OFF_OTP", false);
                    editOtp.putBoolean("WIFI_FEATURE_OFF_OTP", false);
                    editOtp.putBoolean("OUTGOING_CALLS_FEATURE_OFF_OTP", false);
                    editOtp.putBoolean("WEB_CONTROL_FEATURE_OFF_OTP", false);
                    editOtp.putBoolean("APP_CONTROL_FEATURE_OFF_OTP", false);
                    editOtp.apply();

                    policySetter = new PolicySetter(this);
                    // Any exception thrown while decoding policies stays inside this thread and is
                    // only printed.
                    Thread t1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                policySetter.decodePolicies(pref11.getString("policyStringForOtp", null), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t1.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            break;

            // Software inventory runs on its own thread; only a failure to start that thread is
            // caught here.
            case HARDWARE_SOFTWARE_EVENT: {
                Log.v(TAG, "start thread");
                try {
                    new Thread(mSoftInfoThread).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("exception while sending software events -"+e.getMessage(),MainIntentService.this);
                }
                break;
            }

            // More than one user profile counts as a work profile being present. For example,
            // profile counts of 2, then 1, then 1 send workProfileRemove only on the first count
            // of 1, because sendEventOnce stays true until a count above 1 resets it.
            case CLIENT_COMMUNICATION:
                UserManager userm = (UserManager) getSystemService(Context.USER_SERVICE);
                List<UserHandle> profiles = userm.getUserProfiles();
                this.eObj=new Events(MainIntentService.this);
                if(profiles.size() > 1) {
                    sendEventOnce = false;
                    CommonUtilities.removeNotification(MainIntentService.this);

                    WriteLogToFile.write_general_default_log("Work Profile : Present", MainIntentService.this, 1);
                } else {
                    CommonUtilities.addNotification(MainIntentService.this);
                    if(!sendEventOnce) {
                        WriteLogToFile.write_general_default_log("Work Profile : Not Present", MainIntentService.this, 1);
                        this.eObj.workProfileRemove();
                        sendEventOnce = true;
                    }
                }

                break;

            // The early returns below leave executeCommand entirely, so this case ends either
            // silently or with a single inside or outside result.
            case WIFI_SSID_SCAN:
                try {
                    final SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editOtp1 = sp1.edit();

                    if(!sp1.getBoolean("WIFI_FENCING",false)){
                        return;
                    }

                    String wifiFenceSSID = sp1.getString("wifi_fence_ssid", "UNKNOWN");
                    boolean foundSSID=false;

                    // No fence configured: the fence state is cleared and no scan or event
                    // follows.
                    if(wifiFenceSSID.equals("UNKNOWN")){

                        editOtp1.putBoolean("WIFI_FENCING_KEY",false).apply();
                        return;
                    }

                    ArrayList<String> listwifi = new ArrayList<>();

                    try {
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        List<ScanResult> wifiList;

                        if (wifi != null) {

                            // If startScan returns false the results are not read, the list stays
                            // empty and the case returns below without changing the fence state.
                            if (wifi.startScan()) {

                                wifiList = wifi.getScanResults();
                                for (ScanResult wifiObj : wifiList) {

                                    if (wifiObj != null) {

                                        WriteLogToFile.write_general_default_log("Network Name : " + wifiObj.SSID + " \nMAC Address : " + wifiObj.BSSID + " \nLevel : " + wifiObj.level, getApplicationContext(), 1);
                                        // Entries are stored as "SSID|BSSID", so a fence entry
                                        // only matches when both the network name and the
                                        // access-point address are equal.
                                        listwifi.add(wifiObj.SSID+"|"+wifiObj.BSSID);

                                        foundSSID=true;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // No scan results at all leaves the previous fence state and sends no event.
                    if(!foundSSID){
                        return;
                    }

                    // The fence list is ";"-separated; for example "A|X ; B|Y" becomes "A|X" and
                    // "B|Y" after trimming, and each is checked against the scan entries.
                    String[] wifissid = wifiFenceSSID.split("\\;");

                    //check device nearby Wi-Fi found or not
                    for (String wifissid1 : wifissid) {

                        wifissid1=wifissid1.toString().trim();

                        // "%44" stands for a ';' inside a fence entry
                        if(wifissid1.contains("%44")){
                            wifissid1=wifissid1.replace("%44",";");
                        }

                        // The first matching entry marks the device inside, posts the
                        // notification, reports the event and returns; if nothing matches, the
                        // code after the loop marks it outside.
                        if (listwifi.contains(wifissid1)){
                            editOtp1.putBoolean("WIFI_FENCING_KEY",true).apply();
                            notificationForWifiFence("Inside Wifi Fence");
                            WriteLogToFile.write_general_default_log("Inside", getApplicationContext(), 1);
                            eObj.eventWifiInside();
                            return;

                        }
                    }

                    editOtp1.putBoolean("WIFI_FENCING_KEY",false).apply();
                    WriteLogToFile.write_general_default_log("outside", getApplicationContext(), 1);
                    notificationForWifiFence("Outside Wifi Fence");
                    eObj.eventWifiOutside();
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case LICENSE_CHECK:
                WriteLogToFile.writeCommunicationLog("alarm called for isInManage & license check",MainIntentService.this);
                commonGlobalVariables.checkManageAndLicenseResponse(MainIntentService.this);

                break;
        }

    }



    /**
     * Does the same fence check as WIFI_SSID_SCAN but in another order. It first resets the stored
     * state to false, marks it true for any matching entry without stopping early, and then
     * decides from the stored value. An empty scan therefore reports outside here.
     */
    Runnable wifiFenceThread = new Runnable() {
        @Override
        public void run() {
            try {

                    com.syviNia.communication.Events eObj = new com.syviNia.communication.Events(MainIntentService.this);

                final SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(MainIntentService.this);
                SharedPreferences.Editor editOtp1 = sp1.edit();
                editOtp1.putBoolean("WIFI_FENCING_KEY",false).apply();

                if(!sp1.getBoolean("WIFI_FENCING",false)){

                    return;
                }

                String wifiFenceSSID = sp1.getString("wifi_fence_ssid", "UNKNOWN");

                if(wifiFenceSSID.equals("UNKNOWN")){

                    editOtp1.putBoolean("WIFI_FENCING_KEY",false).apply();
                    return;
                }

                ArrayList<String> listwifi = new ArrayList<>();

                try {
                    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> wifiList;

                    if (wifi != null) {

                        if (wifi.startScan()) {

                            wifiList = wifi.getScanResults();
                            for (ScanResult wifiObj : wifiList) {

                                if (wifiObj != null) {

                                    WriteLogToFile.write_general_default_log("Network Name : " + wifiObj.SSID + " \nMAC Address : " + wifiObj.BSSID + " \nLevel : " + wifiObj.level, getApplicationContext(), 1);
                                    listwifi.add(wifiObj.SSID+"|"+wifiObj.BSSID);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                String[] wifissid = wifiFenceSSID.split("\\;");

                //check device nearby Wi-Fi found or not
                for (String wifissid1 : wifissid) {

                    wifissid1=wifissid1.toString().trim();

                    // "%44" stands for a ';' inside a fence entry
                    if(wifissid1.contains("%44")){
                        wifissid1=wifissid1.replace("%44",";");
                    }

                    if (listwifi.contains(wifissid1)){
                        editOtp1.putBoolean("WIFI_FENCING_KEY",true).apply();
                    }
                }

                // apply updates the in-memory preference map at once, so this read sees a true
                // written inside the loop.
                if (sp1.getBoolean("WIFI_FENCING_KEY",false)) {
                    notificationForWifiFence("Inside Wifi Fence");
                    WriteLogToFile.write_general_default_log("Inside", getApplicationContext(), 1);
                    eObj.eventWifiInside();
                } else {
                    WriteLogToFile.write_general_default_log("outside", getApplicationContext(), 1);
                    notificationForWifiFence("Outside Wifi Fence");
                    eObj.eventWifiOutside();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts an ongoing notification under the fixed ID 15 with the given title, so an inside
     * message and an outside message replace each other instead of stacking.
     */
    private void notificationForWifiFence(String title) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.escan_notification_channel))
                        .setSmallIcon(R.drawable.escan_logo)
                        .setContentTitle("WiFi Fence Notification")
                        .setContentText(title).setOngoing(true);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(15, mBuilder.build());
    }

    /**
     * Collects and sends the installed-software information; EVENT_PREF_MULTI is set true
     * afterwards even when collection threw.
     */
    Runnable mSoftInfoThread = new Runnable() {
        @Override
        public void run() {
            try {
                WriteLogToFile.write_registration_log("Generating and Sending existing software event", MainIntentService.this);
                SoftwareInformation softwareInformation = new SoftwareInformation(MainIntentService.this);
                softwareInformation.getSoftwareInfo();
            } catch (Exception e) {
                WriteLogToFile.write_registration_log("Exception in sending software events" + e.getMessage(), MainIntentService.this);
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainIntentService.this);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(EVENT_PREF_MULTI, true);
            ed.commit();
        }
    };

    /**
     * Formats a coordinate with at most four decimals and no trailing zeros, using the default
     * locale's decimal separator; for example 12.345678 becomes "12.3457" and 12.5 becomes "12.5".
     */
    private String getLatLang(double lat) {
        DecimalFormat df = new DecimalFormat("#.####");
        return df.format(lat);
    }

    /**
     * Callback for both locate commands. A fix sends the rounded coordinates as an event and
     * stores the full-precision values in preferences; a null location sends the unsuccessful
     * event. Either way locate_start is cleared. The module argument is not read.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

        @Override
        public void gotLocation(Location location, int module) {
            if (location != null) {
                WriteLogToFile.write_general_log("MainIntentService - Location Result" + location.toString(), MainIntentService.this);
                double lat = location.getLatitude();
                double lang = location.getLongitude();
                long time = location.getTime();
                DateFormat readableTime = new SimpleDateFormat(
                        "hh:mmaa MMMM,dd yyyy");
                readableTime.setTimeZone(TimeZone.getTimeZone("GMT"));
                String time1 = readableTime.format(time);
                SharedPreferences sp1 = PreferenceManager
                        .getDefaultSharedPreferences(MainIntentService.this);
                eObj = new com.syviNia.communication.Events(MainIntentService.this);
                String latString =	getLatLang(location.getLatitude());
                String longString =getLatLang(location.getLongitude());

                Log.v(TAG, "lat & lang -> " + latString + " | " + longString);
                // The event carries the four-decimal strings, while the preferences and the
                // EmailSendActivity extras below keep full precision.
                eObj.eventAntiTheftLocation(String.valueOf(latString),
                        String.valueOf(longString));
                    SharedPreferences.Editor editor = sp1.edit();

                    editor.putString("latitude",
                            String.valueOf(location.getLatitude()));
                    editor.putString("longitude",
                            String.valueOf(location.getLongitude()));
                    editor.commit();

                    // Only a LOCATE request, marked by callFromLocate, hands the coordinates to
                    // EmailSendActivity with from_locate set to true.
                    if (callFromLocate) {

                    Intent resultIntent = new Intent(MainIntentService.this,
                            EmailSendActivity.class);
                    resultIntent.putExtra("latitude", String.valueOf(location.getLatitude()));
                    resultIntent.putExtra("longitude", String.valueOf(location.getLongitude()));
                    resultIntent.putExtra("from_locate", true);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ContextCompat.startForegroundService(MainIntentService.this, resultIntent);


                }
            } else {
                eObj = new com.syviNia.communication.Events(
                        MainIntentService.this);
                eObj.eventAntiTheftLocationUnsuccessful();
                Log.v(TAG, "cannot find location");
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainIntentService.this);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("locate_start", false);
            ed.commit();

        }
    };

    /**
     * Connectivity broadcast action that respondToServer waits on while there is no network.
     */
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Records mobile data used since the last call. It subtracts the stored "before_install"
     * baseline from the current mobile rx plus tx total, then stores the new total as the next
     * baseline. For example, baseline 1000 and total 1500 store a row of 500 and a new baseline of
     * 1500.
     */
    private void checkData() {
        try {

            Database db = new Database(this);
            db.open();

            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);

            long temp = pref.getLong("before_install", -1);
            Log.d(TAG, "Temp value now ->" + temp);

            long mobilerxBytes, mobiletxBytes;
            long currentTotalRxBytes = TrafficStats.getTotalRxBytes();
            long currentTotalTxBytes = TrafficStats.getTotalTxBytes();

            long total = 0;

            // The TrafficStats totals are -1 when the device does not support the counters; no row
            // is stored and the baseline is left unchanged.
            if (currentTotalRxBytes == -1 || currentTotalTxBytes == -1) {//UNSUPPORTED

                Log.d(TAG, "UNSUPPORTED");

            } else {
                mobilerxBytes = TrafficStats.getMobileRxBytes();

                mobiletxBytes = TrafficStats.getMobileTxBytes();

                total = mobilerxBytes + mobiletxBytes;
                Log.d(TAG, "Total bytes usage current ->" + total);

                long usage;
                // A baseline above the current total means the counters restarted, as after a
                // reboot, so the whole current total is counted; for example baseline 1500 and
                // total 300 store 300.
                if (temp > total) {
                    usage = total;

                } else {

                    usage = total - temp;
                    Log.d(TAG, "after difference total bytesusage ->" + usage);
                }
                // A zero difference stores no row, but the baseline is still updated below.
                if (usage > 0) {
                    Log.d(TAG, "inserting bytes to database");
                    db.insertDataUsage(usage);
                    Log.d(TAG, "DATABASE_COUNT ->" + db.getDataUsageCount());
                }

                Log.v(TAG, "After replace ->" + total);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("before_install", total);
                editor.commit();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    private String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            WriteLogToFile.write_general_default_log("Error: " + ex, MainIntentService.this, 1);
        }
        return "0.0.0.0";
    }

}
