/*
 * Downloads a list of APKs from the management server one at a time and prompts for installation
 * of any that are missing or whose installed version differs from the listed one. run checks for
 * mounted external storage and a connected network before calling downLoadFiles. downLoadFiles
 * builds the base URL and reads the list file into arrayLinkList and map through TXT_Reading. It
 * then runs one DownloadApkFromURL task per name, waiting on each. A task skips a file already on
 * disk with a matching size and then calls compare, which uses the installed version to decide
 * whether install shows the popup. Cancellation and completion are shared through flags in the
 * default SharedPreferences.
 */
package com.syviNia.additional;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.antivirus.InstallDownloadedAppPopUP;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

public class AppStoreThread extends Thread {

    /**
     * Set by intruptThread. It is polled before each file and before and during each copy; once
     * true, work stops at the next check.
     */
    public static final String IS_DOWBNLOAD_CANCEL = "is_dowbnload_cancel";
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * False while the list is processed. It is set true only when the loop passes every entry, so
     * an early return on cancel or interrupt leaves it false.
     */
    public static final String IS_DOWNLOAD_COMPLETE = "is_download_complete";
    /**
     * Replaced in the constructor by the folder under the app's directory path.
     */
    public String apk_download_path = Environment.getExternalStorageDirectory().getPath()+"/eScan/eScan Download";
    /**
     * Index of the next list entry to fetch; run resets it to 0.
     */
    public int count1;
    public DownloadApkFromURL downloadapkfromurl;
    Context mcontext;
    boolean isRunning = false;
    ArrayList<String> arrayLinkList = new ArrayList<String>();
    /**
     * Maps each APK file name, as it appears in the URL, to its listed version; filled by
     * TXT_Reading.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    /**
     * apkName is written by the running download task and read back for the version lookup. Only
     * one task runs at a time because downLoadFiles waits on each.
     */
    String apkTxtPath, apkName;
    SharedPreferences pref;

    public AppStoreThread(Context context, String apkTxtPath) {

        mcontext = context;
        this.apkTxtPath = apkTxtPath;
        apk_download_path = commonGlobalVariables.getDirectoryPath(mcontext) + "/eScan/eScan Download";
    }

    /**
     * Only sets the cancel flag and does not call interrupt(), so the loop and the running task
     * stop at their next flag check.
     */
    public void intruptThread() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor shared_Editor = preferences.edit();
        shared_Editor.putBoolean(IS_DOWBNLOAD_CANCEL, true);
        shared_Editor.commit();

    }

    // Overriding thread method
    @Override
    public void run() {
        WriteLogToFile.writeCommunicationLog("In appstore thread run method",mcontext);
        count1 = 0;

        // Both mounted external storage and a connected active network are required; otherwise run
        // returns without downloading and without logging a reason.
        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        ConnectivityManager cm = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = false;

        if (activeNetwork != null) // connected to the internet
        {
            isConnected = activeNetwork.isConnected();

        }

        if ((isSDPresent) && isConnected) {

            try {
                downLoadFiles();
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog(""+e.getMessage(),mcontext);

            }
        }

    }

    public void downLoadFiles() {

        WriteLogToFile.writeCommunicationLog("In  DownloadFiles ",mcontext);
        String url="";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        commonGlobalVariables.CheckServerCoonection(mcontext);
        // Falls back to "123456789" when no server name is stored.
        String server_name = preferences.getString("server_name", "123456789");


        // Cloud setups fetch from a company-specific folder and on-premise setups from /app/, both
        // on port 10443; each list entry is appended to this base.
        if(commonGlobalVariables.isCloud(mcontext))
            url = "http://" + server_name + ":10443/pub/"+GeneralFunctions.getCompanyId(mcontext)+"/eScan/App/";
        else
            url = "http://" + server_name + ":10443/app/";

        File folder = new File(commonGlobalVariables.getDirectoryPath(mcontext) + "/eScan/eScan Download" + "/");
        // mkdir creates only the last path element of the download folder.
        folder.mkdir();

        try {
            // A missing list file is logged inside TXT_Reading and leaves the list empty. Other
            // IOExceptions land here, and the loop still runs over the entries read so far.
            TXT_Reading(apkTxtPath);
        } catch (IOException e) {
            WriteLogToFile.writeCommunicationLog("In  Download files Exception "+e.getMessage(),mcontext);
            e.printStackTrace();
        }

        SharedPreferences.Editor shared_Editor = preferences.edit();
        shared_Editor.putBoolean(IS_DOWNLOAD_COMPLETE, false);
        shared_Editor.commit();

        // count1 is the field, so the loop starts from its current value, which run has set to 0.
        while (arrayLinkList.size() > count1) {
            WriteLogToFile.writeCommunicationLog("In  DownloadFiles "+arrayLinkList.get(count1),mcontext);

            try {
                // interrupted() also clears the thread's interrupt status.
                if (interrupted()) {
                    return;
                }
                if (preferences.getBoolean(IS_DOWBNLOAD_CANCEL, false)) {
                    WriteLogToFile.writeCommunicationLog(" cancel calling donloading ",mcontext);
                    return;
                }
                downloadapkfromurl = new DownloadApkFromURL();
                // get() blocks this thread until the task finishes, so downloads run one after
                // another. The task catches its own errors, so a failed file just moves on to the
                // next index.
                downloadapkfromurl.execute(url + arrayLinkList.get(count1)).get();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                WriteLogToFile.writeCommunicationLog(""+ex.getMessage(),mcontext);
            } catch (ExecutionException e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog(""+e.getMessage(),mcontext);
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog("exception "+e.getMessage(),mcontext);
            }
            // Advanced after failures too, so one bad entry does not stall the loop.
            count1++;
        }

        shared_Editor.putBoolean(IS_DOWNLOAD_COMPLETE, true);
        shared_Editor.commit();
    }

    class DownloadApkFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // The file name is everything after the last '/'. For example, ".../app/Tool.apk"
                // gives "Tool.apk", which matches the key stored in map.
                apkName = urls[0].substring(urls[0].lastIndexOf('/') + 1,
                        urls[0].length());
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
                WriteLogToFile.writeCommunicationLog(" apk download from backgroud path ->" + urls[0], mcontext);
                if (preferences.getBoolean(IS_DOWBNLOAD_CANCEL, false)) {
                    WriteLogToFile.writeCommunicationLog(" cancel donloading 1 "+urls[0],mcontext);
                    return null;
                }

                URL url = new URL(urls[0]);
                URLConnection ucon;
                ucon = url.openConnection();

                // Limits only the time to establish the connection; no read timeout is set here.
                ucon.setConnectTimeout(10000);
                // bydefualt its gzip so it use to gzip stream
                ucon.setRequestProperty("Accept-Encoding", "identity");
                ucon.connect();

                long file_size = ucon.getContentLength();
                String version = map.get(apkName);
                File file_exist;
                file_exist = new File(apk_download_path + "/" + apkName);

                // Equal sizes count as already downloaded, and identity encoding keeps the content
                // length equal to the bytes saved. For example, 5,242,880 on both sides skips the
                // fetch. A missing file has length 0, a length of -1 (not sent by the server)
                // never matches, and a partial file left by a cancel is shorter, so each of these
                // is fetched again.
                if (file_size == file_exist.length()) {
                    WriteLogToFile.writeCommunicationLog("file is alredy downloaded",mcontext);
                    compare(apkName, version);

                } else {
                    Events events;
                    try {
                        events = new Events(mcontext);
                        events.eventApkDownloadStart(apkName);

                        if (preferences.getBoolean(IS_DOWBNLOAD_CANCEL, false)) {
                            WriteLogToFile.writeCommunicationLog(" cancel donloading 2 "+urls[0],mcontext);
                            return null;
                        }
                        Log.v("apk download start", urls[0]);
                        WriteLogToFile.writeCommunicationLog(" apk download start "+urls[0],mcontext);
                        // openStream makes a second request for the body; the connection above
                        // only supplied the length.
                        InputStream is = url.openStream();
                        OutputStream os;

                        os = new FileOutputStream(
                                apk_download_path + "/" + apkName);
                        byte[] buffer = new byte[1024];
                        // This local count1 shadows the outer field, so byte counts never touch
                        // the list index.
                        int count1;

                        while ((count1 = is.read(buffer)) != -1) {
                            // Cancel is checked after every 1 KB read; returning here skips both
                            // the complete event and compare.
                            if (preferences.getBoolean(IS_DOWBNLOAD_CANCEL,
                                    false)) {
                                WriteLogToFile.writeCommunicationLog(" cancel downloading 3 "+urls[0],mcontext);
                                return null;
                            }
                            os.write(buffer, 0, count1);
                        }
                        os.flush();
                        os.close();
                        is.close();

                        events = new Events(mcontext);
                        events.eventApkDownloadComplete(apkName);

                    } catch (Exception e) {
                        // Any failure during the copy raises the failed event; compare below still
                        // runs on whatever file is on disk.
                        e.printStackTrace();
                        events = new Events(mcontext);
                        events.eventApkDownloadFailed(apkName);
                    }
                    compare(apkName, version);

                }

            } catch (Exception e) {
                // Errors outside the copy, such as a bad URL or a failed connection, are only
                // logged; the task returns null either way.
                WriteLogToFile.writeCommunicationLog( " Apk download in Exception file "+ urls[0]+", Exception - "+e.getMessage(),mcontext);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * For this app's own package, the version string from resources is returned instead of the
     * PackageManager versionName, so compare checks the listed version against that value.
     */
    public String getVersionofInstalledapplication(String app_Package) {
        PackageInfo pinfo = null;
        try {
            pinfo = mcontext.getPackageManager().getPackageInfo(app_Package, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String versionNumber = pinfo.versionName;
        if (app_Package.equalsIgnoreCase("com.syviNia.mdm.adp")) {
            String versionNumberInApp = mcontext.getResources().getString(R.string.version_number);
            return versionNumberInApp;
        }
        return versionNumber;
    }

    /**
     * Reads the package name from the downloaded archive file, not from installed packages.
     */
    public String getPackageName(String app_name) {

        String PackageName = "";
        String apkPath = apk_download_path + "/" + app_name;
        PackageManager pm = mcontext.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        PackageName = info.packageName;

        return PackageName;
    }

    /**
     * A package counts as installed when getPackageInfo succeeds; NameNotFoundException maps to
     * false.
     */
    public boolean isPackageInstalledONdevice(String app_Package) {

        PackageManager pm = mcontext.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(app_Package,
                    PackageManager.GET_META_DATA);

            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;

    }

    /**
     * The install prompt is shown when the package is absent, or when it is present with a
     * different version string; a matching version does nothing.
     */
    public void compare(String app_name, String apkVersion) {
        String pkg_name = getPackageName(app_name);
        boolean IsthereApp_On_device = isPackageInstalledONdevice(pkg_name);
        WriteLogToFile.writeCommunicationLog("In  compare "+app_name,mcontext);
        if (IsthereApp_On_device) {
            WriteLogToFile.writeCommunicationLog("In  compare PresentOnDevice "+pkg_name,mcontext);
            String installed_Apk_version = getVersionofInstalledapplication(pkg_name);
            int result = compareVersionNames(installed_Apk_version, apkVersion);
            if (result == -1) {
                try {
                    install(app_name);
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog(""+e.getMessage(),mcontext);
                }
            }
        } else {
            WriteLogToFile.writeCommunicationLog("In  compare not PresentOnDevice "+pkg_name,mcontext);
            try {
                install(app_name);
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog(""+e.getMessage(),mcontext);
            }
        }

    }

    /**
     * dnldPref holds, per file name, whether the popup may still be shown, defaulting to true.
     * After the first launch it is stored as false, so later calls for the same name show nothing
     * while it stays false. NEW_TASK is required to start an activity from a non-activity context.
     */
    public void install(String app_name) {
        pref = mcontext.getSharedPreferences("dnldPref", Context.MODE_PRIVATE);
        WriteLogToFile.writeCommunicationLog("In  install  "+app_name,mcontext);
        Bundle bundle = new Bundle();
        bundle.putString("file_name", app_name);
        Intent alert = new Intent(mcontext,
                InstallDownloadedAppPopUP.class);
        alert.putExtras(bundle);
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alert.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Boolean isAlertDispatched = pref.getBoolean(app_name, true);
        if (isAlertDispatched == true) {
            mcontext.startActivity(alert);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(app_name, false);
            edit.commit();
        }

    }


    /**
     * Not an ordering: any difference gives -1, so a listed version older than the installed one
     * also triggers install. Example: "2.0" against "2.0" gives 0, and "2.1" against "2.0" gives
     * -1.
     */
    public int compareVersionNames(String versionName1, String versionName2) {

        //add log  for old and new version
        WriteLogToFile.writeCommunicationLog("Old version - "+versionName1+ " New Version - "+versionName2, mcontext);

        //this will return -1 if the installed version differs from the listed version
        if (!versionName1.equalsIgnoreCase(versionName2))
        {
            return -1;
        }
        return 0; // already have the listed version of apk
    }

    public void TXT_Reading(final String s) throws IOException {

        String path = s; //Txt File Location

        try {

            // Cleared first so that a second read replaces the entries rather than appending to
            // them.
            arrayLinkList.clear();
            map.clear();
            String line, key = null;
            String version;
            FileInputStream fstream = new FileInputStream(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
            // TXT Read: each entry is name, size and version
            while ((line = br.readLine()) != null) {
                if (!line.isEmpty())
                    WriteLogToFile.writeCommunicationLog("In  txt read  "+line,mcontext);
                // Tokens split on whitespace, and each group of three is name, size and version;
                // one line may hold several groups. Example: "Tool.apk 20480 1.3" adds Tool.apk to
                // the list and maps it to 1.3. Empty lines yield no tokens.
                StringTokenizer st = new StringTokenizer(line);
                while (st.hasMoreElements()) {
                    for (int i = 0; i < 3; i++) {

                        if (i == 0) {
                            key = st.nextElement().toString();
                            key = key.replaceAll(" ", "%20");
                        } else if (i == 1) {

                            String size2 = st.nextElement().toString();
                            // The size token must parse as a long, or NumberFormatException leaves
                            // the method; the parsed value is not kept.
                            Long.parseLong(size2);
                        } else {
                            version = st.nextElement().toString();
                            // A repeated name keeps the last version in map but appears twice in
                            // the list, so it is downloaded twice.
                            map.put(key, version);
                            arrayLinkList.add(key);
                        }
                    }
                }
            }
            br.close();
            fstream.close();
        } catch (FileNotFoundException e) {
            WriteLogToFile.writeCommunicationLog("In  txt read Exception "+e.getMessage(),mcontext);
            e.printStackTrace();
        }

    }


}
