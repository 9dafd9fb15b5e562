package com.syviNia.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.communication.MonitorDeviceLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartUpReceiverTest {
    @Test
    public void bootRestartsTheServicesAndTheLockOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CUSTOM_SCREENLOCK", true).commit();
        new StartUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(MonitorDeviceLock.class.getName()));
        assertTrue(started.contains(DeviceBlockOverlayService.class.getName()));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size() > 0);

        // the screen monitor holds one wake lock while the screen is off and lets it go when stopped
        ServiceController<MonitorDeviceLock> monitor = Robolectric.buildService(MonitorDeviceLock.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isHeld());
        monitor.destroy();
        assertFalse(lock.isHeld());
    }
}
