package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lantavia.scanner.server.BDFalxService;

/**
 * Replies of BDFalxService: an engine failure reverts to the legacy scanner, a legacy request runs
 * the legacy scan; everything else is handled like the legacy service's replies.
 */
class FalxResponseHandler extends ScanResponseHandler {
    private final ScannerFalx mFalxScanner;

    FalxResponseHandler(Context context, ScannerFalx scanner) {
        super(context, scanner);
        mFalxScanner = scanner;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case BDFalxService.MSG_REVERT_SCAN_V2:
                mFalxScanner.revertScanner((Throwable) data.getSerializable("exception"),
                        data.getString("last_file_md5"), data.getStringArrayList("target"),
                        data.getInt("PID"), data.getInt("request_id"), data.getInt("scan_type"));
                break;
            case BDFalxService.MSG_LEGACY_SCAN:
                mFalxScanner.legacyScan(data.getStringArrayList("target"), data.getInt("request_id"));
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
