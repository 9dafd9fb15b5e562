package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.mdm.adp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.antitheft.AntiTheftServer;

/**
 * The anti-theft login and command poll against the anti-theft service stand-in, which the surefire
 * host file puts at 127.0.55.5 (ports 80 and 443 of the app's URLs).
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftCloudServerTest {

    private static final String HOST = "127.0.55.5";
    private final Application app = RuntimeEnvironment.getApplication();
    private Path queue;
    private AntiTheftServer server;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        queue = Files.createTempFile("antitheft-queue", ".txt");
        server = new AntiTheftServer("ann@example.org", "s3cret", 15, queue);
        server.startHttp(HOST, 80);
        server.startHttps(HOST, 443);
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        pref.edit().putBoolean("is_cloud", true).putString("registration_id", "tok1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
        queue.toFile().delete();
    }

    @Test
    public void loginWithTheAccountRegistersTheDeviceAndAWrongPasswordIsRefused() throws Exception {
        AntiTheft_LoginActivity login = Robolectric.buildActivity(AntiTheft_LoginActivity.class).setup().get();
        fill(login, "ann@example.org", "wrong");
        login.loginClick(null);
        TextView error = login.findViewById(R.id.tvError);
        waitFor(() -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.authentication_fails), error.getText().toString());
        assertFalse(pref.getBoolean("registered_on_server", false));

        fill(login, "ann@example.org", "s3cret");
        login.loginClick(null);
        waitFor(login::isFinishing);
        assertTrue(pref.getBoolean("registered_on_server", false));
        assertEquals(15, pref.getInt("next_request_to_server", 0));
        assertEquals(Block.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> server.getActions().size() == 4);   // both logins, each followed by the anti-theft state
        assertTrue(server.getActions().get(3).startsWith("4{"));
    }

    @Test
    public void aQueuedLockComesBackThroughThePollAfterALogin() throws Exception {
        Files.writeString(queue, "1{2\n");   // sync id 1, feature bit 2: lock
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));
        AntiTheft_LoginActivity login = Robolectric.buildActivity(AntiTheft_LoginActivity.class).setup().get();
        fill(login, "ann@example.org", "s3cret");
        login.loginClick(null);
        waitFor(login::isFinishing);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent poll = pollAlarm(shadowOf(am));
        am.cancel(poll);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(GetNextCallFromServerService.class, shadowOf(poll).getSavedIntent()).create().startCommand(0, 1);
        waitFor(() -> pollAlarm(shadowOf(am)) != null);   // the next poll is set again
        assertTrue(server.getActions().stream().anyMatch(a -> a.startsWith("2{tok1{")));
        assertEquals("", Files.readString(queue));

        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MainIntentService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(MainIntentService.class, command).create().startCommand(0, 1);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(RemoteCommandsTest.events(app).contains("Anti-Theft Lock"));

        // with anti-theft off the command is answered as not done; the answer, with the device's
        // location and push id, goes over https alone
        server.stop();
        server = new AntiTheftServer("ann@example.org", "s3cret", 15, queue);
        server.startHttps(HOST, 443);
        pref.edit().putBoolean("block_state", false).commit();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");   // as a device has
        Robolectric.buildService(MainIntentService.class, command).create().startCommand(0, 1);
        waitFor(() -> server.getActions().stream().anyMatch(a -> a.startsWith("3{1{-1{-1{")));
    }

    @Test
    public void enablingAntiTheftNeedsDeviceAdminAndTellsTheServer() throws Exception {
        app.getSharedPreferences("ADMIN", 0).edit().putBoolean("AdminValue", true).commit();   // opened by the admin
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));
        Block block = Robolectric.buildActivity(Block.class).setup().get();
        ListView rows = block.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == block.chkEnable) {
                shadowOf(rows).performItemClick(i);
            }
        }
        assertTrue(pref.getBoolean("block_state", false));
        assertTrue(block.chkEnable.isChecked());
        waitFor(() -> !server.getActions().isEmpty());
        assertTrue(server.getActions().get(0).startsWith("4{"));
    }

    private static PendingIntent pollAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && GetNextCallFromServerService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.operation;
            }
        }
        return null;
    }

    private static void fill(AntiTheft_LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        ((EditText) login.findViewById(R.id.etAlias)).setText("phone");
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
