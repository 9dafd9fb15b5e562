/*
 * Sets up the base SDK with Android logging and app-private file storage, then initializes it once
 * with a connection string built from a license kept in default shared preferences. The
 * constructor reads and normalizes the stored license and builds the string. It then takes one of
 * three paths: it initializes on the calling thread, it starts the shared runnable on a new thread
 * when a network is up, or it registers a connectivity receiver that starts the runnable once a
 * network connects. The runnable and the constructor share the isInitialized flag, which stops the
 * runnable from calling init again.
 */
package com.syviNia.parental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivelor.sdk.CturlfException;
import com.mivelor.sdk.Cturlfsdk;
import com.mivelor.sdk.ILog;
import com.mivelor.sdk.IPersistentAccess;
import com.syviNia.common.WriteLogToFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * @file CustomCturlfsdk.java
 * @brief custom class for plugging in our interfaces into the mivelor sdk
 */

public class CustomCturlfsdk extends Cturlfsdk {

    /**
     * Forwards each SDK log level to the matching android.util.Log method and returns its result
     * unchanged.
     */
    private final ILog mLog = new ILog() {

        @Override
        public int d(String tag, String msg) {
            return Log.d(tag, msg);
        }

        @Override
        public int e(String tag, String msg) {
            return Log.e(tag, msg);
        }

        @Override
        public int i(String tag, String msg) {
            return Log.i(tag, msg);
        }

        @Override
        public int v(String tag, String msg) {
            return Log.v(tag, msg);
        }

        @Override
        public int w(String tag, String msg) {
            return Log.w(tag, msg);
        }
    };

    /**
     * Maps SDK storage onto the app's internal files directory; ctx is read when each method runs,
     * so these calls work only after the constructor has assigned it.
     */
    private final IPersistentAccess persistentAccess = new IPersistentAccess() {

        @Override
        public boolean deleteData(String fileName) {
            return ctx.deleteFile(fileName);
        }

        @Override
        public Date lastModified(String fileName) {
            // File.lastModified returns 0 for a file that does not exist, so a missing file yields
            // a Date at the epoch; null comes back only when getFileStreamPath itself returns
            // null.
            File file = ctx.getFileStreamPath(fileName);
            if (file != null) {
                return new Date(file.lastModified());
            }
            return null;
        }

        @Override
        public InputStream openInput(String fileName) throws IOException {
            return ctx.openFileInput(fileName);
        }

        @Override
        public OutputStream openOutput(String fileName) throws IOException {
            // MODE_PRIVATE truncates an existing file of that name, so each write replaces its
            // earlier contents.
            return ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
        }
    };

    /**
     * Calls init at most once per instance; the flag is set even when init throws, so a failed
     * attempt is not retried by later runs.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(isInitialized)
                return;

            try {
                init(LICENSED_CONNECTION_STRING, persistentAccess, mLog);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (CturlfException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Only exceptions other than the two types above are also written to the
                // communication log.
                WriteLogToFile.writeCommunicationLog("CustomCturlfsdk "+e.getMessage(), ctx);

            }
            isInitialized = true;
        }
    };


    private Context ctx;
    private String LICENSED_CONNECTION_STRING;

    private static final String LICENSE_KEY = "YOUR_MIVELOR_LICENSE_KEY";

    public boolean isInitialized;

    private static final String OLD_MIVELOR_LICENSE = "OLD_MIVELOR_LICENSE_KEY";
    private static final String NEW_MIVELOR_LICENSE = "YOUR_MIVELOR_LICENSE_KEY";
    private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    public CustomCturlfsdk(Context ctx, boolean checkConnection) {
        super();
        this.ctx = ctx;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String license;
        if(preferences.contains("comtouch_license") ){
            license = preferences.getString("comtouch_license",LICENSE_KEY);
            try {
                SharedPreferences.Editor edi = preferences.edit();
                license = license.trim();
                // known old keys are replaced by the current default key
                if(!(license.equals("MISTYPED_OLD_MIVELOR_LICENSE_KEY"))
                        && !(license.equals(OLD_MIVELOR_LICENSE))
                        && !(license.equals(NEW_MIVELOR_LICENSE)) )
                    edi.putString("comtouch_license", license);
                else {
                    edi.putString("comtouch_license", LICENSE_KEY);
                }
                // commit writes synchronously, so the re-read on the next line sees the value just
                // stored.
                edi.commit();
                license = preferences.getString("comtouch_license", LICENSE_KEY);
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog("CustomCturlfsdk "+e.getMessage(), ctx);
            }
        }else{
            license = LICENSE_KEY;
        }
        // Trimmed again because the catch above can leave license untrimmed; the result is
        // semicolon-separated key=value pairs with the license in the LicenseKey entry.
        LICENSED_CONNECTION_STRING = "LicenseKey=" + license.trim() + ";ServerAddress=webres%d.mcw.ctmail.com;WebSecCacheMaxEntries=100";
        try {
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // not connected.
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = false;
            if (activeNetwork != null) {
                // connected to the internet
                isConnected = activeNetwork.isConnected();
            }
            // When checkConnection is true, init runs on the calling thread without looking at
            // connectivity; if it throws, isInitialized stays false and the catches below handle
            // the exception.
            if(checkConnection){
                init(LICENSED_CONNECTION_STRING, persistentAccess, mLog);
                isInitialized = true;
            }else if(isConnected)
                new Thread(runnable).start();
            else {
                // wait for connectivity before initializing
                IntentFilter filter = new IntentFilter();
                filter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
                filter.setPriority(50);
                BroadcastReceiver receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(intent.getAction().equalsIgnoreCase(ANDROID_NET_CONN_CONNECTIVITY_CHANGE)){
                            ConnectivityManager cm = (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            // Broadcasts without a connected active network are ignored, so the
                            // receiver keeps waiting; the first connected one starts the runnable
                            // and unregisters the receiver, so this path starts the runnable only
                            // once.
                            if(activeNetwork != null && activeNetwork.isConnected()){
                                new Thread(runnable).start();
                                ctx.unregisterReceiver(this);
                            }
                        }
                    }
                };

                ctx.registerReceiver(receiver, filter);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (CturlfException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("CustomCturlfsdk " + e.getMessage(), ctx);
        }
    }
}
