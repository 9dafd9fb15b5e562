package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Process-wide singleton over the SCAN_SDK_SETTINGS preferences; the account source is held only
 * in memory and is not persisted.
 */
class SettingsManager {
	private static final String PREF_SCAN_AT_BOOT_STATUS = "SCAN_AT_BOOT_STATUS";
	private static final String PREF_NUMBER_ON_PROGRESS_DISPLAY = "NUMBER_ON_PROGRESS_DISPLAY";
	private static final String PREF_ON_INSTALL_STATUS = "ON_INSTALL_STATUS";
	private static final String PREF_ON_MOUNT_STATUS = "ON_MOUNT_STATUS";
	private static final String PREF_STORAGE_SCAN_STATUS = "STORAGE_SCAN_STATUS";
	private static final String OLD_PREF_ON_MOUNT_STATUS = "SCAN_SD_MOUNT_STATUS";
	private static final String OLD_BD_FILE_SETINGS = "LANTAVIA_SETTINGS";
	private static final String PREF_LAST_BOOT_TIMESTAMP = "LAST_BOOT_TIMESTAMP";
	private static final String PREF_UPLOAD_STATUS = "UPLOAD_STATUS";

	private static final String PREF_LAST_QUERY_SCANNER_TO_USE = "LAST_QUERY_SCANNER_TO_USE";
	private static final String PREF_LAST_SCAN_DURATION = "LAST_SCAN_DURATION";

	private static final String PREF_MASTERKEY_VULNERABLE = "MASTERKEY_VULNERABLE";

	private static final String PREF_SCAN_SDK_SETTINGS = "SCAN_SDK_SETTINGS";

	private static com.lantavia.scanner.SettingsManager mInstance = null;

	private Context mContext = null;

	private SharedPreferences mPrefs = null;

	private JSONObject accountSource = null;
	
	/**
	 * Synchronized so concurrent first calls create a single instance; later calls ignore their
	 * context.
	 */
	static synchronized com.lantavia.scanner.SettingsManager getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new com.lantavia.scanner.SettingsManager(context);
		}

		return mInstance;
	}

	private SettingsManager(Context context) {
		// The application context is kept so the singleton does not hold on to an activity.
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(
				PREF_SCAN_SDK_SETTINGS, Context.MODE_PRIVATE);

		// Migration runs once per process when the singleton is built, before any getter reads the
		// new file.
		SaveOldSettings();
	}

	private void SaveOldSettings()
	{
		SharedPreferences settingsFile = mContext.getSharedPreferences(OLD_BD_FILE_SETINGS, Context.MODE_PRIVATE);

		if(settingsFile == null) {
			return;
		}
		
		// An old mount setting is migrated: any value other than "OFF" enables mount scanning, and
		// install scanning is always turned on.
		if(settingsFile.contains(OLD_PREF_ON_MOUNT_STATUS))
		{
			String value = settingsFile.getString(OLD_PREF_ON_MOUNT_STATUS,"");
			if(value.equals("OFF"))
				SetOnMountScanStatus(false);
			else SetOnMountScanStatus(true);
			SetOnInstallScanStatus(true);
			// The old key is removed after migrating so later launches do not overwrite settings
			// the user changed since.
			settingsFile.edit().remove(OLD_PREF_ON_MOUNT_STATUS).apply();

		}
	}

	/**
	 * @return true When on install scan feature is enabled false otherwise.
	 */
	boolean GetOnInstallScanStatus() {
		return mPrefs.getBoolean(PREF_ON_INSTALL_STATUS, false);
	}
	/**
	 * @param status
	 *            true for enabling on install scan feature false otherwise.
	 */
	void SetOnInstallScanStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_ON_INSTALL_STATUS, status).apply();
	}

	/**
	 * @return true When on mount scan feature is enabled false otherwise.
	 */
	boolean GetOnMountScanStatus() {
		return mPrefs.getBoolean(PREF_ON_MOUNT_STATUS, false);
	}
	/**
	 * @param status
	 *            true for enabling on mount scan feature false otherwise.
	 */
	void SetOnMountScanStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_ON_MOUNT_STATUS, status).apply();
	}
	/**
	 * @return true When scan storage feature is enabled false otherwise.
	 */
	boolean getScanStorageStatus() {
		// Storage scanning defaults to on, unlike the other scan features, which default to off.
		return mPrefs.getBoolean(PREF_STORAGE_SCAN_STATUS, true);
	}
	/**
	 * @param status
	 *            true for enabling scan storage feature false otherwise.
	 */
	void setScanStorageStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_STORAGE_SCAN_STATUS, status).apply();
	}
	/**
	 * @brief @return true When scan on boot feature is enabled false otherwise.
	 */
	boolean GetScanAtBootStatus() {
		return mPrefs.getBoolean(PREF_SCAN_AT_BOOT_STATUS, false);
	}
	/**
	 * @param status
	 *            true for enabling scan on boot feature false otherwise.
	 */
	void SetScanAtBootStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_SCAN_AT_BOOT_STATUS, status).apply();
	}
	/**
	 * @return int representing maximum number of scanned items displayed on
	 *         progress bar.
	 */
	int GetNumberOnProgressDisplay() {
		// Nothing here writes this value, so it reads the stored value or 5.
		return mPrefs.getInt(PREF_NUMBER_ON_PROGRESS_DISPLAY, 5);
	}
	/**
	 * @param timestamp
	 *            stored timestamp when last boot scan is done.
	 */
	void setLastBootTimestamp(long timestamp) {
		mPrefs.edit().putLong(PREF_LAST_BOOT_TIMESTAMP, timestamp).apply();
	}

	/**
	 * @return timestamp stored when last boot scan is done.
	 */
	long GetLastBootTimestamp() {
		return mPrefs.getLong(PREF_LAST_BOOT_TIMESTAMP, 0);
	}
	/**
	 * @param status
	 *            - enable/disable apk upload feature
	 */
	void setUploadStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_UPLOAD_STATUS, status).apply();
	}

	boolean getUploadStatus() {
		return mPrefs.getBoolean(PREF_UPLOAD_STATUS, false);
	}

	JSONObject getAccountSource() {
		return accountSource;
	}
	void setAccountSource(JSONObject source) {
		this.accountSource = source;
	}

	/**
	 *
	 * @param timestamp
	 *            - last time query scanner in use was performed
	 */
	void setLastQueryScannerToUseTimestamp(long timestamp) {
		mPrefs.edit().putLong(PREF_LAST_QUERY_SCANNER_TO_USE,timestamp).apply();
	}

	/**
	 *
	 * @return Last time query scanner in use was performed
	 */
	long getLastQueryScannerToUseTimestamp() {
		return mPrefs.getLong(PREF_LAST_QUERY_SCANNER_TO_USE,0);
	}

	/**
	 *
	 * @param duration
	 *            - last time a scan took in order to complete a full scan (all, or all installed packages)
	 */
	void setLastScanDuration(long duration) {
		mPrefs.edit().putLong(PREF_LAST_SCAN_DURATION, duration).apply();
	}
	
	/**
	 *
	 * @return Last time a scan took in order to complete a full scan (all, or all installed packages)
	 * Default value is -1 ms, meaning no progress tracking
	 */
	long getLastScanDuration() {
		// The -1 default keeps ScannerV2 from starting a progress timer until a full scan duration
		// has been stored.
		return mPrefs.getLong(PREF_LAST_SCAN_DURATION, -1);
	}
}
