package com.syviNia.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ParentalServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** After boot the receiver starts the service with the stored mode; mode 0 stops it. */
    @Test
    public void bootStartsTheServiceInTheStoredModeAndModeNoneStopsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("parentalLockState", true).putInt(ParentalService.MODE, ParentalService.APPLICATION).commit();
        new ParentalBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ParentalService.class.getName(), started.getComponent().getClassName());
        assertEquals(ParentalService.APPLICATION, started.getIntExtra(ParentalService.MODE, -1));

        long timers = timerThreads();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        ServiceController<ParentalService> running;
        try {
            running = Robolectric.buildService(ParentalService.class, started).create().startCommand(0, 1).startCommand(0, 2);
            Thread failing = new Thread(() -> { throw new IllegalStateException("worker failed"); });
            failing.start();
            failing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, passedOn.size()); // a crash is logged and still passed on to the handler that was there
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        running.destroy();

        Intent none = new Intent(app, ParentalService.class).putExtra(ParentalService.MODE, ParentalService.NONE);
        ServiceController<ParentalService> stopped = Robolectric.buildService(ParentalService.class, none).create().startCommand(0, 2);
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
        stopped.destroy();
        for (int i = 0; i < 50 && timerThreads() > timers; i++) Thread.sleep(20);
        assertEquals(timers, timerThreads());   // no VPN check timer outlives its service
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private void installLaunchable(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * App mode: the parent unticks an app in ApplicationList; the scanner sees it come to the
     * front and the block page covers it, while a ticked app is let be.
     */
    @Test
    public void appUntickedInTheListGetsTheBlockPageTickedAppDoesNot() throws Exception {
        installLaunchable("com.example.allowed");
        installLaunchable("com.example.game");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(ParentalService.MODE, ParentalService.APPLICATION).commit();
        ApplicationList list = Robolectric.buildActivity(ApplicationList.class).setup().get();
        ListView rows = list.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((ApplicationInfo) rows.getItemAtPosition(i)).packageName.equals("com.example.game"))
                shadowOf(rows).performItemClick(i);
        }
        SharedPreferences allowed = app.getSharedPreferences(ApplicationList.APPLICATION_PREFERENCE, Context.MODE_PRIVATE);
        assertTrue(allowed.getBoolean("com.example.allowed", false));
        assertFalse(allowed.getBoolean("com.example.game", true));
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent("com.example.allowed", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);

        Intent start = new Intent(app, ParentalService.class).putExtra(ParentalService.IS_RUNNING, true)
                .putExtra(ParentalService.MODE, ParentalService.APPLICATION);
        ServiceController<ParentalService> service = Robolectric.buildService(ParentalService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        try {
            Thread.sleep(2500);
            assertNull(nextBlockPage());
            shadowOf(usm).addEvent("com.example.game", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
            Intent block = null;
            for (int i = 0; i < 50 && block == null; i++) {
                Thread.sleep(100);
                block = nextBlockPage();
            }
            assertEquals("com.example.game", block.getStringExtra(ParentalService.PACKAGE_NAME));
            assertNull(nextBlockPage());   // a second start leaves one listener for the change
        } finally {
            service.destroy();
        }
    }

    private Intent nextBlockPage() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(BlockApplicationActivity.class.getName()))
                return next;
        }
        return null;
    }
}
