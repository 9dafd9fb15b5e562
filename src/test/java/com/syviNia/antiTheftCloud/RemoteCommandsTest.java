package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.syviNia.antiTheft.Data_wipe_preference;
import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.common.Database;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.geoFence.GeolocationService;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.MyFirebaseMessagingService;
import com.syviNia.mdm.adp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote anti-theft commands as they arrive by push (the Firebase stand-in starts the app's
 * messaging service), the geofence and the data-usage report. Events are read from the cloud
 * upload cache (event_table).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences pref;

    @Before
    public void setUp() {
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        pref.edit().putBoolean("is_cloud", true).putString("cn_dsa", EscanEncoder.androidEncode("4321")).commit();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));
        // granted when the licence screen was accepted
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void lockCommandLocksTheDevice() {
        push("2", "0");
        runMainIntentService();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(events(app).contains("Anti-Theft Lock"));
    }

    @Test
    public void unlockCommandLiftsTheBlock() {
        pref.edit().putBoolean("FORCE_DEVICE_BLOCK", true).commit();
        push("2048", "1");
        runMainIntentService();
        assertFalse(pref.getBoolean("FORCE_DEVICE_BLOCK", true));
        assertTrue(events(app).contains("Anti-Theft Unlock"));
    }

    @Test
    public void wipeCommandWipesTheDevice() {
        pref.edit().putBoolean(Data_wipe_preference.KEY_ENABLE_DATA_WIPE, true)
                .putBoolean(Data_wipe_preference.KEY_PERSONAL_DATA, true).commit();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        push("1", "1");
        runMainIntentService();
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        assertTrue(events(app).contains("Anti-Theft Wipe"));
    }

    @Test
    public void screamCommandPlaysTheSirenUntilTheSecretCodeIsEntered() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        push("8", "1");
        runMainIntentService();
        assertTrue(events(app).contains("Anti-Theft Scream"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreamActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ScreamActivity> controller = Robolectric.buildActivity(ScreamActivity.class, started).setup();
        ScreamActivity scream = controller.get();
        MediaPlayer player = (MediaPlayer) field(scream, "mediaPlayer");
        assertTrue(player.isPlaying());

        // a wrong code leaves the siren on
        ((EditText) scream.findViewById(R.id.etPassword_scream)).setText("1111");
        scream.findViewById(R.id.btnCancelCommon).performClick();
        assertEquals(View.VISIBLE, scream.findViewById(R.id.tvSecretCodeError_scream).getVisibility());
        assertTrue(player.isPlaying());
        assertFalse(scream.isFinishing());

        ((EditText) scream.findViewById(R.id.etPassword_scream)).setText("4321");
        scream.findViewById(R.id.btnCancelCommon).performClick();
        assertFalse(player.isPlaying());
        assertTrue(scream.isFinishing());
    }

    @Test
    public void locateCommandReportsTheLocation() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        push("4", "1");
        runMainIntentService();

        shadowOf(lm).simulateLocation(location(12.34567, 77.65432));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events(app).contains("Anti-Theft Location|12.3457|77.6543"));
        assertEquals("12.34567", pref.getString("latitude", null));
        Intent mail = shadowOf(app).getNextStartedService();
        assertEquals(EmailSendActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("77.65432", mail.getStringExtra("longitude"));
    }

    @Test
    public void lockScreenOpensOnlyWithTheSecretCode() {
        pref.edit().putBoolean("is_blocked", true).commit();
        EnterAntiLost1 lock = Robolectric.buildActivity(EnterAntiLost1.class).setup().get();
        lock.findViewById(R.id.btnKey1).performClick();
        lock.findViewById(R.id.btnEnter).performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tvSecretCodeError).getVisibility());
        assertTrue(pref.getBoolean("is_blocked", false));

        for (int key : new int[] {R.id.btnKey4, R.id.btnKey3, R.id.btnKey2, R.id.btnKey1}) {
            lock.findViewById(key).performClick();
        }
        lock.findViewById(R.id.btnEnter).performClick();
        assertFalse(pref.getBoolean("is_blocked", true));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void newPushTokenIsStored() {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2");
        Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
        assertEquals("tok-2", pref.getString("registration_id", null));
    }

    @Test
    public void transferAccountCommandAsksForANewLogin() {
        pref.edit().putBoolean("registered_on_server", true).commit();
        push("-2", "5");
        runMainIntentService();
        assertFalse(pref.getBoolean("registered_on_server", true));
    }

    @Test
    public void badMessagesAndCommandsWhileAntiTheftIsOffDoNothing() {
        push("lock", "1");          // not a number: dropped
        push("8192", "1");          // ignored status
        assertNull(shadowOf(app).getNextStartedService());

        // a command while anti-theft is off is only answered to the server
        pref.edit().putBoolean("block_state", false).commit();
        Intent lock = new Intent(app, MainIntentService.class).putExtra("command", MainIntentService.BLOCK).putExtra("sync_id", 1);
        Robolectric.buildService(MainIntentService.class, lock).create().startCommand(0, 1);
        // and an unknown command does nothing
        pref.edit().putBoolean("block_state", true).commit();
        Intent unknown = new Intent(app, MainIntentService.class).putExtra("command", 99).putExtra("sync_id", 1);
        Robolectric.buildService(MainIntentService.class, unknown).create().startCommand(0, 1);

        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(events(app).isEmpty());
    }

    @Test
    public void geofenceReportsInsideAndOutside() {
        pref.edit().putBoolean("geo_fence", true).putString("geofence_area", "1,28.6139,77.2090,1000;2,12.9716,77.5946,500").commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(GeolocationService.class).create().startCommand(0, 1);

        shadowOf(lm).simulateLocation(location(12.9720, 77.5950));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref.getBoolean("gfk", false));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10));   // the next fix is due
        shadowOf(lm).simulateLocation(location(19.0760, 72.8777));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.getBoolean("gfk", true));
        List<String> events = events(app);
        events.removeIf(e -> !e.endsWith("Geo Fence"));
        assertEquals("[Inside Geo Fence, Outside Geo Fence]", events.toString());   // each crossing once
    }

    @Test
    public void dataUsageOnTheMobileNetworkIsReported() {
        ShadowTrafficStats.setTotalRxBytes(9000);
        ShadowTrafficStats.setTotalTxBytes(900);
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(24);
        new DataUsage(app).run();   // the baseline, taken when the main screen opens
        ShadowTrafficStats.setMobileRxBytes(5000);
        ShadowTrafficStats.setMobileTxBytes(120);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        Intent alarm = new Intent(app, MainIntentService.class).putExtra("command", MainIntentService.DATA_USAGE_COMMAND_EVENT);
        Robolectric.buildService(MainIntentService.class, alarm).create().startCommand(0, 1);
        boolean found = false;
        for (String e : events(app)) {
            found |= e.startsWith("Data Usage|") && e.endsWith("|4096");
        }
        assertTrue(events(app).toString(), found);
    }

    @Test
    public void googleSignInPopUpOpensTheAccountSettings() {
        GoogleSignInPopUp popUp = Robolectric.buildActivity(GoogleSignInPopUp.class).setup().get();
        popUp.findViewById(R.id.btnCloseCommon).performClick();
        assertEquals(android.provider.Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(popUp.isFinishing());
    }

    /** A push as the platform delivers it: to the service that declares the messaging action. */
    private void push(String fstatus, String syncid) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(message, 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        message.putExtra("fstatus", fstatus).putExtra("syncid", syncid);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private void runMainIntentService() {
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        assertEquals(MainIntentService.class.getName(), command.getComponent().getClassName());
        Robolectric.buildService(MainIntentService.class, command).create().startCommand(0, 1);
    }

    private static Location location(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** "description|details" of each cached event. */
    static List<String> events(Context app) {
        List<String> rows = new ArrayList<>();
        Database db = new Database(app);
        db.open();
        Cursor c = db.queueAll();
        while (c.moveToNext()) {
            String[] f = c.getString(c.getColumnIndex("key_event")).split(";");
            String details = f[9].equals("UNKNOWN") ? "" : "|" + f[9];
            rows.add(f[6].replace("[C]", "") + details);
        }
        c.close();
        db.close();
        return rows;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
