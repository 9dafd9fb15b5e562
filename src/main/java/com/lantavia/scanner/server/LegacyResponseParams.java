/*
 * Carries the client's legacy scan result for one request; toBundle and the Bundle constructor
 * share the "request_id" and "result" keys, so the object survives a round trip through Messenger
 * data.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import com.lantavia.scanner.ResultInfo;

public class LegacyResponseParams extends AbstractScanRequestParams {

    public ResultInfo result;

    public LegacyResponseParams(int requestId, ResultInfo result) {
        this.requestId = requestId;
        this.result = result;

    }

    @Override
    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putInt("request_id", requestId);
        data.putSerializable("result", result);
        return data;
    }

    LegacyResponseParams(Bundle data) {

        requestId = data.getInt("request_id");
        result = (ResultInfo) data.getSerializable("result");
    }

}
