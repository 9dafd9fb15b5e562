package com.syviNia.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.syviNia.communication.GeneralFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SinkholeServiceTest.ShadowVpnBuilder.class)
public class SinkholeServiceTest {

    /** The VPN builder needs the system's package service; this records what reaches it. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static List<String> allowed = new ArrayList<String>();
        static boolean established;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            if (!packageName.startsWith("com.example.installed"))
                throw new PackageManager.NameNotFoundException(packageName);
            allowed.add(packageName);
            return null;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            established = true;
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowVpnBuilder.allowed.clear();
        ShadowVpnBuilder.established = false;
    }

    /** Runs a start or stop the app asked for. */
    private SinkholeService run(Intent started) {
        assertEquals(SinkholeService.class.getName(), started.getComponent().getClassName());
        ServiceController<SinkholeService> c = Robolectric.buildService(SinkholeService.class, started).create().startCommand(0, 1);
        return c.get();
    }

    private SinkholeService call(boolean start) {
        if (start)
            SinkholeService.start("MainActivity", app);
        else
            SinkholeService.stop("prepared", app);
        return run(shadowOf(app).getNextStartedService());
    }

    @Test
    public void periodicCheckRestartsTheFirewallForThePolicyListsAppsAndStopStopsIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("firewall_applist", "com.example.installed.game, com.example.gone").commit();

        // ParentalService's periodic check restarts the firewall (stop, then start) when no VPN runs
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks())
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
        new GeneralFunctions(app).check(app);
        assertTrue(shadowOf(run(shadowOf(app).getNextStartedService())).isStoppedBySelf());
        assertFalse(shadowOf(run(shadowOf(app).getNextStartedService())).isStoppedBySelf());
        assertEquals(Arrays.asList("com.example.installed.game"), ShadowVpnBuilder.allowed);
        assertTrue(ShadowVpnBuilder.established);

        assertTrue(shadowOf(call(false)).isStoppedBySelf());
    }

    @Test
    public void noVpnWhenThePolicyListIsEmptyOrHasNoInstalledApp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firewall_applist", "UNKNOWN").commit();
        assertTrue(shadowOf(call(true)).isStoppedBySelf());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firewall_applist", "com.example.gone").commit();
        call(true);
        assertFalse(ShadowVpnBuilder.established);
    }
}
