package com.syviNia.parentalcontrol.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Finds the app in front, for the parental foreground-app scanner.
 */
public class PackageUtils {

    /** How far back the usage events are read, in ms. */
    private static final long USAGE_WINDOW = 10 * 1000;

    /** Package of the top task (before API 21). */
    public static String getCurrentForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
            return "";
        return tasks.get(0).topActivity.getPackageName();
    }

    /**
     * Package of the last activity moved to the front in the usage events of the last seconds;
     * "" when there is none (or usage access is not granted).
     */
    public static String getProcessNew(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        String packageName = "";
        UsageEvents events = usm.queryEvents(now - USAGE_WINDOW, now);
        if (events == null)
            return packageName;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                packageName = event.getPackageName();
        }
        return packageName;
    }

    /** True when usage access (needed to see the app in front) is not granted. */
    public static boolean needPermissionForBlocking(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode != AppOpsManager.MODE_ALLOWED;
    }
}
