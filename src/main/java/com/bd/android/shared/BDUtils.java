package com.bd.android.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bd.android.shared.crash.ICrashReporter;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides helper functionalities.
 */
public final class BDUtils {

    private static String TAG = BDUtils.class.getSimpleName();

    /**
     * Fixed at class load by isDebugBuild(), which always returns false, so every DEBUG-only
     * branch in this class is skipped.
     */
    public static final boolean DEBUG = isDebugBuild();
    /**
     * Starts equal to DEBUG (off) and can be changed at runtime through setVerboseLogging; unlike
     * DEBUG it is not final.
     */
    protected static boolean VERBOSE_LOGGING = DEBUG;
    /**
     * Logcat truncates long entries, so largeLog splits messages into chunks of at most this many
     * characters.
     */
    private final static int MAX_LENGTH_LOGCAT_MSG = 2000;

    /**
     * Known device identifiers that are shared by many devices; getDeviceIDmd5 and getIMEI discard
     * a match and fall back to another source.
     */
    private static final String PROBLEM_ANDROID_ID = "9774d56d682e549c";
    private static final String PROBLEM_EMPTY_STRING_MD5 = "d41d8cd98f00b204e9800998ecf8427e";
    private static final String PROBLEM_IMEI_SAMSUNG_CHANGE_ROM = "004999";
    private static final String PROBLEM_MAC_DEFAULT_ANDROID_6 = "02:00:00:00:00:00";
    private static final String PROBLEM_MAC_DEFAULT_EMULATORS = "00:00:00:00:00:00";

    public static class Permissions {
        private final static String BCAST_ACTION   = "com.lantavia.PERM_BROADCAST";
        private final static String PERM_NAME = "PERM_NAME";
        private final static String PERM_STATUS  = "PERM_STATUS";
        private final static String CALL_INFO  = "CALL_LOCATION";
        private final static String EXTRA_INFO  = "EXTRA_INFO";
        private final static String DBG_TAG = "BMS_PERMISSIONS";

        /**
         * Broadcasts an event with the status of a permission
         * @param context application context
         * @param permName permission name
         * @param permStatus permission status (granted/denied)
         * @param extraInfo optional extra string information that will be use in the log (can be NULL)
         */
        public static void broadcastEvent(Context context, String permName,
                                          boolean permStatus,String extraInfo) {
            if (context==null)
                return;

            // Returns before the stack walk, so release builds pay no cost and send no broadcast.
            if (!BDUtils.DEBUG) {
                return;
            }

            String caller = "<unknown>";

            // The stack starts inside java.lang and this class, so frames are skipped until the
            // first frame that belongs to the real caller.
            StackTraceElement[] lst = Thread.currentThread().getStackTrace();
            int i;
            for (i=0; i<lst.length; i++) {
                // If every frame were skipped, i would equal lst.length and the index below would
                // be out of bounds.
                if (!skipToCaller(lst[i]))
                    break;
            }

            // lst[i] should indicate the actual caller
            if (lst[i]!=null)
                caller = lst[i].toString();

            Intent broadcastIntent = new Intent(BCAST_ACTION);
            broadcastIntent.putExtra(PERM_NAME, permName);
            broadcastIntent.putExtra(PERM_STATUS, permStatus);
            broadcastIntent.putExtra(CALL_INFO, caller);

            if (extraInfo!=null)
                broadcastIntent.putExtra(EXTRA_INFO, extraInfo);

            // A local broadcast is delivered only to receivers inside this app process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

            logDebugError(DBG_TAG, "Permission status in " + caller + " : " + permName + " = " + permStatus);
        }

        /**
         * Returns true for frames that belong to the runtime, this class or a location wrapper, so
         * that the caller reported is the code that asked for the permission.
         */
        private static boolean skipToCaller(StackTraceElement inputStackTrace) {
            String class_name  = inputStackTrace.getClassName();
            String method_name = inputStackTrace.getMethodName();

            // Java types
            if (class_name.startsWith("java.lang"))
                return true;

            // The string carries the '$' of the nested class name because getClassName returns the
            // binary name.
            if (class_name.startsWith("com.bd.android.shared.BDUtils$Permissions"))
                return true;

            if (class_name.startsWith("dalvik.system"))
                return true;

            // Location lookup wrappers that need to get skipped
            if (class_name.contains("GeoLocationManager") && method_name .contains("getLocation"))
                return true;

            return false;
        }
    }
    /**
     * Get Android current SDK version 
     * @return Build.VERSION.SDK_INT
     */
	public static int getSDKversion(){
		return Build.VERSION.SDK_INT;
	}

    /**
     * Provides info if a device is a tablet
     * @param context application context
     * @return true for tablets, false for other devices
     */
    public static boolean isTablet(Context context) {

        return context.getResources().getBoolean(R.bool.IS_TABLET);
    }

    /**
     * Disable/Enable logging messages to the Android logging system
     * @param verboseLogging true to enable, false to disable
     */
    public static void setVerboseLogging(boolean verboseLogging) {
        VERBOSE_LOGGING = verboseLogging;
    }

    /**
     * Check if log messages are enabled
     * @return true if logging is enabled
     */
    public static boolean isVerboseLoggingEnabled() {
        return VERBOSE_LOGGING;
    }

    public static void logToFirebase(ICrashReporter _firebse, String message) {

        if(_firebse != null)
            _firebse.log(message);
    }

    public static void reportToFirebase(ICrashReporter _firebase, Throwable e) {

        if(_firebase != null)
            _firebase.report(e);
    }

    /** Check for available network
     * <p><strong>Note:</strong> This methos requires permission <strong>android.permission.ACCESS_NETWORK_STATE</strong><br></p>
     * @param context Application Context
     * @return true if network is on
     */
    public static boolean isInternetOn(Context context) {

        // get Connectivity Manager object to check connection
        ConnectivityManager cm =    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null)
            return false;

        NetworkInfo ni = cm.getActiveNetworkInfo();

        // Check for network connections
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * logs a debug error message
     * @param tag log cat TAG
     * @param message message
     */
    public static void logDebugError(String tag, String message) {
        if (VERBOSE_LOGGING) {
            if (tag == null)
                largeLog(Log.ERROR, "Lantavia", message);
            else
                largeLog(Log.ERROR, tag, message);
        }
    }

    /**
     * Splits recursively: a 4500-character message is printed as 2000, 2000 and 500 characters.
     * msg must not be null.
     */
    private static void largeLog(int priority, String tag, String msg) {
        if (msg.length() > MAX_LENGTH_LOGCAT_MSG) {
            Log.println(priority,tag,msg.substring(0, MAX_LENGTH_LOGCAT_MSG));
            largeLog(priority,tag,msg.substring(MAX_LENGTH_LOGCAT_MSG));
        } else {
            Log.println(priority,tag,msg);
        }
    }

    /**
     * logs a debug info message
     * @param tag log cat TAG
     * @param info message
     */
	public static void logDebugInfo(String tag, String info) {
		if (VERBOSE_LOGGING) {
            if (tag == null)
                largeLog(Log.INFO, "Lantavia", info);
            else
                largeLog(Log.INFO, tag, info);

		}
	}
	
	/** if enabled, logs a debug verbose message 
	 * @param tag String
	 * @param msg String
	 */
	public static void logDebugVerbose(String tag, String msg){
		if (VERBOSE_LOGGING){
		    largeLog(Log.VERBOSE, tag, msg);
		}
	}
	
	/** log to LogCat only if DEBUG flag is enabled 
	 * @param tag String
	 * @param msg String
	 */
	public static void logToLogcat(int priority, String tag, String msg){
		// DEBUG is always false, so in practice only VERBOSE_LOGGING controls this.
		boolean isAllowed = DEBUG || VERBOSE_LOGGING;

		if (!isAllowed)
			return;

		if (tag==null)
			tag = "Lantavia";

		largeLog(priority, tag, msg);
	}
	
	/**
	 * provides the used Android device type
	 * @param context application context
	 * @return "phone" or "tablet"
	 */
	public static String getDeviceType(Context context){
        return BDUtils.isTablet(context) ? "tablet" : "phone";
	}
	
	/** returns the App versionCode 
	 * @param context the application context
	 * @return -1 if the value is unknown
	 */
	public static int getRunningAppVersionCode(Context context) {

		if (context==null)
			return -1;

		try {
			PackageManager pkgManager = context.getPackageManager();
			if (pkgManager==null)
				return -1;

			PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
			if (info==null)
				return -1;

			// versionCode is deprecated on newer APIs but still returns the low 32 bits of the
			// version code.
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getRunningAppVersionName(Context context) {
		String versionName = "UNKNOWN";

		if (context==null)
			return versionName;

		try {
			// If versionName is not set, the result can be null instead of "UNKNOWN".
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			BDUtils.logDebugError("BDUtils", "getAppVersionName(..) " + e1.getMessage());
		}

		return versionName;
	}
	
	/**
	 * @param context the application context
	 * @return empty String or MD5 hashed device ID
	 */
	public static String optDeviceIdMd5(Context context) {
		String registrationID = getDeviceIDmd5(context);
		
		if (registrationID==null)
			registrationID = "";
		
		return registrationID.toLowerCase(Locale.ENGLISH);
	}
	/** Returns MD5 value for unique device ID  
	 * <p>priority is:</p>
	 * <ol>
	 * <li>IMEI
	 * <li>MAC
	 * <li>android_ID
	 * <li>random string
	 * </ol>
	 * @param context application context
	 * @return String MD5 value 
	 */
	public static String getDeviceIDmd5(Context context) {

        // Called before the null check, so a null context reaches SettingsManager.initialize
        // first.
        SettingsManager settings = SettingsManager.initialize(context);

        if(context == null)
            return null;

        String registrationID = settings.getDeviceID();
        // A stored ID is reused so that the ID stays the same across calls; a new one is derived
        // and stored only when none is saved or the saved one is invalid.
        if(registrationID != null && !TextUtils.isEmpty(registrationID)) {
            // the MD5 of an empty string is not a valid ID, so another value is generated
            if(!registrationID.equalsIgnoreCase(PROBLEM_EMPTY_STRING_MD5)) {
                return registrationID;
            }
        }

        // Each source is tried only when the one before gave null or "". A random UUID is the last
        // resort, and it stays stable only because it is saved.
        String uniqueID = getIMEI(context);
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = getDeviceMacAddress(context);
        }
        if(TextUtils.isEmpty(uniqueID)) {
            uniqueID = getAndroidID(context);
        }
        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = UUID.randomUUID().toString();
        } else if(uniqueID.equals(PROBLEM_ANDROID_ID)) {

            uniqueID = UUID.randomUUID().toString();
        }

        // The MD5 of the chosen value is what gets stored and returned; the raw identifier is
        // never saved.
        registrationID = BDHashing.make_hash("MD5", uniqueID, false);
        settings.setDeviceID(registrationID);

        return registrationID;
	}

	/**
	 * Returns locale of the device if is valid else a default one like "en_US"
	 *
	 * @see #getLocaleDevice(boolean)
	 * @param withUnderscore if true also underscore will be used as separator and not lower dash
	 * @return locale of the device or default one
     */
	public static String getNonNullLocaleDevice(boolean withUnderscore) {
		String locale = getLocaleDevice(withUnderscore);

		if (TextUtils.isEmpty(locale)) {
			return withUnderscore ? "en_US" : "en-US";
		}

		return locale;
	}

    /** Returns a locale representation of the device
     *
     * @param underscoreSeparator if true also underscore will be used as separator and not lower dash
     * @return NULL if both language_name and country_name are empty or a String like "en-US"
     */
    public static String getLocaleDevice(boolean underscoreSeparator) {

        String language_name = Locale.getDefault().getLanguage();
		String country_name = Locale.getDefault().getCountry();

		if ((language_name.length()==0) && (country_name.length()==0))
			return null;

        // A missing part is filled from the other, so "de" with no country becomes "de-DE".
        if (language_name.length()==0)
            language_name = country_name.toLowerCase(Locale.ENGLISH);

        if (country_name.length()==0)
            country_name = language_name.toUpperCase(Locale.ENGLISH);

		return (language_name + (underscoreSeparator == true ? "_" : "-") + country_name);
    }

	/**
	 * Expects app_fields to be a JSON string that holds connect_target.app_id. A malformed or
	 * missing object gives null; a null messageData throws.
	 */
	public static String getTargetAppId(Bundle messageData) {

		String appFields = messageData.getString("app_fields");
		if (appFields==null)
			return null;

		try {
			JSONObject jsonAppFields = new JSONObject(appFields);

			JSONObject jsonConnectTarget = jsonAppFields.getJSONObject("connect_target");

			return jsonConnectTarget.optString("app_id",null);


		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Get the MAC address of the device
     *
	 * @param ctx application context
	 * @return MAC address of the device
	 */
	public static String getDeviceMacAddress(Context ctx) {

		if(ctx==null)
			return null;

		WifiInfo info;
		String mac = null;

		WifiManager wifiManager =  (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			info  = wifiManager.getConnectionInfo();
			if(info != null) {

				mac = info.getMacAddress();
				if(DEBUG)Log.d(TAG, "mac V1: "+mac);
			}
		}

		// Newer Android versions return a fixed placeholder MAC, so the interface list is read
		// instead.
		if(mac == null ||BDUtils.isFakeMacAddress(mac)) {

			mac = getWifiMacAddress();
			if(DEBUG)Log.d(TAG, "mac V2: "+mac);
		}

        return mac;
	}

	private static String getWifiMacAddress(){

		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : interfaces) {

				// Only the wlan0 interface is used; if it is not present the method returns null.
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] macBytes = nif.getHardwareAddress();
				// No hardware address available for the interface
				if(macBytes == null) {

					return null;
				}

				StringBuilder buildMac = new StringBuilder();

				for (byte b : macBytes) {

					// Each byte is written as two hex digits followed by a colon; the trailing
					// colon is removed below, giving "AA:BB:...".
					buildMac.append(String.format("%02X:",b));
				}

				if (buildMac.length() > 0) {

					buildMac.deleteCharAt(buildMac.length() - 1);
				}
				return buildMac.toString();
			}
		} catch (Exception ex) {
			if(DEBUG)Log.d(TAG, "Method getDeviceMacAddressV2 threw exception: "+ex.toString());
		}

		return null;
	}

    /** Get the IMEI of the device from TelephoneManager
     * <p>in order for the above method to work you must request the app to use the permission <strong>android.permission.READ_PHONE_STATE</strong><br></p>
     * <p>returns IMEI as String, or null if not available</p>
     * @param context application context
     * @return IMEI String
     */
	public static String getIMEI(Context context){

        // On API levels above P (28) this method always returns null, without touching
        // TelephonyManager.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return null;
        }

        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr == null)
            return null;

        // The permission is checked before getDeviceId, because the call fails without
        // READ_PHONE_STATE.
        int referenceLevelInit = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (referenceLevelInit == PackageManager.PERMISSION_DENIED) {
        	Permissions.broadcastEvent(context, Manifest.permission.READ_PHONE_STATE, false, null);
        	return null;
        }
        else
        	Permissions.broadcastEvent(context, Manifest.permission.READ_PHONE_STATE, true, null);

        String deviceId = mTelephonyMgr.getDeviceId();

        // Discard samsung IMEI present on some devices after changing the ROM
        if (deviceId!=null && deviceId.startsWith(PROBLEM_IMEI_SAMSUNG_CHANGE_ROM)) {
            return null;
        }

		return deviceId;
	}
	
    /**
     * Get from settings the androidID of the device
     * @param context application context 
     * @return androidID  String or null
     */
	public static String getAndroidID(Context context) {

        if(context == null)
            return null;

		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return android_id;
	}

    private static boolean isFakeMacAddress(String mac) {

        if (mac.equals(PROBLEM_MAC_DEFAULT_ANDROID_6) || mac.equals(PROBLEM_MAC_DEFAULT_EMULATORS)) {

            return true;
        } else {
            return false;
        }
    }

    public static String getInstallSource(Context context) {

        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null)
            return null;

        try {
            return packageManager.getInstallerPackageName(context.getPackageName());

        } catch (Exception e) {
            return null;
        }

    }

	private static boolean	isDebugBuild(){

		return false;
	}

}
