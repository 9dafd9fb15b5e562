/*
 * Bound service that runs scans on a shared cached thread pool and reports their progress and
 * results to the client through Messenger replies. Each start request gets a GlueCallback bound to
 * its request id and reply Messenger, and a ScanningThread kept in a map until it finishes or is
 * stopped. GlueCallback turns scan callbacks into messages 3 to 6; the two-argument progress call
 * only stores counts that the next progress message carries. onCreate prepares the cache directory
 * and clears leftover scan files.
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

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BDScanService extends Service {


    /**
     * Codes 1 and 2 come from the client; 3 to 6 go back to it, each carrying "request_id" so the
     * client can tell concurrent scans apart.
     */
    public static final int MSG_START_SCAN = 1;
    public static final int MSG_STOP_SCAN = 2;
    public static final int MSG_SCAN_PROGRESS = 3;
    public static final int MSG_SCAN_FINISHED = 4;

    public static final int MSG_SCAN_ADD_UPLOAD_RECORD = 5;
    public static final int MSG_SCAN_START_UPLOAD = 6;


    private Messenger mMessenger = new Messenger(new ScanRequestHandler());
    private ConcurrentHashMap<Integer, ScanningThread> runningThreadsMap = new ConcurrentHashMap<>();
    /**
     * Static pool shared by every scan, so concurrent scans each get their own thread.
     */
    private static ExecutorService asyncExecutor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        // Empties the cache's scan directory of files left behind before any scan runs.
        CacheDir.initScanning(BDScanService.this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public interface IScanAccess extends IResponseScan {
        void addUploadRecord(ResultInfo result);
        void startUpload();
    }

    /**
     * Every send skips a null caller and swallows RemoteException, printing it only in debug
     * builds, so send failures never propagate into the scanning code.
     */
    public static class GlueCallback implements IScanAccess {
        protected Context mContext;
        int scanRequestId;
        Messenger caller;


        GlueCallback(Context context, int scanRequestId, Messenger caller) {
            mContext = context;
            this.scanRequestId = scanRequestId;
            this.caller = caller;
        }

        @Override
        public void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress) {
            Message msg = Message.obtain(null, BDScanService.MSG_SCAN_PROGRESS, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putInt("action_type", actionType);
            data.putString("package_analyzed", packageAnalyzed);
            data.putInt("progress", progress);
            // Counts come from the last two-argument ResponseScanInProgress call, or 0 if none has
            // happened yet.
            data.putInt("SCANNED_COUNT", mScannedCount);
            data.putInt("TO_SCAN_COUNT", mToScanCount);
            msg.setData(data);

            try {
                if (caller != null) {
                    caller.send(msg);
                }
            } catch (RemoteException e) {
                if (BDUtils.DEBUG)
                    e.printStackTrace();
            }
        }

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> results) {
            Message msg = Message.obtain(null, BDScanService.MSG_SCAN_FINISHED, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            // Results are written to a file keyed by the request id and the message carries only
            // the id, keeping the list out of the Bundle.
            Utils.writeResultsToFile(mContext, scanRequestId, results);
            msg.setData(data);

            try {
                if (caller != null) {
                    caller.send(msg);
                }
            } catch (RemoteException e) {
                if (BDUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        private int mScannedCount = 0, mToScanCount = 0;

        @Override
        public void ResponseScanInProgress(int mScannedCount, int mToScanCount) {

            // The parameters shadow the fields, hence the explicit this; nothing is sent here.
            this.mScannedCount = mScannedCount;
            this.mToScanCount = mToScanCount;

        }

        @Override
        public void addUploadRecord(ResultInfo result) {
            //skip results not marked to be sent
            if(!result.snd)
                return;

            Message msg = Message.obtain(null, BDScanService.MSG_SCAN_ADD_UPLOAD_RECORD, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            data.putSerializable("result", result);
            msg.setData(data);

            try {
                if (caller != null) {
                    caller.send(msg);
                }
            } catch (RemoteException e) {
                if (BDUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void startUpload() {
            Message msg = Message.obtain(null, BDScanService.MSG_SCAN_START_UPLOAD, 0, 0);
            Bundle data = new Bundle();
            data.putInt("request_id", scanRequestId);
            msg.setData(data);

            try {
                if (caller != null) {
                    caller.send(msg);
                }
            } catch (RemoteException e) {
                if (BDUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ScanRequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            // Parsed before the switch, so every message, unknown codes included, is read as scan
            // parameters.
            ScanRequestParams params = new ScanRequestParams(data);
            switch (msg.what) {
                case MSG_START_SCAN:
                    // msg.replyTo becomes the reply target; if the client gave none, the callback
                    // sends nothing.
                    GlueCallback glueCallback = new GlueCallback(BDScanService.this, params.requestId, msg.replyTo);
                    // Copied to a final local so the anonymous subclass can use it.
                    final int requestId = params.requestId;
                    // The anonymous subclass removes itself on completion with the two-argument
                    // remove, which deletes the entry only while it still maps to this thread, so
                    // a newer scan stored under the same id survives.
                    ScanningThread scanningThread = new ScanningThread(BDScanService.this, params, glueCallback) {
                        @Override
                        protected void onPostExecute(List<ResultInfo> result) {
                            // a finished scan forgets its entry, so the map does not grow
                            runningThreadsMap.remove(requestId, this);
                            super.onPostExecute(result);
                        }
                    };
                    scanningThread.executeOnExecutor(asyncExecutor);
                    // A start reusing an id replaces the earlier thread here, so a later stop
                    // cancels only the newer one.
                    runningThreadsMap.put(params.requestId, scanningThread);
                    break;
                case MSG_STOP_SCAN:
                    //stop scan and forget the thread
                    ScanningThread thread = runningThreadsMap.get(params.requestId);
                    if (thread != null) {
                        thread.cancel(true);
                    }
                    runningThreadsMap.remove(params.requestId);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
