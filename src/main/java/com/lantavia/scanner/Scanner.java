package com.lantavia.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.Nimbus;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.BDAVRevertScan;
import com.lantavia.scanner.katastif.DBKatastifAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;

/**
 * Process-wide facade over the active scan engine. Every public scan call is forwarded to
 * mScanner, which refreshScanner() sets to either a ScannerFalx or a plain ScannerV2.
 */
public class Scanner {
    public static final int MAX_APPS_PER_BATCH = 300;
    private ScannerV2 mScanner;
    private static Scanner sInstance;
    private Context mContext;

    /**
     * Set when an error forces the legacy engine. refreshScanner() recomputes it from
     * mTimeLastRevertV2 and the revert interval.
     */
    private boolean mTemporaryUseScanV2 = false;
    /**
     * Zero means no revert has happened this process. The time since it is then the whole epoch,
     * which exceeds any normal interval, so the Falx scanner is chosen.
     */
    private long mTimeLastRevertV2 = 0;
    // after how many minutes to go back to the new scanner
    private static final int DEFAULT_REVERT_INTERVAL = 10;

    private LicenseActivator mLicValidator;
    private SettingsManager mSettings;
    private ICrashReporter mReporter;
    private IConfigSource mConfigSource;
    private static final int LICENSE_MODULE_ID = 101;
    public static final String SCAN_REMOTE_COMMAND_NAME = "scan";

    /**
     * Static, so the most recent initialize variant decides it for every later refreshScanner()
     * call, including re-initialization of an existing instance.
     */
    private static boolean forceV2;
    public static final boolean REVERT_TO_V2_ON_ERROR = true;

    private Scanner(Context context, JSONObject accountSource, IConfigSource configSource,
                    ICrashReporter crashReporter) {
        // The application context is kept instead of the caller's context, so a passed Activity is
        // not held alive by the singleton.
        mContext = context.getApplicationContext();
        mConfigSource = configSource;
        mReporter = crashReporter;

        mLicValidator = LicenseActivator.getInstance();
        mSettings = SettingsManager.getInstance(context);
        // account source is used by SettingsManager so we need to set it before calling it
        mSettings.setAccountSource(accountSource);

        // This must run after setAccountSource, because the scanner choice reads SettingsManager
        // state.
        refreshScanner();

        ScanReceiver.registerUploadRetry(context);
        // Result files from a previous process run are cleared here, before any scan of this
        // process can write new ones.
        Utils.clearResultFiles(context);

        createNotificationChannel();
    }

    /**
     * Throws instead of creating an instance lazily. Creating one needs a Context, and only
     * initialize() has that.
     */
    public static Scanner getInstance () {
        if (sInstance == null) {
            throw new NotInitializedException("ScanSDK was called in a receiver while Scanner hasn't been yet initialized. " +
                "This should be fixed in your code. Either the call to Scanner.initialize() is missing, or it happens too " +
                "late. It should be called before service is started, generally in your Application onCreate method");
        }

        return sInstance;
    }

    static boolean isInitialized() {
        return sInstance != null;
    }

    public static void initialize(Context context) {
        forceV2 = false;
        initialize(context, null, null, null);
    }

    static void initializeLegacy(Context context) {
        forceV2 = true;
        initialize(context, null, null, null);
    }

    /**
     * This method is synchronized so two concurrent first calls cannot build two instances. A
     * repeat call does not replace the singleton. Its arguments are ignored, and only the engine
     * choice is re-evaluated.
     */
    public static synchronized void initialize(Context context, JSONObject accountSource, IConfigSource configSource, ICrashReporter crashReporter) {
        if (sInstance == null) {
            // The database adapter is created before the constructor, because the constructor and
            // later dispose() use DBKatastifAdapter.getInstance().
            DBKatastifAdapter.create(context);
            sInstance = new Scanner(context, accountSource, configSource, crashReporter);
        } else {
            sInstance.refreshScanner();
        }
    }

    public static void setServerName(String serverName){
        Nimbus.setServerName(serverName);
    }

    private void refreshScanner() {
        // The legacy override skips the incomplete-scan accounting and the scanner-type query
        // completely.
        if (forceV2) {
            BDUtils.logDebugError("INS","V2 scanner forced at initialization");
            BDUtils.logToFirebase(mReporter, "V2 scanner forced at initialization");
            mScanner = new ScannerV2(mContext);
            return;
        }

        int countIncompleteScans = ScannerHelper.getIncompleteScans(mContext);

        // A nonzero count means a scan started but never finished, because the process was killed
        // mid-scan.
        if (countIncompleteScans > 0) {
            BDUtils.logDebugError("INS","countIncompleteScans = " + countIncompleteScans + " app got killed during scan ! ");

            BDUtils.logToFirebase(mReporter,"app got killed during scan");
            BDUtils.logToFirebase(mReporter, "countIncompleteScans=" + countIncompleteScans);
            BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext).toLowerCase(Locale.ENGLISH));

            // log only the first time
            ScannerHelper.resetIncompleteScans(mContext);
            ScannerHelper.reportFallbackAsync(mContext, mReporter);
        } else {
            BDUtils.logDebugError("INS","countIncompleteScans = " + countIncompleteScans);
        }

        
        // The configured value is given in minutes. For example, the default of 10 gives 600000
        // ms, during which the legacy engine stays in use after a revert.
        long timeSpan = (mConfigSource != null) ?
                TimeUnit.MINUTES.toMillis(mConfigSource.getLong("delta_time_scan_v2")) :
                TimeUnit.MINUTES.toMillis(DEFAULT_REVERT_INTERVAL);

        // abs() makes a clock moved backwards still count as elapsed time instead of a negative
        // value. That value would always be within the window.
        long timeSinceRevertV2 = Math.abs(DateTimeUtils.currentTimeMillis() - mTimeLastRevertV2);
        mTemporaryUseScanV2 = timeSinceRevertV2 <= timeSpan;

        // Runs at most once a day and asynchronously. Its result is not awaited, so it cannot
        // change the decision made below in this call.
        queryScannerToUse(mContext.getApplicationContext());
        
        if (!mTemporaryUseScanV2) {
            BDUtils.logToFirebase(mReporter, "set FALX scanner");
            // Scanner type codes: 1 selects the Falx engine and 0 selects the legacy ScannerV2.
            // getScannerType() returns the same codes.
            ScannerHelper.saveScannerToUse(mContext, 1);
        } else {
            BDUtils.logToFirebase(mReporter, "reverting to legacy scanner");
            ScannerHelper.saveScannerToUse(mContext, 0);
        }

        // The persisted value is read back here instead of using the local flag, so whatever
        // saveScannerToUse stored is the single source of truth.
        if (ScannerHelper.getScannerToUse(mContext) == 0) {
            // An existing non-Falx engine is kept, because replacing it would discard the state of
            // a scan in progress.
            if (mScanner != null && !(mScanner instanceof ScannerFalx)) {
                BDUtils.logDebugError("INS","already legacy scanner");
            } else {
                BDUtils.logDebugError("INS","forcing scanner to use: legacy");
                BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use:legacy"));
                mScanner = new ScannerV2(mContext);
            }
        } else {
            if (mScanner instanceof ScannerFalx) {
                BDUtils.logDebugError("INS","already using falx based scanner");
            } else {
                // This is reported only when switching away from an existing engine. The first
                // creation is the normal path and is not reported.
                if (mScanner != null) {
                    BDUtils.logDebugError("INS","forcing scanner to use: falx");
                    BDUtils.reportToFirebase(mReporter, new RuntimeException("forcing scanner to use: falx"));
                }

                mScanner = new ScannerFalx(mContext);
            }
        }
    }

    private void queryScannerToUse(final Context appContext) {
        // query not more than once a day
        if (DateTimeUtils.currentTimeMillis() - mSettings.getLastQueryScannerToUseTimestamp() < TimeUnit.DAYS.toMillis(1)) {
            return;
        }

        BDUtils.logToFirebase(mReporter, "scheduling scanner use query");
        // The query runs on a plain thread because it is a synchronous network call and
        // refreshScanner() can run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BDUtils.logToFirebase(mReporter, "querying for scanner type");
                ScannerHelper.queryScannerToUseSync(appContext, mReporter);
            }
        }).start();
    }

    /**
     * Switches to the legacy engine for the revert interval. It does not replace mScanner here;
     * the switch takes effect at the next refreshScanner().
     */
    void fallbackToV2(Throwable t, String lastFile) {
        mTemporaryUseScanV2 = true;
        mTimeLastRevertV2 = DateTimeUtils.currentTimeMillis();

        EventBus.getDefault().post(new BDAVRevertScan(t, lastFile));

        BDUtils.logToFirebase(mReporter, "reverting to legacy engine");
        BDUtils.logToFirebase(mReporter, BDUtils.getDeviceIDmd5(mContext).toLowerCase(Locale.ENGLISH));
        BDUtils.logToFirebase(mReporter, "last file:" + lastFile);

        // A throwable without a message is reported as an incomplete scan. This gives the report a
        // descriptive text instead of an empty one.
        if (t.getMessage() == null) {
            BDUtils.reportToFirebase(mReporter, new RuntimeException("reverting to legacy scanner because of an incomplete scan"));
        } else {
            BDUtils.reportToFirebase(mReporter,t);
        }

        ScannerHelper.saveScannerToUse(mContext, 0);
    }

    private void createNotificationChannel(){
        // Notification channels exist only from API 26, so on older versions there is nothing to
        // create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = new ArrayList<>();
            NotificationChannel channel;
            channel = new NotificationChannel(mContext.getString(R.string.FGND_SERVICES_ID),
                    mContext.getString(com.bd.android.shared.R.string.notif_cat_foreground_services),
                    NotificationManager.IMPORTANCE_LOW);
            // The placeholder {app_name_long} in the description is replaced with the app's long
            // name before the channel is registered.
            channel.setDescription(mContext.getString(com.bd.android.shared.R.string.notif_cat_foreground_services_desc).replace(
                    "{app_name_long}", mContext.getString(com.bd.android.shared.R.string.app_name_long)));
            channels.add(channel);
            final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannels(channels);
            }
        }
    }

    /**
     * Invokes a scan for the given list of package names. Each package name should be unique to the app
     * (preferably the public package name).
     * <p>This method assumes that all packages passed as parameter are installed on the device.
     * <p>After each package is scanned using the <b>responseScan.responseScanInProgress()</b> method,
     * a call to <b>responseScan.responseScanFinished()</b> is received where the following infos are handy:
     * <ul>
     * <li><b>packageName</b>, which is the app's package name</li>
     * <li><b>fullPath</b>, which is the path to the APK on storage</li>
     * <li><b>infected</b>, true if the .apk or .odex is infected</li>
     * <li><b>scanDetection</b>, a list containing all, if any, detected infections.  This list will be <b>null</b> if no threats are found
     * </ul>
     * <p>Since this is an async call, you need to define the <b>onResponseScanFinished()</b> and <b>onResponseScanInProgress</b> methods
     * in the interface that is passed as parameter.
     *
     * @param packageNames  A list of package names to be scanned
     * @param responseScan  An interface to receive the scan results
     */
    public void ScanPackages(ArrayList<String> packageNames, IResponseScan responseScan) {
        mScanner.ScanPackages(packageNames, responseScan);
    }

    /**
     * Invokes the scan of all the files located inside the storage space of the device
     * (scans all elements inside the app's data folder).
     * <p>Internally, the responseScan.responseScanInProgres() method provides the information needed to display in the UI
     * the progress of the scan. To avoid issues on older devices, it is recommended not to scan more than 2000 files at once.
     * <p>Signature for responseScan.responseScanInProgres() is (int min, int max, String text), where:
     * <ul>
     * <li>min has the int value of the scan's progress
     * <li>max has the int value of the scan's max value
     * <li>text has the name of the current file being scanned
     * </ul>
     * <p> localPath field of the ResultInfo entries for STORAGE scan is different from null only
     * if the file scanned is a virus (it has *result* field = 3) and represents the
     * path from the root of the storage of the folder in which the file is located.
     * <p> For example:
     * <p> localPath = null => no virus or file can not be cleaned
     * <p> localPath = "Download/" => file is located in STORAGE/Download folder
     * <p> localPath = "" => file is located at STORAGE/ root folder
     *
     * @param responseScan An interface to receive the scan results
     */
    public void ScanStorage(IResponseScan responseScan) {
        mScanner.ScanStorage(responseScan);
    }

    /**
     * Invokes a scan of an installed package on external storage.
     * The package can be regular application on sd card, external folder, usb etc. (Not only packages located in SD Card)
     * <p>After the package is scanned using <b>responseScan.responseScanFinished()</b> method, the following infos are handy:
     * <ul>
     * <li><b>packageName</b>, which is the app's package name</li>
     * <li><b>fullPath</b>, which is the path to the APK on storage</li>
     * <li><b>infected</b>, true if the .apk or .odex is infected</li>
     * <li><b>scanDetection</b>, a list containing all, if any, detected infections.  This list will be <b>null</b> if no threats are found
     * </ul>
     * <p>Since this is an async call, you need to define the <b>onResponseScanFinished()</b> in the interface that is passed as parameter.
     *
     * @param fullPath     A full package path to be scanned
     * @param responseScan An interface to receive the scan results
     */
    public void ScanExternalStoragePackage(String fullPath, IResponseScan responseScan) {
        mScanner.ScanExternalStoragePackage(fullPath, responseScan);
    }

    public void ScanInstalledPackage(String packageName, IResponseScan responseScan) {
        mScanner.ScanInstalledPackage(packageName, responseScan);
    }

    /**
     * Invokes the scan of all the changes, new files or updated files in an app's data folder. This scan is incremental,
     * meaning that only the changes will be scanned on the next call.
     * <p>Internally, the responseScan.responseScanInProgress() method provides the information needed to display in the UI
     * the progress of the scan. To avoid issues on older devices, it is recommended not to scan more than 2000 files at once.
     * <p>Signature for responseScan.responseScanInProgress() is (int min, int max, String text), where:
     * <ul>
     * <li>min has the int value of the scan's progress
     * <li>max has the int value of the scan's max value
     * <li>text has the name of the current file being scanned
     * </ul>
     *
     * @param responseScan An interface to receive the scan results
     */
    public void ScanAll(IResponseScan responseScan) {
        mScanner.ScanAll(responseScan);
    }

    /**
     * Invokes a background scan for a list of installed packages.
     * <p>It is recommended that responseScan.responseScanInProgress() displays a notification.
     * <p>After the packages are scanned, a call to responseScan.responseScanFinished() is received.
     * <p>Signature for responseScanFinished(ArrayList<ResultInfo> resultScan) is a list with 1 element:
     * <ul>
     * <li><b>resultScan.packageName</b> name of scanned folder
     * <li><b>resultScan.infected</b> true if threats were found
     * </ul>
     * <p>The usage of this scan is not intended to replace <b>responseScanFinished()</b> mentioned above.
     * Only a particular use-case, in which the scan time can be greater than 5 seconds total is handy.
     *
     * @param responseScan An interface to receive the scan results
     * @see IResponseScan
     */
    public void ScanAllPackages(IResponseScan responseScan) {
        mScanner.ScanAllPackages(responseScan);
    }

    /**
     * Stops the current scan.
     * <p>There is no response from this method. It returns <b>responseScanFinished()</b> method empty list of <b>ResultInfo</b> if there was an ongoing scan process.
     *
     * @param responseScan An interface to receive the scan results.
     */
    public void StopScan(IResponseScan responseScan) {
        mScanner.StopScan(responseScan);
    }

    /**
     * Disposes of BDKatastifSDK. This should be called when BDKatastifSDK is not used anymore, preferably in the Application.onTerminate() method.
     */
    public void dispose() {
        // All persisted toggles are switched off and the upload queue is cleared before sInstance
        // is dropped. Any later getInstance() then throws until initialize() runs again.
        ScanReceiver.unregisterUploadRetry(mContext);
        SetOnInstallScanStatus(false);
        SetOnMountScanStatus(false);
        SetScanAtBootStatus(false);
        setScanStorageStatus(false);
        setUploadStatus(false);
        clearUploadDB();
        sInstance = null;
    }

    private void clearUploadDB() {
        DBKatastifAdapter.getInstance().deletePackages();
    }

    /**
     * Activate/Deactivate the background anti-malware package verification process.
     * <p>Anti-Malware scanning is automatically started for applications installed from a market.
     *
     * @param value If <b>true</b>, the background scan is on, <b>false</b> if off.
     */
    public void SetOnInstallScanStatus(boolean value) {
        // mContext is set in the constructor and never cleared, so this guard always passes for a
        // constructed instance.
        if (mContext == null) {
            return;
        }
        mSettings.SetOnInstallScanStatus(value);
    }

    /**
     * Checks if the automatic anti-malware on install scan process is on.
     *
     * @return <b>True</b> if the background scan is on, otherwise false
     * @see #SetOnInstallScanStatus(boolean)
     */
    public boolean GetOnInstallScanStatus() {
        // InstallMonitor Service
        return mLicValidator.moduleOK(LICENSE_MODULE_ID, 8) && mSettings.GetOnInstallScanStatus();
    }

    /**
     * Activate/Deactivate the scanning of packages at every boot. This is useful to detect if any packages in the
     * device have been tampered with since the last boot of the device.
     *
     * @param value If <b>true</b>, the scan at boot is on, <b>false</b> if off.
     */
    public void SetScanAtBootStatus(boolean value) {
        if (mContext == null) {
            return;
        }
        mSettings.SetScanAtBootStatus(value);
    }

    /**
     * Activate/Deactivate the automatic anti-malware on mount scanning process.
     *
     * @param value If <b>true</b>, the background scan is on, otherwise <b>false</b> if off.
     */
    public void SetOnMountScanStatus(boolean value) {
        if (mContext == null) {
            return;
        }
        mSettings.SetOnMountScanStatus(value);
    }

    /**
     * Checks if the automatic anti-malware on mount scan process is activated.
     *
     * @return <b>True</b> if the background scan is on, otherwise <b>false</b>
     * @see #SetOnMountScanStatus(boolean)
     */
    public boolean GetOnMountScanStatus() {
        // MountMonitor Service
        return mLicValidator.moduleOK(LICENSE_MODULE_ID, 4) && mSettings.GetOnMountScanStatus();
    }

    /**
     * Checks if the storage scan module is present in the device's license
     *
     * @return  <b>True</b> if the storage scan module is present in the device's license
     *           <b>False</b> otherwise
     *
     * @see #setScanStorageStatus(boolean)
     * @see #SetOnMountScanStatus(boolean)
     */
    public boolean getScanStorageStatus() {
        // Both the license module bit and the user setting must be on. Here 16 is the storage bit,
        // and 8 and 4 are used for install and mount.
        return mLicValidator.moduleOK(LICENSE_MODULE_ID, 16) && mSettings.getScanStorageStatus();
    }

    /**
     * Enables or disables the whole storage scan module.
     * The first launch of the app will create a file with a list of all approved apks
     * on the device. When this method is invoked with *false* value, all scan requests
     * related to the storage scan module will return cleaned results.
     *
     * @param value If <b>true</b>, the storage scan module is on, otherwise <b>false</b> if off.
     *
     * @see #getScanStorageStatus()
     */
    public void setScanStorageStatus(boolean value) {
        if (mContext == null) {
            return;
        }
        mSettings.setScanStorageStatus(value);
    }

    /**
     * Enable or disable the background anti-malware upload of applications NOT found on the Google Play Store.
     * There will be an upload from the phone of the respective application. Use with caution.
     * <p>NOTE: The <b>BDKatastifSDK.Scan.full-access</b> as declared in AndroidManifest.
     *
     * @param value if <b>true</b>, the background scan is on, otherwise <b>false</b> if off
     */
    public void setUploadStatus(boolean value) {
        if (mContext == null) {
            return;
        }
        mSettings.setUploadStatus(value);
    }

    /**
     * Gets the status of the upload option
     *
     * @return <b>True</b> if anti-malware upload option is active, otherwise <b>false</b>
     * @see #setUploadStatus(boolean)
     */
    public boolean getUploadStatus() {
        if (mContext == null) {
            return false;
        }
        if (BDUtils.DEBUG) {
            Log.e("KATASTIF", "SETTING UPLOAD STATUS: " + mSettings.getUploadStatus());
        }
        return mSettings.getUploadStatus();
    }

    public boolean hasStoragePermission() {
        return Utils.hasStoragePermission(mContext);
    }

    public ICrashReporter getCrashReporter(){
        return mReporter;
    }

    void startUpload() {
        mScanner.startUpload();
    }

    public int getScannerType() {
        // Reflects the live engine object, which can differ from the persisted choice until the
        // next refreshScanner().
        return mScanner instanceof ScannerFalx ? 1
                : 0;
    }

    public static Collection<String> getAllMountedPaths() {
        return Utils.getAllMountedPaths();
    }
}
