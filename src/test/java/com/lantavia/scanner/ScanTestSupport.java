package com.lantavia.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.SharedUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.SdkLicenceServer;

/** Test set-up shared by the scan tests: the state the licence check leaves, the scan services, the sample files. */
public final class ScanTestSupport {
    /** The standard anti-virus test file. */
    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private static SdkLicenceServer licenceServer;

    private ScanTestSupport() {
    }

    /**
     * The state a registration leaves: the licence key stored under "ktlk" (the SDK runs in its
     * own grace period on it); the SDK's licence server and the scan cloud point at this machine.
     */
    public static void registeredApp(Application app) throws IOException {
        if (licenceServer == null) {
            licenceServer = new SdkLicenceServer(0);
        }
        SharedUtils.setLicenseURL(licenceServer.getLicenseUrl());
        Scanner.setServerName("https://127.0.0.1:1");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ktlk", "TESTKEY0123456789ABCDEF0123456789ABCDEF0123").commit();
        // bindService creates the service named in the manifest and hands its binder, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** What the app does at the start of a scan (ScanService.onCreate), for tests of the library alone. */
    public static void initSdk(Application app) {
        LicenseActivator.initLicense(app, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("ktlk", null));
        Scanner.initialize(app);
    }

    public static void disposeSdk() {
        System.clearProperty("robolectric.bindRealServices");
        if (Scanner.isInitialized()) {
            Scanner.getInstance().dispose();
        }
    }

    public static File writeEicarApk(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(EICAR.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    public static File writeCleanApk(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0 a clean test app".getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        return file;
    }

    /** Installs a package whose APK is the given file. */
    public static void install(Application app, String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds (the scan itself runs on worker threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
