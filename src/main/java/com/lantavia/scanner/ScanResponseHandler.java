/*
 * Receives reply messages from the scan service and turns them into scanner state updates and
 * client callbacks. Each message carries a request_id, which is used to look up the registered
 * IResponseScan. A progress message (3) updates the scanner's last action, package and counts. A
 * finish message (4) loads the results from a file and ends the request. Message 5 queues a result
 * for upload, and 6 retries uploading when conditions allow.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bd.android.shared.BDUtils;

import java.util.ArrayList;
import java.util.Locale;

class ScanResponseHandler extends Handler {
    protected ScannerV2 mScanner;
    protected Context mContext;
    protected SettingsManager mSettings;

    ScanResponseHandler(Context context, ScannerV2 scanner) {
        // Bound to the main looper, so callbacks run on the UI thread whichever thread sends the
        // messages.
        super(Looper.getMainLooper());
        mScanner = scanner;
        mContext = context;
        mSettings = SettingsManager.getInstance(context);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Bundle.getInt returns 0 when the key is absent.
        int request_id = data.getInt("request_id");
        switch (msg.what) {
            case 3: // scan progress
                int actionType = data.getInt("action_type");
                String packageAnalyzed = data.getString("package_analyzed");
                int progress = data.getInt("progress");
                IResponseScan callback = mScanner.getScanClient().getCallbackById(request_id);
                // When a previous scan duration is known, the service's progress value is replaced
                // by the scanner's own estimate for this callback.
                if (mScanner.getLastScanDuration() > 0) {
                    progress = mScanner.getCurrentProgress(callback);
                }

                mScanner.lastActionType = actionType;
                mScanner.setLastPackageAnalyzed(packageAnalyzed);
                mScanner.setScanCount(data.getInt(ScanIntent.INTENT_XTRAS.SCANNED_COUNT), data.getInt(ScanIntent.INTENT_XTRAS.TO_SCAN_COUNT));
                BDUtils.logToFirebase(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                        String.format(Locale.ENGLISH, "Scan progress message for req_id %d, actionType %d, package %s, progress %d", request_id, actionType, packageAnalyzed, progress));
                if (callback != null) {
                    // Both overloads are called: first with the counts, then with the action,
                    // package and progress.
                    callback.ResponseScanInProgress(data.getInt(ScanIntent.INTENT_XTRAS.SCANNED_COUNT), data.getInt(ScanIntent.INTENT_XTRAS.TO_SCAN_COUNT));
                    callback.ResponseScanInProgress(actionType, packageAnalyzed, progress);
                }
                break;
            case 4: // scan finished
                BDUtils.logToFirebase(Scanner.isInitialized() ? Scanner.getInstance().getCrashReporter() : null,
                        String.format(Locale.ENGLISH, "Scan finish message for req_id %d", request_id));

                ArrayList<ResultInfo> result = Utils.readResultsFromFile(mContext, request_id);

                callback = mScanner.getScanClient().getCallbackById(request_id);
                // onScanFinished runs even when no callback is found, but the client is told the
                // request ended only when one is.
                mScanner.onScanFinished(callback);

                if (callback != null) {
                    callback.ResponseScanFinished(result);
                    mScanner.getScanClient().scanFinished(request_id);
                }

                break;
            case 5: // result to upload
                ResultInfo uploadResult = (ResultInfo) data.getSerializable("result");
                if (uploadResult != null) {
                    mScanner.addToUpload(uploadResult);
                }
                break;
            case 6: // retry upload
                // Unlike the receiver's connectivity path, this also requires the upload setting
                // to be on.
                if (mSettings.getUploadStatus() && Utils.isWifiConnected(mContext) && Utils.isBatteryCharged(mContext)) {
                    mScanner.startUpload();
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
