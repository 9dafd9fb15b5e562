package com.syviNia.parentalcontrol.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syviNia.parental.ApplicationList;
import com.syviNia.parental.BlockApplicationActivity;
import com.syviNia.parental.ParentalLoginActivity;
import com.syviNia.parental.ParentalService;
import com.syviNia.parental.UnistallProtectionLogin;
import com.syviNia.parentalcontrol.utils.BrowserPersonality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * EventBus subscriber for the app in front. Under parental control it puts the code pad over
 * Settings and the package installer (uninstall protection), the block page over browsers the
 * web filter cannot read (website modes) and over apps not allowed in ApplicationList (app
 * modes).
 */
public class AppChangeEventListener {

    private static final List<String> GUARDED_PACKAGES = Arrays.asList(
            "com.android.settings", "com.android.packageinstaller", "com.google.android.packageinstaller");

    private final Context context;
    private final BrowserPersonality browserPersonality;
    private final List<String> launchers = new ArrayList<String>();
    private final List<String> browsers = new ArrayList<String>();
    private String lastPackage = "";

    public AppChangeEventListener(Context context) {
        this.context = context;
        browserPersonality = new BrowserPersonality(context);
        PackageManager pm = context.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : pm.queryIntentActivities(home, 0))
            launchers.add(info.activityInfo.packageName);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        for (ResolveInfo info : pm.queryIntentActivities(web, PackageManager.MATCH_ALL))
            browsers.add(info.activityInfo.packageName);
    }

    public void onEvent(AppChangeEvent event) {
        String packageName = event.getPackageName();
        if (packageName == null || packageName.length() == 0)
            return;
        String ownPackage = context.getPackageName();
        String previous = lastPackage;
        lastPackage = packageName;
        if (packageName.equals(ownPackage))
            return;
        // a one-time pass lasts until another app comes to the front
        if (!packageName.equals(ParentalLoginActivity.oneTimePackage))
            ParentalLoginActivity.oneTimePackage = null;
        if (launchers.contains(packageName))
            return;

        if (GUARDED_PACKAGES.contains(packageName)) {
            // only when it comes to the front from another app, not back from the code pad
            if (!packageName.equals(previous) && !ownPackage.equals(previous))
                startBlockScreen(UnistallProtectionLogin.class, packageName);
            return;
        }
        if (packageName.equals(ParentalLoginActivity.oneTimePackage))
            return;

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = defaultPref.getInt(ParentalService.MODE, ParentalService.NONE);
        boolean websiteMode = mode == ParentalService.WEBSITE || mode == ParentalService.BOTH;
        boolean applicationMode = mode == ParentalService.APPLICATION || mode == ParentalService.BOTH;

        if (websiteMode && browsers.contains(packageName) && !browserPersonality.isBrowserSupported(packageName)) {
            startBlockScreen(BlockApplicationActivity.class, packageName);
            return;
        }
        if (applicationMode && !packageName.equals(previous)) {
            SharedPreferences appPref = context.getSharedPreferences(ApplicationList.APPLICATION_PREFERENCE, Context.MODE_PRIVATE);
            if (!appPref.getBoolean(packageName, false))
                startBlockScreen(BlockApplicationActivity.class, packageName);
        }
    }

    private void startBlockScreen(Class<?> screen, String packageName) {
        Intent intent = new Intent(context, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ParentalService.PACKAGE_NAME, packageName);
        context.startActivity(intent);
    }
}
