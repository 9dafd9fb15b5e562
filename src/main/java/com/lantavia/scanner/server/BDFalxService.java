/*
 * Bound service that runs package scans on a cached thread pool when asked through Messenger
 * requests, and sends events back to the requesting client. The handler parses each incoming
 * Bundle into ScanRequestParams or LegacyResponseParams. A start request records the reply
 * Messenger, wraps it in a FalxGlueCallback and launches a FalxScanningThread, which is stored by
 * request id so later stop and legacy-response messages can reach it. FalxGlueCallback adds a
 * revert report and a legacy scan request to the messages of its base class. The antimalware SDK
 * object lives from onCreate to onDestroy.
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.BDAVException;
import com.lantavia.antimalware.BDAVSDK;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This service receives files names from client and answers with scan result
 */
public class BDFalxService extends Service {
    private static final String TAG = "ScannerFalx";

    public static final int MSG_REVERT_SCAN_V2 = 1003;
    public static final int MSG_LEGACY_SCAN = 1004;

    public static final int MSG_LEGACY_SCAN_RESPONSE = 1005;

    /**
     * The Handler binds to the looper of the thread that constructs the service, so incoming
     * messages are handled there one at a time.
     */
    Messenger mMessenger = new Messenger(new FalxScanRequestHandler());
    /**
     * Static, so every instance shares the pool; a cached pool starts a new thread when none is
     * idle, so concurrent scans do not queue behind each other.
     */
    private static ExecutorService asyncExecutor = Executors.newCachedThreadPool();

    private static ICrashReporter reporter;

    private ConcurrentHashMap<Integer, FalxScanningThread> hashMap = new ConcurrentHashMap<>();
    private BDAVSDK mAVSDK;

    /**
     * Reply Messenger of the latest start request; each scan's callback copies it at start, so a
     * later start does not redirect earlier scans.
     */
    Messenger mCaller;


    @Override
    public void onCreate() {
        super.onCreate();
        // The license key is read from default shared preferences under "ktlk"; a missing entry
        // passes null.
        LicenseActivator.initLicenseOnProcess(this, PreferenceManager.getDefaultSharedPreferences(this).getString("ktlk", null));
        mAVSDK = new BDAVSDK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAVSDK != null) {
            try {
                mAVSDK.destroy();
            } catch (BDAVException ignored) {

            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void startScan(ScanRequestParams params) {
        // The callback captures the current mCaller and this request id, so every event from this
        // scan is tagged with its id and goes to the client that started it.
        FalxGlueCallback glueCallback = new FalxGlueCallback(BDFalxService.this, params.requestId, mCaller);
        FalxScanningThread fst = new FalxScanningThread(BDFalxService.this, params, glueCallback);
        // A scanType outside 1 to 6 matches no case: the thread is created and stored but never
        // executed.
        switch (params.scanType) {
            // scan only the first given package
            case 1:
            case 2:
                // Requires a non-empty package list; only the first entry is scanned even if more
                // are given.
                fst.executeOnExecutor(asyncExecutor, params.packages.get(0));
                break;
            // scan without explicit targets
            case 3:
            case 4:
            case 5:
                fst.executeOnExecutor(asyncExecutor);
                break;
            // scan all given packages
            case 6:
                fst.executeOnExecutor(asyncExecutor, params.packages.toArray(new String[params.packages.size()]));
                break;
        }
        // A duplicate request id overwrites the earlier entry, so stop and legacy responses then
        // reach only the newest scan.
        hashMap.put(params.requestId, fst);
    }

    private void stopScan(int requestId) {
        FalxScanningThread fst = hashMap.get(requestId);
        if (fst != null) {
            fst.cancel(true);
        }
    }

    private void legacyScanResponse(int requestId, ResultInfo result) {
        FalxScanningThread fst = hashMap.get(requestId);
        if (fst != null) {
            fst.onLegacyResponseReceived(result);
        }
    }

    public static ICrashReporter getReporter() {
        return reporter;
    }

    public static void setReporter(ICrashReporter reporter) {
        BDFalxService.reporter = reporter;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    /**
     * Handles start_scan, stop_scan and legacy_scan_response requests.
     */
    class FalxScanRequestHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            switch (msg.what) {
                case BDScanService.MSG_START_SCAN:
                    mCaller = msg.replyTo;
                    ScanRequestParams params = new ScanRequestParams(data);

                    BDUtils.logToFirebase(reporter, String.format(Locale.ENGLISH, "BDFalxService MSG_START_SCAN for %d", params.requestId));

                    startScan(params);
                    break;
                case BDScanService.MSG_STOP_SCAN:
                    params = new ScanRequestParams(data);

                    BDUtils.logToFirebase(reporter, String.format(Locale.ENGLISH, "BDFalxService MSG_STOP_SCAN for %d", params.requestId));

                    stopScan(params.requestId);
                    break;
                case MSG_LEGACY_SCAN_RESPONSE:
                    LegacyResponseParams legacyResponseParams = new LegacyResponseParams(data);

                    BDUtils.logToFirebase(reporter, String.format(Locale.ENGLISH, "BDFalxService MSG_LEGACY_SCAN_RESPONSE for %d", legacyResponseParams.requestId));

                    legacyScanResponse(legacyResponseParams.requestId, legacyResponseParams.result);

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Extra callbacks a Falx scan uses beyond progress, finish and upload events: reporting an
     * error with the scan state, and asking the client for a legacy scan.
     */
    public interface IFalxScanAccess extends BDScanService.IScanAccess {
        void revertScanner(Throwable throwable, String snapshot, ArrayList<String> pList, int scanType);
        void legacyScan(ArrayList<String> pList);
    }

    /**
     * Reuses the request id and reply Messenger held by GlueCallback; a RemoteException from send
     * is dropped in both added methods, so a dead client just misses the message.
     */
    public static class FalxGlueCallback extends BDScanService.GlueCallback implements IFalxScanAccess {

        FalxGlueCallback(Context context, int scanRequestId, Messenger caller) {
            super(context, scanRequestId, caller);
        }

        @Override
        public void revertScanner(Throwable e, String snapshot, ArrayList<String> pList, int scanType) {
            // The Throwable is stored as a Serializable; the snapshot goes under "last_file_md5"
            // and this process id under "PID", beside the targets and scan type.
            Message msg = Message.obtain(null, BDFalxService.MSG_REVERT_SCAN_V2, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putSerializable("exception", e);
            data.putString("last_file_md5", snapshot);
            data.putStringArrayList("target", pList);
            data.putInt("scan_type", scanType);
            data.putInt("PID", android.os.Process.myPid());
            msg.setData(data);
            try {
                caller.send(msg);
            } catch (RemoteException ignored) {}
        }

        @Override
        public void legacyScan(ArrayList<String> p) {

            // A reply that arrives as MSG_LEGACY_SCAN_RESPONSE with this request id is routed to
            // the matching scan by the handler above.
            Message msg = Message.obtain(null, BDFalxService.MSG_LEGACY_SCAN, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putStringArrayList("target", p);
            msg.setData(data);

            try {
                caller.send(msg);
            } catch (RemoteException ignore) {}

        }


    }

}
