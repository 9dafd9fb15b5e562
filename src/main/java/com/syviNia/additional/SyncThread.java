/*
 * Downloads policy files from the management server and applies them through a chain of
 * short-lived worker threads. run checks the server, management and licence status and the
 * network, then getDownloadPolicyPath sets the shared static policy URL and downLoadFiles starts
 * the first step. Each step fetches its file only when the server's Content-Length differs from
 * the local copy, applies it to preferences, the database, alarms or the VPN service, then posts
 * the next step's code to syncThreadHandler, which starts that step on a new Thread. Steps read
 * the prefs field set by downLoadFiles, so that call must come first; outcomes reach the caller's
 * handler as bare codes.
 */
package com.syviNia.additional;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.antiTheftCloud.CommonUtilities;
import com.syviNia.antivirus.InstallDownloadedAppPopUP;
import com.syviNia.backup.ScheduledBackupReciver;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.ApplicationRestraction;
import com.syviNia.communication.CheckLocalConnection;
import com.syviNia.communication.CommonFunctionForCommunication;
import com.syviNia.communication.Events;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.PolicySetter;
import com.syviNia.communication.WiFiRestriction;
import com.syviNia.firewall.SinkholeService;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.EscanException;
import com.syviNia.license.RegistrationJava;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ApplicationList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ini4j.Ini;

/**
 * A Thread whose run performs one sync attempt. It must be constructed on a thread that has a
 * Looper: the field initializers create syncThreadHandler and handler1 with the no-argument
 * Handler constructor, which binds them to the constructing thread's Looper and throws if there is
 * none. The step runnables run on their own threads, while the chaining in syncThreadHandler runs
 * on that constructing thread.
 */
public class SyncThread extends Thread {

    /**
     * Most recent thread started for each step, kept so intruptThread can interrupt it;
     * syncThreadHandler replaces the reference every time it starts that step again.
     */
    Thread link1 = null, blockSystemAppList = null, policy1 = null,
            website1 = null, Blockwebsite1 = null, application1 = null,
            callnsmsFilter1 = null, apkfile = null, contentLib1 = null, backup_schedule = null,
            WiFiRestrictionthread = null, firewallthread = null, WiFiLockScreamthread = null,
            bdServerIni = null, generalJSON = null;
    /**
     * Local folder holding every downloaded policy file under its server file name; the
     * constructor and run recompute it from commonGlobalVariables.getDirectoryPath, so this
     * external-storage value is only the starting value.
     */
    public String apk_download_path = Environment.getExternalStorageDirectory() + "/eScan/eScanPolicyTask";
    /**
     * Fixed base URL read only by the bdServer step, which unlike the other steps does not build
     * its URL from the policy path returned by the server.
     */
    private static String fileUrlForPolicyNewForBDUpdarteServer = "http://download1.mdm-updates.example/download/mdm/pub/updates";
    /**
     * Static, so shared by every SyncThread instance: getDownloadPolicyPath fills
     * fileUrlForpolicyFromUpdaterDLL and downLoadFiles copies it into the other two. Every policy
     * step appends its file name to fileUrlForPolicyFinal, so both calls must run before the chain
     * starts.
     */
    private static String fileUrlForPolicyFinal = "",
            fileUrlForpolicyFromUpdaterDLL = "", fileUrlForPolicy = "";
    /**
     * Default shared preferences, assigned only in downLoadFiles; the step runnables read and
     * write through it, so downLoadFiles must run before any step starts.
     */
    SharedPreferences prefs;
    SharedPreferences shreadPreferencesClose;
    /**
     * Set to 0 at the start of an online sync and incremented by linkfile once an alarm-triggered
     * sync has made its report.
     */
    public int count1;
    private Context mtcontext;
    /**
     * Caller's handler; every progress and failure code of the sync is sent to it as an empty
     * message.
     */
    Handler handler;
    Database database;

    AppStoreThread appStoreThread;
    /**
     * Filled by TXT_Reading from info.txt: map holds each listed file name with its size,
     * arrayLinkList the names ending in .apk. Both are cleared at the start of every read, and
     * linkfile looks in map for policy.txt to decide whether the policy step runs.
     */
    ArrayList<String> arrayLinkList = new ArrayList<>();
    HashMap<String, Long> map = new HashMap<String, Long>();
    boolean isFileDownload = false;
    private boolean IS_CALL_FROM_ALARM = false, IS_CALL_MANUALLY = false;
    private static boolean isFilePresent;
    List<PackageInfo> RemoveApplications = new ArrayList<PackageInfo>();
    List<PackageInfo> Systempplications = new ArrayList<PackageInfo>();
    /**
     * Keys under which steps publish results in the default preferences; APPLICATION_PREFERENCE is
     * instead the name of a separate preferences file holding one boolean per package name.
     */
    public static final String POLICY_STRING_FOR_OTP = "policyStringForOtp";
    public static final String APPLICATION_PREFERENCE = "applicationPreference";
    public static final String SYSTEM_APP_BLOCK_LIST = "SYSTEM_APP_BLOCK_LIST";
    public static final String IS_CALLED_LOGIN = "is_called_login";
    public static final String LAST_MESSAGE_FROM_ISINMANAGE = "last_message_from_isinmanage";
    public static final String ALLOW_OTHER_VPN = "allow_other_vpn";
    public static final String FIREWALL_APPLIST = "firewall_applist";
    public static final String BD_SERVER_LINKS_BDUPDATESERVER = "bd_server_links_bdupdateserver";
    public static final String BD_SERVER_LINKS_NWBLOCKPKGLIST = "bd_server_links_NWBlockPkgList";
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String WIFI_RESTRICTION_SSID = "wifi_restriction_ssid";
    public static final String WIFI_LOCK_SCREAM_SSID = "wifi_lock_scream_ssid";
    /**
     * File names requested from the server. Each step takes its local name from the last path
     * segment of its URL, so these are also the names of the local copies in apk_download_path.
     */
    public final String SYSTEM_APP_LIST_FILE = "SysAppPer_Blocked.txt";
    public final String POLICY_LINK_FILE = "info.txt";
    public final String POLICY_SETTING_FILE = "policy.txt";
    public final String POLICY_EXCLUSION_FILE = "policy-excluded-websites.txt";
    public final String POLICY_BLOCk_LIST_FILE = "policy-blacklist-websites.txt";
    public final String POLICY_APPLICATION_FILE = "policy-parental-applist.txt";
    public final String POLICY_CALLNSMS_FILE = "policy-callnsmsallowblacklist.txt";
    public final String POLICY_APK_FILE = "policy-ApkList.txt";
    public final String POLICY_CONTENTLIB_FILE = "policy-contentlibrary.txt";
    public final String POLICY_BACKUP_SCHEDULE = "policy-backup-schedule.txt";
    public final String POLICY_WIFIRESTRICTION = "policy-WiFiRestriction.txt";
    public final String POLICY_FIREWALL = "policy-NWBlockPkgList.ini";
    public final String POLICY_WIFI_LOCK_SCREAM = "policy-WiFiAlarm_Lock.txt";
    public final String POLICY_BDUPDATESERVER = "BDUpdateServer.ini";
    public final static String POLICY_GENERAL_FILE = "generalSettings.json";
    private final String TAG = SyncThread.class.getSimpleName();
    public static String policyString;
    public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent";
    /**
     * Message codes understood by syncThreadHandler; each selects the runnable to start, and each
     * runnable posts the code of the step that follows it.
     */
    public static final int START_INFO_DOWNLOAD_THREAD = 1, START_POLICY_DOWNLOAD_THREAD = 2, START_WEBSITE_DOWNLOAD_THREAD = 3, START_APPLICATION_DOWNLOAD_THREAD = 4,
            START_APK_DOWNLOAD_THREAD = 5, START_APKTXT_DOWNLOAD_THREAD = 6, START_CALLANDSMS_DOWNLOAD_THREAD = 7, START_CONTENTFILE_DOWNLOAD_THREAD = 8,
            START_BACKUP_SCHEDULE_THREAD = 9, START_WIFI_RESTRICTION_THREAD = 10, START_WIFI_LOCK_SCREAM_THREAD = 11, START_FIREWALL_BLOCK_DOWNLOAD_THREAD = 12,
            START_BLOCK_WEBSITE_DOWNLOAD_THREAD = 13, START_BDSERVER_LINKS_DOWNLOAD_THREAD = 14, START_GENERAL_SETTING_DOWNLOAD_THREAD = 15;

    /**
     * Monitor held while downLoadFiles copies the policy URLs and starts the first step.
     */
    private Object myLock = new Object();


    /**
     * URLConnection.getContentLength returns -1 when the server gives no usable length, so every
     * other value, 0 included, counts as the file being present on the server.
     */
    public static boolean exists(long filesize) {
        if (filesize == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends a HEAD request and reports true only for HTTP 200. setFollowRedirects is static, so
     * calling this turns off redirect following for every HttpURLConnection created afterwards in
     * the process, and a redirected URL reports false; any exception, such as a malformed URL or
     * no network, also returns false.
     */
    public static boolean existsSamsung(String URLName) {
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static String getServerNamePortName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        commonGlobalVariables.CheckServerCoonection(context);
        String serverUrl = prefs.getString("server_name", "1111") + ":"
                + String.valueOf(prefs.getInt("server_port", 1111));
        return serverUrl;
    }

    /**
     * Stores the context, the caller's handler and two flags: IS_CALL_MANUALLY picks the manual or
     * automatic event on failure and after sync, and IS_CALL_FROM_ALARM decides whether linkfile
     * reports antitheft status and the last-sync event. Field initializers have already run at
     * this point, so both handlers are bound to this thread's Looper.
     */
    public SyncThread(Context context, Handler mhandler, boolean IS_CALL_FROM_ALARM, boolean IS_CALL_MANUALLY) {
        mtcontext = context;
        handler = mhandler;

        this.IS_CALL_FROM_ALARM = IS_CALL_FROM_ALARM;
        this.IS_CALL_MANUALLY = IS_CALL_MANUALLY;
        apk_download_path = commonGlobalVariables.getDirectoryPath(mtcontext) + "/eScan/eScanPolicyTask";
        shreadPreferencesClose = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One sync attempt: on server failure it reapplies the stored policy.txt; otherwise it pauses,
     * refuses to run if another sync is marked running, checks management and licence unless a
     * cached result still holds, and, with a connected network and mounted external storage,
     * resolves the policy path and starts the step chain. run returns as soon as the first step
     * has started; the rest of the sync happens on the threads the chain creates.
     */
    @Override
    public void run() {

        // On server failure code 2 goes to the caller, a manual or automatic sync-failed event is
        // raised according to IS_CALL_MANUALLY, and the last downloaded policy.txt is decoded
        // again from disk.
        if (!commonGlobalVariables.checkServerConnectionOnlyForSync(mtcontext)) {
            Log.e("Server Conn Failed", " ################# ");
            handler.sendEmptyMessage(2);
            if (IS_CALL_MANUALLY) {
                new Events(mtcontext).eventManualSyncFailed();

            } else {
                new Events(mtcontext).eventAutoSyncFailed();
            }
            WriteLogToFile.writeCommunicationLog("Server Connection Failed ", mtcontext);
            appliedExistingPolicy();

        } else {

            commonGlobalVariables.setPortNumberForTesting(mtcontext);

            WriteLogToFile.writeCommunicationLog("In Run method ", mtcontext);
            apk_download_path = commonGlobalVariables.getDirectoryPath(mtcontext) + "/eScan/eScanPolicyTask";

            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(mtcontext);

            // Pauses up to 5 seconds on this object's monitor, which Object.wait requires holding,
            // then clears is_dowbnload_cancel; a notify or interrupt ends the pause early and an
            // interrupt is only logged.
            synchronized (this) {
                try {
                    SyncThread.this.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("" + e.getMessage(), mtcontext);
                }

                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("is_dowbnload_cancel", false);
                editor.commit();

            }
            // is_download_complete defaults to true, so it blocks a sync only when false has been
            // stored explicitly; then code 27 is sent and this attempt stops, otherwise code 0
            // announces the start.
            if (!prefs1.getBoolean("is_download_complete", true)) {
                handler.sendEmptyMessage(27);
                WriteLogToFile.writeCommunicationLog("Sync already running in background ", mtcontext);
                return;
            } else {
                handler.sendEmptyMessage(0);
            }


            ConnectivityManager connMngr = (ConnectivityManager) mtcontext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMngr.getActiveNetworkInfo();
            // csfs holds the encoded expiry time in milliseconds that setParametersOnSync writes;
            // it is decoded and parsed here, and text that does not parse leaves licenseDate null.
            String infoString = EscanEncoder.androidDecode(prefs1.getString("csfs", null)).trim();
            Long licenseDate = null;
            try {
                licenseDate = Long.valueOf(infoString);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The server check is skipped only when IS_LICENSE_N_MANAGE is true and the stored
            // expiry has not passed: with expiry 5000 and current time 4000 the sync goes straight
            // on. Otherwise checkManageAndLicenseSync must return true or run stops, that method
            // having already sent its own code to the caller.
            if (!(prefs1.getBoolean("IS_LICENSE_N_MANAGE", false) && (System.currentTimeMillis() <= licenseDate))) {
                WriteLogToFile.writeCommunicationLog("start sync with checking isInManage & license", mtcontext);
                if (!checkManageAndLicenseSync(mtcontext)) {
                    return;
                }

            } else {
                WriteLogToFile.writeCommunicationLog("start sync without checking isInManage & license", mtcontext);
            }


            // A null NetworkInfo means there is no active network; it is treated as disconnected
            // and leads to code 4.
            boolean isConnected = false;
            if (networkInfo != null) {
                isConnected = networkInfo.isConnected();

            }

            if (isConnected) {


                // For one product variant a CheckLocalConnection result is awaited for up to 20
                // seconds first: a timeout or error sends code 3, a null result sends code 3 and
                // stops, and a non-null result continues to the same storage check and downloads
                // as the other branch.
                if (CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {
                    try {
                        String results = null;
                        try {
                            results = new CheckLocalConnection(mtcontext).execute().get(20000, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            handler.sendEmptyMessage(3);
                            WriteLogToFile.writeCommunicationLog("Failed to sync, Exception when getting message from Check local connection - MESSAGE - " + e.getMessage(), mtcontext);
                            e.printStackTrace();
                        }
                        WriteLogToFile.writeCommunicationLog("localconnection check - " + results, mtcontext);
                        if (results != null) {


                            count1 = 0;

                            // Policy files are written under external storage, so when it is not
                            // mounted code 6 is sent and nothing is fetched.
                            Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

                            if (isSDPresent) {

                                try {
                                    // getDownloadPolicyPath must precede downLoadFiles because it
                                    // sets the static URL the first step copies; if it throws, for
                                    // example on a null path from the server, the catch below
                                    // skips downLoadFiles and the chain never starts.
                                    getDownloadPolicyPath();
                                    downLoadFiles();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } else {
                                handler.sendEmptyMessage(6);
                            }
                        } else {
                            handler.sendEmptyMessage(3);
                            WriteLogToFile.writeCommunicationLog("Failed to sync, message contains null", mtcontext);
                        }

                    } catch (Exception e) {
                        WriteLogToFile.writeCommunicationLog("Failed to sync, Exception 1 , Message = " + e.getMessage(), mtcontext);
                        handler.sendEmptyMessage(3);
                        e.printStackTrace();
                    }
                } else {

                    count1 = 0;

                    Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

                    if (isSDPresent) {

                        try {
                            // Same order as in the product-variant branch: resolve the policy URL,
                            // then start the chain; an exception from either is logged and ends
                            // this attempt without another code to the caller.
                            getDownloadPolicyPath();
                            downLoadFiles();
                        } catch (Exception e) {
                            e.printStackTrace();
                            WriteLogToFile.writeCommunicationLog("" + e.getMessage(), mtcontext);

                        }
                    } else {
                        handler.sendEmptyMessage(6);
                    }

                }


            } else {
                WriteLogToFile.writeCommunicationLog("no network connection", mtcontext);
                handler.sendEmptyMessage(4);

            }
        }
    }

    /**
     * Rebuilds the policy string from the local policy.txt and hands it to
     * PolicySetter.decodePolicies with false as second argument, where the policy step passes
     * true. Lines are joined with '{' and blank lines between them are dropped, so lines A, empty,
     * B give A{B. If opening or reading fails, the last line read is passed instead, which is null
     * when the file could not be opened.
     */
    public void appliedExistingPolicy() {

        File policyFile = new File(apk_download_path + "/" + POLICY_SETTING_FILE);
        StringBuilder text = new StringBuilder();
        String strLine = null;
        String strPolicy;
        try {
            BufferedReader br = new BufferedReader(new FileReader(policyFile));
            strLine = br.readLine();

            Log.v(TAG, "policy str -" + strLine);

            strPolicy = null;
            while (strLine != null) {
                if (strPolicy == null) {
                    strPolicy = strLine;
                } else {
                    strPolicy = strPolicy + "{" + strLine;
                }
                strLine = br.readLine();

                // After each line, any run of blank lines is consumed so they add no empty '{'
                // segments; reaching the end inside that run leaves strLine null and ends the
                // outer loop.
                if ((strLine != null)) {

                    while (strLine.equals("")) {

                        strLine = br.readLine();
                        if (strLine == null)
                            break;
                    }
                }
            }
            br.close();

        } catch (Exception e) {
            Log.v("policy", "" + e.getMessage());
            strPolicy = strLine;
        }
        new PolicySetter(mtcontext).decodePolicies(strPolicy, false);
    }


    /**
     * Interrupts the stored step threads and the app-store thread. A download loop that sees the
     * interrupt returns without posting the next code, which ends the chain; a step whose loop
     * does not check the flag, or that is past its download, runs to its end.
     */
    public void intruptThread() {

        WriteLogToFile.writeCommunicationLog("Intrup policy Thread", mtcontext);
        if (policy1 != null)
            policy1.interrupt();
        if (website1 != null)
            website1.interrupt();
        if (Blockwebsite1 != null)
            Blockwebsite1.interrupt();
        if (application1 != null)
            application1.interrupt();
        if (callnsmsFilter1 != null)
            callnsmsFilter1.interrupt();
        if (apkfile != null)
            apkfile.interrupt();
        if (link1 != null)
            link1.interrupt();
        if (firewallthread != null) {
            firewallthread.interrupt();
        }

        if (blockSystemAppList != null)
            blockSystemAppList.interrupt();
        if (appStoreThread != null)
            appStoreThread.interrupt();
        if (contentLib1 != null)
            contentLib1.interrupt();
        if(backup_schedule != null)
            backup_schedule.interrupt();
        if(WiFiRestrictionthread != null)
            WiFiRestrictionthread.interrupt();
        if(WiFiLockScreamthread != null)
            WiFiLockScreamthread.interrupt();

    }

    /**
     * Step that fetches policy-WiFiAlarm_Lock.txt, stores its non-blank lines joined with '{'
     * under WIFI_LOCK_SCREAM_SSID and, when is_wifi_restricted is true, passes that list with the
     * currently connected network to WiFiRestriction.WifiLockOrScream. Afterwards it posts
     * START_WIFI_RESTRICTION_THREAD unless interrupted during the download.
     */
    Runnable WiFiLockAndScream = new Runnable() {

        @Override
        public void run() {

            try {

                // Spaces in the URL become %20, and the local file name is the text after the last
                // '/', which is the policy file name itself.
                String fileUrlPolicy = (fileUrlForPolicyFinal + "/" + POLICY_WIFI_LOCK_SCREAM).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy -" + fileUrlPolicy, mtcontext);
                String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                // Accept-Encoding identity asks for an uncompressed body, so Content-Length equals
                // the byte count the file will have on disk and can be compared with File.length.
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize3 = connection.getContentLength();

                if (exists(filesize3)) {

                    // The file is fetched only when its size differs from the local copy;
                    // File.length gives 0 for a missing file, so a missing copy is fetched unless
                    // the server reports length 0, and a changed file of identical size is not
                    // fetched again. The body comes from openStream, a second request to the same
                    // URL.
                    if (filesize3 != new File(apk_download_path + "/" + fileNameForPolicy).length()) {

                        WriteLogToFile.writeCommunicationLog("downloading file " + POLICY_WIFI_LOCK_SCREAM, mtcontext);

                        WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                        InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);

                        OutputStream output = new FileOutputStream(
                                new File(apk_download_path + "/" + fileNameForPolicy));
                        WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                        byte data[] = new byte[1024];
                        int count;
                        // Interrupt check per 1 KB chunk; returning here skips the next-step
                        // message, so an interrupted sync stops at this step and leaves a partial
                        // local file whose length differs from the server's, making the next sync
                        // fetch it again.
                        while ((count = input.read(data)) > 0) {
                            if (Thread.interrupted()) {
                                return;
                            }
                            output.write(data, 0, count);
                        }


                        output.close();
                        input.close();
                    }


                    WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_WIFI_LOCK_SCREAM + " downloaded", mtcontext);

                    try {
                        FileInputStream fstream1 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream1));
                        String policyStringForWifilock = "";
                        String str1 = null;

                        // Every non-blank line is appended with a trailing '{' and blank runs are
                        // skipped; the final '{' is removed below, so lines A and B are stored as
                        // A{B and an empty file stores an empty string.
                        SharedPreferences.Editor editor = prefs.edit();
                        String str = br.readLine();
                        while (str != null) {
                            if (str.length() > 0) {
                                if (policyStringForWifilock == "") {
                                    policyStringForWifilock = str + "{";
                                } else {
                                    policyStringForWifilock = policyStringForWifilock + str + "{";
                                }

                                str = br.readLine();
                            }
                            if ((str != null)) {

                                while (str.equals("")) {

                                    str = br.readLine();
                                    if (str == null)
                                        break;
                                }
                            }
                        }

                        if (policyStringForWifilock.length() > 0) {
                            if (policyStringForWifilock.charAt(policyStringForWifilock.length() - 1) == '{') {
                                str1 = policyStringForWifilock.substring(0, policyStringForWifilock.length() - 1);
                            } else {
                                str1 = policyStringForWifilock;
                            }
                        } else {
                            str1 = policyStringForWifilock;
                        }

                        editor.putString(WIFI_LOCK_SCREAM_SSID, str1);
                        editor.commit();

                        // The connected network is described as SSID|BSSID, and the stored list is
                        // read back from preferences right after being written, so
                        // WifiLockOrScream receives this sync's list.
                        if (prefs.getBoolean("is_wifi_restricted", false)) {

                            WifiManager wifiManager = (WifiManager) mtcontext.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            String connectedWifiSSID = wifiInfo.getSSID();

                            // Strip the surrounding quotes Android adds to the SSID
                            if (connectedWifiSSID.substring(0, 1).equals("\"") && connectedWifiSSID.substring(connectedWifiSSID.length() - 1, connectedWifiSSID.length()).equals("\"")) {
                                connectedWifiSSID = connectedWifiSSID.substring(1, connectedWifiSSID.length() - 1);
                            }
                            // A network reported as "Office" therefore becomes Office| followed by
                            // its BSSID.
                            connectedWifiSSID = connectedWifiSSID + "|" + wifiInfo.getBSSID();

                            String wifiSSIDLockOrScream = prefs.getString(WIFI_LOCK_SCREAM_SSID, "");

                            WiFiRestriction wifiObj = new WiFiRestriction(mtcontext);

                            WriteLogToFile.writeCommunicationLog("Wifi Restriction String" + wifiSSIDLockOrScream + " " + connectedWifiSSID, mtcontext);

                            wifiObj.WifiLockOrScream(mtcontext, wifiSSIDLockOrScream, connectedWifiSSID);
                        }
                    } catch (Exception e) {
                        // A read or apply failure is logged with the same not-found text used when
                        // the server has no file.
                        WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_WIFI_LOCK_SCREAM + " file not found on server" + fileUrlPolicy, mtcontext);
                    }

                } else {
                    WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_WIFI_LOCK_SCREAM + " file not found on server" + fileUrlPolicy, mtcontext);
                }

            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("exception - " + e.getMessage(), mtcontext);
            }
            // Posted after download or parse errors too, so a failure in this step does not stop
            // the later steps.
            syncThreadHandler.sendEmptyMessage(START_WIFI_RESTRICTION_THREAD);

        }
    };

    /**
     * Step that fetches policy-WiFiRestriction.txt, stores its non-blank lines joined with '{'
     * under WIFI_RESTRICTION_SSID and passes the same string to WiFiRestriction.connectToSSID1; an
     * empty file stores and passes an empty string. It then posts
     * START_GENERAL_SETTING_DOWNLOAD_THREAD.
     */
    Runnable WiFiRestriction = new Runnable() {

        @Override
        public void run() {

            try {
                String fileUrlPolicy = (fileUrlForPolicyFinal + "/" + POLICY_WIFIRESTRICTION).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy -" + fileUrlPolicy, mtcontext);
                String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize2 = connection.getContentLength();

                if (exists(filesize2)) {

                    if (filesize2 != new File(apk_download_path + "/" + fileNameForPolicy).length()) {

                        WriteLogToFile.writeCommunicationLog("downloading file POLICY_WIFIRESTRICTION.txt", mtcontext);

                        WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                        InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                        OutputStream output = new FileOutputStream(
                                new File(apk_download_path + "/" + fileNameForPolicy));
                        WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) > 0) {
                            if (Thread.interrupted()) {
                                return;
                            }
                            output.write(data, 0, count);
                        }

                        output.close();
                        input.close();
                    }

                    WriteLogToFile.writeCommunicationLog("Policy apk file policy-POLICY_WIFIRESTRICTION.txt downloaded", mtcontext);

                    try {
                        FileInputStream fstream1 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream1));
                        String policyStringForWifi = "";

                        SharedPreferences.Editor editor = prefs.edit();
                        String str = br.readLine();
                        while (str != null) {
                            if (str.length() > 0) {
                                policyStringForWifi = policyStringForWifi + str + "{";

                                str = br.readLine();
                            }
                            if ((str != null)) {

                                while (str.equals("")) {

                                    str = br.readLine();
                                    if (str == null)
                                        break;
                                }
                            }
                        }

                        // Only the final separator is removed: A{B{ becomes A{B.
                        if (policyStringForWifi.length() > 0) {
                            if (policyStringForWifi.charAt(policyStringForWifi.length() - 1) == '{') {
                                policyStringForWifi = policyStringForWifi.substring(0, policyStringForWifi.length() - 1);
                            }
                        }

                        editor.putString(WIFI_RESTRICTION_SSID, policyStringForWifi);
                        editor.commit();
                        WiFiRestriction objSsidConnection = new WiFiRestriction(mtcontext);

                        objSsidConnection.connectToSSID1(mtcontext, policyStringForWifi);

                    } catch (Exception e) {
                        WriteLogToFile.writeCommunicationLog("Policy apk file policy-POLICY_WIFIRESTRICTION.txt file not found on server" + fileUrlPolicy, mtcontext);
                    }

                } else {
                    WriteLogToFile.writeCommunicationLog("Policy apk file policy-POLICY_WIFIRESTRICTION.txt file not found on server" + fileUrlPolicy, mtcontext);
                }

            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("exception -" + e.getMessage(), mtcontext);
            }
            // General settings are the last step the chain posts.
            syncThreadHandler.sendEmptyMessage(START_GENERAL_SETTING_DOWNLOAD_THREAD);

        }
    };

    /**
     * First content step after info.txt: fetches policy.txt when its size changed or
     * is_group_change is set, marks is_setting_change true after a completed download, and then
     * rereads the local file in every case. The joined text is saved under POLICY_STRING_FOR_OTP
     * and, when a change is flagged, decoded by PolicySetter with true as second argument before
     * the group-change flag is cleared. It then posts START_WEBSITE_DOWNLOAD_THREAD.
     */
    Runnable policy = new Runnable() {

        @Override
        public void run() {

            try {
                String fileUrlPolicy = (fileUrlForPolicyFinal + "/" + POLICY_SETTING_FILE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy - " + fileUrlPolicy, mtcontext);
                String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize1 = connection.getContentLength();

                // The parentheses make this exists AND (size differs OR group changed): a pending
                // group change re-downloads even a file of unchanged size, but nothing is fetched
                // when the server reports no length.
                if (exists(filesize1) && (filesize1 != new File(apk_download_path + "/" + fileNameForPolicy).length()
                        || prefs.getBoolean("is_group_change", false))) {

                    WriteLogToFile.writeCommunicationLog("Downloading file " + POLICY_SETTING_FILE, mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);
                    OutputStream output = null;
                    // The finally block closes both streams even when an interrupt returns early;
                    // is_setting_change is written only after the whole body has been copied.
                    try {
                        output = new FileOutputStream(
                                new File(apk_download_path + "/" + fileNameForPolicy));
                        WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) > 0) {
                            if (Thread.interrupted()) {
                                return;
                            }
                            output.write(data, 0, count);
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("is_setting_change", true);
                        editor.commit();

                        output.close();
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                        input.close();
                    }
                }


                try {
                    FileInputStream fstream1 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream1));
                    String strPolicy = null;

                    SharedPreferences.Editor editor = prefs.edit();


                    String str = br.readLine();
                    Log.v(TAG, "policy str -" + str);

                    // Lines are joined with '{' and blank lines after the first are dropped, the
                    // same shape appliedExistingPolicy builds, so lines A and B give A{B. An empty
                    // file leaves strPolicy null, which is still stored but not decoded.
                    while (str != null) {
                        if (strPolicy == null) {
                            strPolicy = str + "";
                        } else {
                            strPolicy = strPolicy + "{" + str;
                        }
                        str = br.readLine();

                        if ((str != null)) {

                            while (str.equals("")) {

                                str = br.readLine();
                                if (str == null)
                                    break;
                            }
                        }
                    }
                    Log.v(TAG, "final str - " + strPolicy);
                    SharedPreferences.Editor editor1 = prefs.edit();
                    editor1.putString(POLICY_STRING_FOR_OTP, strPolicy);
                    editor1.commit();
                    if (strPolicy != null) {
                        if (fileNameForPolicy.equals(POLICY_SETTING_FILE)) {


                            // is_setting_change defaults to true, so a never-written flag still
                            // applies the policy; is_group_change is cleared only after decoding,
                            // so linkfile and this step keep forcing downloads until a
                            // group-change policy has been applied.
                            if (prefs.getBoolean("is_setting_change", true) || prefs.getBoolean("is_group_change", false)) {
                                new Events(mtcontext).eventLastPolicyApplied();
                                new PolicySetter(mtcontext).decodePolicies(strPolicy, true);
                                editor.putBoolean("is_group_change", false);
                                editor.commit();


                            }
                        }
                    }

                    br.close();
                    fstream1.close();

                    WriteLogToFile.writeCommunicationLog("Policy.txt applied successfully", mtcontext);
                } catch (FileNotFoundException e) {
                    // Only a missing local file is caught here; other read errors reach the outer
                    // catch, and in both cases the next step is still posted.
                    WriteLogToFile.writeCommunicationLog("Policy.txt File not found message " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                }

            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("exception  " + e.getMessage(), mtcontext);

            }
            syncThreadHandler.sendEmptyMessage(START_WEBSITE_DOWNLOAD_THREAD);

        }
    };

    /**
     * Step that fetches policy-blacklist-websites.txt and rebuilds the blocked-website table from
     * it, adding each non-blank line unless checkBlockWebsite already finds it, so repeated lines
     * are stored once. It then posts START_APPLICATION_DOWNLOAD_THREAD.
     */
    Runnable websiteBlockList = new Runnable() {

        @Override
        public void run() {
            try {
                String fileUrlPolicy2 = (fileUrlForPolicyFinal + "/" + POLICY_BLOCk_LIST_FILE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy - " + fileUrlPolicy2, mtcontext);
                String fileNameForPolicy2 = fileUrlPolicy2.substring(fileUrlPolicy2.lastIndexOf('/') + 1, fileUrlPolicy2.length());

                URL urlPolicy2 = new URL(fileUrlPolicy2);
                URLConnection connection = urlPolicy2.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize2 = connection.getContentLength();

                if (exists(filesize2) && filesize2 != new File(apk_download_path + "/" + fileNameForPolicy2).length()) {
                    WriteLogToFile.writeCommunicationLog("Downloading file website.txt", mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy2, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy2.openStream(), 8192);


                    OutputStream output = new FileOutputStream(
                            new File(apk_download_path + "/" + fileNameForPolicy2));
                    WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy2, mtcontext);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        output.write(data, 0, count);
                    }

                    output.close();
                    input.close();
                }
                try {

                    FileInputStream fstream2 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy2);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream2));
                    String str2;
                    // The local file is opened before the table is emptied, so a missing file
                    // throws first and the previous list stays; otherwise an empty file leaves no
                    // blocked sites. A fresh Database is opened and closed for each line.
                    Database db3 = new Database(mtcontext);
                    db3.open();
                    db3.deleteBlockWebsiteTableItems();
                    db3.close();


                    str2 = br.readLine();

                    while (str2 != null) {
                        if (str2.length() > 0) {
                            Database db_website = new Database(mtcontext);
                            db_website.open();

                            if (db_website.checkBlockWebsite(str2) != true)
                                db_website.addBlockWebsite(str2);
                            db_website.close();
                            str2 = br.readLine();

                        }

                        if ((str2 != null)) {
                            while (str2.equals("")) {

                                str2 = br.readLine();
                                if (str2 == null)
                                    break;

                            }
                        }
                    }
                    WriteLogToFile.writeCommunicationLog("Block Website policy applied successfully", mtcontext);
                } catch (FileNotFoundException e) {
                    WriteLogToFile.writeCommunicationLog("Block Website policy file not found Message " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                } catch (IOException e) {
                    WriteLogToFile.writeCommunicationLog("Block Website policy Exception  " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                }

            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("Website policy Exception  " + e.getMessage(), mtcontext);
            }
            syncThreadHandler.sendEmptyMessage(START_APPLICATION_DOWNLOAD_THREAD);
        }
    };

    /**
     * Same shape as the block-list step, for policy-excluded-websites.txt and the website table;
     * it posts START_FIREWALL_BLOCK_DOWNLOAD_THREAD, giving the order policy, exclusion list,
     * firewall, block list.
     */
    Runnable website = new Runnable() {

        @Override
        public void run() {
            try {

                String fileUrlPolicy2 = (fileUrlForPolicyFinal + "/" + POLICY_EXCLUSION_FILE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlPolicy " + fileUrlPolicy2, mtcontext);
                String fileNameForPolicy2 = fileUrlPolicy2.substring(fileUrlPolicy2.lastIndexOf('/') + 1, fileUrlPolicy2.length());

                URL urlPolicy2 = new URL(fileUrlPolicy2);
                URLConnection connection = urlPolicy2.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize2 = connection.getContentLength();

                if (exists(filesize2) && filesize2 != new File(apk_download_path + "/" + fileNameForPolicy2).length()) {
                    WriteLogToFile.writeCommunicationLog("Downloading file website.txt", mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy2, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy2.openStream(), 8192);


                    OutputStream output = new FileOutputStream(
                            new File(apk_download_path + "/" + fileNameForPolicy2));
                    WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy2, mtcontext);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        output.write(data, 0, count);
                    }

                    output.close();
                    input.close();
                }
                try {

                    FileInputStream fstream2 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy2);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream2));
                    String str2;
                    Database db3 = new Database(mtcontext);
                    db3.open();
                    db3.deleteWebsiteTableItems();
                    db3.close();


                    str2 = br.readLine();

                    while (str2 != null) {
                        if (str2.length() > 0) {
                            Database db_website = new Database(mtcontext);
                            db_website.open();

                            if (db_website.checkWebsite(str2) != true)
                                db_website.addWebsite(str2);
                            db_website.close();
                            str2 = br.readLine();

                        }

                        if ((str2 != null)) {
                            while (str2.equals("")) {

                                str2 = br.readLine();
                                if (str2 == null)
                                    break;

                            }
                        }
                    }
                    WriteLogToFile.writeCommunicationLog("Website policy applied successfully", mtcontext);
                } catch (FileNotFoundException e) {
                    WriteLogToFile.writeCommunicationLog("Website policy file not found Message " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                } catch (IOException e) {
                    WriteLogToFile.writeCommunicationLog("Website policy Exception  " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("Website policy Exception  " + e.getMessage(), mtcontext);

            }
            syncThreadHandler.sendEmptyMessage(START_FIREWALL_BLOCK_DOWNLOAD_THREAD);

        }
    };

    /**
     * Step that turns policy-parental-applist.txt into one boolean per package in the
     * APPLICATION_PREFERENCE file. On the first run flagged by ApplicationList it marks every
     * installed package except this app true; it then empties the alert table and applies each
     * package:policy line through setApplicationFromPolicy, or calls defaultApplicationPolicy when
     * the file's first line is empty or missing. It posts START_CALLANDSMS_DOWNLOAD_THREAD.
     */
    Runnable application = new Runnable() {

        @Override
        public void run() {

            try {

                String fileUrlPolicy2 = (fileUrlForPolicyFinal+ "/" + POLICY_APPLICATION_FILE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy " + fileUrlPolicy2, mtcontext);
                String fileNameForPolicy2 = fileUrlPolicy2.substring(fileUrlPolicy2.lastIndexOf('/') + 1, fileUrlPolicy2.length());

                URL urlPolicy2 = new URL(fileUrlPolicy2);
                URLConnection connection = urlPolicy2.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize2 = connection.getContentLength();

                if (exists(filesize2) && filesize2 != new File(apk_download_path + "/" + fileNameForPolicy2).length()) {
                    WriteLogToFile.writeCommunicationLog("Downloading file appList.txt", mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy2, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy2.openStream(), 8192);


                    OutputStream output = new FileOutputStream(
                            new File(apk_download_path + "/" + fileNameForPolicy2));
                    WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy2, mtcontext);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        output.write(data, 0, count);
                    }

                    output.close();
                    input.close();
                }

                SharedPreferences prefTemp = mtcontext.getSharedPreferences(APPLICATION_PREFERENCE, Context.MODE_PRIVATE);

                PackageManager packageManager = mtcontext.getPackageManager();
                List<ApplicationInfo> app_Info = packageManager.getInstalledApplications(0);
                String excludingMdmFromAPP = mtcontext.getPackageName();
                // Removing this app's own entry and stepping i back keeps the element that shifts
                // into slot i from being skipped.
                for (int i = 0; app_Info.size() > i; i++) {
                    ApplicationInfo applicationInfo = app_Info.get(i);
                    if (applicationInfo.packageName.equalsIgnoreCase(excludingMdmFromAPP)) {
                        app_Info.remove(i);
                        i--;
                        continue;
                    }
                    if (ApplicationList.getisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, mtcontext)) {

                        SharedPreferences.Editor editor = prefTemp.edit();
                        editor.putBoolean(applicationInfo.packageName, true);
                        editor.commit();

                    }
                }

                // The first-run flag is cleared once, after the loop, so the all-true marking
                // happens only on that first run and every package in the loop sees the flag set.
                if (ApplicationList.getisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, mtcontext)) {
                    ApplicationList.setisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, false, mtcontext);

                }
                try {


                    // Stored in the field rather than a local because setApplicationFromPolicy
                    // writes alerts through it; deleteAlert first removes the alerts from the
                    // previous policy.
                    database = new Database(mtcontext);

                    database.open();

                    database.deleteAlert();
                    FileInputStream fstream2 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy2);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream2));
                    String str2 = br.readLine();


                    // Each line is split on ':' into package and policy, e.g. com.example.app:2
                    // gives package com.example.app and policy 2. A line without ':' throws out to
                    // the outermost catch, skipping the remaining lines and database.close, while
                    // the next step is still posted.
                    if (str2 != null && str2.length() > 0) {
                        while (str2 != null) {
                            if (str2 != "") {
                                String[] appinfo = str2.split("\\:");
                                setApplicationFromPolicy(appinfo[0], appinfo[1]);
                                str2 = br.readLine();
                            }
                            if ((str2 != null)) {
                                while (str2.equals("")) {
                                    str2 = br.readLine();
                                    if (str2 == null)
                                        break;
                                }
                            }
                        }
                    } else {
                        defaultApplicationPolicy();
                    }


                    database.close();

                    WriteLogToFile.writeCommunicationLog("Application policy applied successfully  ", mtcontext);

                }
                catch (FileNotFoundException e) {

                    WriteLogToFile.writeCommunicationLog("application policy file not found  " + e.getMessage(), mtcontext);
                    e.printStackTrace();

                } catch (IOException e) {


                    WriteLogToFile.writeCommunicationLog("application policy Exception  " + e.getMessage(), mtcontext);
                    e.printStackTrace();

                }


            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("Application policy Exception  " + e.getMessage(), mtcontext);

            }

            syncThreadHandler.sendEmptyMessage(START_CALLANDSMS_DOWNLOAD_THREAD);

        }
    };



    /**
     * Step run only when group_property is 1, its default: it fetches policy-ApkList.txt and hands
     * the local path to a new AppStoreThread, kept in appStoreThread so intruptThread can reach
     * it. Errors are swallowed without logging, and START_CONTENTFILE_DOWNLOAD_THREAD is posted
     * unless the download was interrupted.
     */
    Runnable apktxt = new Runnable() {

        @Override
        public void run() {

            if (prefs.getInt("group_property", 1) == 1) {
                try {
                    String fileUrlPolicy = (fileUrlForPolicyFinal+ "/" + POLICY_APK_FILE).replaceAll(" ", "%20");
                    String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                    URL urlPolicy = new URL(fileUrlPolicy);
                    URLConnection connection = urlPolicy.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    long filesize3 = connection.getContentLength();

                    if (exists(filesize3)) {

                        if (filesize3 != new File(apk_download_path + "/" + fileNameForPolicy).length()) {

                            WriteLogToFile.writeCommunicationLog("downloading file apklist.txt", mtcontext);

                            WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                            InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);

                            OutputStream output = new FileOutputStream(
                                    new File(apk_download_path + "/" + fileNameForPolicy));
                            WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                            byte data[] = new byte[1024];
                            int count;
                            while ((count = input.read(data)) > 0) {
                                if (Thread.interrupted()) {
                                    return;
                                }
                                output.write(data, 0, count);
                            }
                            output.close();
                            input.close();
                        }

                        // Started whenever the server lists the file, even when nothing new was
                        // downloaded, so the thread then works from the existing local copy.
                        appStoreThread = new AppStoreThread(mtcontext, apk_download_path + "/" + fileNameForPolicy);
                        appStoreThread.start();
                        WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_APK_FILE + " downloaded", mtcontext);
                    } else {
                        WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_APK_FILE + " file not found on server" + fileUrlPolicy, mtcontext);
                    }
                } catch (Exception e) {
                }
            }
            syncThreadHandler.sendEmptyMessage(START_CONTENTFILE_DOWNLOAD_THREAD);
        }
    };

    /**
     * Step that rebuilds the call and SMS lists from policy-callnsmsallowblacklist.txt. Each line
     * is split on '{' into key:value items; items keyed EXC add their trimmed value through
     * insertcallnumber, and any other key is a phone number whose value goes to setCallnSmsFilter.
     * Afterwards it sends code 15 to the caller and posts START_APKTXT_DOWNLOAD_THREAD.
     */
    Runnable callnsmsFilter = new Runnable() {

        @Override
        public void run() {
            try {
                String fileUrlPolicy = (fileUrlForPolicyFinal+ "/" + POLICY_CALLNSMS_FILE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy -" + fileUrlPolicy, mtcontext);
                String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize = connection.getContentLength();

                if (exists(filesize) && filesize != new File(apk_download_path + "/" + fileNameForPolicy).length()) {
                    WriteLogToFile.writeCommunicationLog("Downloading file callAndSMS.txt", mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                    OutputStream output = new FileOutputStream(
                            new File(apk_download_path + "/" + fileNameForPolicy));
                    WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        output.write(data, 0, count);
                    }

                    output.close();
                    input.close();
                }
                try {

                    FileInputStream fstream2 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy);
                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream2));
                    String strLine = br.readLine();

                    Database db2 = new Database(mtcontext);
                    db2.open();
                    // The local file opened first, so a missing file keeps the current lists; once
                    // it is open all three tables are emptied, and an empty file leaves them
                    // empty.
                    db2.DeleteAll();
                    db2.deleteWhitelist();
                    db2.deleteBlacklist();


                    while (strLine != null) {

                        if (!strLine.equals("")) {

                            WriteLogToFile.writeCommunicationLog("callnsms line " + strLine, mtcontext);
                            // Example: the line EXC:555{0123:21 adds EXC entry 555 and calls
                            // setCallnSmsFilter with number 0123 and value 21. An item without ':'
                            // throws ArrayIndexOutOfBoundsException, which skips the rest of the
                            // file and the database close but not the messages posted afterwards.
                            String[] set_item = strLine.split("\\{");

                            for (int i = 0; i < set_item.length; i++) {
                                String[] split_string = set_item[i].split("\\:");
                                String number = split_string[0];
                                String value = split_string[1];
                                String value1 = value.trim();

                                if (number.equalsIgnoreCase("EXC")) {

                                    db2.insertcallnumber(value1);


                                } else {
                                    setCallnSmsFilter(number, value);
                                }
                            }
                            strLine = br.readLine();
                        }

                        if ((strLine != null)) {

                            while (strLine.equals("")) {

                                strLine = br.readLine();
                                if (strLine == null)
                                    break;
                            }
                        }
                    }


                    WriteLogToFile.writeCommunicationLog("call and sms policy applied successfully  ", mtcontext);
                    db2.close();

                } catch (FileNotFoundException e) {
                    WriteLogToFile.writeCommunicationLog("call and sms policy File not found " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                } catch (IOException e) {

                    WriteLogToFile.writeCommunicationLog("call and sms policy Exception  " + e.getMessage(), mtcontext);
                    e.printStackTrace();
                }

            } catch (Exception e) {

                WriteLogToFile.writeCommunicationLog("call and sms policy Exception  " + e.getMessage(), mtcontext);
            }
            // Code 15 goes to the caller whether or not the step succeeded.
            handler.sendEmptyMessage(15);
            syncThreadHandler.sendEmptyMessage(START_APKTXT_DOWNLOAD_THREAD);


        }

    };

    /**
     * Step that rebuilds the content-library table from policy-contentlibrary.txt, one name|size
     * line per file. A file already in the local ContentLibrary folder with the listed size is
     * entered as Open, otherwise as Download, and any Download entry raises one notification after
     * the loop. Its download loop has no interrupt check; it posts START_BACKUP_SCHEDULE_THREAD.
     */
    Runnable contentLib = new Runnable() {

        @Override
        public void run() {

            try {
                String fileUrlPolicy = (fileUrlForPolicyFinal+ "/" + POLICY_CONTENTLIB_FILE).replaceAll(" ", "%20");
                String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize = connection.getContentLength();

                if (exists(filesize)) {
                    if (filesize != new File(apk_download_path + "/" + fileNameForPolicy).length()) {
                        WriteLogToFile.writeCommunicationLog("downloading file contentlib.txt", mtcontext);

                        WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                        InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                        OutputStream output = new FileOutputStream(
                                new File(apk_download_path + "/" + fileNameForPolicy));
                        WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) > 0) {
                            output.write(data, 0, count);
                        }

                        output.close();
                        input.close();
                    }
                    try {

                        File f = new File(apk_download_path + "/" + fileNameForPolicy);
                        FileInputStream fstream2 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream2));



                        String strLine = br.readLine();
                        Database db2 = new Database(mtcontext);
                        db2.open();
                        // The local file is opened before this clear, so a missing file keeps the
                        // previous library; otherwise every row is dropped and re-added from the
                        // file.
                        db2.deleteAllCantentLibrary();
                        db2.close();
                        int notification_flag = 0;

                        Database db6 = new Database(mtcontext);
                        db6.open();
                        try {

                        while (strLine != null) {

                            if (strLine != "") {

                                // The date stored on each row is the policy file's own
                                // last-modified time, and pkg1 is the extension of the policy file
                                // name, so every row gets txt.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");
                                String sendFileDate = simpleDateFormat.format(f.lastModified());

                                String pkg1;
                                int dot = fileNameForPolicy.lastIndexOf('.');
                                if (dot > 0) {
                                    pkg1 = fileNameForPolicy.substring(dot + 1);
                                } else {
                                    pkg1 = "UNKNOWN";
                                }

                                String[] fileNameDetails = strLine.split("\\|");

                                // The table was just emptied, so this lookup only drops repeats
                                // within the file. The local name encodes spaces: User
                                // Guide.pdf|2048 is Open only if User%20Guide.pdf exists with
                                // exactly 2048 bytes. A non-numeric size throws
                                // NumberFormatException, which the finally passes on to the outer
                                // catch after closing db6.
                                if (!(db6.isEntryinContentLibTable(fileNameDetails[0]))) {

                                    String encodedFileName = fileNameDetails[0].replaceAll(" ", "%20");

                                    File downloadedFile = new File(commonGlobalVariables.getDirectoryPath(mtcontext) + "/eScan/eScan Download/ContentLibrary/" + encodedFileName);
                                    if (downloadedFile.exists() && downloadedFile.length() == Long.parseLong(fileNameDetails[1])) {
                                        db6.insertContentLibraryEntry(pkg1, fileNameDetails[0], sendFileDate, fileNameDetails[1], "Open");
                                    } else {
                                        db6.insertContentLibraryEntry(pkg1, fileNameDetails[0], sendFileDate, fileNameDetails[1], "Download");
                                        notification_flag = 1;
                                    }
                                }

                                strLine = br.readLine();
                            }

                            if ((strLine != null)) {

                                while (strLine.equals("")) {

                                    strLine = br.readLine();
                                    if (strLine == null)
                                        break;
                                }
                            }
                        }
                        } finally {
                            db6.close();
                        }
                        if (notification_flag == 1)
                            commonGlobalVariables.ContentLibraryNotification(mtcontext, mtcontext.getResources().getString(R.string.new_file_s_available_in_content_library));
                    } catch (FileNotFoundException e) {
                        WriteLogToFile.writeCommunicationLog("contentlib policy file not found Message " + e.getMessage(), mtcontext);
                        e.printStackTrace();
                    } catch (IOException e) {
                        WriteLogToFile.writeCommunicationLog("content lib policy Exception  " + e.getMessage(), mtcontext);
                        e.printStackTrace();
                    }
                } else {
                    WriteLogToFile.writeCommunicationLog("Policy apk file contentlib.txt file not found on server" + fileUrlPolicy, mtcontext);

                }

            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("content lib policy Exception  " + e.getMessage(), mtcontext);

            }
            syncThreadHandler.sendEmptyMessage(START_BACKUP_SCHEDULE_THREAD);


        }

    };

    /**
     * Step that turns policy-backup-schedule.txt into repeating RTC_WAKEUP alarms broadcasting to
     * ScheduledBackupReciver with the job name and the SMS and contact flags as extras; whenToRun
     * 1 gives a daily alarm and 2 a weekly one. It then posts START_WIFI_LOCK_SCREAM_THREAD, and
     * any exception is ignored silently.
     */
    Runnable backupSchedule = new Runnable() {

        @Override
        public void run() {

            try {
                String fileUrlForScheduleTime = (fileUrlForPolicyFinal+ "/" + POLICY_BACKUP_SCHEDULE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy " + fileUrlForScheduleTime, mtcontext);
                String fileNameForBackupSchedule = fileUrlForScheduleTime.substring(fileUrlForScheduleTime.lastIndexOf('/') + 1, fileUrlForScheduleTime.length());

                URL urlForScheduleTime = new URL(fileUrlForScheduleTime);
                URLConnection connection = urlForScheduleTime.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesizePScheduletime = connection.getContentLength();

                if (exists(filesizePScheduletime)) {
                    if (filesizePScheduletime != new File(apk_download_path + "/" + fileNameForBackupSchedule).length()) {

                        WriteLogToFile.writeCommunicationLog("downloading file POLICY_BACKUP_SCHEDULE", mtcontext);

                        WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForBackupSchedule, mtcontext);

                        InputStream input = new BufferedInputStream(urlForScheduleTime.openStream(), 8192);


                        OutputStream output = new FileOutputStream(
                                new File(apk_download_path + "/" + fileNameForBackupSchedule));
                        WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForBackupSchedule, mtcontext);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) > 0) {
                            output.write(data, 0, count);
                        }

                        output.close();
                        input.close();
                    }
                    try {

                        File f = new File(apk_download_path + "/" + fileNameForBackupSchedule);
                        FileInputStream fstream2 = new FileInputStream(apk_download_path + "/" + fileNameForBackupSchedule);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream2));


                        String strLine = br.readLine();

                        Database db6 = new Database(mtcontext);
                        db6.open();

                        Intent myIntent;
                        PendingIntent pendingIntent;
                        // Request codes start at 5000 and rise with each scheduled job, so a job
                        // keeps the same code across syncs while the lines before it are
                        // unchanged; the cancel followed by setRepeating then replaces that job's
                        // earlier alarm instead of adding a second one.
                        int jobs = 5000;
                        AlarmManager alarmManager = (AlarmManager) mtcontext.getSystemService(Context.ALARM_SERVICE);

                        ArrayList<PendingIntent> scheduledIntents = new ArrayList<PendingIntent>();

                        // Line format: jobName|sms|contact|<unused>|day|HH:mm|whenToRun (1 = daily, 2 = weekly)
                        while (strLine != null) {

                            if (strLine.length()>0) {

                                // Each field is read in its own try block so a short line keeps
                                // defaults for whatever it lacks: a line with five fields keeps
                                // time 00:00 and whenToRun 0. Field index 3 is never read.
                                String[] jobData = new String[strLine.split("\\|").length];
                                jobData = strLine.split("\\|");
                                String jobName = "", isSMS = "0", isContact = "0", day = "1", time = "00:00", whenToRun = "0";


                                try {
                                    jobName = jobData[0];
                                } catch (Exception e) {

                                }


                                try {
                                    isSMS = jobData[1];
                                } catch (Exception e) {

                                }


                                try {
                                    isContact = jobData[2];
                                } catch (Exception e) {

                                }


                                try {
                                    day = jobData[4];
                                } catch (Exception e) {

                                }


                                try {
                                    time = jobData[5];
                                } catch (Exception e) {

                                }


                                try {
                                    whenToRun = jobData[6];
                                } catch (Exception e) {

                                }

                                // A line without a seventh field keeps the default and only
                                // advances the request code; a seventh field other than 1 or 2
                                // schedules nothing and leaves the code unchanged.
                                if (whenToRun != "0") {
                                    if (whenToRun.equals("1")) {
                                        String[] timeData = new String[time.split("\\:").length];
                                        timeData = time.split("\\:");
                                        // Example: time 02:30 gives hour 2 and minute 30,
                                        // getLongTime(1, 0, 2, 30) returns the next 02:30, and the
                                        // alarm repeats every INTERVAL_DAY. A time without ':' or
                                        // with non-digits throws, which ends parsing of the
                                        // remaining lines.
                                        int hour = Integer.parseInt(timeData[0]);
                                        int minute = Integer.parseInt(timeData[1]);
                                        long scheduleTime = getLongTime(1, 0, hour, minute);
                                        Log.v("scheduleTime", "" + scheduleTime);
                                        Log.v("scheduleTime", "" + System.currentTimeMillis());
                                        myIntent = new Intent(mtcontext, ScheduledBackupReciver.class);
                                        myIntent.putExtra("job_name", jobName);
                                        myIntent.putExtra("Sms", isSMS);
                                        myIntent.putExtra("Contact", isContact);
                                        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent
                                        // with this code so the new extras take effect; newer
                                        // Android releases require an explicit mutability flag
                                        // such as FLAG_IMMUTABLE.
                                        pendingIntent = PendingIntent.getBroadcast(mtcontext, jobs, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        alarmManager.cancel(pendingIntent);
                                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, AlarmManager.INTERVAL_DAY, pendingIntent);

                                        scheduledIntents.add(pendingIntent);
                                        jobs++;

                                    } else if (whenToRun.equals("2")) {
                                        String[] timeData = new String[time.split("\\:").length];
                                        timeData = time.split("\\:");
                                        int hour = Integer.parseInt(timeData[0]);
                                        int minute = Integer.parseInt(timeData[1]);
                                        // day goes straight into Calendar.DAY_OF_WEEK, where 1 is
                                        // Sunday and 2 Monday, so day 2 with 18:00 gives Monday
                                        // 18:00 repeating every seven days.
                                        int daytoRun = Integer.parseInt(day);
                                        long scheduleTime = getLongTime(2, daytoRun, hour, minute);
                                        myIntent = new Intent(mtcontext, ScheduledBackupReciver.class);
                                        myIntent.putExtra("job_name", jobName);
                                        myIntent.putExtra("Sms", isSMS);
                                        myIntent.putExtra("Contact", isContact);
                                        // FLAG_UPDATE_CURRENT keeps any existing PendingIntent
                                        // with this code and replaces its extras with the new
                                        // ones.
                                        pendingIntent = PendingIntent.getBroadcast(mtcontext, jobs, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        alarmManager.cancel(pendingIntent);
                                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, AlarmManager.INTERVAL_DAY * 7, pendingIntent);

                                        scheduledIntents.add(pendingIntent);
                                        jobs++;
                                    }
                                } else {
                                    jobs++;
                                }


                            }

                            strLine = br.readLine();

                            if ((strLine != null)) {

                                while (strLine.equals("")) {

                                    strLine = br.readLine();
                                    if (strLine == null)
                                        break;
                                }
                            }
                        }

                        db6.close();
                    } catch (FileNotFoundException e) {
                        WriteLogToFile.writeCommunicationLog("POLICY_BACKUP_SCHEDULE policy file not found Message " + e.getMessage(), mtcontext);
                        e.printStackTrace();
                    } catch (IOException e) {
                        WriteLogToFile.writeCommunicationLog("POLICY_BACKUP_SCHEDULE policy Exception  " + e.getMessage(), mtcontext);
                        e.printStackTrace();
                    }
                } else {
                    WriteLogToFile.writeCommunicationLog("Policy apk file POLICY_BACKUP_SCHEDULE file not found on server" + fileUrlForScheduleTime, mtcontext);

                }
            } catch (Exception e) {

            }
            syncThreadHandler.sendEmptyMessage(SyncThread.START_WIFI_LOCK_SCREAM_THREAD);
        }

    };

    /**
     * Returns the next wall-clock time for a schedule in milliseconds: type 1 is daily at
     * hour:minute, type 2 weekly on weekday when, a Calendar.DAY_OF_WEEK value. The calendar
     * starts at now, its fields are overwritten with seconds zeroed while milliseconds keep the
     * current value, and a result already past moves one day or one week ahead. Example: at
     * Tuesday 10:00, type 1 with 09:00 gives Wednesday 09:00. Any other type returns 0.
     */
    public long getLongTime(int type, int when, int hour, int minute) {
        Calendar calendar;
        calendar = Calendar.getInstance();
        long scheduleTime = 0;
        if (type == 2) {

            // Setting DAY_OF_WEEK picks that weekday inside the calendar's current week, whose
            // first day depends on the default locale, so the date may fall before today and is
            // then pushed a week forward.
            calendar.set(Calendar.DAY_OF_WEEK, when);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            calendar.set(Calendar.SECOND, 0);

            if (calendar.getTimeInMillis() < new Date().getTime()) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);

            }

            scheduleTime = calendar.getTimeInMillis();
        } else if (type == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            calendar.set(Calendar.SECOND, 0);

            if (calendar.getTimeInMillis() < new Date().getTime()) {
                // Adding 1 to DAY_OF_WEEK moves the date one day ahead, and Calendar rolls it into
                // the next month or year when needed.
                calendar.add(Calendar.DAY_OF_WEEK, 1);

            }

            scheduleTime = calendar.getTimeInMillis();


        }
        return scheduleTime;
    }

    /**
     * Step, on Android 5.0 and later, that reads policy-NWBlockPkgList.ini. The firewall section's
     * block value is stored under FIREWALL_APPLIST, or UNKNOWN when empty, in which case the
     * sink-hole VPN service is stopped and a firewall-disabled event raised; the update section's
     * bdServer value goes to BD_SERVER_LINKS_NWBLOCKPKGLIST; allowOtherVpn decides
     * ALLOW_OTHER_VPN. It posts START_BLOCK_WEBSITE_DOWNLOAD_THREAD on every path except an
     * interrupted download.
     */
    Runnable firewall = new Runnable() {

        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {

                    String fileUrlPolicy = (fileUrlForPolicyFinal+ "/" + POLICY_FIREWALL).replaceAll(" ", "%20");
                    WriteLogToFile.writeCommunicationLog("fileUrlForPolicy -" + fileUrlPolicy, mtcontext);
                    String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                    URL urlPolicy = new URL(fileUrlPolicy);
                    URLConnection connection = urlPolicy.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    long filesize1 = connection.getContentLength();

                    if (exists(filesize1)) {
                        if (filesize1 != new File(apk_download_path + "/" + fileNameForPolicy).length()) {
                            WriteLogToFile.writeCommunicationLog("downloading file " + POLICY_FIREWALL, mtcontext);

                            WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                            InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                            OutputStream output = new FileOutputStream(
                                    new File(apk_download_path + "/" + fileNameForPolicy));
                            WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                            byte data[] = new byte[1024];
                            int count;
                            while ((count = input.read(data)) > 0) {
                                if (Thread.interrupted()) {
                                    return;
                                }
                                output.write(data, 0, count);
                            }

                            output.close();
                            input.close();
                        }

                        WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_FIREWALL + " downloaded", mtcontext);
                        Events events = new Events(mtcontext);
                        try {

                            File file=new File(apk_download_path + "/" + fileNameForPolicy);
                            Ini ini = new Ini(file);
                            String block = ini.get("firewall", "block");
                            // A missing block key gives null and is handled like an empty list.
                            String AppList = block == null ? "" : block.trim();

                            WriteLogToFile.write_general_default_log("escan_ini file string for firewall :" + AppList, mtcontext, 1);
                            SharedPreferences.Editor editor = prefs.edit();
                            if (AppList.length() > 0) {
                                editor.putString(FIREWALL_APPLIST, AppList);
                                editor.apply();
                            } else {
                                editor.putString(FIREWALL_APPLIST, "UNKNOWN");
                                editor.apply();
                                // VpnService.prepare returns null only when this app already holds
                                // VPN consent, so the service is stopped only when consent exists;
                                // no consent dialog is started from here.
                                if (VpnService.prepare(mtcontext) == null) {
                                    SinkholeService.stop("prepared", mtcontext);
                                }
                                events.eventFirewallDisable();

                            }


                            String serverLink =  ini.get("update","bdServer");
                            SharedPreferences.Editor editor1 = prefs.edit();
                            if (serverLink != null) {


                                editor1.putString(BD_SERVER_LINKS_NWBLOCKPKGLIST, serverLink);
                                editor1.apply();

                            } else {
                                editor1.putString(BD_SERVER_LINKS_NWBLOCKPKGLIST, "UNKNOWN");
                                editor1.apply();
                            }

                            // The key name is matched case-insensitively, so look it up first
                            String allowVpn = "";
                            try
                            {
                                for(String key:ini.get("firewall").keySet()){
                                    if(key.equalsIgnoreCase("allowOtherVpn")){
                                        allowVpn = key;
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            String allowstringvalue;

                            // If no matching key was found allowVpn stays empty, and any failure
                            // reading the value, such as a null result, falls back to 1, meaning
                            // other VPNs stay allowed.
                            try {
                                allowstringvalue = ini.get("firewall", allowVpn.trim()).trim();
                            }catch (Exception e){
                                e.printStackTrace();
                                allowstringvalue = "1";
                            }
                            WriteLogToFile.writeVpnLog("allowOtherVpn: "+allowstringvalue,mtcontext);


                            SharedPreferences.Editor editor2 = prefs.edit();
                            // A value of 0 stores the string false and, when VPN consent exists,
                            // stops and restarts the service; any other value stores the string
                            // true. The preference holds these strings, not booleans.
                            if (allowstringvalue.equalsIgnoreCase( "0")) {
                                editor2.putString(ALLOW_OTHER_VPN, "false");
                                editor2.apply();

                                if (VpnService.prepare(mtcontext) == null) {
                                    WriteLogToFile.writeVpnLog("Now stoping and starting vpn ",mtcontext);
                                    SinkholeService.stop("prepared", mtcontext);
                                    SinkholeService.start("MainActivity", mtcontext);
                                }

                            } else {
                                editor2.putString(ALLOW_OTHER_VPN, "true");
                                editor2.apply();
                            }


                        } catch (IOException e) {
                            e.printStackTrace();
                            WriteLogToFile.write_general_default_log("Exception in VPN:" + e, mtcontext, 1);
                        }


                    } else {
                        WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_FIREWALL + " file not found on server" + fileUrlPolicy, mtcontext);
                    }

                } catch (Exception e) {
                    WriteLogToFile.writeCommunicationLog("exception -" + e.getMessage(), mtcontext);
                }
            }else {WriteLogToFile.writeCommunicationLog("escan_android.ini(firewall) file download skip due to andoroid version is below lollipop(5.0)", mtcontext);

            }
            syncThreadHandler.sendEmptyMessage(START_BLOCK_WEBSITE_DOWNLOAD_THREAD);

        }
    };


    /**
     * Final step of the chain, on Android 4.0 and later: it fetches generalSettings.json under the
     * same size rule as the other steps and logs the outcome. It posts no further code, so the
     * sync ends when this returns.
     */
    Runnable general_file = new Runnable() {

        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {

                    String fileUrlPolicy = (fileUrlForPolicyFinal+ "/" + POLICY_GENERAL_FILE).replaceAll(" ", "%20");
                    WriteLogToFile.writeCommunicationLog("fileUrlForPolicy -" + fileUrlPolicy, mtcontext);
                    String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                    URL urlPolicy = new URL(fileUrlPolicy);
                    URLConnection connection = urlPolicy.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    long filesize1 = connection.getContentLength();

                    if (exists(filesize1)) {
                        if (filesize1 != new File(apk_download_path + "/" + fileNameForPolicy).length()) {
                            WriteLogToFile.writeCommunicationLog("downloading file GeneralSetting.json", mtcontext);

                            WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                            InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                            OutputStream output = new FileOutputStream(
                                    new File(apk_download_path + "/" + fileNameForPolicy));
                            WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                            byte data[] = new byte[1024];
                            int count;
                            while ((count = input.read(data)) > 0) {
                                if (Thread.interrupted()) {
                                    return;
                                }
                                output.write(data, 0, count);
                            }

                            output.close();
                            input.close();
                        }

                        WriteLogToFile.writeCommunicationLog("Policy apk file generalSetting.JSON downloaded", mtcontext);
                        Events events = new Events(mtcontext);
                        try {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mtcontext).edit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            WriteLogToFile.write_general_default_log("Exception in GeneralSetting.json:" + e, mtcontext, 1);
                        }


                    } else {
                        WriteLogToFile.writeCommunicationLog("Policy apk file generalSetting.json file not found on server" + fileUrlPolicy, mtcontext);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("exception -" + e.getMessage(), mtcontext);
                }
            } else {
                WriteLogToFile.writeCommunicationLog("escan_android.ini(firewall) file download skip due to andoroid version is below lollipop(5.0)", mtcontext);

            }
            Log.e("JSON Reading Occuer","finish ");

        }
    };

    /**
     * Fetches BDUpdateServer.ini from the fixed base URL rather than the policy path and stores
     * the update section's bdServer value under BD_SERVER_LINKS_BDUPDATESERVER, or UNKNOWN when it
     * is empty. It reads prefs and apk_download_path, so downLoadFiles must have run first, and it
     * posts no next step.
     */
    Runnable bdServer = new Runnable() {

        @Override
        public void run() {

            try {

                String fileUrlPolicy = (fileUrlForPolicyNewForBDUpdarteServer+ "/" + POLICY_BDUPDATESERVER).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("fileUrlForPolicy -" + fileUrlPolicy, mtcontext);
                String fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize1 = connection.getContentLength();

                if (exists(filesize1)) {
                    if (filesize1 != new File(apk_download_path + "/" + fileNameForPolicy).length()) {
                        WriteLogToFile.writeCommunicationLog("downloading file " + POLICY_BDUPDATESERVER, mtcontext);

                        WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                        InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                        OutputStream output = new FileOutputStream(
                                new File(apk_download_path + "/" + fileNameForPolicy));
                        WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) > 0) {
                            if (Thread.interrupted()) {
                                return;
                            }
                            output.write(data, 0, count);
                        }

                        output.close();
                        input.close();
                    }

                    WriteLogToFile.writeCommunicationLog( POLICY_BDUPDATESERVER + " downloaded", mtcontext);
                    new Events(mtcontext);

                    try{
                        Ini ini = new Ini(new File(apk_download_path + "/" + fileNameForPolicy));
                        String serverLinks = ini.get("update","bdServer");

                        WriteLogToFile.write_general_default_log("bdServer file string :" + serverLinks, mtcontext, 1);
                        SharedPreferences.Editor editor = prefs.edit();
                        // A missing bdServer key gives null; the exception this raises lands in
                        // the catch below, which logs the not-found text and leaves the stored
                        // value as it was.
                        if(serverLinks.length() >0){


                            editor.putString(BD_SERVER_LINKS_BDUPDATESERVER, serverLinks);
                            editor.apply();

                        } else{
                            editor.putString(BD_SERVER_LINKS_BDUPDATESERVER, "UNKNOWN");
                            editor.apply();
                        }

                    }catch (Exception e){
                        WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_BDUPDATESERVER + " file not found on server" + fileUrlPolicy, mtcontext);

                    }


                } else {
                    WriteLogToFile.writeCommunicationLog("Policy apk file " + POLICY_BDUPDATESERVER + " file not found on server" + fileUrlPolicy, mtcontext);
                }

            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("exception -" + e.getMessage(), mtcontext);
            }

        }
    };

    // Each download step posts the message that starts the next step of the sync chain
    Handler syncThreadHandler = new Handler() {

        // Runs on the Looper of the thread that created this object and only starts threads, so it
        // returns at once. Each code creates a fresh Thread for its runnable and stores it in the
        // matching field; the content-library code also sends code 1 to the caller. Unknown codes
        // are ignored.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case START_APKTXT_DOWNLOAD_THREAD:
                    apkfile = new Thread(apktxt);
                    apkfile.start();
                    break;

                case START_WEBSITE_DOWNLOAD_THREAD:
                    website1 = new Thread(website);
                    website1.start();
                    break;

                case START_APPLICATION_DOWNLOAD_THREAD:
                    application1 = new Thread(application);
                    application1.start();
                    break;

                case START_CALLANDSMS_DOWNLOAD_THREAD:
                    callnsmsFilter1 = new Thread(callnsmsFilter);
                    callnsmsFilter1.start();
                    break;

                case START_CONTENTFILE_DOWNLOAD_THREAD:
                    contentLib1 = new Thread(contentLib);
                    contentLib1.start();
                    handler.sendEmptyMessage(1);
                    break;

                case START_INFO_DOWNLOAD_THREAD:
                    link1 = new Thread(linkfile);
                    link1.start();
                    break;

                case START_BACKUP_SCHEDULE_THREAD:
                    backup_schedule = new Thread(backupSchedule);
                    backup_schedule.start();
                    break;

                case START_WIFI_RESTRICTION_THREAD:
                    WiFiRestrictionthread = new Thread(WiFiRestriction);
                    WiFiRestrictionthread.start();
                    break;

                case START_WIFI_LOCK_SCREAM_THREAD:
                    WiFiLockScreamthread = new Thread(WiFiLockAndScream);
                    WiFiLockScreamthread.start();
                    break;

                case START_FIREWALL_BLOCK_DOWNLOAD_THREAD:
                    firewallthread = new Thread(firewall);
                    firewallthread.start();
                    break;

                case START_BLOCK_WEBSITE_DOWNLOAD_THREAD:
                    Blockwebsite1 = new Thread(websiteBlockList);
                    Blockwebsite1.start();
                    break;

                case START_POLICY_DOWNLOAD_THREAD:
                    policy1 = new Thread(policy);
                    policy1.start();

                    break;

                case START_BDSERVER_LINKS_DOWNLOAD_THREAD:
                    bdServerIni = new Thread(bdServer);
                    bdServerIni.start();

                    break;

                case START_GENERAL_SETTING_DOWNLOAD_THREAD:
                    generalJSON = new Thread(general_file);
                    generalJSON.start();
                    break;


            }
            super.handleMessage(msg);
        }
    };

    /**
     * First step of the chain: asks the server for the app-list path, fetches
     * SysAppPer_Blocked.txt from it and stores its non-blank lines joined with '{' under
     * SYSTEM_APP_BLOCK_LIST. A failed download is only logged, so an existing local copy is still
     * read. It posts START_INFO_DOWNLOAD_THREAD unless interrupted mid-download.
     */
    Runnable systemAppListFile = new Runnable() {

        @Override
        public void run() {
            String fileNameForPolicy = null;
            try {
                String appListPath = new GeneralFunctions(mtcontext).execute("/GetMDMAppListPath").get();
                String fileUrlPolicy = ("http://" + getServerNamePortName(mtcontext) + appListPath).replaceAll(" ", "%20") + SYSTEM_APP_LIST_FILE;
                WriteLogToFile.writeCommunicationLog("url  -" + fileUrlPolicy, mtcontext);
                fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // getContentLength connects implicitly, so this step needs no explicit connect.
                long filesize = connection.getContentLength();
                WriteLogToFile.writeCommunicationLog("SysApps_blocked.txt File length from connection ---- " + String.valueOf(filesize), mtcontext);

                if (exists(filesize) && filesize != new File(apk_download_path + "/" + fileNameForPolicy).length()) {
                    WriteLogToFile.writeCommunicationLog("Downloading file SysApps_blocked.txt", mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                    OutputStream output = new FileOutputStream(
                            new File(apk_download_path + "/" + fileNameForPolicy));
                    WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        output.write(data, 0, count);
                    }

                    output.close();
                    input.close();
                }
            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("Failed to Download SysApps_blocked.txt Exception message - " + e.getMessage(), mtcontext);
            }

            WriteLogToFile.writeCommunicationLog("Policy apk file SysApps_blocked.txt downloaded", mtcontext);

            try {
                // If an exception came before the name was set, this path ends in /null, the open
                // fails into the catch below, and the stored list stays unchanged.
                FileInputStream fstream1 = new FileInputStream(apk_download_path + "/" + fileNameForPolicy);
                BufferedReader br = new BufferedReader(new InputStreamReader(fstream1));
                SharedPreferences.Editor editor = prefs.edit();
                String str = br.readLine();
                String blockedApps = "";
                while (str != null) {
                    if (str.length() > 0) {
                        blockedApps = blockedApps + str + "{";

                        str = br.readLine();
                    }
                    if ((str != null)) {

                        while (str.equals("")) {

                            str = br.readLine();
                            if (str == null)
                                break;
                        }
                    }
                }

                if (blockedApps.length() > 0) {
                    if (blockedApps.charAt(blockedApps.length() - 1) == '{') {
                        blockedApps = blockedApps.substring(0, blockedApps.length() - 1);
                    }
                }

                editor.putString(SYSTEM_APP_BLOCK_LIST, blockedApps);
                editor.commit();
            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("Policy apk file SysAppPer_Blocked.txt file not found on server" + fileUrlForPolicy, mtcontext);
            }
            syncThreadHandler.sendEmptyMessage(START_INFO_DOWNLOAD_THREAD);
        }
    };

    /**
     * Second step: confirms the server answers for info.txt, downloads it when its size changed or
     * a group change is pending, and picks the rest of the chain from it. A fetched file or a
     * group change leads to parsing, and the policy step starts only when info.txt lists
     * policy.txt, otherwise code 1 ends the sync; with nothing new and no setting or group change
     * flagged, the chain jumps to the APK-list step. Alarm-triggered syncs then report antitheft
     * status and a last-sync event.
     */
    Runnable linkfile = new Runnable() {

        @Override
        public void run() {
            String message = null;
            String fileNameForPolicy = null;
            boolean isDownloaded = false;
            try {
                String fileUrlPolicy = (fileUrlForPolicyFinal + "/" + POLICY_LINK_FILE).replaceAll(" ", "%20");
                WriteLogToFile.writeCommunicationLog("url -" + fileUrlPolicy, mtcontext);

                // Check that the server answers before downloading anything
                try {
                    HttpURLConnection headConnection = (HttpURLConnection) new URL(fileUrlPolicy).openConnection();
                    headConnection.setRequestMethod("HEAD");
                    headConnection.setConnectTimeout(10000);
                    headConnection.setRequestProperty("Accept-Encoding", "identity");
                    headConnection.connect();
                    int responseCode = headConnection.getResponseCode();
                    WriteLogToFile.writeCommunicationLog("info.txt response code from server-> " + responseCode, mtcontext);
                    // 200 and 304 count as reachable; any other code, or an exception, sends code
                    // 3 and returns without posting, so the chain and the alarm reporting below
                    // both stop here.
                    if (responseCode != 200 && responseCode != 304) {
                        WriteLogToFile.writeCommunicationLog("Server Connection problem, failed to sync ", mtcontext);
                        handler.sendEmptyMessage(3);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("Server Connection problem, failed to sync ", mtcontext);
                    handler.sendEmptyMessage(3);
                    return;
                }

                fileNameForPolicy = fileUrlPolicy.substring(fileUrlPolicy.lastIndexOf('/') + 1, fileUrlPolicy.length());

                URL urlPolicy = new URL(fileUrlPolicy);
                URLConnection connection = urlPolicy.openConnection();
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                long filesize = connection.getContentLength();
                WriteLogToFile.writeCommunicationLog("Info.Txt File length from connection ---- " + String.valueOf(filesize), mtcontext);

                // As in the policy step, a pending group change forces the download whenever the
                // server reports a length.
                if (exists(filesize) && (filesize != new File(apk_download_path + "/" + fileNameForPolicy).length()
                        || prefs.getBoolean("is_group_change", false))) {
                    WriteLogToFile.writeCommunicationLog("Downloading file info.txt", mtcontext);

                    WriteLogToFile.writeCommunicationLog("In file Download " + fileNameForPolicy, mtcontext);

                    InputStream input = new BufferedInputStream(urlPolicy.openStream(), 8192);


                    OutputStream output = new FileOutputStream(
                            new File(apk_download_path + "/" + fileNameForPolicy));
                    WriteLogToFile.writeCommunicationLog("In file Download1 " + fileNameForPolicy, mtcontext);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) > 0) {
                        if (Thread.interrupted()) {
                            return;
                        }
                        output.write(data, 0, count);
                    }

                    output.close();
                    input.close();
                    // Set only after the whole body was written; a download that throws leaves it
                    // false.
                    isDownloaded = true;
                }
            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog("Failed to Download info.txt Exception message - " + e.getMessage(), mtcontext);
            }

            try {
                // && binds before ||, so the file is parsed when it was just downloaded or
                // whenever is_group_change is set.
                if (isDownloaded && fileNameForPolicy.matches(POLICY_LINK_FILE) || prefs.getBoolean("is_group_change", false)) {
                    WriteLogToFile.writeCommunicationLog("reading file info.txt", mtcontext);
                    TXT_Reading(apk_download_path, POLICY_LINK_FILE);
                    if (map.containsKey(POLICY_SETTING_FILE)) {
                        syncThreadHandler.sendEmptyMessage(START_POLICY_DOWNLOAD_THREAD);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } else if (!PreferenceManager.getDefaultSharedPreferences(mtcontext).getBoolean("is_setting_change", false)
                        && !prefs.getBoolean("is_group_change", false)) {
                    // Nothing new and no pending change: the policy, website, firewall,
                    // block-list, application and call/SMS steps are skipped and the chain resumes
                    // at the APK list.
                    syncThreadHandler.sendEmptyMessage(START_APKTXT_DOWNLOAD_THREAD);
                } else {
                    // A pending setting change without a new download parses the existing local
                    // info.txt, so an earlier download still decides whether the policy step runs.
                    WriteLogToFile.writeCommunicationLog("Readings file info.txt", mtcontext);
                    TXT_Reading(apk_download_path, POLICY_LINK_FILE);
                    if (map.containsKey(POLICY_SETTING_FILE)) {
                        syncThreadHandler.sendEmptyMessage(START_POLICY_DOWNLOAD_THREAD);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            } catch (IOException e) {
                // Waits up to 4 seconds on the runnable's own monitor before logging the read
                // error; no next step is posted from this path.
                synchronized (this) {
                    try {
                        wait(4000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        WriteLogToFile.writeCommunicationLog("" + e.getMessage(), mtcontext);
                    }
                }
                WriteLogToFile.writeCommunicationLog("Error in reading file Info.txt Exception message - " + e.getMessage(), mtcontext);
                e.printStackTrace();
            }

            // Only alarm-triggered syncs query /antitheft and record a last-sync event, with
            // IS_CALL_MANUALLY choosing manual or automatic. The response is read as code|status:
            // 3|1 gives code 3 and status 1, status stays 1 when the part after '|' is missing,
            // code 0 makes no call, a non-numeric code is only logged, and a response without '|'
            // makes no call.
            if (IS_CALL_FROM_ALARM) {
                WriteLogToFile.writeCommunicationLog("IS_CALL_FROM_ALARM -" + IS_CALL_FROM_ALARM, mtcontext);
                try {
                    message = new GeneralFunctions(mtcontext).execute("/antitheft").get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("exception -" + e.getMessage(), mtcontext);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("exception -" + e.getMessage(), mtcontext);
                }
                WriteLogToFile.writeCommunicationLog("Message from DLL - " + message, mtcontext);
                String featureStatus = "1";
                // Response format: featureCode|status
                if (message != null && message.contains("|")) {
                    if (message != null) {
                        String[] messageParts = message.split("\\|");
                        try {
                            message = messageParts[0];
                            if (messageParts.length > 1 && messageParts[1] != null) {
                                featureStatus = messageParts[1];
                            }
                        } catch (Exception e) {
                            message = messageParts[0];
                            WriteLogToFile.writeCommunicationLog("message - " + message + "exception -" + e.getMessage(), mtcontext);
                        }
                    }
                    WriteLogToFile.writeCommunicationLog("message - " + message, mtcontext);
                    if (message != null && !message.equals("0")) {
                        try {
                            CommonUtilities.callMainIntentServiceUsingFeatureStatus(mtcontext, Integer.parseInt(message), featureStatus);
                        } catch (NumberFormatException e) {
                            WriteLogToFile.writeCommunicationLog("message - " + message + "exception -" + e.getMessage(), mtcontext);
                        }
                    }
                }
                if (IS_CALL_MANUALLY) {
                    WriteLogToFile.writeCommunicationLog("IS_CALL_MANUALLY - " + IS_CALL_MANUALLY, mtcontext);
                    String wifiBatteryStatus = prefs.getString("wifi_battery_status", "UNKNOWN");
                    new Events(mtcontext).eventLastSyncWithServerManual(wifiBatteryStatus);
                } else {
                    String wifiBatteryStatus = prefs.getString("wifi_battery_status", "UNKNOWN");
                    new Events(mtcontext).eventLastSyncWithServerAuto(wifiBatteryStatus);
                }
                count1++;
            }
        }
    };

    /**
     * Opens InstallDownloadedAppPopUP with the extras of each BROADCAST_ACTION broadcast;
     * FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that may not
     * be an Activity.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Intent popupIntent = new Intent(context, InstallDownloadedAppPopUP.class);
            popupIntent.putExtras(bundle);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            mtcontext.startActivity(popupIntent);
        }
    };

    /**
     * Each message registers broadcastReceiver for BROADCAST_ACTION and rebroadcasts the message's
     * data bundle under that action, so the popup activity opens with the data the message
     * carried.
     */
    Handler handler1 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mtcontext.registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
            Bundle bundle = msg.getData();
            Intent broadcastIntent = new Intent(BROADCAST_ACTION);
            broadcastIntent.putExtras(bundle);
            mtcontext.sendBroadcast(broadcastIntent);
            super.handleMessage(msg);
        }
    };


    /**
     * Parses a file in DirPath and returns text depending on its name. For info.txt each line
     * holds whitespace-separated name size pairs: policy.txt 245 app.apk 1024 puts both names with
     * their sizes into map and app.apk into arrayLinkList, and the method returns null. For
     * policy.txt the lines are joined with '{' as in the policy step and returned. Any other name
     * returns its first line; a missing file returns null with both collections emptied.
     */
    public String TXT_Reading(String DirPath, String FileName) throws IOException {

        String strLine = null;

        try {
            arrayLinkList.clear();
            map.clear();
            File f = new File(DirPath + "/" + FileName);
            if (f.exists()) {

                FileInputStream fstream = new FileInputStream(DirPath + "/" + FileName);
                BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

                strLine = br.readLine();

                if (FileName.matches(POLICY_LINK_FILE)) {

                    // Each line holds pairs of "fileName size"
                    while (strLine != null) {
                        StringTokenizer st = new StringTokenizer(strLine);
                        while (st.hasMoreElements()) {
                            strLine = st.nextElement().toString();
                            strLine = strLine.replaceAll(" ", "%20");

                            // Tokens are taken in pairs with the second parsed as a long; a
                            // non-numeric size throws NumberFormatException, which this method's
                            // catch does not handle.
                            String str2 = st.nextElement().toString();
                            long l = Long.parseLong(str2);

                            map.put(strLine, l);

                            if (strLine.endsWith(".apk")) {
                                arrayLinkList.add(strLine);
                            }
                        }
                        strLine = br.readLine();

                        if (strLine != null) {

                            while (strLine.equals("")) {
                                strLine = br.readLine();
                                if (strLine == null)
                                    break;

                            }

                        }
                    }

                } else if ((FileName.matches(POLICY_SETTING_FILE))) {
                    String policyStr = null;
                    while (strLine != null) {
                        if (policyStr == null) {
                            policyStr = strLine + "";
                        } else {
                            policyStr = policyStr + "{" + strLine;
                        }
                        strLine = br.readLine();

                        if ((strLine != null)) {
                            while (strLine.equals("")) {
                                strLine = br.readLine();
                                if (strLine == null)
                                    break;
                            }
                        }
                    }
                    strLine = policyStr;
                }

                br.close();
                fstream.close();

            }


        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        return strLine;
    }


    /**
     * Sets every installed package except this app to false in the APPLICATION_PREFERENCE file,
     * but only while ApplicationList's first-time app-lock flag is set, then clears that flag;
     * when the flag is already clear no entry is changed.
     */
    public void defaultApplicationPolicy() {

        SharedPreferences prefTemp = mtcontext.getSharedPreferences(APPLICATION_PREFERENCE, Context.MODE_PRIVATE);

        PackageManager packageManager = mtcontext.getPackageManager();
        List<ApplicationInfo> app_Info = packageManager.getInstalledApplications(0);
        String excludingMdmFromAPP = mtcontext.getPackageName();
        for (int i = 0; app_Info.size() > i; i++) {
            ApplicationInfo applicationInfo = app_Info.get(i);
            if (applicationInfo.packageName.equalsIgnoreCase(excludingMdmFromAPP)) {
                // remove(i--) drops this app's own entry and steps i back so the package shifted
                // into index i is not skipped.
                app_Info.remove(i--);
                continue;
            }
            if (ApplicationList.getisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, mtcontext)) {

                SharedPreferences.Editor editor = prefTemp.edit();
                editor.putBoolean(applicationInfo.packageName, false);
                editor.commit();

            }
        }

        if (ApplicationList.getisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, mtcontext)) {
            ApplicationList.setisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, false, mtcontext);

        }
    }

    /**
     * Returns false only when PackageManager throws NameNotFoundException for the name; any
     * successful lookup counts as installed.
     */
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = mtcontext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }


    /**
     * Stores one package's policy as a boolean in the APPLICATION_PREFERENCE file through
     * PolicySetter.returnBoolean, after stripping one leading and one trailing double quote:
     * "com.example" becomes com.example. Policy 2 also records an alert when the application step
     * has set database. Any exception is printed and the package skipped.
     */
    public void setApplicationFromPolicy(String packageName, String policy) {


        try {
            String packagename = packageName.replaceAll("^\"|\"$", "");


            SharedPreferences pref = mtcontext.getSharedPreferences(APPLICATION_PREFERENCE, Context.MODE_PRIVATE);

            if (database != null)

                if (policy.equalsIgnoreCase("2")) {

                    database.insertAlertMsg(policy, packagename);
                }

            // The settings package is written only while is_setting_block_from_policySetter is
            // false; when that flag is true the value already stored for it is left alone.
            if (packagename.equalsIgnoreCase("com.android.settings")) {
                if (!prefs.getBoolean("is_setting_block_from_policySetter", false)) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(packagename, PolicySetter.returnBoolean(policy));
                    editor.commit();
                    SharedPreferences.Editor editor1 = prefs.edit();
                    editor1.putBoolean("is_setting_block_from_policySetter", false);
                    editor1.commit();
                }


            } else {

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(packagename, PolicySetter.returnBoolean(policy));
                editor.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDownloadPolicyPath() {
        try {
            WriteLogToFile.write_general_log("in getDownloadPolicyPath", mtcontext);
            String result = null;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mtcontext).edit();
            result = new GeneralFunctions(mtcontext).execute("/mdm/policy").get();
            editor.putString("group_name", result.replace("/MDM_Policy/", "").replace("_Policy", ""));
            editor.commit();

            fileUrlForpolicyFromUpdaterDLL = "http://" + getServerNamePortName(mtcontext) + result;
            WriteLogToFile.write_general_log("in getDownloadPolicyPath - path is - " + fileUrlForpolicyFromUpdaterDLL, mtcontext);
        } catch (InterruptedException e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("" + e.getMessage(), mtcontext);
        } catch (ExecutionException e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("" + e.getMessage(), mtcontext);
        }
        return fileUrlForpolicyFromUpdaterDLL;
    }

    /**
     * Assigns prefs, creates the download folder (mkdir creates only the last level, so its parent
     * must already exist), copies the resolved URL into the static fields the steps read and
     * starts the first step, systemAppListFile. The copy happens before that thread starts, so the
     * step sees the new URL.
     */
    public void downLoadFiles() {
        prefs = PreferenceManager.getDefaultSharedPreferences(mtcontext);
        File appFolder = new File(apk_download_path);
        appFolder.mkdir();

        synchronized (myLock) {

            fileUrlForPolicy = SyncThread.fileUrlForpolicyFromUpdaterDLL;
            fileUrlForPolicyFinal = SyncThread.fileUrlForpolicyFromUpdaterDLL;

            // Only fileUrlForPolicy, which is just logged, is encoded here; each step encodes its
            // own URL after appending its file name.
            fileUrlForPolicy = fileUrlForPolicy.replaceAll(" ", "%20");
            WriteLogToFile.write_general_log("Starting thread linkfile", mtcontext);
            blockSystemAppList = new Thread(systemAppListFile);
            blockSystemAppList.start();

            myLock.notifyAll();
        }

        WriteLogToFile.writeCommunicationLog("policy final path " + fileUrlForPolicy, mtcontext);
    }

    /**
     * Adds one number to the whitelist or blacklist for SMS, calls or both, chosen by the
     * two-digit code at the start of value; text after the first ',' is the schedule used for SMS
     * entries. Example: number 0123 with value 20,S stores 123 in the blacklist for SMS with
     * schedule S. A blank number returns at once, and a code other than 10 to 12 or 20 to 22
     * stores nothing.
     */
    public void setCallnSmsFilter(String number, String value) {

        WriteLogToFile.writeCommunicationLog("setCallnSmsFilter function  " + number + " " + value, mtcontext);

        String number2 = number.trim();
        if (number2.equals(""))
            return;

        String[] value1 = new String[value.split("\\,").length];
        value1 = value.split("\\,");
        int value2 = Integer.parseInt(value1[0]);
        String schedule = "";

        try {
            schedule = value1[1];
        } catch (Exception e) {

        }
        // First digit: 1 = whitelist, 2 = blacklist; second digit: 0 = SMS, 1 = call, 2 = both
        int type = 0, advance = 0;
        switch (value2) {


            case 10:
                type = 1;
                advance = 0;
                break;

            case 11:
                type = 1;
                advance = 1;
                break;
            case 12:
                type = 1;
                advance = 2;
                break;
            case 20:
                type = 2;
                advance = 0;
                break;
            case 21:
                type = 2;
                advance = 1;
                break;
            case 22:
                type = 2;
                advance = 2;
                break;
            default:
                break;
        }



        if (!number2.matches("")) {
            // Strips each leading '0', so 00987 becomes 987.
            while (number2.charAt(0) == '0') {
                number2 = number2.substring(1);
            }
        }

        Database db = new Database(mtcontext);
        db.open();
        if (type == 1) {

            switch (advance) {
                case 0:
                    db.insertTypeSMS(number2, Database.WHITELIST, schedule);
                    break;
                case 1:
                    db.insertTypeCAll(number2, Database.WHITELIST);
                    break;
                case 2:
                    db.insertTypeBoth(number2, Database.WHITELIST);
                    break;
            }

        }
        else if (type == 2) {
            switch (advance) {
                case 0:
                    db.insertTypeSMS(number2, Database.BLACKLIST, schedule);
                    break;
                case 1:
                    db.insertTypeCAll(number2, Database.BLACKLIST);
                    break;
                case 2:
                    db.insertTypeBoth(number2, Database.BLACKLIST);
                    break;
            }
        }

        db.close();

    }

    /**
     * Queries /GetMDMAppListPath and waits for the answer, but returns the static policy URL that
     * getDownloadPolicyPath set rather than the queried path; a null response throws
     * NullPointerException.
     */
    public String getDownloadPolicyPathForAppList() {
        try {
            WriteLogToFile.write_general_log("in getDownloadPolicyPath", mtcontext);
            String result = new GeneralFunctions(mtcontext).execute("/GetMDMAppListPath").get();
            result.replace("/MDM_Policy/", "");
            PreferenceManager.getDefaultSharedPreferences(mtcontext).edit();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return fileUrlForpolicyFromUpdaterDLL;
    }


    /**
     * Decides whether the sync may proceed by asking the server, within 10 seconds each, whether
     * the device is managed and then whether it is licensed. Refusals and failures store
     * IS_LICENSE_N_MANAGE false and most send a code to the caller before returning false; success
     * stores true, which lets run skip this check while the stored expiry lies ahead. One product
     * variant returns true once management is confirmed, without the licence query.
     */
    public boolean checkManageAndLicenseSync(Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = false;
        if (networkInfo != null) {
            isConnected = networkInfo.isConnected();

        }
        if (isConnected) {

            String isInManageMessage;
            String message2 = "";
            try {
                isInManageMessage = new GeneralFunctions(context).execute("/isinmanage").get(10000, TimeUnit.MILLISECONDS);
                WriteLogToFile.writeCommunicationLog("isInManage response: " + isInManageMessage, context);

                // A response containing '|' is split by saperateIsinmanageResponse into status and
                // second part, and the second part is checked for notenrolled below; without '|'
                // the whole text is the status and the second part stays empty.
                if (isInManageMessage != null && isInManageMessage.contains("|")) {

                    String messageString[] = CommonFunctionForCommunication.saperateIsinmanageResponse(isInManageMessage);
                    isInManageMessage = messageString[0];
                    message2 = messageString[1];

                }

            } catch (InterruptedException e) {
                WriteLogToFile.writeCommunicationLog("Exception in getting manage" + e.getMessage(), context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                e.printStackTrace();
                handler.sendEmptyMessage(3);
                return false;
            } catch (ExecutionException e) {
                WriteLogToFile.writeCommunicationLog("Exception in getting manage" + e.getMessage(), context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                e.printStackTrace();
                handler.sendEmptyMessage(3);
                return false;
            } catch (TimeoutException e) {
                WriteLogToFile.writeCommunicationLog("Exception in getting manage Timeout" + e.getMessage(), context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                e.printStackTrace();
                handler.sendEmptyMessage(3);
                return false;
            }

            WriteLogToFile.writeCommunicationLog("Message from is in manage - ", context);

            // A refusal naming the phone number opens ApplicationRestraction with the message,
            // sends 29, clears is_regester_on_local_server, sets should_additional_finish and
            // IS_CALLED_LOGIN, and blocks the application.
            if (isInManageMessage != null && isInManageMessage.contains("Server refused the connection as device with Phone No.")) {
                WriteLogToFile.writeCommunicationLog("In Server refused connection condition "+isInManageMessage, context);
                Intent intent = new Intent(context, ApplicationRestraction.class);
                intent.putExtra("reason_phras",isInManageMessage);
                context.startActivity(intent);
                handler.sendEmptyMessage(29);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();

                editor.putBoolean("is_regester_on_local_server", false);
                editor.putBoolean("should_additional_finish", true);
                editor.putBoolean(IS_CALLED_LOGIN, true);
                editor.commit();
                commonGlobalVariables.BlockApplication(context);
                return false;
            }

            if (isInManageMessage == null) {
                handler.sendEmptyMessage(3);
                WriteLogToFile.writeCommunicationLog("Message from is in message is null", context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                return false;
            }

            // Any status other than OK, compared ignoring case, is kept under
            // LAST_MESSAGE_FROM_ISINMANAGE and reported with code 28.
            if (!isInManageMessage.equalsIgnoreCase("OK")) {
                WriteLogToFile.writeCommunicationLog("Inside Message from is in manage : " + isInManageMessage, context);

                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                editor.putString(LAST_MESSAGE_FROM_ISINMANAGE, isInManageMessage);
                editor.commit();
                handler.sendEmptyMessage(28);
                return false;
            }

            if(message2.equalsIgnoreCase("notenrolled")){
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                handler.sendEmptyMessage(29);
                return false;
            }

            if (CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {

                editor.putBoolean("IS_LICENSE_N_MANAGE", true);
                editor.commit();
                return true;
            }

            String licenseCheck = null;
            try {
                // A failed licence query only logs and sends code 3 here; the null check below
                // then returns false.
                licenseCheck = new GeneralFunctions(context).execute("/ValidateLicense").get(10000,TimeUnit.MILLISECONDS);
                WriteLogToFile.writeCommunicationLog("License check link response : " + licenseCheck, context);
            } catch (InterruptedException e) {
                WriteLogToFile.writeCommunicationLog("Exception in getting License check InterruptedException" + e.getMessage(), context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            } catch (ExecutionException e) {
                WriteLogToFile.writeCommunicationLog("Exception in getting License check Execution exception" + e.getMessage(), context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            } catch (TimeoutException e) {
                WriteLogToFile.writeCommunicationLog("Exception in getting License check TimeoutException" + e.getMessage(), context);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }

            if (licenseCheck == null) {
                handler.sendEmptyMessage(3);
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                WriteLogToFile.writeCommunicationLog("Message from License check is null", context);

                return false;
            }

            String checkLicString = licenseCheck;
            // Details after '|' are stored by setParametersOnSync before the status is judged, so
            // LICENSED followed by '|' and details applies the details and returns true. An
            // exception from a malformed detail part is logged and the status is still used.
            if (licenseCheck.contains("|")) {
                WriteLogToFile.writeCommunicationLog("Message from License check is - " + licenseCheck, context);

                String[] _licArray = CommonFunctionForCommunication.saperateIsinmanageResponse(licenseCheck);
                checkLicString = _licArray[0];
                String licensestring = _licArray[1];
                try {
                    setParametersOnSync(licensestring, context);
                } catch (EscanException e) {
                    WriteLogToFile.writeCommunicationLog("Exception in setting parameters on Sync - EscanException", context);

                }
            }

            if (checkLicString.equalsIgnoreCase("NOTLICENSED")) {
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                handler.sendEmptyMessage(30);
                WriteLogToFile.writeCommunicationLog("Message from License check is - " + checkLicString, context);

                return false;
            } else if (checkLicString.equalsIgnoreCase("LICENSED")) {
                editor.putBoolean("IS_LICENSE_N_MANAGE", true);
                editor.commit();
                return true;
            } else {
                editor.putBoolean("IS_LICENSE_N_MANAGE", false);
                editor.commit();
                return false;
            }


        } else {
            WriteLogToFile.writeCommunicationLog("No internet available to check is in manage", context);
            editor.putBoolean("IS_LICENSE_N_MANAGE", false);
            editor.commit();
            handler.sendEmptyMessage(4);
            return false;
        }
    }


    /**
     * Parses licence details into at least six fields and stores them in the default preferences,
     * several of them encoded: the first two must be integers, the fourth and fifth are dates
     * converted to milliseconds, and csfs receives the encoded expiry that run compares with the
     * clock. It then blocks the application when the expiry has passed or eKISL is 1, allows it
     * otherwise, sends 3001, 3002 or 3003 to match, and finally calls notifyFirst.
     */
    public void setParametersOnSync(String licenseMessage, Context context) throws EscanException {

        String[] remainingDays = RegistrationJava.convertToArray(licenseMessage);
        // Validation throws before any preference is written, so a malformed message leaves the
        // stored licence unchanged: fewer than six fields throws with code -6, a non-integer first
        // or second field with -8.
        if (remainingDays.length < 6) {
            WriteLogToFile.write_registration_log("error array length < 6", context);
            throw new EscanException(-6);
        }

        int eRT = 0, eKISL = 0;
        String eKLK, eED, eInD, eCTK;

        try {
            eRT = Integer.valueOf(remainingDays[0]);
        } catch (NumberFormatException e) {
            throw new EscanException(-8);
        }

        WriteLogToFile.write_registration_log("remaining time  - " + eRT, context);

        try {
            eKISL = Integer.valueOf(remainingDays[1]);
        } catch (NumberFormatException e) {
            throw new EscanException(-8);
        }

        WriteLogToFile.write_registration_log("suspend status" + eKISL, context);

        eKLK = remainingDays[2];
        eED = remainingDays[3];
        eInD = remainingDays[4];
        eCTK = remainingDays[5];

        WriteLogToFile.write_registration_log("lK + " + eKLK + " \n eD = " + eED + " \n iD = " + eInD + " \n ctk = " + eCTK, context);

        long expiryDateInLong = commonGlobalVariables.convertDateInMillis(eED);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("krt", EscanEncoder.androidEncode(String.valueOf(eRT)));
        if (eKISL == 1) {
            editor.putBoolean("kisl", true);
        } else {
            editor.putBoolean("kisl", false);
        }
        String enED = EscanEncoder.androidEncode(String.valueOf(expiryDateInLong));
        WriteLogToFile.write_registration_log("enED = " + enED, context);
        editor.putString("csfs", enED);
        String enInD = EscanEncoder.androidEncode(String.valueOf(commonGlobalVariables.convertDateInMillis(eInD)));
        WriteLogToFile.write_registration_log("enInD = " + enInD, context);
        editor.putString("installation_date_for_corporate", CommonFunctionForCommunication.getDate());
        editor.putString("itfs", enInD);
        editor.putString("ktlk", eKLK);
        editor.putString("comtouch_license", eCTK);

        // All values go out in one commit, whose result is only logged.
        boolean isUpdated = editor.commit();

        WriteLogToFile.write_registration_log("is committed = " + isUpdated, context);


        Long expiryDate = Long.valueOf(expiryDateInLong);


        // The expiry is checked first, so a past expiry blocks even when eKISL is 0; otherwise
        // eKISL 1 blocks and any other value allows.
        if (System.currentTimeMillis() > expiryDate) {
            handler.sendEmptyMessage(3001);
            commonGlobalVariables.BlockApplication(context);
            Long nextBlockCheck = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
        } else {
            if (eKISL == 1) {
                commonGlobalVariables.BlockApplication(context);
                handler.sendEmptyMessage(3002);
            } else {
                handler.sendEmptyMessage(3003);
                commonGlobalVariables.AllowApplication(context);
            }

        }
        commonGlobalVariables.notifyFirst(context);
    }

}
