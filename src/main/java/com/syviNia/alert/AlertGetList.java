package com.syviNia.alert;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps that break the device policy.
 */
public class AlertGetList {

    /**
     * Installed apps the policy marks for removal (alerts of type "2" in the alert table).
     */
    public static List<PackageInfo> reSetList(Context context) {
        List<String> packages = new ArrayList<>();
        Database database = new Database(context);
        database.open();
        Cursor cursor = database.getalertContent();
        while (cursor != null && cursor.moveToNext()) {
            if ("2".equals(cursor.getString(0))) {
                packages.add(cursor.getString(1));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        database.close();
        return installed(context, packages);
    }

    /**
     * Installed system apps on the policy's block list (SYSTEM_APP_BLOCK_LIST, '{'-separated).
     */
    public static List<PackageInfo> SystemApplicationList(Context context) {
        String blocked = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SYSTEM_APP_BLOCK_LIST", "");
        List<String> packages = new ArrayList<>();
        for (String name : blocked.split("\\{")) {
            if (name.trim().length() > 0) {
                packages.add(name.trim());
            }
        }
        return installed(context, packages);
    }

    private static List<PackageInfo> installed(Context context, List<String> packages) {
        List<PackageInfo> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            try {
                list.add(pm.getPackageInfo(name, 0));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return list;
    }
}
