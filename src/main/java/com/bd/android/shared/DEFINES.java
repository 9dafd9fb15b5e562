/*
 * Holds constants shared across the SDK: preference file names, a one-day duration in
 * milliseconds, broadcast actions, notification and job ids, version-status codes, log tags and
 * file names, module ids and report keys. The license code takes the day length, product id,
 * module ids and license-update action from here.
 */
package com.bd.android.shared;

public final class DEFINES {

    /**
     * Both preference constants hold the same value, so code using either one reads and writes a
     * single shared preferences file.
     */
    public static final String AL_PREFERENCES_FILE = "BDAntitheftSDK_PREFERENCES";
    public static final String AT_PREFERENCES_FILE = "BDAntitheftSDK_PREFERENCES";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms; the license parser multiplies it by a module's interval
     * in days to get the expiry offset.
     */
    public static final long TIMESTAMP_1_DAY = 60 * 60 * 24 * 1000;

    /**
     * Package-private action that the license code passes to SharedUtils.setRepeatingAlarm when it
     * schedules repeated license checks.
     */
    static final String ACTION_UPDATE_LICENSE_SDK = "com.bd.android.shared.action.SDK_LICENSE";

    public static final int FGND_SERVICES_NOTIF_ID = 9999;

    public static final String ACTION_PIN_UPDATE = "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE";

    /**
     * Sent as product_id in every license request body.
     */
    public static final int WEBGEN_MOBILE_SDKS = 2473;

    public static final class JOB_INTENT_SERVICE_IDS {
        public static final int JOB_ID_LOCATION_SERVICE = 110;
        public static final int JOB_ID_BD_INTENT_SERVICE = 111;
        public final static int JOB_ID_MEDIATOR_ON_MOUNT = 112;
        public final static int JOB_ID_MEDIATOR_ON_INSTALL = 113;
        public final static int JOB_ID_SCAN_URL_COUNTER = 114;
        public final static int JOB_ID_SCAN_URL_SEND = 115;
    }

    public static final class APP_VERSION_STATUS {
        public static final int NORMAL_START = 0;
        public static final int FRESH_INSTALL = 1;
        public static final int UPDATED = 2;
        public static final int DOWNGRADE = -1;
        public static final int ERROR = -2;
    }

    public static final class LOG {
        public static final String APP_NAME = "BDMAIN";

        public static final String LANTAVIA_TAG = "Lantavia";

        public static final String BD_LOG_ERROR = "bdlog.txt";
        public static final String BD_LOG_HTTP = "bdhttp.txt";
    }

    /**
     * The license request lists all four ids under used_modules, and the response parser keeps
     * only modules whose id is one of these four.
     */
    public static final class MODULE_ID {
        /** SDK Modules ids */
        public static final int SCAN_SDK = 101;
        public static final int ANTI_THEFT_SDK = 102;
        public static final int WEBSECURITY_SDK = 103;
        public static final int APP_LOCK_SDK = 144;
    }

    public static final class REPORTS {

        public static final int AV_ON_INSTALL_RESULT = 1;
        public static final int URL_STATUS = 3;
        public static final int UNSECURE_WIFI_CONNECTED = 4;
        public static final int APP_UNINSTALLED = 5;
        public static final int APP_LOCKED = 6;
        public static final int LAST_WEEK_REPORT = 7;

        public static final String THREAT = "THREAT";
        public static final String PACKAGE = "PACKAGE";
        public static final String URL = "URL";
        public static final String RESULT = "RESULT";
    }

}
