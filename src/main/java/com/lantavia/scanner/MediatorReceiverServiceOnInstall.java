package com.lantavia.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.DEFINES;

/**
 * Runs ScanReceiver's install work on Android 8+, where a receiver may not start a background
 * service: it starts BDScanOnInstallService in the foreground.
 */
public class MediatorReceiverServiceOnInstall extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MediatorReceiverServiceOnInstall.class,
                DEFINES.JOB_INTENT_SERVICE_IDS.JOB_ID_MEDIATOR_ON_INSTALL, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ContextCompat.startForegroundService(this, intent.setClass(this, BDScanOnInstallService.class));
    }
}
