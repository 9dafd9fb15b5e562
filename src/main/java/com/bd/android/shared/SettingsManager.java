/*
 * Holds the app's shared settings in one private SharedPreferences file behind a single lazily
 * built instance. initialize must run first: it keeps the context, moves values out of two older
 * preference files, drops an obsolete PIN key and records the first install time. Getters fall
 * back to fixed defaults when a key is absent, and setters write with apply, so reads in this
 * process see new values at once while the disk write finishes later. The static EULA and
 * logging-timestamp methods reach the file through mInstance, so they need initialize to have run.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.crash.ICrashReporter;

class SettingsManager {

    // for upgrade old important data
    private final static String OLD_BD_FILE_SETINGS = "LANTAVIA_SETTINGS";

    private final static String PREF_EULA_ACCEPTED = "EULA_ACCEPTED";

    private final static String GLOBAL_SHARED_SETTINGS = "GLOBAL_SHARED_SETTINGS";

    // LICENSE DATA HOLDERS
    private final static String PREF_SDK_LICENSE_KEY = "SDK_LICENSE_KEY";
    private final static String PREF_SDK_LICENSE_MODULES_ID = "SDK_LICENSE_MODULES_ID";
    private final static String PREF_SDK_LICENSE_FIRST_DAY = "SDK_LICENSE_FIRST_DAY";
    private final static String PREF_SDK_LICENSE_DAYS_LEFT = "SDK_LICENSE_DAYS_LEFT";
    private final static String PREF_SDK_LICENSE_LAST_VALID_CHECK = "SDK_LICENSE_LAST_CHECK";
    private final static String PREF_SDK_LICENSE_PARTNER_ID = "SDK_LICENSE_PARTNER_ID";

    private final static String PREF_THIRD_PARTY_LICENSE_STATUS = "THIRD_PARTY_LICENSE_STATUS";

    private final static String PREF_APP_VERSION = "app_version_code";

    private final static String PREF_CLIENT_ID = "CLIENT_ID";

    private final static String PREF_DEVICE_ID = "DEVICE_ID_3";
    /**
     * Key of an older device id; getDeviceID deletes it whenever it is still present.
     */
    private final static String PREF_DEVICE_ID_OLD_2 = "DEVICE_ID_2";
    private final static String PREF_DEVICE_NAME = "device_name_new";

    private final static String PREF_START_LOGGING_TIMESTAMP = "START_LOGGING_TIMESTAMP";

    // REFERRER
    private final static String PREF_REFERRER = "pref_referrer";

    // app pin
    private static final String PREF_PASSWORD_SYNC_OLD = "PREF_PASSWORD_SYNC";
    private static final String PREF_APP_PIN_SYNC = "PREF_PASSWORD_SYNC_1";
    private static final String PREF_APP_PIN_MD5 = "PREF_PASSWORD_MD5";
    private static final String PREF_APP_PIN_SIZE = "PREF_PASSWORD_LEN";

    private static final String PREF_SDK_LICENSE_LAST_HTTP_REQ = "SDK_LICENSE_LAST_HTTP_REQ";

    private static final String OLD_PREF_EULA_ACCEPTED = "EULA_ACCEPTED_2";

    // instance
    private static SettingsManager mInstance = null;

    private Context mContext = null;

    private SharedPreferences mPrefs = null;

    /**
     * Falls back to the current time when the package lookup fails, so it is never left at 0 after
     * construction.
     */
    private long mFirstTimeAppInstall = 0;

    private ICrashReporter sCrashReporter;
    {
	// Starts as a no-op reporter, so callers can report and log before any real reporter is set.
	sCrashReporter = new ICrashReporter() {

	    @Override
	    public void report(Throwable e) {

	    }

	    @Override
	    public void log(String log) {

	    }

	    @Override
	    public void logcat(int priority, String tag, String msg) {
	    }
	};

    }

    private SettingsManager(Context context) {
	mContext = context;
	// mPrefs must be assigned before saveOldSettings, because the migration writes into it.
	mPrefs = mContext.getSharedPreferences(GLOBAL_SHARED_SETTINGS, Context.MODE_PRIVATE);
	saveOldSettings();
	if (mPrefs.contains(PREF_PASSWORD_SYNC_OLD))
	    mPrefs.edit().remove(PREF_PASSWORD_SYNC_OLD).apply();
	try {
	    // firstInstallTime is in milliseconds, the same unit as System.currentTimeMillis in the
	    // fallback.
	    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	    mFirstTimeAppInstall = packageInfo.firstInstallTime;
	} catch (PackageManager.NameNotFoundException e) {
	    mFirstTimeAppInstall = System.currentTimeMillis();
	}
    }

    static synchronized SettingsManager initialize(Context context) {
	// Only the first call's context is kept; later calls return the existing instance and ignore
	// their argument.
	if (mInstance == null)
	    mInstance = new SettingsManager(context);
	return mInstance;
    }

    static synchronized SettingsManager getInstance() {
	// Returns null until initialize has run.
	return mInstance;
    }

    long getAppFirstTimeInstall() {
	return mFirstTimeAppInstall;
    }

    // moves values from older preference files into the shared settings
    private void saveOldSettings() {
	// LANTAVIA FILE
	SharedPreferences oldFile = mContext.getSharedPreferences(OLD_BD_FILE_SETINGS, Context.MODE_PRIVATE);
	// The old key is removed after copying, so the move happens once and a later start does not
	// overwrite a newer EULA value.
	if (oldFile != null && oldFile.contains(OLD_PREF_EULA_ACCEPTED)) {
	    final boolean eulaAccepted = oldFile.getBoolean(OLD_PREF_EULA_ACCEPTED, false);
	    oldFile.edit().remove(OLD_PREF_EULA_ACCEPTED).apply();
	    mPrefs.edit().putBoolean(PREF_EULA_ACCEPTED, eulaAccepted).apply();
	}
	// old file antitheft
	SharedPreferences oldFileAntitheft = mContext.getSharedPreferences("BDAntitheftSDK_PREFERENCES", Context.MODE_PRIVATE);
	if (oldFileAntitheft != null) {
	    // The PIN hash and length are moved separately, so a file holding only one of them still
	    // has that value carried over.
	    if (oldFileAntitheft.contains(PREF_APP_PIN_MD5)) {
		final String oldPinMd5 = oldFileAntitheft.getString(PREF_APP_PIN_MD5, null);
		oldFileAntitheft.edit().remove(PREF_APP_PIN_MD5).apply();
		mPrefs.edit().putString(PREF_APP_PIN_MD5, oldPinMd5).apply();
	    }
	    if (oldFileAntitheft.contains(PREF_APP_PIN_SIZE)) {
		final int oldPinLen = oldFileAntitheft.getInt(PREF_APP_PIN_SIZE, 0);
		oldFileAntitheft.edit().remove(PREF_APP_PIN_SIZE).apply();
		mPrefs.edit().putInt(PREF_APP_PIN_SIZE, oldPinLen).apply();
	    }

	}
    }

    // SDK LICENSE FUNCTIONS

    LicenseData getSDKLicenseData() {
	// Missing keys give empty strings, zeros for the three times, and -1 for partnerID.
	LicenseData licenseData = new LicenseData();
	licenseData.sKey = mPrefs.getString(PREF_SDK_LICENSE_KEY, "");
	licenseData.sModulesId = mPrefs.getString(PREF_SDK_LICENSE_MODULES_ID, "");
	licenseData.lLicenseFirstEntered = mPrefs.getLong(PREF_SDK_LICENSE_FIRST_DAY, 0);
	licenseData.timeLeftMilis = mPrefs.getLong(PREF_SDK_LICENSE_DAYS_LEFT, 0);
	licenseData.lastValidCheckLicense = mPrefs.getLong(PREF_SDK_LICENSE_LAST_VALID_CHECK, 0);
	licenseData.partnerID = mPrefs.getInt(PREF_SDK_LICENSE_PARTNER_ID, -1);
	return licenseData;
    }

    synchronized void setSDKLicenseData(LicenseData ld) {
	// The repeating license alarm is scheduled only once a positive last-check time is stored, for
	// example after a first successful check.
	if (ld.lastValidCheckLicense > 0) {
	    SharedUtils.setRepeatingAlarm(mContext, "com.bd.android.shared.action.SDK_LICENSE");
	}
	// All six values go through one editor, so they are applied together rather than one at a
	// time.
	mPrefs.edit().putString(PREF_SDK_LICENSE_KEY, ld.sKey)
		.putString(PREF_SDK_LICENSE_MODULES_ID, ld.sModulesId)
		.putLong(PREF_SDK_LICENSE_FIRST_DAY, ld.lLicenseFirstEntered)
		.putLong(PREF_SDK_LICENSE_DAYS_LEFT, ld.timeLeftMilis)
		.putLong(PREF_SDK_LICENSE_LAST_VALID_CHECK, ld.lastValidCheckLicense)
		.putInt(PREF_SDK_LICENSE_PARTNER_ID, ld.partnerID).apply();
    }

    void setLastLicenseHttpRequest() {
	// Stores wall-clock milliseconds; getLastLicenseHttpRequest returns 0 if no request was ever
	// recorded.
	mPrefs.edit().putLong(PREF_SDK_LICENSE_LAST_HTTP_REQ, System.currentTimeMillis()).apply();
    }

    long getLastLicenseHttpRequest() {
	return mPrefs.getLong(PREF_SDK_LICENSE_LAST_HTTP_REQ, 0);
    }

    // device id

    void setDeviceID(String sDeviceId) {
	// Writes through the singleton's preferences, not through this object's own field.
	mInstance.mPrefs.edit().putString(SettingsManager.PREF_DEVICE_ID, sDeviceId).apply();
    }

    String getDeviceID() {
	// drop the obsolete device id key
	if (mInstance.mPrefs.contains(SettingsManager.PREF_DEVICE_ID_OLD_2)) {
	    mInstance.mPrefs.edit().remove(SettingsManager.PREF_DEVICE_ID_OLD_2).apply();
	}

	// Returns null when no id has been stored under the current key.
	return mInstance.mPrefs.getString(SettingsManager.PREF_DEVICE_ID, null);
    }

    // third party license

    boolean getThirdPartyLicenseStatus() {
	return mPrefs.getBoolean(PREF_THIRD_PARTY_LICENSE_STATUS, false);
    }

    void setThirdPartyLicenseStatus(boolean eligibility) {
	mPrefs.edit().putBoolean(PREF_THIRD_PARTY_LICENSE_STATUS, eligibility).apply();
    }

    static synchronized boolean getEulaAccepted() {
	// Throws NullPointerException if called before initialize, since mInstance is still null.
	return mInstance.mPrefs.getBoolean(PREF_EULA_ACCEPTED, false);
    }

    static synchronized void setEulaAccepted(boolean accepted) {
	mInstance.mPrefs.edit().putBoolean(PREF_EULA_ACCEPTED, accepted).apply();
    }

    static synchronized void setStartLoggingTimestamp(long timestamp) {
	mInstance.mPrefs.edit().putLong(PREF_START_LOGGING_TIMESTAMP, timestamp).apply();
    }

    static synchronized long getStartLoggingTimestamp() {
	return mInstance.mPrefs.getLong(PREF_START_LOGGING_TIMESTAMP, 0);
    }

    synchronized void setReferrer(String referrer) {
	// Only the first stored referrer is kept; later calls do nothing once a value exists.
	if (getReferrer() == null)
	    mPrefs.edit().putString(PREF_REFERRER, referrer).apply();
    }

    synchronized String getReferrer() {
	return mPrefs.getString(PREF_REFERRER, null);
    }

    synchronized void setClientID(String clientID) {
	mPrefs.edit().putString(PREF_CLIENT_ID, clientID).apply();
    }

    String getClientID() {
	return mPrefs.getString(PREF_CLIENT_ID, null);
    }

    void setDeviceName(String deviceName) {
	// A null name removes the key; any other name is stored with surrounding whitespace trimmed.
	if (deviceName == null)
	    mPrefs.edit().remove(PREF_DEVICE_NAME).apply();
	else
	    mPrefs.edit().putString(PREF_DEVICE_NAME, deviceName.trim()).apply();
    }

    String getDeviceName() {
	String oldDeviceName = mPrefs.getString(PREF_DEVICE_NAME, null);
	// An empty or absent name falls back to Build.MODEL, which is then saved, so later calls read
	// it from the file.
	if (oldDeviceName == null || oldDeviceName.length() == 0)
	    oldDeviceName = Build.MODEL;
	setDeviceName(oldDeviceName);
	return oldDeviceName;
    }

    void setAPPVersionCode(int versionCode) {
	mPrefs.edit().putInt(PREF_APP_VERSION, versionCode).apply();
    }

    int getAppVersionCode() {
	// -1 marks that no version code has ever been stored.
	return mPrefs.getInt(PREF_APP_VERSION, -1);
    }

    void setAppPINSync(boolean isSync) {
	mPrefs.edit().putBoolean(PREF_APP_PIN_SYNC, isSync).apply();
    }

    boolean getAppPINSync() {
	return mPrefs.getBoolean(PREF_APP_PIN_SYNC, false);
    }

    void setAppPIN(String pinOriginal) {
	if (pinOriginal != null) {
	    // Only the MD5 hash and the length are stored, never the PIN itself; passing null clears
	    // both.
	    String pinMd5 = BDHashing.doMd5(pinOriginal);
	    mPrefs.edit().putString(PREF_APP_PIN_MD5, pinMd5).putInt(PREF_APP_PIN_SIZE, pinOriginal.length()).apply();
	} else {
	    mPrefs.edit().remove(PREF_APP_PIN_MD5).remove(PREF_APP_PIN_SIZE).apply();
	}
    }

    boolean isAppPINSaved() {
	// The empty-string default means an absent hash reads as no PIN saved.
	return (getAppPINHash().length() > 0);
    }

    String getAppPINHash() {
	return mPrefs.getString(PREF_APP_PIN_MD5, "");
    }

    boolean checkForAppPINMatch(String pinOriginal) {
	String originalPinHashed = BDHashing.doMd5(pinOriginal);
	// Compares the stored hash with the hash of the given PIN; with no stored hash the comparison
	// is against the empty string.
	final boolean isPinMatch = getAppPINHash().equals(originalPinHashed);
	if (isPinMatch) {
	    int pinLen = mPrefs.getInt(PREF_APP_PIN_SIZE, -1);
	    // On a match the stored length is corrected, e.g. a hash migrated without its length reads
	    // -1, and a matching 4-digit PIN writes 4.
	    if (pinLen != pinOriginal.length()) {
		mPrefs.edit().putInt(PREF_APP_PIN_SIZE, pinOriginal.length()).apply();
	    }
	}
	return isPinMatch;
    }

    int getAppPINLen() {
	// Returns 0 when no length is stored, unlike checkForAppPINMatch, which reads -1 for the same
	// case.
	return mPrefs.getInt(PREF_APP_PIN_SIZE, 0);
    }

    // EXCEPTION REPORT
    ICrashReporter getCrashReporter() {
	return sCrashReporter;
    }

    // EXCEPTION REPORT
    void setCrashReporter(ICrashReporter crashReporter) {
	// Replaces the no-op default; every later getCrashReporter call, including those from
	// NotInitializedException, returns this reporter.
	sCrashReporter = crashReporter;
    }
}
