package com.lantavia.scanner;

import android.content.Intent;

/**
 * Scans the mounted storage and broadcasts the progress and result as ScanIntent
 * ON_MOUNT_SCAN_PROGRESS / ON_MOUNT_SCAN_RESULT.
 */
public class BDScanOnMountService extends BDScanOnInstallService {

    public BDScanOnMountService() {
        mProgressAction = ScanIntent.INTENT_ACTION.ON_MOUNT_SCAN_PROGRESS;
        mResultAction = ScanIntent.INTENT_ACTION.ON_MOUNT_SCAN_RESULT;
    }

    @Override
    protected void startScan(Intent intent, IResponseScan callback) {
        Scanner.getInstance().ScanStorage(callback);
    }
}
