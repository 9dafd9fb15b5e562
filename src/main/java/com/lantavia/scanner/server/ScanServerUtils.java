/*
 * Static helpers for the scan server. They turn numeric scan results and engine codes into text
 * and status values, wrap a request for batch sending, and read an app's installer and
 * first-install time. They also collect a SHA-1 for each signature block found in an APK's
 * META-INF folder. The helpers share no state.
 */
package com.lantavia.scanner.server;

import android.content.pm.PackageManager;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.lantavia.antimalware.BDAVHash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanServerUtils {

    /**
     * Verdicts are 0, 1, 2, 4 and 8, and errors are negative codes that are echoed after their
     * label. Codes from 400 to 599 are read as HTTP statuses. Any other value, such as 3, is
     * returned as its plain number, "3".
     */
    static String interpretScanResult(int serverReply) {
        switch (serverReply) {
            case 1:
                return "malware";

            case 0:
                return "clean";

            case 4:
                return "adware";

            case 2:
                return "aggressive adware";

            case 8:
                return "pua";

            case -308:
                return "scan stopped: " + serverReply;

            case -301:
            case -304:
            case -305:
                return "file or path error: " + serverReply;

            case -302:
            case -303:
            case -306:
                return "can not parse: " + serverReply;

            case -106:
            case -300:
            case -309:
                return "illegal state: " + serverReply;

            case -310:
                return "storage unavailable: " + serverReply;

            case -312:
                return "cache write error: " + serverReply;

            case -102:
                return "network error: unknown host: " + serverReply;

            case -103:
                return "network error: socket timeout: " + serverReply;

            case -104:
                return "network error: connection timeout: " + serverReply;

            case -101:
                return "network error: unknown problem: " + serverReply;

            case -109:
                return "network error: blank response: " + serverReply;

            case -108:
            case -307:
                return "malformed response: " + serverReply;

            default:
                // HTTP status codes 400..599 are reported as-is
                if (serverReply >= 400 && serverReply <= 599)
                    return "HTTP err: " + serverReply;

                return Integer.toString(serverReply);
        }
    }

    /**
     * Wraps a scanner request in an envelope naming the service, content type and encoding, with
     * the request under "data". A JSONException is swallowed, so the caller always gets an object,
     * possibly with fewer keys.
     */
    static JSONObject encapsulateRequestForBatchMode(JSONObject initialRequest) {
        JSONObject request = new JSONObject();

        try {
            request.put("service", "jose/scanner_v2");
            request.put("type", "application/json");
            request.put("transfer-encoding", "utf-8");
            request.put("data", initialRequest);
        } catch (JSONException e) {
        }

        return request;
    }

    /**
     * Returns null when no PackageManager is given or the lookup throws for any reason, so callers
     * cannot tell a missing package apart from an app with no recorded installer.
     */
    static String getInstallSource(PackageManager d_pm, String pkgName) {
        if (d_pm == null) {
            return null;
        }
        String ret = null;
        try {
            ret = d_pm.getInstallerPackageName(pkgName);
        } catch (Exception ex) {

        }
        return ret;
    }

    /**
     * firstInstallTime is in milliseconds since the epoch. 0 is returned both when no
     * PackageManager is given and when the package is not installed.
     */
    static long getInstallTime(PackageManager d_pm, String pkgName) {
        if (d_pm == null) {
            return 0;
        }

        long ret = 0L;

        try {
            ret = d_pm.getPackageInfo(pkgName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return ret;
    }

    /**
     * Opens the APK and, for each non-directory META-INF entry ending in .RSA, .DSA or .EC, reads
     * the whole entry and adds the string from BDAVHash.getCertifSHA1 when it is not null. Any
     * exception ends the scan, but hashes already found are still returned. A file that cannot be
     * opened gives an empty array.
     */
    static JSONArray getHashSignature(String fpath) {
        JSONArray signaturesArray = new JSONArray();
        ZipFile zipFile = null;
        String errorHashNameFile = null;
        try {
            zipFile = new ZipFile(new File(fpath), ZipFile.OPEN_READ);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry == null)
                    continue;

                if (entry.isDirectory())
                    continue;

                final String entryName = entry.getName();
                if (entryName != null) {
                    if (entryName.startsWith("META-INF/")) {
                        // Upper-casing with the English locale makes the suffix match
                        // case-insensitive; a locale such as Turkish would change how 'i' is
                        // upper-cased.
                        final String hashNameFile = entryName.toUpperCase(Locale.ENGLISH);
                        // Records the last META-INF entry seen, so the error log below can name
                        // it.
                        errorHashNameFile = hashNameFile;
                        if ((hashNameFile.endsWith(".RSA")) || (hashNameFile.endsWith(".DSA")) || (hashNameFile.endsWith(".EC"))) {
                            final InputStream is = zipFile.getInputStream(entry);

                            final byte[] signatureBytes = readBytes(is);

                            try {
                                is.close();
                            } catch (final IOException ioe) {
                                ioe.printStackTrace();
                            }

                            String certSHA1 = BDAVHash.getCertifSHA1(signatureBytes);
                            if (certSHA1 != null) {
                                signaturesArray.put(certSHA1);
                                BDUtils.logDebugError("LOG_GEO", "LOG_GEO " + fpath + " : Signature SHA1 for " + entryName + " : " + certSHA1);
                            }

                        }
                    }
                }
            }
        } catch (final Exception ex) {
            if (BDUtils.DEBUG)
                Log.e("Scanner", "LOG_GEO: Error in getHashSignature for " + errorHashNameFile + " : " + ex.toString());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return signaturesArray;
    }

    /**
     * Reads the stream to its end into memory in 8092-byte chunks; the caller closes the stream.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8092];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Maps engine codes to the verdict values that interpretScanResult names. 3 becomes 4
     * (adware), 4 becomes 8 (pua) and 255 becomes -307 (malformed response).
     */
    public static int convertToScanStatus(int engineStatus) {
        int scanStatus;
        switch (engineStatus) {
            case 0:
                scanStatus = 0; // clean
                break;

            case 1:
                scanStatus = 1; // malware
                break;

            case 2:
                scanStatus = 2; // aggressive adware
                break;

            case 3:
                scanStatus = 4; // adware
                break;

            case 4:
                scanStatus = 8; // pua
                break;

            case 255:
                scanStatus = -307;
                break;

            // Any unlisted engine code, for example 7, is reported as 0, the same value as clean.
            default:
                scanStatus = 0;
                break;
        }

        return scanStatus;
    }
}
