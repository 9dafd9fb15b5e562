/*
 * Runs one malware scan as a background task, first turning the request into APK targets:
 * installed packages keyed by their APK path, plus APK files found under given or mounted paths.
 * It then extracts the bundled signature database, starts the native engine, and scans installed
 * apps before files. The engine calls back through reportResult, requestInfo and scanProgress,
 * which update the shared mResults map, forward cloud queries and publish throttled progress.
 * Targets the engine marks as legacy go to the callback for a second scan, and their results are
 * awaited on a queue filled by onLegacyResponseReceived. If loading the engine or scanning fails,
 * the whole target list goes to the callback through revertScanner.
 */
package com.lantavia.scanner.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDLogging;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.Nimbus;
import com.bd.android.shared.cloudcom.NimbusBinaryResponse;
import com.lantavia.antimalware.BDAVException;
import com.lantavia.antimalware.BDAVSDK;
import com.lantavia.antimalware.BDAVSDKCallbackInterface;
import com.lantavia.scanner.CustomizableAsyncTask;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScannerHelper;
import com.lantavia.scanner.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an async task over string arguments that yields a map from scan key (APK path, or
 * "error") to result. It also acts as the engine callback, so reportResult, requestInfo and
 * scanProgress run while doInBackground is blocked inside scanAPKs.
 */
class FalxScanningThread extends CustomizableAsyncTask<String, Object, HashMap<String, ResultInfo>> implements BDAVSDKCallbackInterface {

    private static final String TAG = "ScannerFalx";
    private static final boolean DEBUG = false;

    private static final int BUFF_SIZE = 4096;

    /**
     * These values are bit-like: PARSER_LEVEL_FULL is 12, which equals PARSER_LEVEL_CALLED_METHODS
     * (4) plus PARSER_LEVEL_STRINGS (8). The default is sent to the engine as "parserLevel" in
     * both option objects.
     */
    public static final int PARSER_LEVEL_NONE = 0;
    public static final int PARSER_LEVEL_CLASSES = 1;
    public static final int PARSER_LEVEL_METHODS = 2;
    public static final int PARSER_LEVEL_CALLED_METHODS = 4;
    public static final int PARSER_LEVEL_STRINGS = 8;
    public static final int PARSER_LEVEL_FULL = 12;
    public static int DEFAULT_PARSER_LEVEL = PARSER_LEVEL_CALLED_METHODS;

    /**
     * scanState tells scanProgress which phase formula to use. Once it is STATE_ABORT_SCAN,
     * reportResult, requestInfo and scanProgress all stop doing work.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_ANALYZING_APPS = 3;
    private static final int STATE_ANALYZING_PATHS = 4;
    private static final int STATE_ABORT_SCAN = 5;
    /**
     * Placeholder prefix used as a map key for packages whose APK path cannot be resolved, and as
     * the replacement for null entries in expandList.
     */
    private static final String FICTITIOUS_PATH_FOR_FILE_NOT_FOUND = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";

    private static final String MALFORMED_SCAN_RESULT = "malformed scan result";

    /**
     * Minimum gap in milliseconds between progress events published while the target list is being
     * built. It is tracked with lastProgressTimestamp, separately from the engine-phase throttle
     * in onProgressUpdate.
     */
    private static final long MIN_PROGRESS_INTERVAL = 300L;

    /**
     * Each poll in scanLegacy waits up to this many seconds for one legacy result.
     */
    private static final int TIMEOUT_WAITING_FROM_LEGACY_SCAN_SECONDS = 180;

    private Context mContext;
    private BDFalxService.IFalxScanAccess mCallback;
    /**
     * Installed-app targets, keyed by APK path (or placeholder path), with package names in
     * ResultInfo.sPackage.
     */
    private HashMap<String, ResultInfo> mInstalledApps;
    /**
     * File targets found on storage, keyed by path. Any key also present in mInstalledApps is
     * removed before scanning.
     */
    private HashMap<String, ResultInfo> mSDCardApps;
    /**
     * Keys the engine reported as legacy during the file phase; a non-empty list triggers
     * scanLegacy.
     */
    private ArrayList<String> mPackagesToRevertV2;

    private BDAVSDK mAVSDK;

    private LinkedHashMap<String, ResultInfo> mResults = null;
    /**
     * Keys of mResults in insertion order, so installed apps come first. scanProgress uses the
     * position of a file in this list as the 1-based item number.
     */
    private List<String> mIndexes = null;
    /**
     * Maximum number of engine progress callbacks forwarded per second; 0 forwards every update.
     */
    private int mNumberProgressDisplay;
    private int mScanType = 3;
    private int mCurrentScannedItem = 0;
    private String mDatabasePath = "/tmp";
    private String mTempPath = "/tmp";
    private long mTimeStampProgress = 0L;
    private long lastProgressTimestamp = 0L;
    private int mRequestId;
    private int scanState;
    /**
     * Holds the single error result returned when the scan stops early; it is set by requestInfo
     * on a failed cloud reply or for unavailable media access.
     */
    private ResultInfo abortedScan;
    /**
     * The last file the engine reported progress on; revertToScannerV2 hashes it to identify the
     * file being scanned when the failure happened.
     */
    private String mLastScannedFile;
    /**
     * Created by scanLegacy and sized to the legacy list. Before that it is null, which
     * onLegacyResponseReceived checks for.
     */
    private BlockingQueue<ResultInfo> mLegacyResultsQueue;

    private long startScan = 0;
    private long totalScanTime = 0;
    private long engineLoadTime = 0;
    private long dbLoadTime = 0;
    private long listFiles = 0;
    private long firstNimbusRequest = 0;
    private long timeSpentQuerying = 0;
    private int totalBytesSent = 0;
    private int totalBytesReceived = 0;
    int mScanFlags;

    /**
     * Copies the request parameters and prepares empty target maps. The database and temporary
     * directories live under the app's files and cache directories and are created here, so
     * initEngine can extract into them.
     */
    FalxScanningThread(Context context, ScanRequestParams scanRequestParams, BDFalxService.IFalxScanAccess callback) {
        this.mContext = context;
        this.mScanFlags = scanRequestParams.scanFlags;

        this.mCallback = callback;
        this.mInstalledApps = new HashMap<>();
        this.mSDCardApps = new HashMap<>();
        this.mPackagesToRevertV2 = new ArrayList<>();
        this.mAVSDK = new BDAVSDK();

        this.mScanType = scanRequestParams.scanType;
        this.mRequestId = scanRequestParams.requestId;
        this.scanState = STATE_NONE;
        this.abortedScan = null;
        this.mLastScannedFile = null;

        this.mNumberProgressDisplay = 5;

        this.mDatabasePath = context.getFilesDir().getPath() + "/avdb";
        this.mTempPath = context.getCacheDir() + "/avdb";

        new File(this.mDatabasePath).mkdirs();
        new File(this.mTempPath).mkdirs();
    }

    /**
     * Asks the engine to stop the running scan. A BDAVException is swallowed, because this is
     * called from callbacks that must keep returning normally.
     */
    private void stopAVSDK() {
        try {
            if (mAVSDK != null) {
                mAVSDK.stopScan();
            }
        } catch (BDAVException ignored) {
        }
    }

    /**
     * Registers an installed package under its APK path, with a no-verdict result that
     * reportResult later overwrites. The starting code is -315 if Utils reports the app installed,
     * else -301. For an unresolved path the key becomes the placeholder plus "/" plus the package
     * name, so each such package still gets a distinct key.
     */
    private void addInstalledApp(String packageName) {
        ResultInfo ri = new ResultInfo();
        ri.sPackage = packageName;
        ri.result = Utils.isAppInstalled(mContext, packageName) ? -315 : -301;
        ri.sThreatName = "not scanned or bad result, so, NO VERDICT";
        String path = Utils.getApkPathFromPackageName(mContext, packageName);
        if (path == null) {
            path = FICTITIOUS_PATH_FOR_FILE_NOT_FOUND + "/" + packageName;
        }

        // The install source "is" and install time "it" are attached as metadata, which
        // doInBackground serialises and passes to the engine per package.
        ri.metaInformation = new JSONObject();
        PackageManager packageManager = mContext.getPackageManager();

        try {
            ri.metaInformation.putOpt("is", ScanServerUtils.getInstallSource(packageManager, packageName));
            ri.metaInformation.putOpt("it", ScanServerUtils.getInstallTime(packageManager, packageName));
        } catch (JSONException ignored) {
        }

        mInstalledApps.put(path, ri);
    }

    /**
     * Registers an APK file target. The path is used both as the key and as sPackage, since there
     * is no package name at this stage.
     */
    private void addApkFromPath(String path) {
        ResultInfo ri = new ResultInfo();
        ri.sPackage = path;
        ri.result = -315;
        ri.sThreatName = "not scanned or bad result, so, NO VERDICT";
        mSDCardApps.put(path, ri);
    }

    /**
     * Extracts the database first, because mAVSDK.init loads from mDatabasePath; each step's
     * duration is recorded in dbLoadTime and engineLoadTime.
     */
    private void initEngine() throws UnsatisfiedLinkError, BDAVException {

        long initEngineStartExecutionTime = SystemClock.elapsedRealtime();
        updateDatabase();
        dbLoadTime = SystemClock.elapsedRealtime() - initEngineStartExecutionTime;
        initEngineStartExecutionTime = SystemClock.elapsedRealtime();
        mAVSDK.init(mDatabasePath, mTempPath);
        engineLoadTime = SystemClock.elapsedRealtime() - initEngineStartExecutionTime;
    }

    /**
     * progress holds the values from publishProgress: phase, name, percentage, and current item
     * number. The first callback gets progress[3] and the total target count, and the second gets
     * the first three values. With mNumberProgressDisplay at 5, updates closer than 1000 / 5 = 200
     * ms apart are dropped.
     */
    @Override
    protected void onProgressUpdate(Object... progress) {
        if (progress != null) {
            if (mCallback != null) {
                int totalNumberOfTests;
                int type;

                type = (int) progress[3];
                // Counts both maps, which doInBackground has already made disjoint.
                totalNumberOfTests = mInstalledApps.size() + mSDCardApps.size();
                if (mNumberProgressDisplay == 0) {
                    mCallback.ResponseScanInProgress(type, totalNumberOfTests);
                    mCallback.ResponseScanInProgress(
                            (Integer) progress[0],
                            (String) progress[1],
                            (Integer) progress[2]);
                } else {
                    long interval;
                    long tmpTime = SystemClock.elapsedRealtime();

                    interval = tmpTime - mTimeStampProgress;

                    if (interval >= (1000 / mNumberProgressDisplay)) {
                        mCallback.ResponseScanInProgress(type, totalNumberOfTests);
                        mCallback.ResponseScanInProgress(
                                (Integer) progress[0],
                                (String) progress[1],
                                (Integer) progress[2]);
                        mTimeStampProgress = tmpTime;
                    }
                }
            }
        }
    }

    /**
     * Builds the target list for the scan type, then runs the engine in two passes: installed
     * apps, then files. Each pass is wrapped in persistScanStarted and persistScanStopped.
     * Returning null means either cancellation or a hand-over through revertToScannerV2, and in
     * both cases onPostExecute sends nothing.
     */
    @Override
    protected HashMap<String, ResultInfo> doInBackground(String... strings) {

        startScan = SystemClock.elapsedRealtime();
        totalBytesSent = 0;
        totalBytesReceived = 0;

        mResults = new LinkedHashMap<>();
        switch (mScanType) {
            // Type 1 scans one package name, type 2 one APK path, type 3 all non-system apps, type
            // 4 mounted storage, type 5 both, and type 6 a mixed list of package names and paths.
            case 1:
                addInstalledApp(strings[0]);
                break;
            case 2:
                addApkFromPath(strings[0]);
                break;
            case 3: {
                expandList(getAllInstalledApplications());
            }
            break;
            case 4: {
                // If media access reports 3, the scan stops before any engine work and returns a
                // lone "error" entry with result -310.
                if (Utils.getMediaAccess() == 3) {
                    mResults.clear();
                    abortedScan = new ResultInfo();
                    abortedScan.result = -310;
                    mResults.put("error", abortedScan);
                    return mResults;
                }
                expandList(Scanner.getAllMountedPaths());
            }
            break;
            case 5: {
                ArrayList<String> packages = getAllInstalledApplications();
                expandList(packages);
                expandList(Scanner.getAllMountedPaths());
            }
            break;
            case 6: {
                expandList(Arrays.asList(strings));
            }
            break;
            default:
                break;
        }

        // Installed apps go in first, so they come first in mIndexes. File keys already covered by
        // an installed app are dropped from mSDCardApps, so a path is scanned once, under its
        // package entry.
        mResults.putAll(mInstalledApps);

        for (String key : mInstalledApps.keySet()) {
            mSDCardApps.remove(key);
        }

        mResults.putAll(mSDCardApps);
        mIndexes = new ArrayList<>(mResults.keySet());
        // listFiles records how long building the target list took from scan start.
        listFiles = SystemClock.elapsedRealtime() - startScan;

        if (isCancelled()) {
            return null;
        }

        // Any failure while extracting the database or loading the native library hands every
        // target to the fallback scanner instead of failing the task.
        try {
            initEngine();
        } catch (UnsatisfiedLinkError e) {
            revertToScannerV2(e, mResults);
            return null;
        } catch (BDAVException e) {
            revertToScannerV2(e, mResults);
            return null;
        } catch (Throwable e) {
            revertToScannerV2(e, mResults);
            return null;
        }

        try {
            // The installed-app pass uses options with "l" set to 1, and the file pass uses the
            // same options with "l" set to 0.
            JSONObject scanOptionsForSD = new JSONObject();
            try {
                scanOptionsForSD.put("scanFlags", mScanFlags);
                scanOptionsForSD.put("parserLevel", DEFAULT_PARSER_LEVEL);
                scanOptionsForSD.put("d", BDUtils.optDeviceIdMd5(mContext));
                scanOptionsForSD.put("o", 0);
                scanOptionsForSD.put("l", 1);
            } catch (JSONException ignored) {
            }

            JSONObject scanOptions = new JSONObject();
            try {
                scanOptions.put("scanFlags", mScanFlags);
                scanOptions.put("parserLevel", DEFAULT_PARSER_LEVEL);
                scanOptions.put("d", BDUtils.optDeviceIdMd5(mContext));
                scanOptions.put("o", 0);
                scanOptions.put("l", 0);
            } catch (JSONException ignored) {
            }

            {
                ScannerHelper.persistScanStarted(mContext, mAVSDK.getBDCoreVersion());

                String fallbackMeta = new JSONObject().toString();
                int packagesCount;

                packagesCount = mInstalledApps.size();
                if (packagesCount > 0) {

                    scanState = STATE_ANALYZING_APPS;
                    // The keys are APK paths, and metadata[i] lines up with packages[i]. Entries
                    // without metadata get an empty JSON object string.
                    String[] packages = mInstalledApps.keySet().toArray(new String[packagesCount]);
                    String[] metadata = new String[packages.length];

                    for (int i = 0, packagesLength = packages.length; i < packagesLength; i++) {
                        String packageName = packages[i];
                        ResultInfo result = mInstalledApps.get(packageName);
                        metadata[i] = null;
                        if (result != null && result.metaInformation != null) {
                            metadata[i] = result.metaInformation.toString();
                        }

                        if (metadata[i] == null) {
                            metadata[i] = fallbackMeta;
                        }
                    }

                    // Blocks until the engine finishes; results arrive meanwhile through
                    // reportResult into the shared ResultInfo objects.
                    mAVSDK.scanAPKs(packages, metadata, scanOptionsForSD.toString(), this);
                }
                ScannerHelper.persistScanStopped(mContext);

                // requestInfo sets the abort state when a cloud query fails. The result list is
                // then replaced by one "error" entry, labelled with the first installed app's
                // package.
                if (scanState == STATE_ABORT_SCAN) {
                    mResults.clear();
                    if (mInstalledApps.size() > 0) {
                        abortedScan.sPackage = mInstalledApps.values().iterator().next().sPackage;
                    }
                    mResults.put("error", abortedScan);
                    return mResults;
                }
            }

            if (isCancelled()) {
                return null;
            }

            {
                ScannerHelper.persistScanStarted(mContext, mAVSDK.getBDCoreVersion());

                String fallbackMeta = new JSONObject().toString();
                int packagesCount;

                packagesCount = mSDCardApps.size();

                if (packagesCount > 0) {
                    scanState = STATE_ANALYZING_PATHS;
                    // File targets carry no metadata, so each gets the empty JSON object.
                    String[] files = mSDCardApps.keySet().toArray(new String[packagesCount]);
                    String[] metadata = new String[files.length];
                    for (int i = 0, length = metadata.length; i < length; i++) {
                        metadata[i] = fallbackMeta;
                    }

                    mAVSDK.scanAPKs(files, metadata, scanOptions.toString(), this);
                }

                // Legacy verdicts are only collected by reportResult, so this runs after the file
                // pass, while the scan is still marked as started.
                if (!mPackagesToRevertV2.isEmpty()) {
                    scanLegacy();
                }

                ScannerHelper.persistScanStopped(mContext);

                if (scanState == STATE_ABORT_SCAN) {
                    mResults.clear();
                    mResults.put("error", abortedScan);
                    return mResults;
                }
            }
        } catch (BDAVException e) {
            revertToScannerV2(e, mResults);
            ScannerHelper.persistScanStopped(mContext);
            return null;
        } catch (UnsatisfiedLinkError e) {
            revertToScannerV2(e, mResults);
            ScannerHelper.persistScanStopped(mContext);
            return null;
        }

        return mResults;
    }

    /**
     * Asks the callback to rescan the legacy paths, then waits for that many results from
     * onLegacyResponseReceived. A timed-out poll also counts as one receipt, so the loop ends
     * after at most toReceive polls, about 180 seconds each. A zero result becomes "clean";
     * otherwise the code is copied and a missing threat name becomes MALFORMED_SCAN_RESULT.
     */
    private void scanLegacy() {
        mLegacyResultsQueue = new ArrayBlockingQueue<>(mPackagesToRevertV2.size());
        mCallback.legacyScan(mPackagesToRevertV2);

        int toReceive = mPackagesToRevertV2.size();
        int received = 0;
        while (received < toReceive) {
            try {
                ResultInfo scanResult = mLegacyResultsQueue.poll(TIMEOUT_WAITING_FROM_LEGACY_SCAN_SECONDS, TimeUnit.SECONDS);
                if (scanResult != null) {
                    // Results are matched by sPackage, which for file targets equals the path key.
                    ResultInfo result = mResults.get(scanResult.sPackage);
                    if (result != null) {
                        if (scanResult.result == 0) {
                            result.sThreatName = "clean";
                            result.result = 0;
                        } else {
                            if (scanResult.sThreatName != null) {
                                result.sThreatName = scanResult.sThreatName;
                            } else {
                                result.sThreatName = MALFORMED_SCAN_RESULT;
                            }

                            result.result = scanResult.result;
                        }
                    }
                }
                received++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // The counts differ only when the wait was interrupted, and that case is logged.
        if (received != toReceive) {
            BDUtils.logToFirebase(BDFalxService.getReporter(),
                    "scan legacy finished after timeout: received = " + received + " toReceive = " + toReceive);
        }
    }

    /**
     * Reports the failure with the MD5 of the last file the engine touched, if any. The callback
     * then gets every target's sPackage: package names for installed apps, paths for files.
     * mLastScannedFile is cleared so a later failure does not blame the same file.
     */
    private void revertToScannerV2(Throwable throwable, LinkedHashMap<String, ResultInfo> results) {
        String apkMd5 = null;

        if (mLastScannedFile != null) {
            apkMd5 = BDHashing.file_md5(mLastScannedFile);
            mLastScannedFile = null;
        }

        ScannerHelper.reportFallbackSync(mContext, mAVSDK.getBDCoreVersion(), throwable, apkMd5, BDFalxService.getReporter());

        ArrayList<String> packagesToScan = new ArrayList<>(results.size());
        for (ResultInfo ri : results.values()) {
            packagesToScan.add(ri.sPackage);
        }

        mCallback.revertScanner(throwable, apkMd5, packagesToScan, mScanType);
    }

    /**
     * A null result means cancellation or a hand-over to the fallback scanner, and nothing is
     * reported then. Otherwise all results, including a lone "error" entry, are passed on and an
     * upload is started.
     */
    @Override
    protected void onPostExecute(HashMap<String, ResultInfo> result) {
        if (result != null && (mCallback != null)) {
            BDUtils.logToFirebase(BDFalxService.getReporter(), String.format("Scan finished for requestId = %d", mRequestId));
            mCallback.ResponseScanFinished(new ArrayList<>(result.values()));
            mCallback.startUpload();
        }
    }

    /**
     * Cancellation is reported as a single result with code -308 and no package.
     */
    @Override
    protected void onCancelled() {
        if (mCallback != null) {
            ArrayList<ResultInfo> result = new ArrayList<>();
            ResultInfo ri = new ResultInfo();
            ri.result = -308;
            result.add(ri);
            BDUtils.logToFirebase(BDFalxService.getReporter(), String.format("Scan cancelled for requestId = %d", mRequestId));
            mCallback.ResponseScanFinished(result);
            mCallback.startUpload();
        }
    }

    /**
     * Receives one JSON result per scanned file, keyed by "path". Paths not in mResults, and
     * unparsable JSON, are ignored. With no "verdict", the result becomes -302 and takes the error
     * message if present. A verdict with "legacy" true only queues the path for scanLegacy and
     * leaves the result unchanged. Otherwise "code" (default 255) is converted, "snd" equal to 1
     * sets the flag, and the record is queued for upload.
     */
    @Override
    public void reportResult(byte[] scanResult) {
        if (scanState == STATE_ABORT_SCAN || isCancelled()) {
            return;
        }

        String stringResult = new String(scanResult);

        try {
            JSONObject resultJSON = new JSONObject(stringResult);

            String key = resultJSON.optString("path", null);
            if (key == null) {
                return;
            }

            ResultInfo result = mResults.get(key);
            if (result == null) {
                return;
            }

            JSONObject verdict = resultJSON.optJSONObject("verdict");
            if (verdict == null) {
                result.result = -302;
                JSONObject error = resultJSON.optJSONObject("error");
                if (error != null) {
                    result.sThreatName = error.optString("message", MALFORMED_SCAN_RESULT);
                }
            } else {
                if (verdict.optBoolean("legacy", false)) {
                    mPackagesToRevertV2.add(key);
                    return;
                }

                result.result = ScanServerUtils.convertToScanStatus(verdict.optInt("code", 255));
                result.sThreatName = verdict.optString("message", MALFORMED_SCAN_RESULT);
                result.snd = verdict.optInt("snd", 0) == 1;

                mCallback.addUploadRecord(result);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Forwards the engine's cloud queries. On abort or cancellation it answers with one empty
     * array per query, and on cancellation it also stops the engine. A status other than 200 stops
     * the engine and stores the status and error as the aborted result, while the responses are
     * still returned.
     */
    @Override
    public byte[][] requestInfo(byte[][] queries, byte[] responseTypes) {
        if (scanState == STATE_ABORT_SCAN) {
            return new byte[queries.length][0];
        }

        if (isCancelled()) {
            stopAVSDK();
            return new byte[queries.length][0];
        }

        byte[] filteredResponseTypes = Nimbus.getNimbusService().getBytes();
        Context ctx = mContext;
        NimbusBinaryResponse nimbusBinaryResponse = Nimbus.queryCloud(ctx, queries, filteredResponseTypes, Nimbus.getNimbusHost(ctx));

        if (nimbusBinaryResponse.statusCode != 200) {
            stopAVSDK();
            abortedScan = new ResultInfo();
            abortedScan.result = nimbusBinaryResponse.statusCode;
            abortedScan.sThreatName = nimbusBinaryResponse.error;
            scanState = STATE_ABORT_SCAN;
        }
        return nimbusBinaryResponse.responses;
    }

    /**
     * Converts per-file engine progress into an overall percentage. For example, with 3 installed
     * apps and 1 file, 50 in the app phase gives 50 * 3 / 4 = 37. In the file phase, 50 gives (50
     * * 1 + 3 * 100) / 4 = 87, and 100 gives 100. totalAPKs is at least 1 to avoid dividing by
     * zero.
     */
    @Override
    public void scanProgress(String s, String file, int progress) {
        if (isCancelled()) {
            stopAVSDK();
        }

        if (scanState == STATE_ABORT_SCAN) {
            return;
        }

        int totalAPKs = mInstalledApps.size() + mSDCardApps.size();
        totalAPKs = Math.max(totalAPKs, 1);
        int indexOfFile;
        float progressFloat;
        if (scanState == STATE_ANALYZING_APPS) {
            indexOfFile = mIndexes.indexOf(file) + 1; // i in db scan
            progressFloat = progress * mInstalledApps.size();
        } else {
            indexOfFile = mIndexes.indexOf(file) + 1; // i in AV scan
            progressFloat = progress * mSDCardApps.size() + mInstalledApps.size() * 100; // note: total over 100, not 0-1!!
        }

        progressFloat = progressFloat / totalAPKs;

        // Keeping the maximum stops the displayed item number from going backwards.
        mCurrentScannedItem = Math.max(mCurrentScannedItem, indexOfFile);


        // Only files that are scan targets publish progress, but every reported file is remembered
        // for failure reporting.
        ResultInfo resultInfo = mResults.get(file);
        if (resultInfo != null) {
            BDUtils.logToFirebase(BDFalxService.getReporter(),
                    String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                            mRequestId, 2, resultInfo.sPackage, (int) progressFloat));

            publishProgress(2, resultInfo.sPackage, (int) progressFloat, mCurrentScannedItem);
        }

        mLastScannedFile = file;
    }

    /**
     * Sorts entries into targets. Entries without a '/' are taken as package names, and entries
     * that exist on disk are used if they are .apk files, or expanded if they are directories.
     * Other entries are dropped. A null entry is replaced by the placeholder path and checked like
     * any other path.
     */
    private void expandList(Collection<String> list) {
        ArrayList<String> apkToScan = new ArrayList<>();
        ArrayList<File> dirs = new ArrayList<>();
        File f;

        for (String entry : list) {
            if (entry == null) {
                entry = FICTITIOUS_PATH_FOR_FILE_NOT_FOUND;
            }
            if (-1 == entry.indexOf('/')) {
                long currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastProgressTimestamp > MIN_PROGRESS_INTERVAL) {
                    BDUtils.logToFirebase(BDFalxService.getReporter(),
                            String.format(Locale.ENGLISH, "FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                                    mRequestId, 1, entry, -1));
                    publishProgress(1, entry, -1, 0);
                    lastProgressTimestamp = currentTime;
                }

                addInstalledApp(entry); // ----- we're parsing a list of package names
                continue;
            }

            f = new File(entry);
            if (!f.exists()) {
                continue; // ----- does not exist, do not bother further
            }
            if (f.isFile()) {
                // add only if it's an apk
                if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) { // ----- is an apk
                    apkToScan.add(entry);
                }
            } else if (f.isDirectory()) {
                dirs.add(f); // ----- expand directories later
            }
        }

        // getAPKsFromDirs returns null on cancellation, in which case only the directly listed
        // APKs are added.
        Collection<String> expanded;
        expanded = getAPKsFromDirs(dirs);
        if (expanded != null) {
            apkToScan.addAll(expanded);
        }

        for (String entry : apkToScan) {
            addApkFromPath(entry);
        }
    }

    /**
     * Walks the directories depth-first with an explicit stack, using canonical paths so a
     * directory reached by two routes is visited once. queue holds visited directories and pending
     * holds those waiting. It returns the set of .apk files found, matched case-insensitively, or
     * null as soon as the task is cancelled.
     */
    private Collection<String> getAPKsFromDirs(Collection<File> dirs) {
        if (dirs == null) {
            return null;
        }

        Set<String> apks = new HashSet<>();
        Set<String> queue = new HashSet<>();
        Stack<String> pending = new Stack<>();
        for (File startDir : dirs) {
            try {
                pending.add(startDir.getCanonicalPath());
            } catch (IOException exc) {
                BDLogging.Log_ERROR("ScanSDK - Scanner - getAPKsFromDir: " + exc.toString());
            }
        }

        String current;
        String[] subdirs;

        while (!pending.empty()) {

            if (isCancelled()) {
                return null;
            }

            current = pending.pop();
            queue.add(current);

            File folder = new File(current);
            if (!folder.exists()) {
                continue;
            }
            subdirs = folder.list();
            if (subdirs != null) {
                for (String path : subdirs) {
                    try {
                        if (isCancelled()) {
                            return null;
                        }

                        File f = new File(current, path);
                        String pathToTest = f.getCanonicalPath();

                        // Skip "/storage/emulated/legacy"
                        if (pathToTest.equals("/storage/emulated/legacy")) {
                            continue;
                        }

                        if (!f.exists()) {
                            continue;
                        }

                        // Progress during the walk is limited to one event per
                        // MIN_PROGRESS_INTERVAL, which keeps large trees from flooding the
                        // listener.
                        long currentTime = SystemClock.elapsedRealtime();
                        if (currentTime - lastProgressTimestamp > MIN_PROGRESS_INTERVAL) {
                            BDUtils.logToFirebase(BDFalxService.getReporter(),
                                    String.format("FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                                            mRequestId, 1, pathToTest, -1));
                            publishProgress(1, pathToTest, -1, 0);
                            lastProgressTimestamp = currentTime;
                        }

                        if (f.isDirectory()) {
                            if (!queue.contains(pathToTest) &&
                                    !pending.contains(pathToTest)) {
                                pending.push(pathToTest);
                            }
                        } else if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                            apks.add(pathToTest);
                        }
                    } catch (IOException exc) {
                        BDLogging.Log_ERROR("ScanSDK - Scanner - getAPKsFromDir: " + exc.toString());
                    }
                }
            }
        }
        return apks;
    }

    /**
     * Unpacks the bundled database zip into mDatabasePath, rewriting only the entries whose size
     * or CRC32 differ from the file on disk. Parent directories are created first because entries
     * may be nested. An IOException is turned into a BDAVException, which doInBackground treats
     * like an engine load failure.
     */
    private void updateDatabase() throws BDAVException {
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        int byteCount;
        InputStream fz = ScannerHelper.getAVDBFile(mContext);

        try {
            zis = new ZipInputStream(new BufferedInputStream(fz));
            ZipEntry entry;
            byte[] buffer = new byte[BUFF_SIZE];

            while ((entry = zis.getNextEntry()) != null) {

                String outPath = mDatabasePath + "/" + entry.getName();
                File outFile = new File(outPath);
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                if (entry.isDirectory()) {
                    if (!outFile.exists()) {
                        outFile.mkdirs();
                    }
                    continue;
                }

                if (fzNeedsReplacing(outFile, entry)) {
                    // fos is reset to null after each close, so the finally block closes only a
                    // stream left open by a failure.
                    fos = new FileOutputStream(outPath);

                    while ((byteCount = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }

                    fos.close();
                    fos = null;
                }
            }
        } catch (IOException ioException) {
            throw new BDAVException(1073741827, "Can't extract plugins into database directory: " + ioException.getMessage());
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns true when the file is missing, differs in length, cannot be read, or has a different
     * CRC32. When the stream does not record an entry's size, getSize returns -1, so such files
     * are always rewritten.
     */
    private boolean fzNeedsReplacing(File file, ZipEntry entry) {
        if (!file.exists() || file.length() != entry.getSize()) {
            return true;
        }

        FileInputStream fis = null;
        int bytes;

        byte[] buffer = new byte[BUFF_SIZE];
        CRC32 crc = new CRC32();
        crc.reset();

        try {
            fis = new FileInputStream(file);
            while ((bytes = fis.read(buffer, 0, BUFF_SIZE)) != -1) {
                crc.update(buffer, 0, bytes);
            }

            return crc.getValue() != entry.getCrc();
        } catch (FileNotFoundException e) {
            return true;
        } catch (IOException e) {
            return true;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Lists installed packages, skipping those with FLAG_SYSTEM set.
     */
    private ArrayList<String> getAllInstalledApplications() {
        ArrayList<String> pkgs = new ArrayList<>();
        List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo pkg : packages) {
            if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            pkgs.add(pkg.packageName);
        }

        return pkgs;
    }

    /**
     * Feeds one legacy result to scanLegacy. put blocks if the queue is already at its capacity,
     * which equals the number of legacy paths. A result arriving before scanLegacy creates the
     * queue is reported and dropped.
     */
    void onLegacyResponseReceived(ResultInfo resultInfo) {
        try {
            if (mLegacyResultsQueue == null) {
                BDUtils.reportToFirebase(BDFalxService.getReporter(), new NullPointerException("mLegacyResultsQueue is null - Attempt to invoke interface method 'void java.util.concurrent.BlockingQueue.put(java.lang.Object)' on a null object reference"));
            } else {
                mLegacyResultsQueue.put(resultInfo);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
