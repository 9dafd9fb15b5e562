package com.syviNia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.license.EscanEncoder;
import com.syviNia.license.LicenseBroadcastReceiver;
import com.syviNia.mdm.adp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class commonGlobalVariablesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void checkIfUnknownFillsNullAndEmptyOnly() {
        assertEquals("UNKNOWN", commonGlobalVariables.checkIfUnknown(null));
        assertEquals("UNKNOWN", commonGlobalVariables.checkIfUnknown(""));
        assertEquals(" ", commonGlobalVariables.checkIfUnknown(" "));
    }

    @Test
    public void getDirectoryPathIsTheExternalFilesParentAndIsRecreated() {
        File dir = new File(commonGlobalVariables.getDirectoryPath(app));
        assertEquals(app.getExternalFilesDir(null).getParentFile(), dir);
        deleteTree(dir);
        assertFalse(dir.exists());
        assertEquals(dir.getPath(), commonGlobalVariables.getDirectoryPath(app));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void serverNameIsTheRegisteredServerThatAnswers() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pref.edit().putString("server_string", "nohost.invalid, 127.0.0.1")
                    .putInt("server_port", server.getLocalPort()).commit();
            assertTrue(commonGlobalVariables.checkServerConnectionOnlyForSync(app));
            assertEquals("127.0.0.1", pref.getString("server_name", null));
        }
        pref.edit().putString("server_string", "nohost.invalid").commit();
        assertFalse(commonGlobalVariables.checkServerConnectionOnlyForSync(app));
        assertEquals("127.0.0.1", pref.getString("server_name", null));
    }

    @Test
    public void licenceExpiryAlarmBlocksAndShowsTheStatusNotification() {
        new LicenseBroadcastReceiver().onReceive(app, new Intent("registrationNotification"));

        assertTrue("true".equalsIgnoreCase(EscanEncoder.androidDecode(pref.getString("khe", null))));
        assertTrue(pref.getBoolean(commonGlobalVariables.IS_APPLICATION_BLOCKED, false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = app.getString(R.string.escan_service_notification_channel);
        assertNotNull(nm.getNotificationChannel(channel));
        Notification n = Shadows.shadowOf(nm).getNotification(commonGlobalVariables.STATUS_NOTIFICATION_ID);
        assertEquals(channel, n.getChannelId());
        assertEquals("Protection : Disabled",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
