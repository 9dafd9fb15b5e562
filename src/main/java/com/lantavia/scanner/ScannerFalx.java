/*
 * Runs package and storage scans through a separate scanning service bound via ScanClient, and
 * falls back to the in-process ScannerV2 when that service fails. When a scan crashes,
 * revertScanner records the fallback with Scanner, ends every pending request, kills the scanning
 * process and posts a RevertedScannerRunnable. That runnable polls on the main thread until the
 * process is gone, then repeats each pending request on a new ScannerV2 that reuses the existing
 * progress timers. legacyScan runs a ScannerV2 scan in this process and hands each result back to
 * the service as a message tagged with the request id.
 */
package com.lantavia.scanner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.BDFalxService;
import com.lantavia.scanner.server.LegacyResponseParams;
import com.lantavia.scanner.server.ScanRequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inherited public scan methods go through the ScanClient from initScanClient, with the stage
 * mask from getScanFlags.
 */
class ScannerFalx extends ScannerV2 {
    private static final boolean DEBUG = false;
    private static String TAG = ScannerFalx.class.getSimpleName();

    private static final int BUFF_SIZE = 4096;
    private static final int PROCESS_CHECK_DELAY = 500;
    private ScannerV2 revertedScanner;

    public static final int FALX_SCAN_NO_FILTER = 3;
    public static final int FALX_SCAN_FAST = 1;
    /**
     * The flags combine as bits: FULL is 7 = STAGE_1 (1) | STAGE_2 (2) | STAGE_FILTER (4), and
     * NO_FILTER is 3 = 1 | 2.
     */
    public static final int FALX_SCAN_FULL = 7;
    public static final int FALX_SCAN_FLAG_STAGE_1 = 1;
    public static final int FALX_SCAN_FLAG_STAGE_2 = 2;
    public static final int FALX_SCAN_FLAG_STAGE_FILTER = 4;
    public static final int FALX_SCAN_ONLY_STAGE_2 = 2;

    /**
     * Defaults to every stage; getScanFlags hands this mask to the base class for each request.
     */
    int mScanFlags = FALX_SCAN_FULL;

    private Handler mUiHandler;

    ScannerFalx(Context context) {
        super(context);
        revertedScanner = null;
        // Tied to the main looper, so each RevertedScannerRunnable, including its delayed
        // re-posts, runs on the main thread.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected ScanClient initScanClient() {
        // Replies from the service go to a FalxResponseHandler that holds this scanner.
        return new ScanClient<>(mContext,
                new FalxResponseHandler(mContext, this),
                BDFalxService.class);
    }

    @Override
    protected int getScanFlags() {
        return mScanFlags;
    }

    @Override
    public void StopScan(IResponseScan callback) {
        super.StopScan(callback);

        // After a revert, the repeated scans run on revertedScanner, so it has to be stopped as
        // well; clearing the field stops a later call from reaching a scanner that has finished.
        if (revertedScanner != null) {
            revertedScanner.StopScan(callback);
            revertedScanner = null;
        }
    }

    // reports a cancelled scan to the listener
    private void cancelScan(IResponseScan listener) {
        if (listener != null) {
            ArrayList<ResultInfo> cancelToken = new ArrayList<>();
            ResultInfo resultInfo = new ResultInfo();

            // The value -308 marks the scan as cancelled, and the listener receives a list with
            // just this one entry.
            resultInfo.result = -308;
            cancelToken.add(resultInfo);
            listener.ResponseScanFinished(cancelToken);
        }
    }

    /**
     * Holds a snapshot of the requests that were pending when the service was reverted, and
     * repeats them once the old scanning process has exited.
     */
    class RevertedScannerRunnable implements Runnable {
        int processId;
        Set<Integer> requests;
        ConcurrentHashMap scanRequestsList;
        int requestId;
        ArrayList<String> packagesToScan;
        int scanType;

        private ConcurrentHashMap<IResponseScan, ProgressTimer> falxScanProgressTimers;

        RevertedScannerRunnable(int processId, Set<Integer> requests,
                                ConcurrentHashMap scanRequestList, int requestId,
                                ArrayList<String> packages, int scanType,
                                ConcurrentHashMap<IResponseScan, ProgressTimer> falxScanProgressTimers) {
            this.processId = processId;
            this.requests = requests;
            this.scanRequestsList = scanRequestList;
            this.requestId = requestId;
            packagesToScan = packages;
            this.scanType = scanType;
            this.falxScanProgressTimers = falxScanProgressTimers;
        }

        @Override
        public void run() {
            // Rescanning only starts after the killed process has gone, so the two scanners never
            // run at the same time.
            if (scanningProcessDied(processId)) {
                revertedScanner = new ScannerV2(mContext);

                // add already existing progress timers as reverted scanner should not add new ones
                revertedScanner.addProgressTimerMap(falxScanProgressTimers);

                // the reverted scanner can't plan duration updates as the service crashed
                revertedScanner.disableScanDurationUpdate();

                // The request named by requestId is repeated with the package list passed to
                // revertScanner; every other request is repeated with the packages from its own
                // ScanRequestParams.
                for (int r : requests) {
                    ScanServiceConnection serviceConnection = (ScanServiceConnection)
                            scanRequestsList.get(r);
                    IResponseScan callback = serviceConnection.callback;

                    // need to rescan all packages because we don't know to which request
                    // which packages actually where scanned
                    ArrayList<String> packages = (requestId == r) ? packagesToScan :
                            ((ScanRequestParams) serviceConnection.params).packages;


                    // A null package list or scanType 5 leads to a full ScanAll instead of a
                    // package scan.
                    if ((packages == null) || (scanType == 5)) {
                        revertedScanner.ScanAll(callback);
                    } else {
                        revertedScanner.ScanPackages(packages, callback);
                    }
                }

                // This clears the cloned map, not the client's live list; because requests is a
                // view of its key set, the set also becomes empty.
                scanRequestsList.clear();
            } else {
                // Checks again every 500 ms with no upper limit, so the rescan waits for as long
                // as the pid is still listed.
                mUiHandler.postDelayed(this, PROCESS_CHECK_DELAY);
            }

        }

        boolean scanningProcessDied(int pid) {
            ActivityManager activityManager =
                    (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> appProcessInfoList =
                    activityManager.getRunningAppProcesses();

            // A pid that is not in the returned list is treated as dead.
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                if (appProcessInfo.pid == pid) {
                    return false;
                }
            }

            return true;
        }
    }

    void revertScanner(Throwable e, String lastFile, ArrayList<String> packagesToScan,
                       int processId, int requestId, int scanType) {
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(),"Reverting scanner...");

        // fallbackToV2 records when the revert happened and stores scanner choice 0, so
        // refreshScanner picks the legacy scanner for the configured interval.
        Scanner.getInstance().fallbackToV2(e, lastFile);
        // The clone is taken before scanFinished ends the requests, so their connections and
        // parameters are still available for the rescan.
        ConcurrentHashMap scanRequestsList = getScanClient().getScanRequestsCloneList();
        Set<Integer> requests = scanRequestsList.keySet();
        for (int r : requests) {
            mScanClient.scanFinished(r);
        }

        // kill the scanning process
        Process.killProcess(processId);

        // This is posted after killProcess; the runnable polls until the process is gone before it
        // rescans.
        RevertedScannerRunnable checkProcessTask =
                new RevertedScannerRunnable(
                        processId,
                        requests,
                        scanRequestsList,
                        requestId,
                        packagesToScan,
                        scanType,
                        getProgressTimerMap());
        mUiHandler.post(checkProcessTask);
    }

    void legacyScan(final ArrayList<String> packages, final int reqId) {
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(),"Starting legacy scan...");
        // A separate ScannerV2 is created for each call, so this scan does not share state with
        // revertedScanner or mScanner.
        ScannerV2 scanner = new ScannerV2(mContext);

        scanner.ScanPackages(packages, new IResponseScan() {
            @Override
            public void ResponseScanFinished(ArrayList<ResultInfo> resultScan) {
                // The bind only starts after the whole legacy scan has finished, and every result
                // is sent over the one connection.
                mContext.bindService(new Intent(mContext, BDFalxService.class),
                        new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                Messenger serviceMessenger = new Messenger(service);

                                for (ResultInfo result : resultScan) {
                                    LegacyResponseParams resParam = new LegacyResponseParams(reqId, result);
                                    // Message code 1005 carries a LegacyResponseParams bundle;
                                    // reqId lets the service match each result to the request that
                                    // asked for it.
                                    Message msg = Message.obtain(null, 1005, 0, 0);
                                    msg.setData(resParam.toBundle());

                                    try {
                                        serviceMessenger.send(msg);
                                    } catch (RemoteException e) {
                                        // nothing to do
                                        // if service is down, the scan crashed anyway
                                    }
                                }

                                // results delivered, the connection is no longer needed
                                mContext.unbindService(this);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                // nothing to do here if service crashed
                            }

                        }, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void ResponseScanInProgress(int progress, String packageName, int crtAppCount) {
                // progress is not reported
            }
        });
    }
}
