package com.syviNia.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.antiTheftCloud.ScreamActivity;
import com.syviNia.communication.Events;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.HardwareInformation;
import com.syviNia.communication.MonitorDeviceLock;
import com.syviNia.communication.PolicyFormatDownloader;
import com.syviNia.geoFence.GeolocationService;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.RegistrationBootPopUp;
import com.syviNia.license.RemainingTime;
import com.syviNia.mdm.adp.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * this class is a broadcast receiver for boot completed, custom boot and SIM state change intents
 */
public class StartUpReceiver extends BroadcastReceiver {

    private static final int DIALOG_REGISTRATION = 1;
    RemainingTime rtAlarm;
    private static final String TAG = "StartUpReceiver";
    public static final String CUSTOM_BOOT_INTENT = "custom.intent.action.ESCAN_BOOT_COMPLETED";
    public static final String CUSTOM_BOOT_SENDER = "CustomBootSender";
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * Debounce flag for SIM_STATE_CHANGED on Q381 handsets, cleared again 60000 ms (one minute)
     * later.
     */
    public static boolean flagForSimReceiver = true;

    @Override
    public void onReceive(final Context context, Intent arg1) {
        WriteLogToFile.writeCommunicationLog("StartUpReceiver - boot receive: " + arg1.getAction(), context);
        boolean specialConditions = false;
        final String handsetModel = Build.MODEL;
        WriteLogToFile.writeCommunicationLog(" model: " + handsetModel, context);
        // On Q381 models a SIM state change is handled like a boot, but at most once per minute.
        if (arg1.getAction().contains("SIM_STATE_CHANGED") && handsetModel.contains("Q381")) {
            if (!flagForSimReceiver) return;
            flagForSimReceiver = false;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    flagForSimReceiver = true;
                }
            }, 60000);

            specialConditions = true;

            WriteLogToFile.writeCommunicationLog("condition satisfy for micromax q381 instead of bootreceiver", context);

        }
        if (arg1.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || arg1.getAction().equals(CUSTOM_BOOT_INTENT) || specialConditions) {
            if (arg1.getAction().equals(CUSTOM_BOOT_INTENT)) {
                String sender = arg1.getStringExtra(CUSTOM_BOOT_SENDER);
                // A missing sender extra makes this switch throw; the outer catch is not reached
                // since it starts later.
                switch (sender) {
                    case "MyAccessibilityService":
                        WriteLogToFile.writeCommunicationLog("CUSTOM_BOOT_INTENT fired from MyAccessibilityService", context);
                        break;
                    case "CommonGlobalVariables":
                        WriteLogToFile.writeCommunicationLog("CUSTOM_BOOT_INTENT fired from CommonGlobalVariables", context);
                        break;
                    case "Events":
                        WriteLogToFile.writeCommunicationLog("CUSTOM_BOOT_INTENT fired from Events", context);
                        break;
                }
            }
            try {
                context.startService(new Intent(context, MonitorDeviceLock.class));
                rtAlarm = new RemainingTime(context);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Set on every boot before alarms are scheduled.
                sp.edit().putBoolean("schedule_update_skip", true).apply();
                int timeSyncMin = sp.getInt("sync_frequency", 60);
                String locationHistoryMin = sp.getString("set_location_history_interval", "");
                int licenseHour = sp.getInt("KEY_SCHEDULE_HOUR_LICENSE", 1);
                int licenseMinute = sp.getInt("KEY_SCHEDULE_MINUTE_LICENSE", 0);
                rtAlarm.setAlarmForLicenseCheck(licenseHour, licenseMinute);
                // Download and event alarms use 60, data usage 15; policy uses sync_frequency,
                // default 60.
                rtAlarm.setAlarmForDownload(60);
                rtAlarm.setAlarmForEvent(60);
                rtAlarm.setAlarmForPolicy(timeSyncMin);
                rtAlarm.setAlarmForDataUsage(15);
                rtAlarm.setAlarmForDataEvent();
                try {
                    // The location history interval is a string preference; an empty or
                    // non-numeric value skips only that alarm.
                    int timeSyncMinFinal = Integer.parseInt(locationHistoryMin.trim());
                    rtAlarm.setAlarmForLocationHistory(timeSyncMinFinal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("StartUpReceiver - Exception ->" + ex.getMessage(), context);
                }
                GeneralFunctions.checkVpnIsRunningFromMainActivity(context);
                // start the screen lock overlay service if enabled
                if (sp.getBoolean("CUSTOM_SCREENLOCK", false))
                    ContextCompat.startForegroundService(context, new Intent(context, DeviceBlockOverlayService.class));

                commonGlobalVariables.notifyFirst(context);
                if (sp.getBoolean("is_scream_enabled", false)) {
                    Intent i = new Intent(context, ScreamActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(i);
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("is_download_complete", true);
                editor.commit();
                if (CustomizableClass.PRODUCT == CustomizableClass.Products.TWINMOS) {
                    context.startService(new Intent(context, WallPaperSetter.class));
                    // A missing csfs or itfs value may fail here and skip the rest of this block
                    // through the outer catch.
                    String csfs = EscanEncoder.androidDecode(sp.getString("csfs", null)).trim();
                    String itfs = EscanEncoder.androidDecode(sp.getString("itfs", null)).trim();
                    if (csfs.equalsIgnoreCase(UNKNOWN) || itfs.equalsIgnoreCase(UNKNOWN)) {
                        Intent intent = new Intent(context, RegistrationBootPopUp.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                try {
                    editor = sp.edit();
                    String sd_card_cid = commonGlobalVariables.getSdCardCid();
                    Events events = new Events(context);
                    Log.d(TAG, "sd_card_cid -> " + sd_card_cid);
                    // record whether the memory card changed while the device was off
                    if (sd_card_cid != null && sd_card_cid.length() != 0) {
                        if (sd_card_cid != null) {
                            String last_present = sp.getString("external_memory_card_cid", UNKNOWN);
                            if (!sd_card_cid.equalsIgnoreCase(last_present)) {
                                editor.putBoolean("sd_card_change", true);
                                editor.putString("external_memory_card_cid", sd_card_cid);
                                editor.commit();
                                commonGlobalVariables.externalPath();
                                events.eventNewHardwareFound(HardwareInformation.initMemoryPath("MOUNTED"));
                                Log.d(TAG, "fire event new card found -> " + sd_card_cid + "\nlast_present -> " + last_present);
                            } else {
                                editor.putBoolean("sd_card_change", false);
                                editor.commit();
                                Log.d(TAG, "same sd_card found do nothing");
                            }
                        }
                    } else {
                        // No card now but a known id stored means the card was removed while off.
                        String last_present = sp.getString("external_memory_card_cid", UNKNOWN);
                        Log.d(TAG, "check last_present cid-> " + last_present);
                        if (last_present != null && !last_present.equalsIgnoreCase(UNKNOWN)) {
                            editor.putBoolean("sd_card_change", false);
                            editor.commit();
                            events.eventNewHardwareRemoved();
                            Log.d(TAG, "fire event no card found but card was present last time" + last_present);
                        } else {
                            // An absent key is stored explicitly as UNKNOWN.
                            if (last_present.equalsIgnoreCase(UNKNOWN)) {
                                editor.putString("external_memory_card_cid", UNKNOWN);
                                editor.commit();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Fence checks and startup sync run 120000 ms (two minutes) after boot.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        commonGlobalVariables.checkManageAndLicenseResponse(context);

                        //Geo-Location Fences

                        if (sp.getBoolean("geo_fence", false)) {
                            try {
                                LocationManager LocMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                boolean GpsStatus = LocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);

                                if (!GpsStatus) {
                                    NotificationCompat.Builder mNotification = new NotificationCompat.Builder(context, context.getString(R.string.escan_notification_channel))
                                            .setSmallIcon(R.drawable.escan_logo)
                                            .setContentTitle("GeoFence Notification")
                                            .setContentText("Please Enable Location Service")
                                            .setOngoing(true);

                                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Ongoing notification ids: 11 for location, 15 for Wi-Fi.
                                    mNotificationManager.notify(11, mNotification.build());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ContextCompat.startForegroundService(context, new Intent(context, GeolocationService.class));
                        }
                        //WIFI FENCING
                        if (sp.getBoolean("WIFI_FENCING", false)) {
                            try {
                                boolean wifi_enabled = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
                                if (!wifi_enabled) {
                                    NotificationCompat.Builder mNotification = new NotificationCompat.Builder(context, context.getString(R.string.escan_notification_channel))
                                            .setSmallIcon(R.drawable.escan_logo)
                                            .setContentTitle("WiFi Fence Notification")
                                            .setContentText("Please Enable WIFI")
                                            .setOngoing(true);
                                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    mNotificationManager.notify(15, mNotification.build());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Wi-Fi SSID checking alarm runs with 2L regardless of the current
                            // Wi-Fi state.
                            rtAlarm.setAlarmForWifiSSID(2L);
                        }
                        if (sp.getBoolean("key_startup_sync", false)) {
                            WriteLogToFile.writeCommunicationLog("StartUpReceiver - Sync Started after 2 min on reboot", context);
                            Intent policyintent = new Intent(context, PolicyFormatDownloader.class);
                            policyintent.putExtra("is_call_from_alarm", true);
                            policyintent.putExtra("is_call_manually", false);
                            ContextCompat.startForegroundService(context, policyintent);
                        }
                    }
                }, 120000);

            } catch (Exception ex) {
                ex.printStackTrace();
                WriteLogToFile.writeCommunicationLog("StartUpReceiver - Exception ->" + ex.getMessage(), context);
            }
        }
    }

}
