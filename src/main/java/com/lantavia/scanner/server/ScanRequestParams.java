/*
 * Carries one scan request: a request id, a scan type, flags, a partner id and a list of target
 * package names. It converts to and from an Android Bundle through the fixed keys "request_id",
 * "scan_type", "scan_flags", "partner_id" and "target".
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.ArrayList;

public class ScanRequestParams extends AbstractScanRequestParams {

    int scanType, scanFlags, partnerID;
    public ArrayList<String> packages;

    public ScanRequestParams(int scanType, int scanFlags, int partnerID, ArrayList<String> packages) {
        // A new request gets its id from generateRequestId; only the Bundle constructor keeps an
        // existing id.
        this.requestId = generateRequestId();
        this.scanType = scanType;
        this.scanFlags = scanFlags;
        this.partnerID = partnerID;
        this.packages = packages;
    }

    ScanRequestParams(Bundle scanRequestAsBundle) {
        // Bundle.getInt returns 0 for a missing key, so an incomplete bundle yields zeros rather
        // than an error.
        this.requestId = scanRequestAsBundle.getInt("request_id");
        this.scanType = scanRequestAsBundle.getInt("scan_type");
        this.scanFlags = scanRequestAsBundle.getInt("scan_flags");
        this.partnerID = scanRequestAsBundle.getInt("partner_id");
        // Null when the bundle has no "target" list.
        this.packages = scanRequestAsBundle.getStringArrayList("target");
    }

    @Override
    public Bundle toBundle() {
        Bundle toRet = new Bundle();
        // The keys must match those read by the Bundle constructor, or values are lost in the
        // round trip.
        toRet.putInt("request_id", this.requestId);
        toRet.putInt("scan_type", this.scanType);
        toRet.putInt("scan_flags", this.scanFlags);
        toRet.putInt("partner_id", this.partnerID);
        toRet.putStringArrayList("target", this.packages);
        return toRet;
    }
}
