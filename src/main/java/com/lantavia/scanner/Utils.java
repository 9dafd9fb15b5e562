/*
 * Static helpers for a scanner that check device conditions and collect scan targets. They query
 * the package manager for installed apps and APK paths, read storage state and permissions, and
 * check for a connected Wi-Fi network and the battery level. They list mounted storage paths from
 * /proc/mounts. They also keep per-job scan result lists as serialized files in a private
 * "scanresults" directory: writeResultsToFile stores the list, readResultsFromFile reads it back
 * once and deletes the file, and clearResultFiles empties the directory.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bd.android.shared.BDUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Utils() {
    }

    /**
     * Returns true only when the package manager resolves the name; a null argument or an unknown
     * package gives false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }

        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

        return info != null;
    }

    /**
     * Returns sourceDir, the path of the package's base APK, or null when the context, name,
     * package manager, package or its application info is missing.
     */
    public static String getApkPathFromPackageName(Context context, String packageName) {
        if (context == null || packageName == null) {
            return null;
        }

        PackageInfo packageInfo;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null)
                return null;
            packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo == null || packageInfo.applicationInfo == null)
                return null;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }

        return packageInfo.applicationInfo.sourceDir;
    }

    // 2 = read/write, 1 = read only, 3 = no access
    public static int getMediaAccess() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 2;
        }

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 1;
        }

        // Any other state, such as removed or unmounted, falls through to 3.
        return 3;
    }

    /**
     * Walks every network the connectivity manager knows, not only the default one, and returns
     * true at the first one that is Wi-Fi and connected; a null context, manager or network list
     * gives false.
     */
    public static boolean isWifiConnected(Context context) {
        if(context == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networkList;
        if (connectivityManager != null)
            networkList = connectivityManager.getAllNetworks();
        else
            return false;
        if (networkList == null) {
            return false;
        }

        for (Network network : networkList) {
            if (network != null) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        // Logged only in debug builds, after no network qualified.
        if(BDUtils.DEBUG) Log.e("KATASTIF" , "WIFI NOT CONNECTED");
        return false;
    }


    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without keeping a registration. The level must be strictly above half the scale, using
     * integer division: with scale 100, level 51 passes and level 50 fails; with scale 15 the
     * threshold is 15*50/100 = 7, so level 8 passes.
     */
    static boolean isBatteryCharged(Context context){
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryStatus == null) return false;

        int rawlevel = batteryStatus.getIntExtra("level", -1);
        int scale = batteryStatus.getIntExtra("scale", -1);
        if(BDUtils.DEBUG) Log.e("KATASTIF" , "BATTERY LEVEl: rawlevel:" + rawlevel + " scale: " + scale);
        if (rawlevel > scale * 50 / 100) {
            return true;
        }
        return false;
    }

    /**
     * True only when both read and write external storage are granted.
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    // return all mounted devices the user has access to
    public static Collection<String> getAllMountedPaths() {

	    // A HashSet drops duplicate paths and keeps no order. The primary external storage path is
	    // added first without any of the checks below.
	    Collection<String> results = new HashSet<>();

        String defaultExternalStorage = Environment.getExternalStorageDirectory().getPath();
        results.add(defaultExternalStorage);

        // Filesystem types accepted even when the mount point lies outside the accepted path
        // prefixes.
        List<String> properTypes = Arrays.asList("vfat", "exfat", "sdcardfs", "fuse", "ntfs",
                "fat32", "ext3", "ext4", "esdfs");

        // tmpfs mounts are always skipped, whatever their path.
        List<String> forcedProperType = Arrays.asList("tmpfs");

        String[] properTypesPrefix = new String[] { "/mnt", "/Removable", "/storage" };

        String[] mountPathBlackListPrefix = new String[] { "/mnt/secure", "/mnt/shell", "/mnt/asec",
                "/mnt/obb", "/mnt/media_rw/extSdCard", "/mnt/media_rw/sdcard", "/storage/emulated" };

        String[] mountDeviceGoodPrefix = new String[] { "/dev/block/vold", "/dev/fuse", "/mnt/media_rw" };

        // Each /proc/mounts line starts with the device, the mount point and the filesystem type,
        // separated by spaces.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/mounts"))) {
            // read all mount points
            String workingString;
            while ((workingString = bufferedReader.readLine()) != null) {

                // parse the string into devPath, mntPoint, fstype
                StringTokenizer stringTokenizer = new StringTokenizer(workingString, " ");
                String devPath = stringTokenizer.nextToken();
                String mntPoint = stringTokenizer.nextToken();
                String fstype = stringTokenizer.nextToken();

                // just get the proper mount points (ignore root/proc/dev etc...)
                if (results.contains(mntPoint) ||
                        forcedProperType.contains(fstype) ||
                        startsWithAnyOf(mountPathBlackListPrefix, mntPoint) ||
                        !startsWithAnyOf(mountDeviceGoodPrefix, devPath) ||
                        (!properTypes.contains(fstype) &&
                                !startsWithAnyOf(properTypesPrefix, mntPoint)))
                    continue;

                // Reached only for a new point that is not tmpfs and not on the blacklist, whose
                // device is under a good prefix, and that has an accepted type or path prefix. For
                // example, device /dev/fuse mounted at /storage/1234 as fuse passes all checks.
                // The existence check keeps out points whose directory is not present.
                File mntPointFile = new File(mntPoint);
                if (!mntPointFile.exists())
                    continue;

                results.add(mntPointFile.getPath());
            }
        } catch (IOException ignored) {}

        return results;
    }

    // checks if the string starts with any of the prefixes from the given collection
    private static boolean startsWithAnyOf(String[] prefixList, String string) {
    	// Returns at the first matching prefix; an empty prefix array gives false.
    	for (String prefix : prefixList) {
    		if (string.startsWith(prefix))
    			return true;
	    }
    	return false;
    }

	/**
	 * Keeps only apps without FLAG_SYSTEM, so preinstalled apps are left out, including updated
	 * ones, which keep that flag.
	 */
	public static ArrayList<String> getAllInstalledApplications(Context context) {
	    ArrayList<String> packageNames = new ArrayList<>();

	    for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
		    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			    continue;

		    packageNames.add(app.packageName);
	    }

	    return packageNames;
	}

    /**
     * Serializes the whole list to files/scanresults/scan_<jobId>, replacing any earlier file for
     * the same id; I/O errors are swallowed and printed only in debug builds.
     */
    public static void writeResultsToFile(Context context, int jobId, ArrayList<ResultInfo> infoList) {
        String path = context.getFilesDir().getPath() + File.separator + "scanresults";

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // %s formats the int as decimal text, so job 7 writes "scan_7".
        File file = new File(dir, String.format("scan_%s", jobId));

        try (ObjectOutputStream os = new ObjectOutputStream((new FileOutputStream(file)))) {
            os.writeObject(infoList);
        } catch (IOException e) {
            if (BDUtils.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list when the directory or file is missing or reading fails.
     */
    public static ArrayList<ResultInfo> readResultsFromFile(Context context, int jobId) {
        String path = context.getFilesDir().getPath() + File.separator + "scanresults";

        File dir = new File(path);
        if (!dir.exists()) {
            return new ArrayList<>();
        }

        File file = new File(dir, String.format("scan_%s", jobId));
        if (!file.exists()) {
            return new ArrayList<>();
        }

        try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(file))) {
            ArrayList<ResultInfo> results = (ArrayList<ResultInfo>) is.readObject();
            // The file is deleted only after a successful read, so a second call for the same id
            // returns an empty list. A failed read leaves the file in place.
            file.delete();
            return results;
        } catch (IOException | ClassNotFoundException e) {
            if (BDUtils.DEBUG) {
                e.printStackTrace();
            }
        }

        return new ArrayList<>();
    }

    /**
     * Deletes each file inside the directory but keeps the directory itself.
     */
    public static void clearResultFiles(Context context) {
        String path = context.getFilesDir().getPath() + File.separator + "scanresults";

        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }

        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }
}
