package com.lantavia.scanner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.lantavia.scanner.server.AbstractScanRequestParams;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of the scan services: one binding per scan request, replies go to the handler.
 */
class ScanClient<P extends AbstractScanRequestParams> {
    private final Context mContext;
    private final Messenger mResponseMessenger;
    private final Class<? extends Service> mServiceClass;
    private final ConcurrentHashMap<Integer, ScanServiceConnection<P>> mConnections = new ConcurrentHashMap<>();

    ScanClient(Context context, Handler responseHandler, Class<? extends Service> serviceClass) {
        mContext = context;
        mResponseMessenger = new Messenger(responseHandler);
        mServiceClass = serviceClass;
    }

    void startScanRequest(P params, IResponseScan callback) {
        ScanServiceConnection<P> connection = new ScanServiceConnection<>(this, params, callback);
        mContext.bindService(new Intent(mContext, mServiceClass), connection, Context.BIND_AUTO_CREATE);
    }

    void stopScanRequest(IResponseScan callback) {
        for (ScanServiceConnection<P> connection : mConnections.values()) {
            if (connection.callback == callback) {
                connection.stopScan();
            }
        }
    }

    IResponseScan getCallbackById(int requestId) {
        ScanServiceConnection<P> connection = mConnections.get(requestId);
        return connection == null ? null : connection.callback;
    }

    void scanFinished(int requestId) {
        ScanServiceConnection<P> connection = mConnections.remove(requestId);
        if (connection != null) {
            mContext.unbindService(connection);
        }
    }

    Messenger getScanResponseMessenger() {
        return mResponseMessenger;
    }

    void registerConnection(ScanServiceConnection<P> connection) {
        mConnections.put(connection.params.requestId, connection);
    }

    void clearConnection(ScanServiceConnection<P> connection) {
        mConnections.remove(connection.params.requestId);
    }

    ConcurrentHashMap<Integer, ScanServiceConnection<P>> getScanRequestsCloneList() {
        return new ConcurrentHashMap<>(mConnections);
    }
}
