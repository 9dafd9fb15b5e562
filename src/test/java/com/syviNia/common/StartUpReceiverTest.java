package com.syviNia.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.communication.MonitorDeviceLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    }
}
