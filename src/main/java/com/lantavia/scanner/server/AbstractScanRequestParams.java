/*
 * Base for request parameters: holds a request id, draws new ids from one static counter shared by
 * every subclass, and converts itself to a Bundle.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractScanRequestParams {
    public int requestId;

    private static AtomicInteger scanIdGen = new AtomicInteger();

    public int generateRequestId() {
        return scanIdGen.incrementAndGet();
    }

    public abstract Bundle toBundle();
}
