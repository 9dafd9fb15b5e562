package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.SharedPreferences;

import com.bd.android.shared.R;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Simple responsibility class for holding and persisting our library's settings.
 */
class BdCloudCommSettings {
    /**
     * These key names are stored on the device; renaming one drops values already saved.
     */
    private static final String PREF_CLOUD_COMM_FILE = "bd.connect";
    private static final String PREF_NIMBUS_CLIENT_ID = "client_id";
    private static final String PREF_NIMBUS_UUID = "client_uuid";
    private static final String PREF_DISPATCH_BENCHMARK_INTERVAL = "dispatch_benchmark_interval";
    private static final String PREF_DISPATCH_LAST_REFRESH_TIME = "dispatch_last_refresh_time";
    private static final String PREF_DISPATCH_LIST = "dispatch_list";

    private static BdCloudCommSettings mInstance;

    private String mDefaultServer;
    private Context mContext = null;
    private SharedPreferences mPrefs = null;

    /**
     * Instantiates and returns the singleton instance of this class.
     *
     * @return the BdCloudCommSettings instance.
     */
    synchronized static BdCloudCommSettings getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new BdCloudCommSettings(ctx);
        }
        return mInstance;
    }

    /**
     * Returns null until getInstance(Context) has run, and callers such as the wrapper constructor
     * dereference it directly.
     */
    synchronized static BdCloudCommSettings getInstance() {
        return mInstance;
    }

    private BdCloudCommSettings(Context ctx) {
        mContext = ctx;
        mPrefs = ctx.getSharedPreferences(PREF_CLOUD_COMM_FILE, Context.MODE_PRIVATE);
        // add default target
        mDefaultServer = ctx.getString(R.string.NIMBUS_TARGET);
    }

    /**
     * Returns the URL of the server set.
     *
     * @return the URL base of the Nimbus server.
     */
    String getDefaultServer() {
        return mDefaultServer;
    }


    /**
     * Persistently sets the client ID for the entire application for all CloudComm library interactions.
     *
     * @param clientID the client ID to set to.
     */
    void setNimbusClientID(String clientID) {
        mPrefs.edit().putString(PREF_NIMBUS_CLIENT_ID, clientID).apply();
    }

    /**
     * Return the current client ID (if any).
     *
     * @return the client ID set previously, null if no client ID has been set so far.
     */
    String getNimbusClientID() {
        return mPrefs.getString(PREF_NIMBUS_CLIENT_ID, null);
    }

    /**
     * Return the current nimbus UUID.
     *
     * @return the nimbus UUID.
     */
    synchronized String getNimbusUUID() {
        if (!mPrefs.contains(PREF_NIMBUS_UUID)) {
            // create a UUID for this installation
            String uuid = UUID.randomUUID().toString();

            // save the UUID in the local prefs
            mPrefs.edit().putString(PREF_NIMBUS_UUID, uuid).apply();
        }

        // Read back from prefs; apply() updates the in-memory map at once, so the new value is
        // already visible here.
        return mPrefs.getString(PREF_NIMBUS_UUID, null);
    }

    /**
     * Returns the application context
     */
    public Context getContext() {
        return mContext;
    }

    void setBenchmarkInterval(int benchmarkInterval) {
        mPrefs.edit().putInt(PREF_DISPATCH_BENCHMARK_INTERVAL, benchmarkInterval).apply();
    }

    int getBenchmarkInterval() {
        // Defaults to 3600 when nothing has been stored.
        return mPrefs.getInt(PREF_DISPATCH_BENCHMARK_INTERVAL, 3600);

    }

    void setLastRefreshTime(long refreshTime) {
        mPrefs.edit().putLong(PREF_DISPATCH_LAST_REFRESH_TIME, refreshTime).apply();
    }

    long getLastRefreshTime() {
        // 0 means no refresh has been recorded yet.
        return mPrefs.getLong(PREF_DISPATCH_LAST_REFRESH_TIME, 0);
    }

    void setDispatchList(CopyOnWriteArrayList<String> list) {
        // Saved as a JSON array string, the format getDispatchList parses.
        JSONArray jsArr = new JSONArray(list);
        mPrefs.edit().putString(PREF_DISPATCH_LIST, jsArr.toString()).apply();
    }

    List<String> getDispatchList() {
        List<String> list = null;
        try {
            list = new LinkedList<>();
            // A missing entry reads as "[]", which yields an empty list rather than null.
            JSONArray jsArr = new JSONArray(mPrefs.getString(PREF_DISPATCH_LIST, "[]"));
            for (int x = 0; x < jsArr.length(); x++) {
                try {
                    // A bad element is logged and skipped, so the list can be shorter than the
                    // stored array.
                    list.add(jsArr.getString(x));
                } catch (JSONException e) {
                    BdCloudComm.reporterLog("jsonException when reading server list from prefs: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            // Null only when the stored string is not a JSON array at all.
            return null;
        }
        return list;
    }
}
