package com.syviNia.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.antiTheftCloud.CommonUtilities;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.ShowServerMessage;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.mdm.ManagementServer;

/** The additional screens, against the management-server stand-in where they talk to the server. */
@RunWith(RobolectricTestRunner.class)
public class AdditionalScreensTest {

    // a loopback address of its own: the app store's port 10443 is fixed in the code
    private static final String HOST = "127.0.66.6";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences pref;
    private ManagementServer server;
    private File serverRoot;

    @Before
    public void setUp() throws Exception {
        serverRoot = Files.createTempDirectory("mdm").toFile();
        server = new ManagementServer(serverRoot, HOST, 0, -1, -1);
        server.start();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        pref.edit().putString("server_string", HOST).putInt("server_port", server.getAdminPort())
                .putString("user_mobile_number", "9000").putBoolean("is_cloud", true)
                .putString("cn_dsa", EscanEncoder.androidEncode("4321"))
                .putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis())))   // left by the first run
                .commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void additionalScreenLeadsToEachScreenAndClosesAfterARefusal() {
        Activity additional = Robolectric.buildActivity(AdditionalActivity.class).setup().get();
        int[] buttons = {R.id.btnSync, R.id.btnAbout, R.id.btnSettings, R.id.btnDeviceInformation, R.id.btnOtp,
                R.id.btnMessageHistory, R.id.btnTestTool, R.id.btnWifiRestriction};
        Class<?>[] screens = {SyncProgrees.class, About.class, SettingsActivity.class, AdditionalInformationActivity.class,
                OtpVerification.class, MessageHistory.class, TestTool.class, WifiRestictionEnableDisable.class};
        for (int i = 0; i < buttons.length; i++) {
            additional.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(additional).getNextStartedActivity().getComponent().getClassName());
        }

        pref.edit().putString(AdditionalActivity.LAST_SYNC_DATE, "3:05PM Mon, Jan 06, 2025").putBoolean("should_additional_finish", true).commit();
        Robolectric.buildActivity(AdditionalActivity.class).setup();   // a sync refused the device: the screen closes
        Activity again = Robolectric.buildActivity(AdditionalActivity.class).setup().get();
        assertFalse(again.isFinishing());
        assertTrue(((TextView) again.findViewById(R.id.tvLastSync)).getText().toString().endsWith("3:05PM Mon, Jan 06, 2025"));
    }

    @Test
    public void aboutShowsVersionAndLicenceDates() {
        pref.edit().putString("itfs", EscanEncoder.androidEncode("1704110400000"))   // 1 Jan 2024
                .putString("csfs", EscanEncoder.androidEncode("1735646400000"))      // 31 Dec 2024
                .putString("ktlk", "NOKEY").commit();
        Activity about = Robolectric.buildActivity(About.class).setup().get();
        String licence = ((TextView) about.findViewById(R.id.tv_about_License)).getText().toString();
        assertTrue(licence, licence.contains("2024") && licence.contains("31, December 2024"));
        assertTrue(((TextView) about.findViewById(R.id.tv_about_version)).getText().toString()
                .endsWith(app.getString(R.string.version_number)));
    }

    @Test
    public void settingsShowTheRestrictions() {
        pref.edit().putBoolean("SET_CAMERA", true).putBoolean("is_bluetooth_restricted", true)
                .putBoolean("SET_LOCK_ON_WIFI", true).putString("wifi_lock_scream_ssid", "home|aa{office|bb")
                .putInt("group_property", 1).commit();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.enabled), text(settings, R.id.camerahStatus));
        assertEquals(app.getString(R.string.disabled), text(settings, R.id.bluetoothStatus));
        assertEquals(app.getString(R.string.lock), text(settings, R.id.LnS_Status));
        assertEquals("MDM", text(settings, R.id.groupStatus));
        assertEquals(2, ((ListView) settings.findViewById(R.id.LnS_list)).getAdapter().getCount());
    }

    @Test
    public void deviceInformationComesFromTheServer() throws Exception {
        Files.write(new File(serverRoot, "getDeviceinfo").toPath(),
                "{\"info\":[{\"key\":\"Owner\",\"Value\":\"Ann\"},{\"key\":\"Group\",\"Value\":\"Sales\"}]}".getBytes(StandardCharsets.UTF_8));
        Activity info = Robolectric.buildActivity(AdditionalInformationActivity.class).setup().get();
        LinearLayout data = info.findViewById(R.id.ll_data);
        for (int i = 0; i < 100 && data.getChildCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, data.getChildCount());
        assertEquals("Sales", ((TextView) data.getChildAt(1).findViewById(R.id.values)).getText().toString());
        assertTrue(server.getRequests().contains("GET /getDeviceinfo?mobileNumber=9000"));
    }

    @Test
    public void serverMessageIsShownAndKeptInTheHistory() {
        CommonUtilities.callMainIntentServiceUsingFeatureStatus(app, 512, "Meeting%20at%2010");
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowServerMessage.class.getName(), shown.getComponent().getClassName());
        Activity message = Robolectric.buildActivity(ShowServerMessage.class, shown).setup().get();
        assertEquals("Meeting at 10", text(message, R.id.tvServerMessage));

        MessageHistory history = Robolectric.buildActivity(MessageHistory.class).setup().get();
        ListView list = history.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        assertEquals("Meeting at 10", shadowOf(history).getNextStartedActivity().getStringExtra("server_message_to_be_shown"));
    }

    @Test
    public void debugLogsAreUploadedToTheServer() throws Exception {
        File logs = new File(commonGlobalVariables.getDirectoryPath(app) + "/eScan/eScan_log/day");
        logs.mkdirs();
        Files.write(new File(logs, "escan_general.txt").toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        Activity testTool = Robolectric.buildActivity(Activity.class).setup().get();
        TestTool.debugMail(testTool, "Upload_manual");
        File uploads = new File(serverRoot, "mdm_backup");
        for (int i = 0; i < 200 && !"Upload Successful".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Upload Successful", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(commonGlobalVariables.getDirectoryPath(app) + "/eScan/AppInfo.csv").isFile());
        assertTrue(uploads.isDirectory());
    }

    @Test
    public void appStoreListIsFetched() throws Exception {
        File apps = new File(serverRoot, "app");
        apps.mkdirs();
        Files.write(new File(apps, "notes.apk").toPath(), new byte[] {1, 2, 3, 4, 5});
        File list = new File(commonGlobalVariables.getDirectoryPath(app) + "/eScan/eScanPolicyTask/policy-ApkList.txt");   // where a sync leaves it
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), "notes.apk 5 1.0\n".getBytes(StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        pref.edit().putBoolean("is_cloud", false).commit();   // an on-premises server keeps its apps under /app/
        server.stop();
        server = new ManagementServer(serverRoot, HOST, 0, -1, 10443);   // with the app store's port
        server.start();
        pref.edit().putInt("server_port", server.getAdminPort()).commit();
        AppStoreThread thread = new AppStoreThread(app, list.getPath());
        thread.start();
        thread.join(20000);
        File downloaded = new File(commonGlobalVariables.getDirectoryPath(app) + "/eScan/eScan Download/notes.apk");
        assertEquals(5, downloaded.length());
        assertTrue(pref.getBoolean(AppStoreThread.IS_DOWNLOAD_COMPLETE, false));
    }

    @Test
    public void wifiRestrictionNeedsTheAdminPassword() {
        Activity prompt = Robolectric.buildActivity(WifiRestictionEnableDisable.class).setup().get();
        ((EditText) prompt.findViewById(R.id.etPassword_scream)).setText("0000");
        prompt.findViewById(R.id.btnOkCommon).performClick();
        assertFalse(pref.contains("is_wifi_restricted"));
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.tvSecretCodeError_scream).getVisibility());

        ((EditText) prompt.findViewById(R.id.etPassword_scream)).setText("4321");
        prompt.findViewById(R.id.btnOkCommon).performClick();
        assertFalse(pref.getBoolean("is_wifi_restricted", true));
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void testToolChecksTheServer() throws Exception {
        Activity tool = Robolectric.buildActivity(TestTool.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the checks start after 500 ms
        for (int i = 0; i < 200 && !"True".equals(text(tool, R.id.tv66)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("True", text(tool, R.id.tv66));
        assertEquals("9000", text(tool, R.id.mobile_number));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /isinmanage?")));
    }

    @Test
    public void wrongOrEmptyOtpIsRefused() {
        Activity otp = Robolectric.buildActivity(OtpVerification.class).setup().get();
        for (String entered : new String[] {"", "ABCDEFGHIJKLMNOPQRST"}) {
            ((EditText) otp.findViewById(R.id.et_key)).setText(entered);
            otp.findViewById(R.id.btn_activate).performClick();
            assertFalse(pref.getBoolean(OtpVerification.OTP_CALL, false));
            assertFalse(otp.isFinishing());
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
