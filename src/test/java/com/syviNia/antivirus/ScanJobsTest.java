package com.syviNia.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavia.scanner.ScanTestSupport;
import com.syviNia.common.Database;
import com.syviNia.mdm.adp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The scan jobs of the app, each started as the user or the system starts it, with an EICAR .apk and a clean .apk. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private Application app;
    private File storage;
    private ServiceConnection holder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.registeredApp(app);
        // events go to the management server named here; with none listening they are cached in event_table
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_name", "127.0.0.1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
        // the threat alert sound plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        ScanTestSupport.disposeSdk();
    }

    /** The system delivers a start to the one ScanService instance, the one the screens bind. */
    private ScanService startScanService(Intent start) throws Exception {
        ScanService[] service = new ScanService[1];
        holder = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((ScanService.ScanServiceBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(app, ScanService.class), holder, Context.BIND_AUTO_CREATE);
        ScanTestSupport.await(() -> service[0] != null);
        service[0].onStartCommand(start, 0, 1);
        return service[0];
    }

    private ScanService startNextScanService() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), start.getComponent().getClassName());
        return startScanService(start);
    }

    private Intent awaitActivity(Class<? extends Activity> type) throws Exception {
        return awaitActivities(type, 1).get(0);
    }

    /** The activities of a type started until {@code count} of them are seen. */
    private List<Intent> awaitActivities(Class<? extends Activity> type, int count) throws Exception {
        List<Intent> seen = new ArrayList<>();
        ScanTestSupport.await(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    seen.add(next);
                }
            }
            return seen.size() >= count;
        });
        return seen;
    }

    private List<String> events() {
        List<String> rows = new ArrayList<>();
        Database db = new Database(app);
        db.open();
        Cursor c = db.queueAll();
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("key_event")));
        }
        c.close();
        db.close();
        return rows;
    }

    private boolean hasEvent(String description) {
        for (String row : events()) {
            if (row.contains(description)) {
                return true;
            }
        }
        return false;
    }

    private Intent scanIntent(int type, String path) {
        Intent intent = new Intent(app, ScanService.class);
        Bundle b = new Bundle();
        b.putInt("scan_type", type);
        if (path != null) {
            b.putString("scanPath", path);
        }
        b.putInt("command", 0);
        return intent.putExtras(b);
    }

    @Test
    public void fullScanFindsTheEicarApkDeleteAndReport() throws Exception {
        File eicar = ScanTestSupport.writeEicarApk(storage, "game.apk");
        ScanTestSupport.writeCleanApk(storage, "notes.apk");

        // the main screen's scan dialog, item 0
        startScanService(scanIntent(0, null));
        assertNotNull(awaitActivity(ScanTimeActivity.class));
        Intent threat = awaitActivity(VirusActionActivity.class);
        assertEquals(eicar.getPath(), threat.getStringExtra("filePath"));
        assertEquals("EICAR-Test-File", threat.getStringExtra("threatName"));
        ScanTestSupport.await(() -> hasEvent("Scan Started") && hasEvent("Scan End"));

        ActivityController<VirusActionActivity> action = Robolectric.buildActivity(VirusActionActivity.class, threat).setup();
        shadowOf(Looper.getMainLooper()).idle();
        app.unbindService(holder);
        action.get().findViewById(R.id.tv_virus_delete).performClick();
        action.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(eicar.exists());
        ScanTestSupport.await(() -> hasEvent("Virus Deleted"));
        Intent report = awaitActivity(ReportActivity.class);
        assertEquals(1, report.getIntExtra("totalInfected", -1));
        assertEquals(1, report.getIntExtra("totalDeleted", -1));
        assertEquals(0, report.getIntExtra("scan_type", -1));
        assertTrue(report.getIntExtra("totalScanned", 0) >= 2);
    }

    @Test
    public void memoryScanFindsTheInstalledEicarApp() throws Exception {
        File apk = ScanTestSupport.writeEicarApk(new File(app.getFilesDir(), "apps"), "base.apk");
        ScanTestSupport.install(app, "com.example.bad", apk);
        ScanTestSupport.install(app, "com.example.good", ScanTestSupport.writeCleanApk(new File(app.getFilesDir(), "apps2"), "base.apk"));

        // the main screen's scan dialog, item 2
        startScanService(scanIntent(2, null));
        Intent threat = awaitActivity(VirusActionActivity.class);
        assertEquals(apk.getPath(), threat.getStringExtra("filePath"));
    }

    @Test
    public void folderScanPicksAFolderAndScansItsApks() throws Exception {
        File folder = new File(storage, "Download");
        File eicar = ScanTestSupport.writeEicarApk(folder, "free.apk");
        ScanTestSupport.writeCleanApk(folder, "clean.apk");

        Folder_Scan_Activity areas = Robolectric.buildActivity(Folder_Scan_Activity.class).setup().get();
        ListView list = areas.getListView();
        View internal = list.getAdapter().getView(1, null, list);
        areas.itemClick(internal);
        Intent browse = shadowOf(areas).getNextStartedActivity();
        ScanFolder picker = Robolectric.buildActivity(ScanFolder.class, browse).setup().get();
        ListView entries = picker.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            View row = entries.getAdapter().getView(i, null, entries);
            if ("Download".equals(((TextView) row.findViewById(R.id.txtFolderFileNameExplorer)).getText().toString())) {
                row.findViewById(R.id.imgBtnRightListExplorer).performClick();
            }
        }
        ScanService service = startNextScanService();
        assertEquals(ScanService.FOLDER_SCAN, service.getScanType());

        Intent threat = awaitActivity(VirusActionActivity.class);
        assertEquals(eicar.getPath(), threat.getStringExtra("filePath"));
    }

    @Test
    public void installedAppIsScannedWhenRealTimeScanIsOn() throws Exception {
        File apk = ScanTestSupport.writeEicarApk(new File(app.getFilesDir(), "apps"), "base.apk");
        ScanTestSupport.install(app, "com.example.bad", apk);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("real_time_scan", true).commit();

        new Schedule_Scan_BroadCast().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad")));
        ScanService service = startNextScanService();
        assertEquals(ScanService.INSTALLATION_SCAN, service.getScanType());

        Intent threat = awaitActivity(VirusActionActivity.class);
        assertEquals(apk.getPath(), threat.getStringExtra("filePath"));
        assertEquals("EICAR-Test-File", threat.getStringExtra("threatName"));
    }

    @Test
    public void scheduledAlarmAndBootStartTheScan() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startup_scan", true).commit();
        Scan_Schedule_Pref_Activity settings = Robolectric.buildActivity(Scan_Schedule_Pref_Activity.class).setup().get();
        ListPreference mode = (ListPreference) settings.findPreference("scan_mode");
        mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        Intent fired = shadowOf(daily.operation).getSavedIntent();
        new Schedule_Scan_BroadCast().onReceive(app, fired);
        assertEquals(ScanService.SCHEDULE_SCAN, shadowOf(app).getNextStartedService().getIntExtra("scan_type", -1));

        new Schedule_Scan_BroadCast().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScanService boot = startNextScanService();
        assertEquals(ScanService.SCHEDULE_SCAN, boot.getScanType());
        ScanTestSupport.await(() -> hasEvent("Schedule Scan End"));
    }

    @Test
    public void threatActionSkipReportsTheThreat() throws Exception {
        File eicar = ScanTestSupport.writeEicarApk(storage, "x.apk");
        Intent threat = new Intent(app, VirusActionActivity.class).putExtra("filePath", eicar.getPath()).putExtra("threatName", "EICAR-Test-File");
        VirusActionActivity action = Robolectric.buildActivity(VirusActionActivity.class, threat).setup().get();
        action.findViewById(R.id.tv_Virus_Skip).performClick();
        assertTrue(action.isFinishing());
        assertTrue(eicar.exists());
        ScanTestSupport.await(() -> hasEvent("Virus Skipped"));
    }

    @Test
    public void engineErrorFallsBackToTheCloudScanner() throws Exception {
        ScanTestSupport.writeEicarApk(storage, "game.apk");
        // the engine's temporary folder can't be made: the engine fails to start
        File tmp = new File(app.getCacheDir(), "avdb");
        tmp.getParentFile().mkdirs();
        assertTrue(tmp.createNewFile());
        // once killed, the engine's process (":falx") is no longer among the running ones
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid() + 1, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(main));

        startScanService(scanIntent(0, null));
        Intent message = awaitActivity(MessageActivity.class);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // the cloud scanner has no cloud to reach here
        assertEquals(app.getString(R.string.scan_message_no_internet), message.getStringExtra(MessageActivity.MESSAGE));
        ScanTestSupport.await(() -> hasEvent("Scan Aborted"));
    }

    @Test
    public void stoppedScanEndsWithTheStoppedToast() throws Exception {
        ScanTestSupport.writeEicarApk(storage, "game.apk");
        ScanService service = startScanService(scanIntent(0, null));
        Intent progress = awaitActivity(ScanTimeActivity.class);
        ScanTimeActivity popup = Robolectric.buildActivity(ScanTimeActivity.class, progress).setup().get();
        java.lang.reflect.Field bound = ScanTimeActivity.class.getDeclaredField("mService");
        bound.setAccessible(true);
        // step the main thread only until the popup is bound, before the engine gets the request
        while (bound.get(popup) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        popup.findViewById(R.id.btnCancelCommon).performClick();
        ScanTestSupport.await(() -> app.getString(R.string.scan_stopped).equals(ShadowToast.getTextOfLatestToast()));
        ScanTestSupport.await(() -> hasEvent("Scan Aborted"));
    }

    @Test
    public void emptyFolderSaysThereIsNothingToScan() throws Exception {
        File empty = new File(storage, "Empty");
        empty.mkdirs();
        startScanService(scanIntent(3, empty.getPath()));
        Intent message = awaitActivity(MessageActivity.class);
        assertEquals(app.getString(R.string.scan_message_no_scannable_found), message.getStringExtra(MessageActivity.MESSAGE));
        assertTrue(message.getStringExtra(MessageActivity.TITLE).endsWith(app.getString(R.string.folder_scan)));
    }

    @Test
    public void adminPushedApksAreDownloadedAndEachOfferedOnceForInstall() throws Exception {
        File root = new File(app.getCacheDir(), "mdm");
        File setup = new File(root, "setup");
        setup.mkdirs();
        File apk = Files.copy(new File("target/resources.ap_").toPath(), new File(setup, "tool.apk").toPath()).toFile(); // a real, clean APK
        File other = ScanTestSupport.writeCleanApk(setup, "notes.apk");
        String host = "127.0.0.9";
        try (java.io.FileWriter list = new java.io.FileWriter(new File(setup, "dirlist.txt"))) {
            list.write("http://" + host + ":10443/setup/tool.apk " + apk.length() + "\n");
            list.write("http://" + host + ":10443/setup/notes.apk " + other.length() + "\n");
        }
        standin.mdm.ManagementServer mdm = new standin.mdm.ManagementServer(root, host, 0, -1, 10443);
        mdm.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_string", host)
                    .putInt("server_port", mdm.getAdminPort()).commit();
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // the app's folder, as the first set-up (login/InitializingThread) leaves it
            new File(com.syviNia.common.commonGlobalVariables.getDirectoryPath(app) + "/eScan").mkdirs();
            // the downloads end before the main thread offers the first APK
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // the hourly alarm of license/RemainingTime starts the service, here while offline
            android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkInfo online = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            Robolectric.buildService(ApkDownloaderService.class).create().startCommand(0, 1);
            shadowOf(cm).setActiveNetworkInfo(online);
            long sent = System.nanoTime();
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.nanoTime() - sent < 5_000_000_000L);   // the main thread isn't held up
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            List<String> offered = new ArrayList<>();
            Intent offer = null;
            for (Intent each : awaitActivities(InstallDownloadedAppPopUP.class, 2)) {
                offered.add(each.getStringExtra(InstallDownloadedAppPopUP.FILE_NAME));
                if (offered.get(offered.size() - 1).equals("tool.apk")) offer = each;
            }
            Collections.sort(offered);
            assertEquals(java.util.Arrays.asList("notes.apk", "tool.apk"), offered);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, shadowOf(app).getNextStartedActivity());
            File downloaded = new File(com.syviNia.common.commonGlobalVariables.getDirectoryPath(app) + "/eScan/eScan Download/tool.apk");
            assertEquals(apk.length(), downloaded.length());
            InstallDownloadedAppPopUP popup = Robolectric.buildActivity(InstallDownloadedAppPopUP.class, offer).setup().get();
            popup.findViewById(R.id.btnOkCommon).performClick();
            Intent install = shadowOf(popup).getNextStartedActivity();
            assertEquals("content", install.getData().getScheme()); // through the app's FileProvider, readable by the installer
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(apk.length(), app.getContentResolver().openInputStream(install.getData()).readAllBytes().length);
        } finally {
            mdm.stop();
        }
    }
}
