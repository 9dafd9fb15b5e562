package com.lantavia.scanner;

import java.util.ArrayList;

/**
 * Receives the progress and the results of one scan request.
 */
public interface IResponseScan {

    void ResponseScanFinished(ArrayList<ResultInfo> resultScan);

    /**
     * @param actionType one of ScanIntent.PROGRESS_TYPE
     * @param packageAnalyzed the package or path being looked at
     * @param progress the percentage done
     */
    void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress);

    /**
     * Item counts of the scan: how many are scanned of how many to scan.
     */
    default void ResponseScanInProgress(int scannedCount, int toScanCount) {
    }
}
