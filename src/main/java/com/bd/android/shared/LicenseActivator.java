/*
 * Keeps one process-wide instance that checks an SDK license key against a license server and
 * decides whether SDK modules may start. initLicense splits a 43-character key into a 7-character
 * key part and a client id, builds the instance and calls validateKey, which either starts a
 * ValidateKeyThread or, when a recent check suffices, announces 200 at once. The background task
 * posts a JSON request, parses the reply into a LicenseData stored through SettingsManager, and
 * onPostExecute clears the in-progress flag and notifies registered listeners. CanStartSDK,
 * CanStartModule and moduleOK read that stored data together with a 20-hour request throttle, a
 * 7-day grace period and a static free-module bit mask.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.crash.ICrashReporter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LicenseActivator {

	private static final String TAG = LicenseActivator.class.getSimpleName();

	private static LicenseActivator mInstance = null;

	/**
	 * Static and set by initLicense before the constructor runs, because the constructor hands it
	 * to BdCloudComm and the settings.
	 */
	private static String mClientID = null;
	private static boolean mUseThirdPartyLicense = false;
	/**
	 * Bit mask tested by CanStartModule; each set bit marks a module that may start without a
	 * third-party license.
	 */
	private static int FREE_MODULES = 0;

	private Context mContext;
	private SettingsManager mSettings;
	private ICrashReporter mCrashReporter;

	/**
	 * Guarded by mSyncObj: set when validateKey launches a task and cleared in onPostExecute;
	 * while it is true, validateKey does nothing and announces nothing.
	 */
	private boolean mLicenseInProgress = false;
	private final Object mSyncObj = new Object();

	private static final int LV2_KEY_LENGTH = 7;
	/**
	 * 7 characters of key part plus 36 characters of client id.
	 */
	private static final int REQUIRED_LICENSE_LENGTH = 43;

	/**
	 * Pinned by validateKey to the first non-null key it receives, uppercased; later keys passed
	 * in are ignored.
	 */
	private String mKeySDK = null;

	private Vector<IOnSDKLicenseStatusChanged> mResponseCallback = null;

	private String mVersionName = null;

	/**
	 * Reused by parseLicenseResponse and cleared for each serial entry, so after parsing it holds
	 * the modules of the last entry that reached the module loop.
	 */
	private ArrayList<Integer> mModulesID = new ArrayList<Integer>();

	/**
	 * Reads the static mClientID, so initLicense must assign it first; mVersionName stays null
	 * when the package lookup fails.
	 */
	protected LicenseActivator(Context context, ICrashReporter firebaseService) {
		mContext = context;
		mCrashReporter = firebaseService;
		mResponseCallback = new Vector<LicenseActivator.IOnSDKLicenseStatusChanged>();
		mSettings = SettingsManager.initialize(context);

		BDLogging.getInstance(mContext);

		// In debug builds with no start-logging timestamp, the device address, locale and Build
		// fields are written to the debug log file.
		if (BDUtils.DEBUG && SettingsManager.getStartLoggingTimestamp() == 0) {
			String startDeviceDetails = "ADRESA IP: " + SharedUtils.getLocalIpAddress() + "\n" + "Locale: "
					+ BDUtils.getLocaleDevice(true);
			SharedUtils.logToFileInDebug(startDeviceDetails);

			String startBuildDetails = "VERSION.RELEASE {" + Build.VERSION.RELEASE + "}\n"
					+ "VERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}\n" + "VERSION.SDK_INT {"
					+ Build.VERSION.SDK_INT + "}\n" + "BOARD {" + Build.BOARD + "}\n" + "BRAND {"
					+ Build.BRAND + "}\n" + "DEVICE {" + Build.DEVICE + "}\n" + "FINGERPRINT {"
					+ Build.FINGERPRINT + "}\n" + "HOST {" + Build.HOST + "}\n" + "ID {" + Build.ID + "}\n"
					+ "MANUFACTURER {" + Build.MANUFACTURER + "}\n" + "MODEL {" + Build.MODEL + "}\n"
					+ "PRODUCT {" + Build.PRODUCT + "}";
			SharedUtils.logToFileInDebug(startBuildDetails);
		}

		BdCloudComm.initialize(mContext, mClientID);
		mSettings.setClientID(mClientID);

		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(mContext.getPackageName(), 0);
			mVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			BDLogging.Log_ERROR("Cannot get application versionName for LicenseActivator");
		}

	}

	/**
	 * Duplicate registrations are ignored; the Vector's own locking covers concurrent add and
	 * remove.
	 */
	public void registerOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged iOnSdkLicenseStatusChanged) {
		if (!mResponseCallback.contains(iOnSdkLicenseStatusChanged)) {
			mResponseCallback.add(iOnSdkLicenseStatusChanged);
		}
	}

	public void unregisterOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged iOnSdkLicenseStatusChanged) {
		mResponseCallback.remove(iOnSdkLicenseStatusChanged);
	}

	/**
	 * Short form with third-party mode off, no free modules and no crash reporter.
	 */
	public synchronized static LicenseActivator initLicense(Context context, String key) {
		return initLicense(context, key, false, 0, null);
	}

	/**
	 * Only a key of exactly 43 characters is split: the first 7 characters, uppercased, become the
	 * key part and the remaining 36, uppercased, become the client id. Any other length leaves the
	 * key part empty and keeps the previous static client id. Each call replaces mInstance, so
	 * listeners registered on an older instance are not carried over.
	 */
	public synchronized static LicenseActivator initLicense(Context context, String key,
			boolean useThirdPartyLicense, int freeModules, ICrashReporter firebaseService) {
		mUseThirdPartyLicense = useThirdPartyLicense;
		if (mUseThirdPartyLicense) {
			// The free-module mask changes only in third-party mode; otherwise it keeps its
			// earlier value.
			FREE_MODULES = freeModules;
		}

		String licenseKeyPart = "";
		if (key != null && key.length() == REQUIRED_LICENSE_LENGTH) {
			licenseKeyPart = key.substring(0, LV2_KEY_LENGTH).toUpperCase(Locale.ENGLISH);
			mClientID = key.substring(LV2_KEY_LENGTH).toUpperCase(Locale.ENGLISH);
		}

		mInstance = new LicenseActivator(context, firebaseService);

		mInstance.validateKey(licenseKeyPart);

		return mInstance;
	}

	/**
	 * Only sets up cloud communication for another process, using everything after the first 7
	 * characters as the client id; no instance is created and the length is not required to be 43.
	 */
	public static void initLicenseOnProcess(Context context, String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		if (key.length() > LV2_KEY_LENGTH) {
			BdCloudComm.initialize(context, key.substring(LV2_KEY_LENGTH).toUpperCase(Locale.ENGLISH));
		}

	}


	boolean hasFreeModules() {
		return FREE_MODULES != 0;
	}

	boolean useThirdParty() {
		return mUseThirdPartyLicense;
	}

	/**
	 * Null until initLicense has run.
	 */
	public synchronized static LicenseActivator getInstance() {

		return mInstance;
	}

	/**
	 * Because mKeySDK is already set, validateKey reuses it and sends a CHECK event.
	 */
	void refreshLicense() {
		if (mInstance != null && mInstance.mKeySDK != null) {
			validateKey(mInstance.mKeySDK);
		}
	}

	private static final int LONG_NIMBUS_ID_LENGTH = 36;

	/**
	 * Checks run in this order: no settings gives true; a request in the last 20 hours gives
	 * false; a stored key hash that differs from the MD5 of the current key gives true; a stored
	 * key whose last valid check lies within 24 hours gives false; anything else gives true. For
	 * example, a last request 21 hours ago, a matching hash and a last valid check 10 hours ago
	 * give false.
	 */
	private boolean needRefreshLicense() {

		if (mSettings == null) {
			return true;
		}

		String md5Key = BDHashing.make_hash("MD5", mKeySDK, true);

		LicenseData licenseData = mSettings.getSDKLicenseData();

		if (isAtLeastOneRequestLast20Hours()) {
			BDUtils.logDebugError(TAG, "needRefreshLicense - one req in the last 20h -> return false");
			return false;
		}

		/* not requesting license if same md5 */
		if (md5Key != null && !licenseData.sKey.equals(md5Key)) {
			return true;
		} else if (licenseData.hasKey()
				&& licenseData.lastValidCheckLicense > 0
				&& Math.abs(System.currentTimeMillis() - licenseData.lastValidCheckLicense) <= TimeUnit.HOURS
						.toMillis(24)) {
			BDUtils.logDebugError(TAG,
					"needRefreshLicense - haskey()=true - one VALID req in the last 24h -> return false");
			return false;
		}

		BDUtils.logDebugError(TAG, "needRefreshLicense -> return true");
		return true;
	}

	/**
	 * A stored value of 0 means no request yet. Math.abs also counts a timestamp up to 20 hours in
	 * the future; a request 19 hours ago gives true, one 21 hours ago gives false.
	 */
	private boolean isAtLeastOneRequestLast20Hours() {
		long now = System.currentTimeMillis();
		return mSettings.getLastLicenseHttpRequest() > 0
				&& Math.abs(now - mSettings.getLastLicenseHttpRequest()) <= TimeUnit.HOURS.toMillis(20);
	}

	/**
	 * The 7-day window is measured from the app's first-install time.
	 */
	private boolean isInGracePeriod() {
		return Math.abs(System.currentTimeMillis() - mSettings.getAppFirstTimeInstall()) <= TimeUnit.DAYS
				.toMillis(7);
	}

	/**
	 * Returns -200 when the key or client id is missing. With a stored license, it returns 200 if
	 * the module id appears in the stored module list and 201 if it does not. Without one, inside
	 * the grace period it returns 200, and starts validation when no request has been made in 20
	 * hours. Outside the grace period it returns 200 after a recent request; otherwise it starts
	 * validation and returns -203.
	 */
	public synchronized int CanStartSDK(int moduleId) {

		LicenseData licenseData = mSettings.getSDKLicenseData();

		String keySDK = ((mInstance != null) && (mInstance.mKeySDK != null)) ? mInstance.mKeySDK : null;

		if (TextUtils.isEmpty(keySDK) || TextUtils.isEmpty(mClientID)) {
			return -200;
		} else if (licenseData.hasKey()) {
			// A substring search in the list's text form, e.g. "[102, 101]" contains "101".
			if (licenseData.sModulesId.contains(Integer.toString(moduleId))) {
				BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=true - return LICENSE_VALID_KEY");
				return 200;
			} else {
				BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=true - return LICENSE_INVALID_KEY");
				return 201;
			}
		} else if (isInGracePeriod()) {
			if (isAtLeastOneRequestLast20Hours()) {
				BDUtils.logDebugError(
						TAG,
						"canStartSDK with hasKey()=false, gracePeriod=true, oneReqLast20Hours=true - return LICENSE_VALID_KEY");
				return 200;
			} else {
				BDUtils.logDebugError(
						TAG,
						"canStartSDK with hasKey()=false, gracePeriod=true, oneReqLast20Hours=false - return LICENSE_VALID_KEY + start validate key");
				validateKey(keySDK);
				return 200;
			}
		} else {
			if (isAtLeastOneRequestLast20Hours()) {
				BDUtils.logDebugError(
						TAG,
						"canStartSDK with hasKey()=false, gracePeriod=false, oneReqLast20Hours=true - return LICENSE_VALID_KEY");
				return 200;
			} else {
				BDUtils.logDebugError(
						TAG,
						"canStartSDK with hasKey()=false, gracePeriod=false - return E_INIT_NOT_COMPLETED + start validate key");
				validateKey(keySDK);
				return -203;
			}
		}
	}

	/**
	 * True when third-party mode is off, the third-party status is true, or any bit of modules
	 * overlaps the free mask; e.g. a mask of 0b0101 and modules of 0b0100 give true.
	 */
	public boolean CanStartModule(int modules) {
		return !mUseThirdPartyLicense || getThirdPartyLicenseStatus() || ((modules & FREE_MODULES) != 0);
	}

	/**
	 * Runs under mSyncObj, so a flag check and a launch cannot interleave with onPostExecute
	 * clearing the flag. When no refresh is needed, the repeating license alarm is set and 200 is
	 * announced synchronously on the caller's thread.
	 */
	private void validateKey(String key) {
		synchronized (mSyncObj) {
			if (!mLicenseInProgress) {
				String serialKey = null;
				boolean newSerial = false;

				if ((mKeySDK == null) && (key != null)) {
					newSerial = true;
					serialKey = key.toUpperCase(Locale.ENGLISH);
					mKeySDK = serialKey;
				} else {
					serialKey = mKeySDK;
				}

				if (needRefreshLicense()) {
					if (newSerial) {
						// NEW_SERIAL is sent only for the call that first pins the key; later
						// calls send CHECK.
						new ValidateKeyThread(serialKey).execute(EVENT_TYPE.NEW_SERIAL);
					} else {
						new ValidateKeyThread(serialKey).execute(EVENT_TYPE.CHECK);
					}

					mLicenseInProgress = true;
				} else {
					SharedUtils.setRepeatingAlarm(mContext, DEFINES.ACTION_UPDATE_LICENSE_SDK);
					announceOnLicenseStatusChanged(200);
				}
			}
		}
	}

	/**
	 * Listeners are called in registration order on the calling thread, and null entries are
	 * skipped.
	 */
	private void announceOnLicenseStatusChanged(int error) {

		if (mResponseCallback == null) {
			return;
		}

		for (int i = 0; i < mResponseCallback.size(); i++) {
			IOnSDKLicenseStatusChanged iOnSdkLicenseStatusChanged = mResponseCallback.get(i);
			if (iOnSdkLicenseStatusChanged != null) {
				iOnSdkLicenseStatusChanged.onSDKLicenseStatusChanged(error);
			}
		}
	}

	private enum EVENT_TYPE {
		CHECK,
		NEW_SERIAL
	}

	/**
	 * The background result is -200 when the key or client id is missing, -102 when there is no
	 * network or no response, -201 when the request body cannot be built, the HTTP code when it is
	 * not 200, and otherwise the result of parseLicenseResponse.
	 */
	private class ValidateKeyThread extends AsyncTask<EVENT_TYPE, Void, Integer> {

		private String mSDKKey = null;

		ValidateKeyThread(String key) {
			mSDKKey = key;
		}

		@Override
		protected Integer doInBackground(EVENT_TYPE... params) {
			// Stamped before any check, so failed attempts also count toward the 20-hour throttle.
			mSettings.setLastLicenseHttpRequest();

			if (mSDKKey == null || mClientID == null) {
				return -200; /* Error Status - no serial*/
			}

			boolean netstatus = BDUtils.isInternetOn(mContext);
			if (!netstatus) {
				return -102; /* no network */
			}

			JSONObject jsonObject = createJsonObject(params[0], mSDKKey);

			if (jsonObject == null) {
				return -201;
			}

			BDUtils.logDebugError(TAG, "ValidateKeyThread - Requesting license SDK...");
			int httpResponse;

			BdCloudComm cloudComm = new BdCloudComm();
			cloudComm.setServerName(SharedUtils.getLicenseURL());
			BdCloudCommResponse response = cloudComm.request((String) null, jsonObject);

			if (response == null) {
				return -102;
			}

			httpResponse = response.getHttpResponseCode();

			if (httpResponse != HttpURLConnection.HTTP_OK) {
				BDUtils.logDebugError(TAG,
						"ValidateKeyThread - Set last license http request SDK for HTTP ERROR: "
								+ httpResponse);
				return httpResponse;
			} else {
				String strResponse = response.getPlainTextResponse();

				int status = parseLicenseResponse(strResponse, mSDKKey);
				BDUtils.logDebugError(TAG,
						"ValidateKeyThread - Set last license http request SDK for HTTP OK");
				return status;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			synchronized (mSyncObj) {
				if (mLicenseInProgress) {
					mLicenseInProgress = false;
				}
			}

			switch (status) {
			case 200:
			case 201:
			case 202:
				BDUtils.logDebugError(TAG, "ValidateKeyThread - announce status changed " + status);
				announceOnLicenseStatusChanged(status);
				break;
			default:
				if (isInGracePeriod()) {
					BDUtils.logDebugError(TAG,
							"ValidateKeyThread - In grace period (30days) - announce status changed: "
									+ status);
					SharedUtils.setRepeatingAlarm(mContext, DEFINES.ACTION_UPDATE_LICENSE_SDK);
				} else {
					BDUtils.logDebugError(TAG,
							"ValidateKeyThread - Out of grace period (30days) - announce status changed: "
									+ status);
				}
				announceOnLicenseStatusChanged(status);
				break;
			}

		}

	}

	/**
	 * Returns null on JSONException, which the task turns into -201. The serial is sent only as
	 * the MD5 hash of its uppercase form, inside a one-element array.
	 */
	private JSONObject createJsonObject(EVENT_TYPE type, String serial) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();

			jsonObject.put("event", type);
			jsonObject.put("hwid", BDUtils.getDeviceIDmd5(mContext).toLowerCase(Locale.ENGLISH));
			jsonObject.put("oslang", BDUtils.getLocaleDevice(true));
			jsonObject.put("product_id", DEFINES.WEBGEN_MOBILE_SDKS);
			jsonObject.put("name", SharedUtils.getDeviceName());
			jsonObject.put("os", "Android OS " + Build.VERSION.RELEASE);
			jsonObject.put("prodver", mVersionName);

			JSONArray jsonModulesId = new JSONArray();
			jsonModulesId.put(DEFINES.MODULE_ID.ANTI_THEFT_SDK);
			jsonModulesId.put(DEFINES.MODULE_ID.SCAN_SDK);
			jsonModulesId.put(DEFINES.MODULE_ID.WEBSECURITY_SDK);
			jsonModulesId.put(DEFINES.MODULE_ID.APP_LOCK_SDK);

			jsonObject.putOpt("used_modules", jsonModulesId);

			jsonObject.put("fetch_new", 0);

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(BDHashing.make_hash("MD5", serial.toUpperCase(Locale.ENGLISH), true));
			jsonObject.put("serials", jsonArray);

		} catch (JSONException e) {
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * The top level must be a JSON object with status "OK", server_time and serials, or the result
	 * is -202; a non-object top level causes ClassCastException, which is sent to the crash
	 * reporter along with the raw response.
	 */
	private int parseLicenseResponse(String response, final String key) {

		long serverTime;
		JSONArray jsonArray;

		try {
			JSONObject tmpObj = (JSONObject) new JSONTokener(response).nextValue();

			if (!tmpObj.has("status")) {
				return -202;
			}

			if (!tmpObj.getString("status").equals("OK")) {
				return -202;
			}

			if (!tmpObj.has("server_time")) {
				return -202;
			}

			if (!tmpObj.has("serials")) {
				return -202;
			}

			// Server time arrives in seconds and is scaled to milliseconds to match first_time
			// below.
			serverTime = tmpObj.getLong("server_time") * 1000;
			jsonArray = tmpObj.getJSONArray("serials");
		} catch (ClassCastException e) {
			BDUtils.logToFirebase(mCrashReporter, "Response: " + response);
			BDUtils.reportToFirebase(mCrashReporter, e);
			return -202;
		} catch (JSONException e) {
			return -202;
		}

		LicenseData newLicenseData = new LicenseData();

		String productMD5;

		int partnedId = -1;

		// Serial entries without status are skipped, but one missing modules, first_time, md5 or
		// partner aborts the whole parse with -202.
		for (int index = 0; index < jsonArray.length(); index++) {
			JSONObject serial;
			try {
				serial = jsonArray.getJSONObject(index);

				if (!serial.has("status")) {
					continue;
				}

				if (!serial.has("modules")) {
					return -202;
				}

				if (!serial.has("first_time")) {
					return -202;
				}

				if (!serial.has("md5")) {
					return -202;
				}

				if (!serial.has("partner")) {
					return -202;
				}

				productMD5 = serial.getString("md5");

				partnedId = serial.getInt("partner");

				// A non-valid serial whose md5 matches the MD5 of the key is stored with only its
				// hash and returns 201 immediately, ending the parse.
				if (!serial.getString("status").equals("valid")) {
					if (key != null && BDHashing.make_hash("MD5", key, true).equals(productMD5)) {
						newLicenseData.sKey = productMD5;
						mSettings.setSDKLicenseData(newLicenseData);
						return 201;
					}
				}

			} catch (JSONException e) {
				continue;
			}

			mModulesID.clear();
			JSONArray jsonModulesArray;
			int timeLimitationDays = 0;

			try {
				jsonModulesArray = serial.getJSONArray("modules");
			} catch (JSONException e) {
				continue;
			}

			// Only valid modules with one of the four known ids are kept, and timeLimitationDays
			// takes the interval of the last one kept.
			for (int i = 0; i < jsonModulesArray.length(); i++) {
				try {
					JSONObject serialModule = jsonModulesArray.getJSONObject(i);

					if (!serialModule.has("status")) {
						return -202;
					}

					if (!serialModule.has("id")) {
						return -202;
					}

					if (serialModule.getString("status").equals("valid")) {

						if (!serialModule.has("interval")) {
							return -202;
						}

						if (!serialModule.has("first_time")) {
							return -202;
						}

						int modId = serialModule.getInt("id");
						if ((modId == DEFINES.MODULE_ID.ANTI_THEFT_SDK)
								|| (modId == DEFINES.MODULE_ID.SCAN_SDK)
								|| (modId == DEFINES.MODULE_ID.WEBSECURITY_SDK)
								|| (modId == DEFINES.MODULE_ID.APP_LOCK_SDK)) {
							timeLimitationDays = serialModule.getInt("interval");
							mModulesID.add(modId);
						}
					}
				} catch (JSONException e) {
					/* malformed module entry, go on with the next one */
				}
			}

			// If no module was kept and the serial matches the key, a key-only record is stored
			// and 201 returned; if it does not match, nothing is recorded for this entry.
			if (mModulesID.isEmpty()) {
				if (key != null && BDHashing.make_hash("MD5", key, true).equals(productMD5)) {
					newLicenseData.sKey = productMD5;
					mSettings.setSDKLicenseData(newLicenseData);
					return 201;
				}

			} else {
				long lLicenseFirstEnteredOnDevice = 0;

				try {
					lLicenseFirstEnteredOnDevice = serial.getLong("first_time");
				} catch (JSONException e) {
					return -202;
				}

				// E.g. first_time 1,000,000 s becomes 1,000,000,000 ms; an interval of 30 days
				// adds 2,592,000,000 ms for an expiry of 3,592,000,000 ms; with server_time
				// 2,000,000 s the time left is 1,592,000,000 ms. Negative results are clamped to
				// 0.
				lLicenseFirstEnteredOnDevice = (lLicenseFirstEnteredOnDevice * 1000);

				long lLicenseExpiresOn = lLicenseFirstEnteredOnDevice
						+ (DEFINES.TIMESTAMP_1_DAY * timeLimitationDays);

				long timeLeftMilis = lLicenseExpiresOn - serverTime;

				if (timeLeftMilis <= 0) {
					timeLeftMilis = 0;
				}

				// newLicenseData is shared across entries, so a later entry with kept modules
				// overwrites an earlier one.
				newLicenseData.sKey = productMD5;
				newLicenseData.lLicenseFirstEntered = lLicenseFirstEnteredOnDevice;
				newLicenseData.timeLeftMilis = timeLeftMilis;
				newLicenseData.lastValidCheckLicense = DateTimeUtils.currentTimeMillis();
				// Stored as the list's text, e.g. "[102, 101]", which CanStartSDK later searches.
				newLicenseData.sModulesId = mModulesID.toString();
				newLicenseData.partnerID = partnedId;
			}
		}

		// Only a record with a key hash is persisted; if no entry produced one, stored data is
		// left unchanged and -202 is returned.
		if (newLicenseData.hasKey() == true) {
			mSettings.setSDKLicenseData(newLicenseData);
			return 200;
		} else {
			return -202;
		}

	}

	public interface IOnSDKLicenseStatusChanged {
		public abstract void onSDKLicenseStatusChanged(int status);
	}

	/**
	 * Does nothing outside third-party mode; otherwise stores the flag and announces -204.
	 */
	public void setThirdPartyLicenseStatus(boolean status) {
		if (!mUseThirdPartyLicense) {
			return;
		}

		mSettings.setThirdPartyLicenseStatus(status);

		announceOnLicenseStatusChanged(-204);
	}

	/**
	 * Reports true outside third-party mode; otherwise returns the stored flag.
	 */
	public boolean getThirdPartyLicenseStatus() {
		if (!mUseThirdPartyLicense) {
			return true;
		}

		if (mInstance.mContext == null) {
			return false;
		}

		return mSettings.getThirdPartyLicenseStatus();
	}

	/**
	 * -1 until a parsed response has stored a partner id.
	 */
	public int getPartnerID() {
		return mSettings.getSDKLicenseData().partnerID;
	}

	/**
	 * Replaces the mask whether or not third-party mode is on.
	 */
	public static void setFreemiumComponents(int freeComponents) {
		FREE_MODULES = freeComponents;
	}

	/**
	 * Short-circuits left to right, so CanStartSDK, which may start a validation, runs only after
	 * the EULA is accepted, and module bits are checked only when it returns 200.
	 */
	public boolean moduleOK(int initModuleStatus, int startModuleStatus) {
		return (SharedUtils.getEulaAccepted() && licenseOK(initModuleStatus) && CanStartModule(startModuleStatus));
	}

	private boolean licenseOK(int initModuleStatus) {
		return (this.CanStartSDK(initModuleStatus) == 200);
	}


}
