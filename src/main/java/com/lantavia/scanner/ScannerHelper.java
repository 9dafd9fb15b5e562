/*
 * Decides which scan engine the app uses and reports engine fallbacks to a cloud service.
 * queryScannerToUseSync builds a JSON device profile (device id hash, CPU ABIs, app version,
 * package, signature-database version, model), sends it through Nimbus as one control request, and
 * stores the returned choice in a shared-preferences file. getScannerToUse reads that choice and
 * defaults to falx. reportFallbackSync sends a similar profile plus an optional serialized
 * exception and message, and two wrappers run it on a new thread. The same preferences file also
 * holds an in-progress scan counter and the last core version, both guarded by one lock.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.Nimbus;
import com.bd.android.shared.cloudcom.NimbusBinaryResponse;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.BDAVException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerHelper {

    private static final boolean DEBUG = false;
	private static final String TAG = ScannerHelper.class.getSimpleName();
    private static final String DEF_VALUE_ERROR = "error";
    /**
     * Caches the first version line read by getFalxVersion for the life of the process; it stays
     * null until a read succeeds, so failed reads are retried on every call.
     */
    private static String sFalxVersion = null;

    // ScannerToUse values
	public static final String SCANNER_LEGACY = "legacy";
    public static final String SCANNER_FALX = "falx";
    
    /**
     * Serializes the read-modify-write of the scan counter and the core-version key among callers
     * of these methods in this process.
     */
    private static final Object scanCounterMutex = new Object();

    /**
     * One preferences file holds the scanner choice, the scan counter and the last core version.
     */
    public static final String SCANNER_PREF_FILE = "scanner_to_use.xml";
    public static final String KEY_SCANNER_TYPE = "key_scanner";
    public static final String KEY_SCAN_COUNTER = "key_scan_counter";
    public static final String KEY_BDCORE_VERISON = "key_bdcore_version";
	
	/**
	 * Values stored under KEY_SCANNER_TYPE; the undecided value is also the default when a cloud
	 * reply lacks "f", and then nothing is saved.
	 */
	public static final int USE_SCANNER_UNDECIDED = -1;
	public static final int USE_LEGACY_SCANNER = 0;
	public static final int USE_FALX_SCANNER = 1;

    // Default
    public static final int DEFAULT_SCANNER = USE_FALX_SCANNER;

    /**
     * Source-only marker for ints holding one of the scanner constants; it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScannerToUse {}



	/**
	 * Saves a choice and a query timestamp only when the status is 200, the decoded reply is
	 * non-null and its "f" field is present and not -1; every other outcome returns and leaves the
	 * stored choice unchanged.
	 */
	public static void queryScannerToUseSync(Context context, ICrashReporter reporter) {

        JSONObject json = new JSONObject();
        String deviceId = BDUtils.getDeviceIDmd5(context);
        try {
            // A missing device id is left out of the payload instead of aborting the query.
            if (deviceId != null) {
                json.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            }
            json.put("a", getCPUABI());
            json.put("v", BDUtils.getRunningAppVersionCode(context));
            json.put("p", context.getPackageName());
            json.put("fv", getFalxVersion(context));
            json.put("dm", Build.MODEL);

        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            BDUtils.reportToFirebase(reporter, e);
            return;
        }

        BDUtils.logDebugInfo("Nimbus", "queryScannerToUseSync : " + json.toString());

        // Nimbus takes an array of control requests; only one is sent, so the reply is read from
        // index 0.
        byte[][] ctrlRequests = new byte[1][];
        // METHOD_ROLLOUT is the scanner-choice query; the fallback report in reportFallbackSync
        // uses METHOD_FALLBACK_REPORT on the same service and host.
        ctrlRequests[0] = Nimbus.createCTRLRequest(Nimbus.METHOD_ROLLOUT, json.toString().getBytes());
        byte[] service = Nimbus.getNimbusService().getBytes();

        NimbusBinaryResponse response = Nimbus.queryCloud(context, ctrlRequests, service, Nimbus.getNimbusHost(context));
        // A non-200 status is reported to the crash reporter, then handled below like an
        // undecodable reply.
        if(response.statusCode == 200) {
            json = Nimbus.decodeCRTLResponse(response.responses[0]);
		} 
        else {
            json = null;
            BDUtils.reportToFirebase(reporter, new RuntimeException("error on cloud query, not taking any decision, error=" + response.statusCode));
    	}
		
		if (json == null) {
			BDUtils.logDebugInfo("INS", "error on cloud query, not taking any decision.");
			return;
		}
		
		// Any value other than -1 is saved as given; the log line names every non-zero value falx.
		int scanner = json.optInt("f", USE_SCANNER_UNDECIDED);
		if (scanner == USE_SCANNER_UNDECIDED)
			return;
			
		BDUtils.logDebugInfo("INS", "cloud says to use scanner: " + (scanner==USE_LEGACY_SCANNER ? SCANNER_LEGACY : SCANNER_FALX));
		saveScannerToUse(context, scanner);
        // The timestamp moves only after a decision is saved, so undecided or failed replies keep
        // the previous one.
        SettingsManager.getInstance(context).setLastQueryScannerToUseTimestamp(DateTimeUtils.currentTimeMillis());
    }
	
	/**
	 * Passes no core version, so reportFallbackSync uses the version last stored by
	 * persistScanStarted.
	 */
	public static void reportFallback(final Context context, final Throwable e, final String message, final ICrashReporter reporter) {
		new Thread(() -> reportFallbackSync(context, null, e, message, reporter)).start();
	} 


    /**
     * Like reportFallback but with no exception or message, so the payload holds only device and
     * version fields.
     */
    public static void reportFallbackAsync(final Context context, final ICrashReporter reporter) {
    	new Thread(() -> reportFallbackSync(context, null, null, null, reporter)).start();
    }
    
    /**
     * Recursively turns a throwable and its cause chain into nested objects: "n" class name, "m"
     * message, "s" stack lines, "c" cause. An IOException caused by an EOFException gives
     * {"n":"java.io.IOException",...,"c":{"n":"java.io.EOFException",...}}. A null input returns
     * null, which ends the recursion, and a null message leaves "m" out, since org.json drops keys
     * put with null.
     */
    private static JSONObject jsonifyException(Throwable e) throws JSONException {
        if (e == null) return null;
        
        JSONObject ret = new JSONObject();

        ret.put("n", e.getClass().getName());
        ret.put("m", e.getMessage());
        StackTraceElement[] st = e.getStackTrace();
        if (st != null) {
            JSONArray jsArr = new JSONArray();
            for (StackTraceElement stackTraceElement : st) {
                jsArr.put(stackTraceElement.toString());
            }

            ret.put("s", jsArr);

        }
        JSONObject cause = jsonifyException(e.getCause());
        if (cause != null) {
            ret.put("c", cause);
        }
        
        return ret;
    }

    /**
     * Lists device ABIs in preference order: on API 21 and later every supported ABI, earlier the
     * primary and secondary ABI fields.
     */
    private static JSONArray getCPUABI() {
        JSONArray jsonArray = new JSONArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(String s : Build.SUPPORTED_ABIS) {
                jsonArray.put(s);
            }
        } else {
            //noinspection deprecation
            jsonArray.put(Build.CPU_ABI);
            //noinspection deprecation
            jsonArray.put(Build.CPU_ABI2);
        }
        return jsonArray;
    }

    /**
     * Walks the entry names of the bundled zip resource but reads version.txt from the extracted
     * copy under filesDir/avdb, skipping entries whose extracted file is absent. Returns "error"
     * when no resource opens for any ABI or no line could be read.
     */
    private static String getFalxVersion(Context context) {

        if (sFalxVersion != null) {
            return sFalxVersion;
        }

        final String FALX_VERSION_DEFAULT_VALUE = "error";

        try {
            InputStream is = getAVDBFile(context);
            final String path = context.getFilesDir().getPath() + "/avdb";

            // The try-with-resources closes the zip stream and, through it, the resource stream
            // from getAVDBFile.
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {

                    final String fullPath = path + "/" + ze.getName();
                    File f = new File(fullPath);

                    if (ze.isDirectory() || !f.exists()) {
                        continue;
                    }

                    // Only an entry named exactly version.txt at the archive root matches; a
                    // nested one carries a folder prefix.
                    if (ze.getName().equals("version.txt")) {
                        try (java.util.Scanner s = new java.util.Scanner(f)) {
                            sFalxVersion = s.nextLine();
                        } catch (FileNotFoundException | NoSuchElementException | IllegalStateException e) {
                            BDUtils.logDebugError(TAG, "getFalxVersion - Can't find falx version: " + Log.getStackTraceString(e));
                        }
                    }
                }

            } catch (IOException e) {
                BDUtils.logDebugError(TAG, "getFalxVersion -- " + Log.getStackTraceString(e));
            }

            BDUtils.logDebugInfo(TAG, "getFalxVersion - mFalxVersion = " + sFalxVersion);

            return sFalxVersion != null ? sFalxVersion : FALX_VERSION_DEFAULT_VALUE;

        } catch (BDAVException e) {
            BDUtils.logDebugError(TAG, "getFalxVersion - " + "Can't find signature database for this platform." + Log.getStackTraceString(e));
            return DEF_VALUE_ERROR;
        }
    }

    /**
     * Tries each supported ABI in preference order, lowercased with dashes turned into
     * underscores, so "arm64-v8a" looks up raw resource avdb_arm64_v8a. getIdentifier returns 0
     * for a missing name and opening id 0 throws NotFoundException, which moves on to the next
     * ABI. The caller owns the returned stream and must close it.
     */
    public static InputStream getAVDBFile(Context context) throws BDAVException {
        int id;
        String alertMessage;

        for (String curAbi : Build.SUPPORTED_ABIS) {
            curAbi = curAbi.toLowerCase(Locale.US);
            try {
                String resourceString = "raw/avdb_" + curAbi.replace("-", "_");
                // Try to find the resource for this arch in the res directory
                id = context.getResources().getIdentifier(resourceString, "raw", context.getPackageName());
                InputStream stream = context.getResources().openRawResource(id);

                return stream;
            } catch (Resources.NotFoundException e) {
            	// Try the next ABI
            }
        }
        alertMessage = "Can't find signature database for this platform.";

        throw new BDAVException(1073741827, alertMessage);
    }

    /**
     * Sends one fallback report. The version comes from the argument, else the last one stored by
     * persistScanStarted, else a fixed placeholder. A JSON error aborts before any network call
     * and is reported.
     */
    public static void reportFallbackSync(final Context context, final String bdcoreVer, final Throwable e, final String message, final ICrashReporter reporter) {

		String version = bdcoreVer;
		
		if (version == null || version.isEmpty()) {
			version = getLastBDCoreVersionUsed(context);
			if (version == null) {
				version = "unknown bdcore version";				
			}
		}
		
		JSONObject json = new JSONObject();


        JSONObject exception = null;
		JSONArray cpuABI = null;
		try {
            exception = jsonifyException(e);
            cpuABI = getCPUABI();


			json.put("av", context.getApplicationContext().getPackageName() + "_" + BDUtils.getRunningAppVersionCode(context));
            // putOpt skips a null message, so "m" appears only when one is given.
            json.putOpt("m", message);
			json.put("t", System.currentTimeMillis());
			json.put("v", version);
            String deviceId = BDUtils.getDeviceIDmd5(context);
            if (deviceId != null) {
                json.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            }
			json.put("a", cpuABI);
            json.put("fv", getFalxVersion(context));
            json.put("dm", Build.MODEL);
            json.put("os", Build.VERSION.SDK_INT);
			if (exception != null) {
				json.put("ex", exception);
			}
		} catch (JSONException e1) {
			BDUtils.reportToFirebase(reporter, e1);
			return;
		}
		
		byte[][] ctrlRequests = new byte[1][];
		ctrlRequests[0] = Nimbus.createCTRLRequest(Nimbus.METHOD_FALLBACK_REPORT, json.toString().getBytes());
		byte[] service = Nimbus.getNimbusService().getBytes();		
		NimbusBinaryResponse response = Nimbus.queryCloud(context, ctrlRequests, service, Nimbus.getNimbusHost(context));
		
		// The decoded reply is not used; only a non-200 status has an effect, reported with the
		// response error text.
		if (response.statusCode == 200) {
			Nimbus.decodeCRTLResponse(response.responses[0]);
		} else {
			BDUtils.reportToFirebase(reporter, new RuntimeException("reportFallbackSync cloud said ERROR(" + response.statusCode + "): " + response.error));
		}
	}
    
    /**
     * Returns the last saved choice, or falx when no decision was ever saved.
     */
    public static @ScannerToUse int getScannerToUse(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, 0);
		return sp.getInt(KEY_SCANNER_TYPE, DEFAULT_SCANNER);
    } 

	public static void saveScannerToUse(Context context, @ScannerToUse int scannerToUse) {
		SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, 0);
		sp.edit().putInt(KEY_SCANNER_TYPE, scannerToUse).apply();
	}

    /**
     * Counts a scan as started and, for a non-empty core version, records it for later fallback
     * reports. getIncompleteScans reads starts minus stops, so two starts and one
     * persistScanStopped leave 1.
     */
    public static void persistScanStarted(Context context, String bdCoreVersion) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            int curr = sp.getInt(KEY_SCAN_COUNTER, 0);
            curr++;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(KEY_SCAN_COUNTER, curr);
            if (null != bdCoreVersion && !bdCoreVersion.isEmpty()) {
                editor.putString(KEY_BDCORE_VERISON, bdCoreVersion);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read inside the lock sees the new count.
            editor.apply();
        }
	}

    public static void persistScanStopped(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            int curr = sp.getInt(KEY_SCAN_COUNTER, 0);
            curr--;
            sp.edit().putInt(KEY_SCAN_COUNTER, curr).apply();
        }
    }

    public static int getIncompleteScans(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            return sp.getInt(KEY_SCAN_COUNTER, 0);
        }
    }

    /**
     * Sets the started-minus-stopped count back to 0; the stored core version is kept.
     */
    public static void resetIncompleteScans(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            sp.edit().putInt(KEY_SCAN_COUNTER, 0).apply();
        }
    }

    /**
     * Returns the core version last passed to persistScanStarted, or null if none was ever stored.
     */
    private static String getLastBDCoreVersionUsed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            return sp.getString(KEY_BDCORE_VERISON, null);
        }
    }
}
