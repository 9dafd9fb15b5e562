/*
 * Tracks one bound connection to the scan service for one request. Once bound, it sends the scan
 * request (what 1) with the params bundle and the client's response messenger, then registers
 * itself with the client. stopScan sends what 2 with the request id. A disconnect clears the
 * messenger and removes the connection from the client.
 */
package com.lantavia.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.server.AbstractScanRequestParams;

public class ScanServiceConnection<P extends AbstractScanRequestParams> implements ServiceConnection {

    public P params;
    public IResponseScan callback;

    Messenger mMessenger;

    ScanClient mClient;

    boolean mBound;

    public ScanServiceConnection(ScanClient client, P params, IResponseScan callback) {
        mClient = client;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mMessenger = new Messenger(service);
        mBound = true;

        // scan request
        Message msg = Message.obtain(null, 1, 0, 0);
        // replyTo tells the service where to send its progress and result messages.
        msg.replyTo = mClient.getScanResponseMessenger();

        msg.setData(params.toBundle());

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            if (BDUtils.DEBUG)
                e.printStackTrace();
        }

        // Registered after the send attempt, even when the send threw.
        mClient.registerConnection(this);
    }

    /**
     * Call only while connected: mMessenger is null before onServiceConnected and after a
     * disconnect.
     */
    public void stopScan() {
        // scan stop request
        Message msg = Message.obtain(null, 2, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putInt("request_id", params.requestId);

        msg.setData(bundle);

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBound = false;
        mMessenger = null;
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), String.format("Service disconnected for %d", params.requestId));
        // Removes this connection from the client, so it is no longer counted as bound.
        mClient.clearConnection(this);
    }
};
