package com.syviNia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.syviNia.license.EscanEncoder;
import com.syviNia.license.License;
import com.syviNia.mdm.adp.EScanAntivirusMainActivity;
import com.syviNia.mdm.adp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void mainScreenOpensAtOnceButAnAdminLoginNeedsTheSecretCode() {
        Application app = RuntimeEnvironment.getApplication();
        Login plain = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(EScanAntivirusMainActivity.class.getName(),
                shadowOf(plain).getNextStartedActivity().getComponent().getClassName());

        // A fresh install: the first start stored "no password set"; one press of Enter lets the admin in.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cn_dsa", EscanEncoder.androidEncode(License.ALPHAMART_NO_PASSWORD)).commit();
        SharedPreferences admin = app.getSharedPreferences("ADMIN", 0);
        admin.edit().putBoolean(EScanAntivirusMainActivity.ADMINPREF, true).commit();
        Login fresh = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(View.GONE, fresh.findViewById(R.id.etPassword).getVisibility());
        fresh.findViewById(R.id.btnEnter).performClick();
        assertTrue(admin.getBoolean(EScanAntivirusMainActivity.ADMINLOGIN, false));
        assertEquals(EScanAntivirusMainActivity.class.getName(),
                shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cn_dsa", EscanEncoder.androidEncode("4321")).commit();
        admin.edit().putBoolean(EScanAntivirusMainActivity.ADMINPREF, true)
                .putBoolean(EScanAntivirusMainActivity.ADMINLOGIN, false).commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btnKey1).performClick();
        login.findViewById(R.id.btnKey2).performClick();
        login.findViewById(R.id.btnEnter).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvSecretCodeError).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(admin.getBoolean(EScanAntivirusMainActivity.ADMINLOGIN, false));

        for (int key : new int[]{R.id.btnKey4, R.id.btnKey3, R.id.btnKey2, R.id.btnKey1}) {
            login.findViewById(key).performClick();
        }
        login.findViewById(R.id.btnEnter).performClick();
        assertTrue(admin.getBoolean(EScanAntivirusMainActivity.ADMINLOGIN, false));
        assertFalse(admin.getBoolean(EScanAntivirusMainActivity.ADMINPREF, true));
        assertEquals(EScanAntivirusMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
