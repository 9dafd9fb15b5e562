package com.syviNia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
 * popup tells the user; the status notification says protection is off. The test sets the state
 * the licence check leaves behind (features on).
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
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = app.getString(R.string.escan_service_notification_channel);
        assertNotNull(nm.getNotificationChannel(channel));
        Notification n = shadowOf(nm).getNotification(commonGlobalVariables.STATUS_NOTIFICATION_ID);
        assertEquals(channel, n.getChannelId());
        assertEquals("Protection : Disabled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Activity popup = Robolectric.buildActivity(RegistrationExpiredPopUp.class).setup().get();
        assertEquals(app.getString(R.string.please_register),
                ((TextView) popup.findViewById(R.id.tvMessage)).getText().toString());
    }
}
