// Stand-in for Google Play services (not the real thing; play-services-gcm is not served).
// Play services are reported missing here, so callers take their own AlarmManager path.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;

/** Without Play services nothing is ever scheduled here; these calls do nothing. */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager sInstance;

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager();
        }
        return sInstance;
    }

    public void schedule(Task task) {
    }

    public void cancelTask(String tag, Class<? extends Service> service) {
    }

    public void cancelAllTasks(Class<? extends Service> service) {
    }
}
