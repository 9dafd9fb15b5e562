package com.syviNia.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    // a loopback address of its own, so that the fixed event port 2225 doesn't meet other tests' servers
    private static final String HOST = "127.0.77.7";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unsentEventsAreCachedAndEventTriggerServiceResendsThem() throws Exception {
        try (ServerSocket management = new ServerSocket(0, 5, InetAddress.getByName(HOST))) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
            pref.edit().putString("server_string", HOST).putInt("server_port", management.getLocalPort())
                    .putString("user_mobile_number", "9000").putString("registration_id", "tok")
                    .putString("user_name", "ann").commit();

            // no event server yet: each record ends up in event_table, marked as cached in field 6
            Events events = new Events(app);
            events.eventAntiTheftLock();
            events.eventCallReceived("555", "Blocked");
            events.eventNewHardwareFound(64);
            List<String> cached = waitForTable(3);
            Collections.sort(cached);
            assertEquals(3, cached.size());
            for (String record : cached) {
                String[] f = record.split(";");
                assertEquals(record, 12, f.length);
                assertTrue(f[0].matches("\\d{8}") && f[1].matches("\\d\\d:\\d\\d:\\d\\d"));
                assertEquals("9000", f[2]);
                assertEquals("tok", f[3]);
                assertEquals("ann", f[4]);
                assertTrue(record, f[6].startsWith("[C]"));
                assertEquals("eScan for Android", f[8]);
            }
            assertEquals("UNKNOWN", byId(cached, Events.EVENT_ANTITHEFT_LOCK)[9]);
            assertEquals("555|Blocked", byId(cached, Events.EVENT_CALL_RECEIVED)[9]);
            assertEquals("SD Card|64", byId(cached, Events.EVENT_NEW_HARDWARE_FOUND)[9]);

            // the event server answers: EventTriggerService resends the cache, which then empties
            List<String> received = Collections.synchronizedList(new ArrayList<>());
            try (ServerSocket eventServer = new ServerSocket(2225, 5, InetAddress.getByName(HOST))) {
                Thread t = new Thread(() -> serve(eventServer, received));
                t.start();
                Robolectric.buildService(EventTriggerService.class).create().startCommand(0, 1);
                assertEquals(0, waitForTable(0).size());
                List<String> sent = new ArrayList<>(received);
                Collections.sort(sent);
                assertEquals(cached, sent);
            }
        }
    }

    @Test
    public void cloudEventsGoStraightToTheUploadCache() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_cloud", true).commit();
        new Events(app).eventVirusDelete("EICAR");
        List<String> cached = waitForTable(1);
        assertEquals("[C]Virus Deleted", cached.get(0).split(";")[6]);
        assertEquals("EICAR", cached.get(0).split(";")[9]);
    }

    private static String[] byId(List<String> records, int id) {
        for (String r : records) {
            if (r.split(";")[5].equals(String.valueOf(id))) {
                return r.split(";");
            }
        }
        throw new AssertionError("no event " + id + " in " + records);
    }

    private static void serve(ServerSocket server, List<String> received) {
        try {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    Writer out = new OutputStreamWriter(s.getOutputStream());
                    out.write("220 Welcome\r\n");
                    out.flush();
                    received.add(in.readLine());
                    out.write("250 Line Accepted\r\n");
                    out.flush();
                }
            }
        } catch (Exception closed) {
        }
    }

    private List<String> waitForTable(int count) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            rows.clear();
            Database db = new Database(app);
            db.open();
            Cursor c = db.queueAll();
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("key_event")));
            }
            c.close();
            db.close();
            if (rows.size() == count) {
                break;
            }
            Thread.sleep(100);
        }
        return rows;
    }
}
