package com.bd.android.shared;

import android.content.Context;
import android.util.Log;

/**
 * Error logging of the shared SDK code.
 */
public class BDLogging {
    private static final String TAG = "BDLogging";
    private static BDLogging sInstance;

    private BDLogging() {
    }

    public static synchronized BDLogging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BDLogging();
        }
        return sInstance;
    }

    /** Logs the message with the stack trace of the caller. */
    public static void Log_ERROR(String message) {
        Log.e(TAG, message, new Throwable());
    }

    public static void Log_ERROR_NO_STACKTRACE(String message) {
        Log.e(TAG, message);
    }
}
