package com.syviNia.firewall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-app network firewall. The policy's block list (pref firewall_applist, packages separated by
 * commas; "UNKNOWN" when there is none) is routed into a VPN interface that nothing reads, so
 * those apps get no network while all other apps bypass it.
 */
public class SinkholeService extends VpnService {

    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_REASON = "reason";
    private static final String COMMAND_START = "start";
    private static final String COMMAND_STOP = "stop";
    public static final String FIREWALL_APPLIST = "firewall_applist";

    private ParcelFileDescriptor vpn;

    public static void start(String reason, Context context) {
        context.startService(new Intent(context, SinkholeService.class)
                .putExtra(EXTRA_COMMAND, COMMAND_START).putExtra(EXTRA_REASON, reason));
    }

    public static void stop(String reason, Context context) {
        context.startService(new Intent(context, SinkholeService.class)
                .putExtra(EXTRA_COMMAND, COMMAND_STOP).putExtra(EXTRA_REASON, reason));
    }

    /** The packages the firewall blocks, from the policy's list. */
    private static List<String> getBlockedApps(Context context) {
        List<String> apps = new ArrayList<String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String list = prefs.getString(FIREWALL_APPLIST, "UNKNOWN");
        if (list.equalsIgnoreCase("UNKNOWN"))
            return apps;
        for (String app : list.split(",")) {
            if (app.trim().length() > 0)
                apps.add(app.trim());
        }
        return apps;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? COMMAND_START : intent.getStringExtra(EXTRA_COMMAND);
        WriteLogToFile.writeVpnLog("SinkholeService " + command + " (" + (intent == null ? "restart" : intent.getStringExtra(EXTRA_REASON)) + ")", this);
        stopVpn();
        if (COMMAND_STOP.equals(command)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        List<String> apps = getBlockedApps(this);
        if (apps.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Builder builder = new Builder();
        builder.setSession("Firewall");
        try {
            // a private address for the interface; all IPv4 of the listed apps is routed into it
            builder.addAddress(InetAddress.getByAddress(new byte[] {10, 1, 10, 1}), 32);
            builder.addRoute(InetAddress.getByAddress(new byte[4]), 0);
        } catch (UnknownHostException e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int added = 0;
        for (String app : apps) {
            try {
                builder.addAllowedApplication(app);
                added++;
            } catch (PackageManager.NameNotFoundException e) {
                WriteLogToFile.writeVpnLog("SinkholeService not installed: " + app, this);
            }
        }
        // with no allowed app a VPN would take every app's traffic
        if (added > 0)
            vpn = builder.establish();
        return START_STICKY;
    }

    private void stopVpn() {
        if (vpn != null) {
            try {
                vpn.close();
            } catch (IOException e) {
                WriteLogToFile.writeVpnLog("SinkholeService close " + e.getMessage(), this);
            }
            vpn = null;
        }
    }

    @Override
    public void onRevoke() {
        // GeneralFunctions.check restarts the firewall when another VPN took over
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("revoke", true).apply();
        stopVpn();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }
}
