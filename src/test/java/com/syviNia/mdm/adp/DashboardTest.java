package com.syviNia.mdm.adp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.additional.AdditionalActivity;
import com.syviNia.alert.AlertActivity;
import com.syviNia.common.Database;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.login.Login;
import com.syviNia.antiTheftCloud.Block;
import com.syviNia.appstore.AppStore;
import com.syviNia.contentLibrary.ContentLibraryMain;
import com.syviNia.license.EscanEncoder;
import com.syviNia.login.InitializingThread;
import com.syviNia.newBackup.Backup_Restore_Contact;
import com.syviNia.parental.ApplicationList;
import com.syviNia.smsncallFilter.blacklistMainPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Application app;
    private SharedPreferences pref;

    @Before
    public void firstStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // The program's own first start: databases, defaults and the first-run key.
        new InitializingThread(app, new Handler(Looper.getMainLooper()), false).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the licence check leaves behind once a registration was accepted: the expiry date, enrolled. */
    private void registeredUntil(long expiry) {
        pref.edit().putString("csfs", EscanEncoder.androidEncode(String.valueOf(expiry)))
                .putBoolean("is_regester_on_local_server", true).commit();
    }

    private static void tap(View v) {
        assertTrue("enabled", v.isEnabled());
        assertTrue(v.performClick());
    }

    private String opened(EScanAntivirusMainActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void eachPanelsMainButtonOpensItsScreen() {
        registeredUntil(System.currentTimeMillis() + 30L * 86400000L);
        app.getSharedPreferences("ADMIN", 0).edit().putBoolean(EScanAntivirusMainActivity.ADMINLOGIN, true).commit();
        pref.edit().putString("callnsms_mode", "both").commit(); // the filter mode the user chose
        EScanAntivirusMainActivity a = Robolectric.buildActivity(EScanAntivirusMainActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) { } // start-up prompts

        Object[][] panels = {
            {R.id.CallAndSmsFilter, R.id.btnBlackList, blacklistMainPage.class},
            {R.id.Backup, R.id.btnBackup, Backup_Restore_Contact.class},
            {R.id.antiTheft, R.id.btnAntiTheftBlock, Block.class},
        };
        for (Object[] p : panels) {
            tap(a.findViewById((Integer) p[0]));
            tap(a.findViewById((Integer) p[1]));
            assertEquals(((Class<?>) p[2]).getName(), opened(a));
            a.onResume(); // back on the dashboard
        }
        tap(a.findViewById(R.id.parentalLock));
        View parental = a.findViewById(R.id.parentalLockInside);
        for (int i = 0; i < ((android.view.ViewGroup) parental).getChildCount(); i++) {
            View b = ((android.view.ViewGroup) parental).getChildAt(i);
            if (b.getId() == View.NO_ID) tap(b);
        }
        assertEquals(ApplicationList.class.getName(), opened(a));
        tap(a.findViewById(R.id.AppStore));
        assertEquals(AppStore.class.getName(), opened(a));
        tap(a.findViewById(R.id.ContentLibrary));
        assertEquals(ContentLibraryMain.class.getName(), opened(a));
        tap(a.findViewById(R.id.Additional));
        assertEquals(AdditionalActivity.class.getName(), opened(a));
    }

    @Test
    public void unregisteredDeviceHasItsPanelsDisabled() {
        EScanAntivirusMainActivity a = Robolectric.buildActivity(EScanAntivirusMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRegister).getVisibility());
        assertFalse(a.findViewById(R.id.CallAndSmsFilter).isEnabled());
        assertFalse(a.findViewById(R.id.Backup).isEnabled());
        assertFalse(a.findViewById(R.id.antiTheft).isEnabled());
    }

    @Test
    public void restrictedAppShowsOnTheComplianceScreenForRemoval() {
        registeredUntil(System.currentTimeMillis() + 30L * 86400000L);
        Database db = new Database(app);
        db.open();
        db.insertAlertMsg("2", "com.example.restricted"); // as the policy sync stores it
        db.close();
        PackageInfo restricted = new PackageInfo();
        restricted.packageName = "com.example.restricted";
        shadowOf(app.getPackageManager()).installPackage(restricted);

        EScanAntivirusMainActivity a = Robolectric.buildActivity(EScanAntivirusMainActivity.class).setup().get();
        assertEquals(a.getString(R.string.status_non_compliant),
                ((TextView) a.findViewById(R.id.Alert).findViewById(R.id.txtvDBPrivacyProtectionCustom)).getText().toString());
        while (shadowOf(a).getNextStartedActivity() != null) { }
        tap(a.findViewById(R.id.btndetail));
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), detail.getComponent().getClassName());

        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, detail).setup().get();
        ListView list = alert.getListView();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent remove = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:com.example.restricted", remove.getDataString());
    }

    @Test
    public void adminLoginNeedsTheSecretCode() {
        registeredUntil(System.currentTimeMillis() + 30L * 86400000L);
        pref.edit().putString("cn_dsa", EscanEncoder.androidEncode("1234")).commit(); // the user's secret code
        EScanAntivirusMainActivity a = Robolectric.buildActivity(EScanAntivirusMainActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) { }
        tap(a.findViewById(R.id.btnadmin));
        Intent toLogin = shadowOf(a).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        tap(login.findViewById(R.id.btnKey9));
        tap(login.findViewById(R.id.btnEnter));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvSecretCodeError).getVisibility());
        assertFalse(app.getSharedPreferences("ADMIN", 0).getBoolean(EScanAntivirusMainActivity.ADMINLOGIN, false));

        for (int key : new int[] {R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4}) tap(login.findViewById(key));
        tap(login.findViewById(R.id.btnEnter));
        assertTrue(app.getSharedPreferences("ADMIN", 0).getBoolean(EScanAntivirusMainActivity.ADMINLOGIN, false));
        assertEquals(EScanAntivirusMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentalModeDialogChecksTheStoredMode() {
        registeredUntil(System.currentTimeMillis() + 30L * 86400000L);
        pref.edit().putInt("parental_mode", 3).commit(); // websites and apps, in the default group 1
        app.getSharedPreferences("ADMIN", 0).edit().putBoolean(EScanAntivirusMainActivity.ADMINLOGIN, true).commit();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));
        EScanAntivirusMainActivity a = Robolectric.buildActivity(EScanAntivirusMainActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) { }
        tap(a.findViewById(R.id.parentalLock));
        tap(a.findViewById(R.id.tBtnParentalLockMode));
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }
}
