package com.bd.android.shared.notifications;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bd.android.shared.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsUtilsTest {
    @Test
    public void createChannelsNamesEachChannelFromResources() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationsUtils.createChannels(context);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationChannel security = nm.getNotificationChannel(NotificationsUtils.CHANNELS.SECURITY_ID);
        assertEquals(context.getString(R.string.notif_cat_security), security.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, security.getImportance());
        NotificationChannel foreground = nm.getNotificationChannel(context.getString(R.string.FGND_SERVICES_ID));
        assertEquals(context.getString(R.string.notif_cat_foreground_services), foreground.getName().toString());
    }
}
