package com.syviNia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syviNia.backup.FakeSmsProvider;
import com.syviNia.communication.SentSMSObserver;
import com.syviNia.mdm.adp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAdminPromptAsksForAdminOrIsSkipped() {
        DeviceAdminActivity prompt = Robolectric.buildActivity(DeviceAdminActivity.class).setup().get();
        prompt.findViewById(R.id.btnOkCommon).performClick();
        Intent ask = shadowOf(prompt).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(DeviceAdminEscanReceiver.class.getName(),
                ((ComponentName) ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)).getClassName());

        prompt.findViewById(R.id.btnCloseCommon).performClick();
        assertEquals(2000, shadowOf(prompt).getResultCode());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void sentSmsIsReportedOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("is_call_and_sms_event_sending_allowed", true).commit();
        Robolectric.buildContentProvider(FakeSmsProvider.class).create("sms");
        ContentValues sms = new ContentValues();
        sms.put("address", "5550100");
        sms.put("body", "hello");
        app.getContentResolver().insert(android.net.Uri.parse("content://sms/sent"), sms);

        SentSMSObserver observer = new SentSMSObserver(new Handler(Looper.getMainLooper()), app);
        observer.onChange(false);
        observer.onChange(false); // the same SMS again: no second event
        String row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            Database db = new Database(app);
            db.open();
            Cursor c = db.queueAll();
            assertTrue(c.getCount() <= 1);
            if (c.moveToFirst()) row = c.getString(c.getColumnIndex("key_event"));
            c.close();
            db.close();
            Thread.sleep(100);
        }
        assertTrue(row, row.contains("5550100"));
    }
}
