package com.syviNia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence expiry date passing: the alarm's broadcast locks the features, and the daily alarm's
 * popup tells the user. The test sets the state the licence check leaves behind (features on).
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {

    @Test
    public void expiryLocksTheFeaturesAndShowsTheExpiredPopup() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        pref.edit().putBoolean("parentalLockState", true).putInt("parental_mode", 3)
                .putBoolean("enable_gps", true).commit();

        // The intent RemainingTime.setAlarm schedules for the expiry date, to the manifest's receiver.
        app.sendBroadcast(new Intent("registrationNotification").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pref.getBoolean(commonGlobalVariables.IS_APPLICATION_BLOCKED, false));
        assertFalse(pref.getBoolean("parentalLockState", true));
        assertEquals(0, pref.getInt("parental_mode", -1));
        assertFalse(pref.getBoolean("enable_gps", true));
        assertTrue(EscanEncoder.androidDecode(pref.getString("khe", null)).equalsIgnoreCase("true"));

        Activity popup = Robolectric.buildActivity(RegistrationExpiredPopUp.class).setup().get();
        assertEquals(app.getString(R.string.please_register),
                ((TextView) popup.findViewById(R.id.tvMessage)).getText().toString());
    }
}
