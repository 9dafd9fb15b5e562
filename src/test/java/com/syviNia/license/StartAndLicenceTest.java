package com.syviNia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syviNia.communication.ApplicationRestraction;
import com.syviNia.mdm.adp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import standin.mdm.ManagementServer;

/**
 * The start-up and licence jobs as a user meets them: first start, enrolment by QR code refused
 * by the management server stand-in, and key entry. Nothing here makes a key; a test that needs a
 * state behind the licence check sets that state itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLicenceTest {

    private Application app;
    private SharedPreferences pref;
    private ManagementServer standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        java.io.File folder = Files.createTempDirectory("mdm").toFile();
        Files.write(new java.io.File(folder, "devices.txt").toPath(), "5550100 1\n".getBytes());   // the device is enrolled
        standIn = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
        standIn.start();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void firstStartInitialisesAndOpensRegistrationStillUnlicensed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(License.class.getName(), launch.getComponent().getClassName());
        License license = Robolectric.buildActivity(License.class, launch).setup().get();
        Button accept = license.findViewById(R.id.btn_activate);
        assertEquals(app.getString(R.string.accept), accept.getText().toString());

        accept.performClick();
        Intent next = nextStarted(license);

        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra(License.ACTIVATION_USING, 0));
        assertNotNull(pref.getString("itfs", null));
        assertFalse(pref.contains("csfs"));
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.enroll_device),
                ((Button) registration.findViewById(R.id.btn_activate)).getText().toString());
    }

    @Test
    public void qrEnrolmentRefusedByTheLicenceCheckIsShownAndThePopupEnds() throws Exception {
        // What the first start leaves behind: the install time.
        pref.edit().putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis() - 60000))).commit();
        Intent intent = new Intent(app, RegistrationActivity.class).putExtra(License.ACTIVATION_USING, 2);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        registration.onClickQRCode(null);
        Intent scan = shadowOf(registration).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // The scanner hands back the code: name{email{email{country{mobile{server{port{companyId
        Intent scanned = new Intent().putExtra("SCAN_RESULT",
                "Ann{ann@example.com{ann@example.com{India{5550100{127.0.0.1{" + standIn.getAdminPort() + "{");
        shadowOf(registration).receiveResult(scan, Activity.RESULT_OK, scanned);
        Intent toServer = shadowOf(registration).getNextStartedActivity();
        assertEquals(ConnectToServer.class.getName(), toServer.getComponent().getClassName());
        assertEquals("127.0.0.1", pref.getString("server_string", null));

        ConnectToServer popup = Robolectric.buildActivity(ConnectToServer.class, toServer).setup().get();
        Intent refusal = nextStarted(popup);

        assertTrue(standIn.getRequests().toString().contains("/ValidateLicense"));
        assertEquals(ApplicationRestraction.class.getName(), refusal.getComponent().getClassName());
        for (int i = 0; i < 100 && !popup.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the enrolment popup ends", popup.isFinishing());
        assertFalse(pref.getBoolean("is_regester_on_local_server", false));
        Activity shown = Robolectric.buildActivity(ApplicationRestraction.class, refusal).setup().get();
        assertTrue(screenText(shown).contains("NOTLICENSED"));
    }

    @Test
    public void emptyOrMalformedKeyIsRejectedBeforeAnyRequest() {
        RegistrationActivity registration = registrationForm(1);
        Button next = registration.findViewById(R.id.btn_activate);
        next.performClick();
        EditText key = registration.findViewById(R.id.et_key);
        assertFalse(next.isEnabled());

        key.getText().append("abcdefghijklmnopqrstuvwxyzabcd");
        assertEquals(37, key.getText().length());
        assertTrue(next.isEnabled());
        next.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.key_you_have_entered_is_not_a_valid_license_key_),
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(registration).getNextStartedActivity());
        assertTrue(standIn.getRequests().isEmpty());
    }

    /** The registration form filled in with this machine's stand-in as the server. */
    private RegistrationActivity registrationForm(int activationUsing) {
        Intent intent = new Intent(app, RegistrationActivity.class).putExtra(License.ACTIVATION_USING, activationUsing);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        ((EditText) registration.findViewById(R.id.etMobileNumber)).setText("5550100");
        ((EditText) registration.findViewById(R.id.etServer)).setText("127.0.0.1");
        ((EditText) registration.findViewById(R.id.etPort)).setText(String.valueOf(standIn.getAdminPort()));
        return registration;
    }

    /** Runs the main looper until the activity starts another one (background work included). */
    private static Intent nextStarted(Activity activity) {
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no activity started");
    }

    private static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(android.view.View v, StringBuilder text) {
        if (v instanceof TextView && v.isShown()) text.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
