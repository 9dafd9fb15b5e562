/*
 * Runs the parental-control monitor as a foreground service. Each start reads the mode and lock
 * state from default preferences, lets intent extras override them, and then either stops itself
 * or starts a native monitor process and the scanners the mode asks for. WEBSITE mode registers a
 * URL listener plus the foreground-app scanner, APPLICATION the scanner only, and BOTH the two
 * together. The scanner polls the foreground package every second on a Timer and posts
 * AppChangeEvent objects to the default EventBus, where an AppChangeEventListener handles them. A
 * screen receiver drops and restores the scanner as the screen turns off and on, and a second
 * Timer runs a VPN check every 60 seconds.
 */
package com.syviNia.parental;

import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivelor.sdk.Cturlfsdk;
import com.syviNia.common.Database;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.mdm.adp.UninstallInfoActivity;
import com.syviNia.parentalcontrol.events.AppChangeEvent;
import com.syviNia.parentalcontrol.events.AppChangeEventListener;
import com.syviNia.parentalcontrol.model.UrlScanModel;
import com.syviNia.parentalcontrol.utils.BrowserPersonality;
import com.syviNia.parentalcontrol.utils.PackageUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

public class ParentalService extends Service {

    public static final String PACKAGE_NAME = "packageName";
    public static final String IS_RUNNING = "isRunning";
    public static final String PARENTAL_VPN_CHECKING_INTERVAL = "parental_vpn_checking_interval";
    /**
     * Mode values are kept under the same key as MODE, in default preferences and in the start
     * intent; BOTH turns on the URL listener and the app scanner together.
     */
    public static final int NONE=0;
    public static final int WEBSITE=1;
    public static final int APPLICATION=2;
    public static final int BOTH=3;

    public static final String BROWSER_PACKAGE = "com.android.browser";
    private static final String TAG = "Parental Service";
    public static final String MODE = "parental_mode";
    private static final boolean VERBOSE = false;										// Log all messages in this module if this is true;
    /**
     * Public and non-final, unlike the other constants here, so it is a per-instance value.
     */
    public String UNINSTALLER_CLASS_NAME = "com.android.packageinstaller.UninstallerActivity";
    private static final int CLEAR_ALL = 1;
    private static final int CLEAR_URL = 2;

    Context ctx = null;
    private static  final String EXPRESSION = "\\[EXPRESSION\\]";
    private static final String EXPR = "\\[PATH\\]";
    private static final String PREF_PREVIOUS_MODE_OF_OPERATION = "prev_mode";
    boolean isPersonalsecurityon = false;
    boolean ispowerButton = false;
    boolean isshakeon = false;
    private boolean antitheftMode = false;
    BrowserPersonality browserPersonality;
    ScheduledExecutorService scheduleTaskExecutor;
    private String prevApp ="";
    /**
     * Scanner timing: the first poll runs at once (DELAY 0 ms) and then repeats every INTERVAL ms,
     * so a change of foreground app is seen within about a second.
     */
    private long INTERVAL =1000;
    private int DELAY =0;
    private String  PREF_PREV_APP_NAME="prev_app";
    /**
     * Register app change listener for change in app
     */
    private AppChangeEventListener appChangeEventListener;
    /**
     * Last non-empty package seen by the API 21+ scanner, whatever app it is; being static, it is
     * shared by every instance of this service in the process and is checked against
     * BrowserPersonality only when it is reposted.
     */
    private static String Isbrowser="";
    private UrlScanModel mWebFilteringListener;
    /**
     * Timer for Appchange scanner
     */
    private Timer mAppScannerTimer;

    /**
     * Timer for the 60 s VPN check, replaced on each start and cancelled in onDestroy
     */
    private Timer mVpnCheckTimer;

    /**
     * Shared preference to store prev app name
     */
    private SharedPreferences mPreference;

    /**
     * starts when screen on/off
     * Unregister and register url and package services
     */
    private BroadcastReceiver receiver;

    private Thread thread;
    protected boolean isThreadRunning;

    protected Cturlfsdk urlSdk;

    protected Database database;

    private SharedPreferences defaultPref;

    private ConnectivityManager cm;

    /**
     * Set from the "parentalLockState" preference or the IS_RUNNING extra, then overwritten in
     * onStart: false when mode is NONE and anti-theft is off, true otherwise.
     */
    private boolean isRunning;

    /**
     * The intent of the latest start, kept so onDestroy can start the service again with the same
     * extras.
     */
    private Intent intent;

    private int mode=0;

    private SharedPreferences pref;

    /**
     * Native monitor process; the null check in onStart keeps a single one per service instance,
     * and it is destroyed and cleared when the service switches itself off.
     */
    private Process escanProcess;

    /**
     * Acts only when the current mode is APPLICATION or BOTH, reading mode at the moment of the
     * broadcast.
     */
    public class ScreenStateReceiver extends BroadcastReceiver{

        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    if(mode==BOTH||mode==APPLICATION){
                    /*  When the screen off. Unregister the Package scanner   */
                        unregisterForegroundPackageScanner();
                    }

                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                    /*  When the screen on. register the Package scanner   */
                    if(mode==BOTH||mode==APPLICATION){
                        // Safe to call after a screen-off removal: the scanner builds a new Timer
                        // only when the old one was cleared, and the listener is re-registered.
                        registerForegroundPackageScanner();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.write_general_default_log("ScreenStateReceiver "+e.getMessage(),context,1);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        WriteLogToFile.write_general_log("ParentalService- on bind", this);

        return null;
    }

    @Override
    public void onDestroy() {
        WriteLogToFile.write_general_log("ParentalService- on destroy", this);
        // Stopped first so no VPN check runs while the scanners are being torn down.
        if (mVpnCheckTimer != null) {
            mVpnCheckTimer.cancel();
        }
        try {
            unregisterForegroundPackageScanner();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
        try {
            unregisterBrowserUrlChangeListener();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }

        // When a mode is set, the service asks to be started again with its last intent, so
        // onStart reruns and rereads the mode. The helper thread waits on the Runnable's own
        // monitor, which nothing notifies, so it sets isRunning to false after the full 3000 ms
        // unless it is interrupted.
        try {
            if (mode != 0) {
                Runnable r = new Runnable() {
                    public void run() {
                        synchronized (this) {
                            try {
                                wait(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        isRunning = false;
                    }
                };

                Thread thread = new Thread(r);
                thread.start();
                startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
        super.onDestroy();
    }

    /**
     * Called on start of the Parental Service.
     *
     */
    @Override
    public void onStart(Intent intent, int startId) {

        // Promotes the service to the foreground before any other work in this start.
        commonGlobalVariables.startForegroundWithCommonNotification(this);
        try {
            WriteLogToFile.write_general_log("ParentalService- on start", this);

            super.onStart(intent, startId);
            this.intent = intent;
            ctx = this;
            // Built on every start; killBrowserProcess and both scanner tasks use it to decide
            // which packages are browsers.
            browserPersonality = new BrowserPersonality(this);

            // Set once for every thread in the process, not only this service; uncaught errors are
            // logged with their stack trace, then passed on to the handler it replaced.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

            pref = getSharedPreferences("applicationPreference", Context.MODE_PRIVATE);

            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ParentalService.this);
            // Defaults when nothing is stored: lock state on, mode NONE, anti-theft off.
            isRunning = defaultPreferences.getBoolean("parentalLockState", true);
            mode = defaultPreferences.getInt("parental_mode", NONE);
            antitheftMode = defaultPreferences.getBoolean("block_state", false);
            // Extras are read only when present, so a start without them keeps the stored values.
            if (intent != null && intent.hasExtra(IS_RUNNING)) {
                isRunning = intent.getBooleanExtra(IS_RUNNING, true);
            }

            if (intent != null && intent.hasExtra(MODE)) {
                mode = intent.getIntExtra(MODE, BOTH);
            }
            /**
             * Check parental mode is on or off
             * and anti theft mode on or off
             */
            if(mode == NONE && !antitheftMode){

                // Example: a stored mode of 0 with block_state false leads here. The native
                // monitor is ended and stopSelf is requested.
                isRunning = false;
                if(escanProcess != null){
                    escanProcess.destroy();
                    escanProcess=null;
                }
                stopSelf();

            } else {
                /**
                 * Service is Running mode
                 */
                isRunning = true;
                /**
                 * Run the escan_mon.
                 */
                if(escanProcess == null) {
                    try {
                        // Runs a binary from a fixed path in the app's files directory. On
                        // IOException the failure is logged and escanProcess stays null, so the
                        // next start tries again.
                        escanProcess = Runtime.getRuntime().exec("/data/data/com.syviNia.mdm/files/escan_mon");
                    } catch (IOException e) {
                        WriteLogToFile.write_general_default_log("Escan mon Process "+e.getMessage(), ctx, 1);
                    }
                }
            }

             /* Restart the browser when opened first time or service started */
            if (mode==BOTH || mode==WEBSITE){
                try {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Ends the stock browser package, and killBrowserProcess then ends every other
                    // running process that BrowserPersonality supports, so any open browser has to
                    // start again while web filtering is on. A failure here is logged and the rest
                    // of the start goes on.
                    am.restartPackage(BROWSER_PACKAGE);
                    killBrowserProcess();
                } catch (Exception e){
                    WriteLogToFile.write_general_default_log("Killing browser Process Exce- "+e.getMessage(), ctx, 1);
                }
            }
            // The connectivity manager is fetched on every start, whether or not the service keeps
            // running.
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Log.v("isRunning", String.valueOf(isRunning));
            Log.v("isThreadRunning", String.valueOf(isThreadRunning));
            if (isRunning) {
            // Must be set before any scanner call, because registerForegroundPackageScanner reads
            // the previous app name from it.
            mPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Registered once per service instance; later starts reuse the same receiver.
            if (receiver == null) {
                receiver = new ScreenStateReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                try {
                    ctx.registerReceiver(receiver, filter);
                } catch (Exception e) {
                    WriteLogToFile.write_general_log(e.getMessage(), this);
                }
            }
                // With anti-theft on and mode NONE, isRunning is still true here, but the default
                // case removes both listeners, so only the native monitor and the VPN timer stay
                // active.
                switch (mode) {
                    case ParentalService.WEBSITE:
                        if (isRunning) {
                            registerBrowserUrlChangeListener();
                            registerForegroundPackageScanner();
                        } else {
                            unregisterBrowserUrlChangeListener();
                            unregisterForegroundPackageScanner();
                        }
                        break;
                    case ParentalService.APPLICATION:
                        if (isRunning) {
                            registerForegroundPackageScanner();
                        } else {
                            unregisterForegroundPackageScanner();
                        }
                        break;
                    case ParentalService.BOTH:
                        if (isRunning) {
                            registerBrowserUrlChangeListener();
                            registerForegroundPackageScanner();
                        } else {
                            unregisterForegroundPackageScanner();
                            unregisterBrowserUrlChangeListener();
                        }
                        break;
                    default:
                        unregisterForegroundPackageScanner();
                        unregisterBrowserUrlChangeListener();
                        break;
                }
            }
            // A start replaces the VPN check timer of the one before, so only one 60 s check runs.
            if (mVpnCheckTimer != null) {
                mVpnCheckTimer.cancel();
            }
            // First check runs at once, then every 60000 ms on the Timer's own thread, with a new
            // GeneralFunctions built for each check.
            mVpnCheckTimer = new Timer();
            mVpnCheckTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    WriteLogToFile.writeVpnLog("Checking VPN is running or not from ParentalService",ctx);
                    GeneralFunctions gf = new GeneralFunctions(ctx);
                    gf.check(ctx);

                }
            },0,60000);
        } catch (Exception e){
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
    }


    /**Kills browser process and it's associated services
     * */
    public void killBrowserProcess(){
        // Walks the running process list. It skips this process's own pid and ends each process
        // whose name BrowserPersonality recognises, both by pid and through
        // killBackgroundProcesses. Any exception is logged and stops the walk.
        try {
            ActivityManager manager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
            int procSize = processInfos.size();
            if(processInfos != null) {

                for(int i = 0; i < procSize  ; i++ ) {

				/*Avoid killing the current service process*/
                    if(processInfos.get(i).pid != android.os.Process.myPid()) {
                        if (browserPersonality.isBrowserSupported(processInfos.get(i).processName)) {
                            android.os.Process.killProcess(processInfos.get(i).pid);
                            manager.killBackgroundProcesses(processInfos.get(i).processName);
                            Log.v("Killed Proccess Name", processInfos.get(i).processName);

                        }
                    }

                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
    }

    /**Register browser url change listener
     * */
    public void registerBrowserUrlChangeListener() {
        try {
            // Only one UrlScanModel exists at a time; unregisterBrowserUrlChangeListener clears
            // the field, so the next call here builds and registers a fresh one.
            if (mWebFilteringListener == null) {
                mWebFilteringListener = new UrlScanModel(getApplicationContext());
                mWebFilteringListener.register();
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
    }

    /***
     * Unregister browser url change listener
     */
    private void unregisterBrowserUrlChangeListener() {
        try {
            if (mWebFilteringListener != null) {
                mWebFilteringListener.unregister();
                mWebFilteringListener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
    }

    /**
     * For TYPE 1: Block new Application Launch
     * Starts the timer to monitor the foreground apps
     * Raise the onAppchange listner
     */
    private void registerForegroundPackageScanner() {
        // Reloads the last-seen package from the "prev_app" preference, so the first poll posts an
        // event only when the foreground app differs from the stored name.
        prevApp  = mPreference.getString(PREF_PREV_APP_NAME,"");
        /**
         * For android 5.0 below
         */

        if(Build.VERSION.SDK_INT < 21) {
            // Below API 21 the foreground package comes from getCurrentForegroundPackage. The null
            // check keeps one timer alive, so repeated calls do not add more.
            try {
                if (mAppScannerTimer == null) {
                    mAppScannerTimer = new Timer();
                    mAppScannerTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            final String packageName = PackageUtils.getCurrentForegroundPackage(getApplicationContext());
                            synchronized (this) {
                                // Example: polls returning com.x, com.x, com.x post one event for
                                // an ordinary app, but three when com.x is a supported browser or
                                // contains "com.android.settings", because those apps are reported
                                // on every tick.
                                if (packageName.equals(prevApp) != true) {
                                    EventBus.getDefault().post(new AppChangeEvent(packageName));
                                    prevApp = packageName;
                                } else {
                                    /**
                                     * If app change is same post the current app use for realtime browser monitoring
                                     * Because browser when refresh there is no effect on this program
                                     */
                                    if (browserPersonality.isBrowserSupported(packageName) || packageName.contains("com.android.settings")) {
                                        EventBus.getDefault().post(new AppChangeEvent(packageName));
                                    }
                                }
                            }
                        }
                    }, DELAY, INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
            }
        } else {
            /**
             * For android 5.0 above
             */
            PackageUtils.needPermissionForBlocking(getApplicationContext());

            // On API 21 and above, needPermissionForBlocking is called first, and the same
            // single-timer guard is used with getProcessNew as the source.
            try {
                if (mAppScannerTimer == null) {
                    Log.v(TAG,"starting timer");
                    mAppScannerTimer = new Timer();
                    mAppScannerTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // May return an empty string, which the else branch below handles.
                            final String packageName = PackageUtils.getProcessNew(getApplicationContext());

                            synchronized (this) {
                                /**
                                 * When no package is found, keep posting the last seen browser.
                                 */
                                if (packageName.equals("") != true) {
                                    // Every non-empty result is remembered here, not only
                                    // browsers, and it is filtered only when it is reposted.
                                    Isbrowser = packageName;
                                    if (packageName.equals(prevApp) != true) {
                                        EventBus.getDefault().post(new AppChangeEvent(packageName));
                                        prevApp = packageName;
                                    } else {
                                        if (browserPersonality.isBrowserSupported(packageName) || packageName.contains("com.android.settings")) {
                                            EventBus.getDefault().post(new AppChangeEvent(packageName));
                                        }
                                    }
                                } else {
                                    // Example: a browser seen and then an empty lookup posts the
                                    // browser again each second. If the last package is not a
                                    // supported browser, an empty lookup posts nothing.
                                    if (browserPersonality.isBrowserSupported(Isbrowser)) {
                                        EventBus.getDefault().post(new AppChangeEvent(Isbrowser));
                                    }
                                }

                            }
                        }
                    }, DELAY, INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
            }
        }
        // The listener is made twice; the one from an earlier call is taken off the bus first, so
        // a single listener handles each app change.
        if (EventBus.getDefault().isRegistered(appChangeEventListener)) {
            EventBus.getDefault().unregister(appChangeEventListener);
        }
        appChangeEventListener = new AppChangeEventListener(getApplicationContext());
        try {
            appChangeEventListener = new AppChangeEventListener(getApplicationContext());
            // Registered after the previous listener has been removed from the bus; a failure is
            // logged, and the timer keeps posting events.
            EventBus.getDefault().register(appChangeEventListener);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error Service", e.getMessage());
            WriteLogToFile.write_general_default_log("Error Service" + e.getMessage(), this.ctx, 1);
        }
    }

    /**
     * Unregister foreground app scanner
     */
    private void unregisterForegroundPackageScanner() {
        try {
            // The listener is removed only when a timer existed, so a second call, or a call
            // before any register, does nothing.
            if (mAppScannerTimer != null) {
                mAppScannerTimer.cancel();
                mAppScannerTimer = null;
                EventBus.getDefault().unregister(appChangeEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
    }

    /**
     * Logs selected memory trim levels
     * @param level
     */
    @Override
    public void onTrimMemory(int level)
    {
        // Level 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL and 80 is
        // TRIM_MEMORY_COMPLETE; all other levels are ignored.
        if(level ==15)
        WriteLogToFile.writeCommunicationLog("15" ,this);
        if(level ==80){
            Log.v(TAG,"Memory Complete");
            WriteLogToFile.writeCommunicationLog("15" ,this);
        }
    }

    /**
     * Uninstall Control
     */
    public void onUnInstallation() {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isCalledByAdditional = pref.getBoolean(commonGlobalVariables.KEY_CALLED_BY_ADDITIONAL, false);
            boolean isAdminActive = false;
            DevicePolicyManager mDPM;
            mDPM = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
            isAdminActive = mDPM.isAdminActive(new ComponentName(this, DeviceAdminEscanReceiver.class));

            // The info screen opens only when the app's device admin is active and the "called by
            // additional" flag is not set; FLAG_ACTIVITY_NEW_TASK is required to start an activity
            // from a service context.
            if ((isCalledByAdditional == false) && (isAdminActive == true)) {
                Intent passIntent = new Intent(this, UninstallInfoActivity.class);
                passIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(passIntent);
            }
            // The flag is reset to false on every call, so a set flag suppresses exactly one
            // prompt; commit writes it synchronously.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(commonGlobalVariables.KEY_CALLED_BY_ADDITIONAL, false);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Exception ->" + e.getMessage(), this);
        }
    }

    /**
     * Installed as the process-wide default handler. It writes the message and the full stack
     * trace to the general log and then hands the error on.
     */
    private class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        /** The handler it replaces, which still gets the exception once it is logged. */
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        public void uncaughtException(Thread t, Throwable e) {
            StackTraceElement[] arr = e.getStackTrace();
            String report    = "";
            // Builds the report one stack frame per line, outermost frame last.
            for (int i = 0; i < arr.length; i++) {
                report += arr[i].toString() + "\n";
            }

            WriteLogToFile.write_general_log(e.getMessage() + "\n" + report, ParentalService.this);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ParentalService.this);
            // Passing the error on keeps the earlier handler's behaviour, for example the normal
            // crash handling, once the log is written.
            if (previous != null)
                previous.uncaughtException(t, e);
        }
    }

}
