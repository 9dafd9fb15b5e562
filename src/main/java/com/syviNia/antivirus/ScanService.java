/*
 * A foreground service that runs one scan at a time through the scanner library and routes all
 * callbacks to a single ScanResult. onCreate sets up the license from a stored preference,
 * initialises the scanner and creates the ScanResult. A start intent either stops the service (the
 * stop action from the notification's delete intent), reopens the progress screen if a scan is
 * running, or goes foreground, reads the extras and starts a scan. Bound clients reach the service
 * through ScanServiceBinder to attach a Handler, stop the scan or count deletions.
 */
package com.syviNia.antivirus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bd.android.shared.LicenseActivator;
import com.lantavia.scanner.Scanner;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;

public class ScanService extends Service {

    /**
     * These keys name intent extras and Handler bundle entries, and ScanResult and
     * ScanTimeActivity use the same keys.
     */
    public static final String SCAN_TYPE = "scan_type";

    public static final String SCAN_PATH = "scanPath";

    public static final String COMMAND = "command";

    public static final String SCAN_TIME = "scanTime";

    public static final String PACKAGE_ANALYZED = "packageAnalyzed";

    public static final String ACTION_TYPE = "actionType";

    public static final String SCAN_PROGRESS = "scanProgress";

    /**
     * Values for the COMMAND extra. The service only stores the command and passes it to
     * ScanResult.
     */
    public static final int SCAN = 0;

    public static final int VIRUS_ACTIVITY = 1;

    public static final int SCAN_ACTIVITY = 2;

    public static final int FULL_SCAN = 0;

    public static final int MEMORY_SCAN = 2;

    public static final int FOLDER_SCAN = 3;

    public static final int INSTALLATION_SCAN = 4;

    /**
     * SCHEDULE_SCAN calls the same ScanAll as FULL_SCAN; the two differ only in the start and end
     * events ScanResult sends.
     */
    public static final int SCHEDULE_SCAN = 5;

    private ScanResult scanResult;

    private int command = SCAN;
    /**
     * Keeps the value from an earlier start when a new intent has no SCAN_PATH. scanType, by
     * contrast, is set on every start that proceeds.
     */
    private String scanPath;

    private int scanType = FULL_SCAN;
    private final IBinder binder = new ScanServiceBinder();
    class ScanServiceBinder extends Binder {
        ScanService getService() {
            return ScanService.this;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance before any start intent is handled, so the scanner is
        // initialised when startScan needs it.
        LicenseActivator.initLicense(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this).getString("ktlk", null));
        Scanner.initialize(getApplicationContext());
        scanResult = new ScanResult(ScanService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String actionReceived = intent.getAction();
        // The notification's delete intent arrives here. It stops the service without asking the
        // scanner to stop.
        if (actionReceived != null && actionReceived.equals(getString(R.string.scan_stop_action))) {
            stopSelf();
        } else {
            if (scanResult.getScanRunning()) {
                Toast.makeText(this, "Scan Already Running", Toast.LENGTH_LONG).show();
                startScanTimeActivity();
            } else {
                try {
                    // Goes foreground before the extras are checked, so the service is in the
                    // foreground even when it then stops for a missing SCAN_TYPE.
                    startForeground(7, scanResult.notifyScanStatus("Starting Scan", null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (intent.hasExtra(COMMAND))
                    command = intent.getIntExtra(COMMAND, SCAN);
                // Without SCAN_TYPE the service stops itself and no scan is started.
                if (intent.hasExtra(SCAN_TYPE))
                    scanType = intent.getIntExtra(SCAN_TYPE, FULL_SCAN);
                else {
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
                if (intent.hasExtra(SCAN_PATH))
                    scanPath = intent.getStringExtra(SCAN_PATH);
                try {
                    startScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * An unbind whose intent carries VIRUS_ACTION_DONE opens the final report, after threats have
     * been handled.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        try {
            String actionReceived = intent.getAction();
            if (actionReceived != null
                    && actionReceived.equals("VIRUS_ACTION_DONE")) {
                scanResult.showReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    /**
     * Resets ScanResult before calling the scanner, so callbacks land on fresh counters.
     * FOLDER_SCAN and INSTALLATION_SCAN take their target from scanPath; the other types scan
     * packages or everything.
     */
    void startScan() {
        try {
            scanResult.startWithData(scanType, scanPath, command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (scanType == MEMORY_SCAN) {
            Scanner.getInstance().ScanAllPackages(scanResult);
        } else if (scanType == FOLDER_SCAN) {
            ArrayList<String> list = new ArrayList<>();
            list.add(scanPath);
            Scanner.getInstance().ScanPackages(list, scanResult);
        } else if (scanType == INSTALLATION_SCAN) {
            Scanner.getInstance().ScanInstalledPackage(scanPath, scanResult);
        } else if (scanType == ScanService.SCHEDULE_SCAN) {
            Scanner.getInstance().ScanAll(scanResult);
        } else if (scanType == FULL_SCAN) {
            Scanner.getInstance().ScanAll(scanResult);
        }
        // The progress screen opens after the scanner call returns; startScanTimeActivity skips it
        // for installation scans.
        startScanTimeActivity();
    }

    private void startScanTimeActivity() {
        if (scanType != INSTALLATION_SCAN) {
            Intent scanTimeIntent = new Intent(getApplicationContext(), ScanTimeActivity.class);
            scanTimeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            scanTimeIntent.putExtra(SCAN_TYPE, scanType);
            getApplicationContext().startActivity(scanTimeIntent);
        }
    }

    public int getScanType() {
        return scanType;
    }

    public boolean getScanRunning() {
        return scanResult.getScanRunning();
    }

    public void setHandler(Handler handler) {
        scanResult.setHandler(handler);
    }

    public void incrementDeletedCount() {
        scanResult.incrementDeletedCount();
    }


    /**
     * Asks the scanner to stop for this callback object, then stops the service.
     */
    public void stopScan() {
        Scanner.getInstance().StopScan(scanResult);
        stopSelf();
    }

}
