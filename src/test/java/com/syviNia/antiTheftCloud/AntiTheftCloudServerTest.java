package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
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

import java.io.File;
import java.nio.file.Files;

import standin.antitheft.AntiTheftServer;

/**
 * The anti-theft login and the command poll against the anti-theft service stand-in, which the
 * surefire host file puts at 127.0.55.5 (ports 80 and 443 of the app's URLs).
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftCloudServerTest {

    private static final String HOST = "127.0.55.5";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AntiTheftServer server = new AntiTheftServer("ann@example.org", "s3cret", 15);
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        server.startHttp(HOST, 80);
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        pref.edit().putBoolean("is_cloud", true).putString("registration_id", "tok1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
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
    public void pollHandsTheQueuedCommandToTheDevice() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        String keys = new File(dir, "server.p12").getPath(), cert = new File(dir, "server.pem").getPath(),
                trust = new File(dir, "trust.p12").getPath();
        keytool("-genkeypair", "-alias", "at", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=db.vendor.example", "-ext", "san=dns:db.vendor.example", "-keystore", keys);
        keytool("-exportcert", "-rfc", "-alias", "at", "-file", cert, "-keystore", keys);
        keytool("-importcert", "-noprompt", "-alias", "at", "-file", cert, "-keystore", trust);
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.startHttps(HOST, 443, keys, "changeit".toCharArray());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));

        server.queueCommand(2, "0");   // lock
        Robolectric.buildService(GetNextCallFromServerService.class).create().startCommand(0, 1);
        waitFor(() -> pref.getInt("next_request_to_server", 0) == 15);
        assertTrue(server.getActions().get(0).startsWith("2{tok1{"));

        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MainIntentService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(MainIntentService.class, command).create().startCommand(0, 1);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    private static void fill(AntiTheft_LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.etEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        ((EditText) login.findViewById(R.id.etAlias)).setText("phone");
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[args.length + 1] = "-storetype";
        cmd[args.length + 2] = "PKCS12";
        cmd[args.length + 3] = "-storepass";
        cmd[args.length + 4] = "changeit";
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
