package com.lantavia.scanner;

import android.content.Intent;

import com.bd.android.shared.R;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.bd.android.shared.services.ForegroundService;

import java.util.ArrayList;

/**
 * Scans a newly installed package (extra "packageName") and broadcasts the progress and result as
 * ScanIntent ON_INSTALL_SCAN_PROGRESS / ON_INSTALL_SCAN_RESULT.
 */
public class BDScanOnInstallService extends ForegroundService {
    protected String mProgressAction = ScanIntent.INTENT_ACTION.ON_INSTALL_SCAN_PROGRESS;
    protected String mResultAction = ScanIntent.INTENT_ACTION.ON_INSTALL_SCAN_RESULT;
    private int mRunning = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(9999, NotificationsUtils.getForegroundServicesNotification(this, R.color.notification_icon_color).build());
        if (intent == null || !"scanning".equals(intent.getAction()) || !Scanner.isInitialized()) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        mRunning++;
        startScan(intent, new Broadcaster(System.currentTimeMillis()));
        return START_NOT_STICKY;
    }

    protected void startScan(Intent intent, IResponseScan callback) {
        ArrayList<String> packages = new ArrayList<>();
        packages.add(intent.getStringExtra("packageName"));
        Scanner.getInstance().ScanPackages(packages, callback);
    }

    private void stopIfIdle() {
        if (mRunning == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    private class Broadcaster implements IResponseScan {
        private final long mStart;
        private int mScanned, mToScan;

        Broadcaster(long start) {
            mStart = start;
        }

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> resultScan) {
            Intent result = new Intent(mResultAction).setPackage(getPackageName());
            result.putExtra(ScanIntent.INTENT_XTRAS.RESULT_LIST, resultScan);
            result.putExtra(ScanIntent.INTENT_XTRAS.DURATION, (int) (System.currentTimeMillis() - mStart));
            sendBroadcast(result);
            mRunning--;
            stopIfIdle();
        }

        @Override
        public void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress) {
            Intent update = new Intent(mProgressAction).setPackage(getPackageName());
            update.putExtra(ScanIntent.INTENT_XTRAS.PROGRESS_TYPE, actionType);
            update.putExtra(ScanIntent.INTENT_XTRAS.PACKAGE_ANALYZED, packageAnalyzed);
            update.putExtra(ScanIntent.INTENT_XTRAS.PROGRESS, progress);
            update.putExtra(ScanIntent.INTENT_XTRAS.SCANNED_COUNT, mScanned);
            update.putExtra(ScanIntent.INTENT_XTRAS.TO_SCAN_COUNT, mToScan);
            sendBroadcast(update);
        }

        @Override
        public void ResponseScanInProgress(int scannedCount, int toScanCount) {
            mScanned = scannedCount;
            mToScan = toScanCount;
        }
    }
}
