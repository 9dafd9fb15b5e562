package com.syviNia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class commonGlobalVariablesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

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
}
