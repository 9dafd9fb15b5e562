/*
 * Turns system broadcasts into scan work. A new-package broadcast starts the on-install scan
 * service for that package, and a media mount starts the on-mount scan service. Boot completion
 * records a timestamp, and a connectivity change may start a result upload. Package and mount
 * scans run only when the Scanner singleton is initialized and the matching scan option is on. On
 * Android 8 and later they are handed to enqueueWork; earlier versions use startService.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

import org.joda.time.DateTimeUtils;

/**
 * Receives ACTION_PACKAGE_ADDED, ACTION_MEDIA_MOUNTED will construct the intent and start
 * a new background service to scan the package or the sdcard
 *
 */
public class ScanReceiver extends BroadcastReceiver {

    /**
     * One shared instance, so the two registrations in registerUploadRetry and the single
     * unregisterReceiver call refer to the same object. Unregistering it removes both filters.
     */
    private static BroadcastReceiver mReceiverInstance = new ScanReceiver();
    private static final int ACTION_PACKAGE_ADDED = 0;
    private static final int ACTION_MEDIA_MOUNTED = 1;
    private static final int ACTION_BOOT_COMPLETED = 2;
    private static final int ACTION_CONNECTIVITY = 3;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if (context == null|| intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        BDUtils.logDebugError(null,"ScanSDK ScanReceiver onReceive with action = " + action);
        // Stays -1 for any other action, which matches no case below, so nothing happens.
        int actionType = -1;

        switch (action){
            case Intent.ACTION_PACKAGE_ADDED:
                actionType = ACTION_PACKAGE_ADDED;
                break;
            case Intent.ACTION_MEDIA_MOUNTED:
                actionType = ACTION_MEDIA_MOUNTED;
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                actionType = ACTION_BOOT_COMPLETED;
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                actionType = ACTION_CONNECTIVITY;
                break;
        }

        Intent serviceIntent ;

        switch (actionType) {
            case ACTION_PACKAGE_ADDED:
                if (intent.getData() != null) {
                    // isInitialized is tested first, so getInstance is never reached before the
                    // scanner exists. With on-install scanning off, the broadcast is ignored.
                    if (!Scanner.isInitialized() || !Scanner.getInstance().GetOnInstallScanStatus()) {
                        break;
                    }
                    // strip the "package:" prefix
                    String packageName = intent.getData().toString().substring(8);
                    // The data URI has the form package:<name>, so package:com.example.app becomes
                    // com.example.app after the first 8 characters are dropped. EXTRA_REPLACING is
                    // true when the package replaces an installed version, and it is passed on to
                    // the service.
                    boolean replacingExtra = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                    serviceIntent = new Intent(context, BDScanOnInstallService.class);
                    serviceIntent.setAction("scanning");
                    serviceIntent.putExtra("packageName", packageName);
                    serviceIntent.putExtra(Intent.EXTRA_REPLACING, replacingExtra);

                    // Android 8+ runs the scan as enqueued work
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MediatorReceiverServiceOnInstall.enqueueWork(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }
                break;
            case ACTION_MEDIA_MOUNTED:
                // Same guard as the install case, using the on-mount scan option.
                if (!Scanner.isInitialized() || !Scanner.getInstance().GetOnMountScanStatus()) {
                    break;
                }
                serviceIntent = new Intent(context, BDScanOnMountService.class);
                serviceIntent.setAction("scanning");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MediatorReceiverServiceOnMount.enqueueWork(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                break;
            case ACTION_BOOT_COMPLETED:
                // A boot only stores the current time in the settings; no scan is started.
                SettingsManager.getInstance(context).setLastBootTimestamp(DateTimeUtils.currentTimeMillis());
                break;
            case ACTION_CONNECTIVITY:
                // An upload starts only when Wi-Fi is connected and the battery is charged, so a
                // connection change alone does not trigger one.
                if (Scanner.isInitialized() && Utils.isWifiConnected(context) && Utils.isBatteryCharged(context)) {
                    Scanner.getInstance().startUpload();
                }
                break;
        }
    }

    /**
     * The package filter needs the package data scheme, because package-added broadcasts carry a
     * package: URI and a filter without a scheme would not match them.
     */
    public static void registerUploadRetry(Context  context){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        IntentFilter filterScanOnInstall = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filterScanOnInstall.addDataScheme("package");

        context.registerReceiver(mReceiverInstance, filter);
        context.registerReceiver(mReceiverInstance, filterScanOnInstall);
    }

    public static void unregisterUploadRetry(Context context) {

       context.unregisterReceiver(mReceiverInstance);
    }
}
