package com.lantavia.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.bd.android.shared.DEFINES;
import com.bd.android.shared.SharedUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 6: the scanner library's own install scan, from the PACKAGE_ADDED broadcast to its result broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ScanReceiverTest {

    @After
    public void tearDown() {
        ScanTestSupport.disposeSdk();
    }

    @Test
    public void installedEicarAppIsReportedByTheOnInstallResultBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanTestSupport.registeredApp(app);
        ScanTestSupport.initSdk(app);
        SharedUtils.setEulaAccepted(true);
        Scanner.getInstance().SetOnInstallScanStatus(true);
        File apk = ScanTestSupport.writeEicarApk(new File(app.getFilesDir(), "apps"), "bad.apk");
        ScanTestSupport.install(app, "com.example.bad", apk);

        List<ResultInfo> results = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.addAll((ArrayList<ResultInfo>) intent.getSerializableExtra(ScanIntent.INTENT_XTRAS.RESULT_LIST));
            }
        }, new IntentFilter(ScanIntent.INTENT_ACTION.ON_INSTALL_SCAN_RESULT), Context.RECEIVER_NOT_EXPORTED);

        new ScanReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(DEFINES.JOB_INTENT_SERVICE_IDS.JOB_ID_MEDIATOR_ON_INSTALL);
        assertNotNull("install work enqueued", job);
        Intent work = new Intent(app, BDScanOnInstallService.class).setAction("scanning").putExtra("packageName", "com.example.bad");
        Robolectric.buildService(MediatorReceiverServiceOnInstall.class).create().get().onHandleWork(work);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BDScanOnInstallService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BDScanOnInstallService.class, started).create().startCommand(0, 1);

        ScanTestSupport.await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals("com.example.bad", results.get(0).sPackage);
        assertEquals(1, results.get(0).result);
        assertEquals("EICAR-Test-File", results.get(0).sThreatName);
    }
}
