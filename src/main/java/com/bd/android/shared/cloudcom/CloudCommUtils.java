/*
 * Builds the strings used for cloud requests. It joins a base URL and a service path with one
 * slash between them, makes sure a Retrofit base URL ends in a slash, and assembles a User-Agent
 * header from the app package and device build fields. All methods are static and share no state.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

class CloudCommUtils {
    private static final String TAG = CloudCommUtils.class.getSimpleName();

    static String createServiceURL(String baseURL, String service) {
        String serviceURL = baseURL;
        if (service != null && !service.isEmpty()) {
            boolean serviceStartsWithSlash = service.startsWith("/");
            boolean baseURLEndsWithSlash = baseURL.endsWith("/");
            if (baseURLEndsWithSlash) {
                // baseURL ends with slash
                serviceURL += serviceStartsWithSlash ? service.substring(1) : service;
            } else {
                // baseURL does not end with slash
                serviceURL += serviceStartsWithSlash ? service : "/" + service;
            }

            if (serviceURL.endsWith("/")) {
                serviceURL = serviceURL.substring(0, serviceURL.length() - 1);
            }
        }

        return serviceURL;
    }

    static String buildRetrofitBaseURL(String baseURL) {
        // Retrofit rejects a base URL that does not end in "/", so one is appended only when it is
        // missing.
        return !baseURL.endsWith("/") ? baseURL + "/" : baseURL;
    }

    static String buildUserAgentHeader(Context context) {
        if (context == null) {
            return null;
        }

        String pkgName = context.getPackageName();
        String pkgVersion;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            pkgVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            BDUtils.logDebugError(TAG, ex.toString());
            // A placeholder version keeps the header format intact when the package lookup fails.
            pkgVersion = "1.0_default_version";
        }

        String androidVersion = "Android " + Build.VERSION.RELEASE;

        // Produces, for example, "pkg/2.1 (Android 10; MODEL/ID)".
        return String.format("%s/%s (%s; %s/%s)", pkgName, pkgVersion, androidVersion, Build.MODEL, Build.ID);
    }
}
