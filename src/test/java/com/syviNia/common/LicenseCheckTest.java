package com.syviNia.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syviNia.antiTheftCloud.MainIntentService;
import com.syviNia.license.EscanEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;

import standin.mdm.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dailyLicenceCheckAsksTheServerAndDropsARefusedLicence() throws Exception {
        java.io.File folder = Files.createTempDirectory("mdm").toFile();
        Files.write(new java.io.File(folder, "devices.txt").toPath(), "5550100 1\n".getBytes());   // the device is enrolled
        ManagementServer server = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
        server.start();
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
            pref.edit().putString("server_string", "127.0.0.1").putInt("server_port", server.getAdminPort()).putString("user_mobile_number", "5550100")
                    .putBoolean("block_state", true)
                    // the install time the first run (InitializingThread) leaves behind
                    .putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis()))).putBoolean("IS_LICENSE_N_MANAGE", true).commit();

            Robolectric.buildService(MainIntentService.class,
                    new Intent().putExtra(MainIntentService.COMMAND, MainIntentService.LICENSE_CHECK))
                    .create().startCommand(0, 1);
            for (int i = 0; i < 100 && pref.getBoolean("IS_LICENSE_N_MANAGE", true); i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.contains("/isinmanage")));
            assertTrue(server.getRequests().stream().anyMatch(r -> r.contains("/ValidateLicense")));
            assertFalse(pref.getBoolean("IS_LICENSE_N_MANAGE", true));
        } finally {
            server.stop();
        }
    }
}
