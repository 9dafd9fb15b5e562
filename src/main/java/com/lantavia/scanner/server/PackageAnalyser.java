/*
 * Builds the compact JSON records the scanner uses to describe an Android package, either from an
 * APK file on disk or from the PackageInfo of an installed app. Each record has an "m" object
 * (version code, version name, package name, component lists under "a", permissions under "u"), an
 * "h" object holding an MD5 and an "l" flag. For files, the archive is opened and its
 * AndroidManifest.xml stream goes to ScanSDFile.getApkInfo. An archive that fails to open with a
 * duplicate-entry error gets a placeholder record instead. Installed packages are described
 * directly from their PackageInfo fields.
 */
package com.lantavia.scanner.server;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PackageAnalyser {

    /**
     * Combined PackageManager flags that ask for activities, providers, receivers, services and
     * requested permissions, which are the PackageInfo arrays that GetInstalledPackageMandHJSON
     * reads.
     */
    static final int SCANNER_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS
            | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS;

    /**
     * Builds a record in the same shape as GetInstalledPackageMandHJSON but with no real manifest
     * data: version code 0, empty component and permission arrays, the file's MD5 under "h", and
     * "l" set to 1.
     */
    private static JSONObject CreateFakeMalwareJSONObject(final String filePath) {

        final JSONObject recordMandH_two = new JSONObject();
        final JSONObject recordMandH_two_m = new JSONObject();
        final JSONObject recordMandH_two_m_a = new JSONObject();
        final JSONObject recordMandH_two_h = new JSONObject();
        final JSONArray recordMandH_two_m_a_a = new JSONArray();
        final JSONArray recordMandH_two_m_a_p = new JSONArray();
        final JSONArray recordMandH_two_m_a_r = new JSONArray();
        final JSONArray recordMandH_two_m_a_s = new JSONArray();
        final JSONArray recordMandH_two_m_u = new JSONArray();

        try {
            // The file's MD5 is the only real data here; with putOpt, a null hash leaves "h"
            // empty.
            recordMandH_two_h.putOpt("m", BDHashing.file_md5(filePath));

            recordMandH_two_m.putOpt("c", 0);
            // These are the literal four-character string "null", not JSON null, so the keys are
            // always present.
            recordMandH_two_m.putOpt("n", "null");
            recordMandH_two_m.putOpt("p", "null");

            recordMandH_two_m_a.putOpt("a", recordMandH_two_m_a_a);
            recordMandH_two_m_a.putOpt("p", recordMandH_two_m_a_p);
            recordMandH_two_m_a.putOpt("r", recordMandH_two_m_a_r);
            recordMandH_two_m_a.putOpt("s", recordMandH_two_m_a_s);
            recordMandH_two_m.putOpt("a", recordMandH_two_m_a);

            recordMandH_two_m.putOpt("u", recordMandH_two_m_u);

            recordMandH_two.putOpt("m", recordMandH_two_m);
            recordMandH_two.putOpt("h", recordMandH_two_h);

            // Installed-package records set "l" to 0, so 1 marks records built by this method.
            recordMandH_two.putOpt("l", 1);
        } catch (JSONException e) {
            return null;
        }

        return recordMandH_two;
    }

    /**
     * Returns the record from ScanSDFile.getApkInfo, or null when the file is missing, has no
     * AndroidManifest.xml entry, or cannot be read. A duplicate-entry ZipException instead returns
     * the placeholder from CreateFakeMalwareJSONObject.
     */
    static JSONObject GetFilePackageMandHJSON(final String packageArchiveFilePath, final String installerPackageName, boolean bScanTMUtil) {

        ZipFile apk = null;
        JSONObject toRet = null;
        try {
            apk = new ZipFile(new File(packageArchiveFilePath), ZipFile.OPEN_READ);
            ZipEntry zipEntry = apk.getEntry("AndroidManifest.xml");
            // An archive without a manifest entry leaves toRet null, so the caller gets null.
            if (zipEntry != null) {
                InputStream manifestStream = apk.getInputStream(zipEntry);
                toRet = ScanSDFile.getApkInfo(packageArchiveFilePath, manifestStream, installerPackageName, false, bScanTMUtil);
            }
        } catch (ZipException zipEx) {

            String zipMsg = zipEx.getMessage();

            // Without a message, the duplicate-entry check below cannot be made.
            if (zipMsg == null) {
                return null;
            }

            // The cause is found only by matching text in the exception message, so a message
            // worded differently falls through to the logged-error branch.
            if (zipMsg.contains("Duplicate entry name")) {
                return CreateFakeMalwareJSONObject(packageArchiveFilePath);
            } else {

                BDLogging.Log_ERROR_NO_STACKTRACE("ZipException in PackageAnalyzer - GetFilePackageMandHJSON : " + zipEx.toString());

                return null;
            }
        } catch (FileNotFoundException fnfEx) {
            //Nothing to do
            return null;
        } catch (Exception ex) {
            // toRet is set only after getApkInfo returns, so any exception thrown before that
            // leaves it null.
            BDLogging.Log_ERROR_NO_STACKTRACE("Error in PackageAnalyzer - GetFilePackageMandHJSON : " + ex.toString());
        } finally {
            // Runs on every path, including the early returns inside the catch blocks, so the
            // archive is closed once it was opened.
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException ignored) {
                }
            }
        }
        return toRet;
    }

    /**
     * Requires a non-null PackageInfo, otherwise it throws InvalidParameterException. Any
     * JSONException makes it return null instead of a partial record. md5 is taken as given and
     * not computed here.
     */
    static JSONObject GetInstalledPackageMandHJSON(PackageInfo pi, String md5) {
        if (pi == null) {
            throw new InvalidParameterException();
        }

        JSONObject mandh = null;
        JSONObject manifest = null;
        String name;
        try {
            mandh = new JSONObject();

            //manifest
            manifest = new JSONObject();

            manifest.put("c", pi.versionCode);

            if (pi.versionName == null) {
                // With no version name, the version code is used as text; for example, code 12
                // gives "12".
                manifest.put("n", "" + pi.versionCode);
            } else {
                manifest.put("n", pi.versionName);
            }

            manifest.put("p", pi.packageName);

            //components
            JSONObject components = new JSONObject();

            //activities
            LinkedList<String> tempList = new LinkedList<String>();
            JSONArray activities = new JSONArray();
            // tempList is reused for each component kind and cleared after each one, so its order
            // and its duplicate removal apply within one kind only.
            if (pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    if (ai == null) {
                        continue;
                    }
                    // For an activity alias, the target activity's name is recorded instead of the
                    // alias name.
                    if (ai.targetActivity != null) {
                        if (ai.targetActivity.startsWith(pi.packageName + ".")) {
                            // Removing only the package name keeps the leading dot: package
                            // "com.ex" and activity "com.ex.Main" give ".Main". A class outside
                            // the package keeps its full name.
                            name = ai.targetActivity.substring(pi.packageName.length());
                        } else {
                            name = ai.targetActivity;
                        }
                    } else {
                        if (ai.name.startsWith(pi.packageName + ".")) {
                            name = ai.name.substring(pi.packageName.length());
                        } else {
                            name = ai.name;
                        }
                    }
                    // Linear duplicate check that keeps names in first-seen order; this matters
                    // because stripping can map two entries, such as an alias and its target, to
                    // the same name.
                    if (!tempList.contains(name)) {
                        tempList.add(name);
                    }
                }
            }


            for (String name_in_list : tempList) {
                activities.put(name_in_list);
            }
            // Clearing here is needed before the providers loop, which fills the same list.
            tempList.clear();
            components.put("a", activities);

            //providers
            JSONArray providers = new JSONArray();
            if (pi.providers != null) {
                for (ProviderInfo pri : pi.providers) {
                    if (pri == null) {
                        continue;
                    }
                    if (pri.name.startsWith(pi.packageName + ".")) {
                        name = pri.name.substring(pi.packageName.length());
                    } else {
                        name = pri.name;
                    }
                    if (!tempList.contains(name)) {
                        tempList.add(name);
                    }
                }
            }

            for (String name_in_list : tempList) {
                providers.put(name_in_list);
            }
            tempList.clear();
            components.put("p", providers);

            //receivers
            JSONArray receivers = new JSONArray();
            if (pi.receivers != null) {
                for (ActivityInfo ari : pi.receivers) {
                    if (ari == null) {
                        continue;
                    }
                    if (ari.name.startsWith(pi.packageName + ".")) {
                        name = ari.name.substring(pi.packageName.length());
                    } else {
                        name = ari.name;
                    }
                    if (!tempList.contains(name)) {
                        tempList.add(name);
                    }
                }
            }

            for (String name_in_list : tempList) {
                receivers.put(name_in_list);
            }
            tempList.clear();
            components.put("r", receivers);

            //services
            JSONArray services = new JSONArray();
            if (pi.services != null) {
                for (ServiceInfo si : pi.services) {
                    if (si == null) {
                        continue;
                    }
                    if (si.name.startsWith(pi.packageName + ".")) {
                        name = si.name.substring(pi.packageName.length());
                    } else {
                        name = si.name;
                    }
                    if (!tempList.contains(name)) {
                        tempList.add(name);
                    }
                }
            }

            for (String name_in_list : tempList) {
                services.put(name_in_list);
            }
            tempList.clear();
            components.put("s", services);

            //end components
            manifest.put("a", components);

            //permissions
            JSONArray perms = new JSONArray();
            final String ANDROID_PERMISSION_PART = "android.permission.";
            if (pi.requestedPermissions != null) {
                for (String permission : pi.requestedPermissions) {
                    // Only platform permissions are kept; custom permissions, for example
                    // "com.ex.permission.X", are left out.
                    if (permission == null || !permission.startsWith(ANDROID_PERMISSION_PART)) {
                        continue;
                    }
                    // "android.permission.INTERNET" becomes "INTERNET". Unlike the component
                    // lists, repeated permissions are not removed here.
                    tempList.add(permission.substring(ANDROID_PERMISSION_PART.length()));
                }
            }
            for (String permName : tempList) {
                perms.put(permName);
            }
            tempList.clear();
            manifest.put("u", perms);

            //end manifest
            mandh.put("m", manifest);

            //hash
            JSONObject hash = new JSONObject();
            // putOpt leaves "h" empty when md5 is null, rather than storing a null value.
            hash.putOpt("m", md5);

            mandh.put("h", hash);

            // 0 here, while the placeholder file record uses 1.
            mandh.put("l", 0);
        } catch (JSONException e) {
            BDLogging.Log_ERROR("Error in GetInstalledPackageMandHJSON: PackageAnalyzer");
            mandh = null;
        }
        return mandh;
    }

}
