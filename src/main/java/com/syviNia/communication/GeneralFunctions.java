package com.syviNia.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.firewall.SinkholeService;
import com.syviNia.license.Data;
import com.syviNia.license.RegistrationJava;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.ini4j.Ini;

/**
 * Each instance carries one request, and the path constants below are the values doInBackground
 * compares params[0] against to decide which query string to add.
 */
public class GeneralFunctions extends AsyncTask<String, String, String> {

    public static final String LICENSE_CHECK_LINK = "/ValidateLicense";
    public static final String POLICY_GROUP_CHECK_LINK = "/mdm/policy";
    public static final String TASK_GROUP_CHECK_LINK = "/mdm/task";
    public static final String INSTALLATION_CHECK_LINK = "/isinmanage";
    public static final String POLICY_APP_LIST_CHECK_LINK = "/GetMDMAppListPath";
    public static final String ANTI_THEFT_CHECK_LINK = "/antitheft";
    public static final String MDMVERSION_DOWNLOAD_UPDATE_LINK = "/mdmversion";
    public static final String DEVICE_USER_NAME_CHECK_LINK = "/GetMDMUserName";
    public static final String DEVICE_GROUP_TYPE_SERVICE_CHECK_LINK = "/GetDeviceGroupType";
    public static final String BACKUP_CALL_LINK = "/mdm/backup";
    /**
     * Set only by the two-argument constructor; when true, the installation check sends the plain
     * payload as param1 next to the encoded param, otherwise only param is sent.
     */
    boolean isRequestFromEnrolments = false;
    public static Boolean VPN_REVOKE = false;
    /**
     * Separates the top-level fields of the installation-check payload; several fields inside it
     * are joined with "|" instead, so the server sees two levels of splitting.
     */
    private static final String SEPERATOR = ";";

    /**
     * Loaded from mcontext in both constructors and read by the instance getters and by
     * doInBackground, which also writes "user_name" into it.
     */
    SharedPreferences prefs;

    Context mcontext;

    /**
     * Used for every request type except an enrolment installation check, so
     * isRequestFromEnrolments stays false.
     */
    public GeneralFunctions(Context context) {
        this.mcontext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);


    }

    public GeneralFunctions(Context context, boolean tpe) {
        this.mcontext = context;
        this.isRequestFromEnrolments = tpe;
        prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);

    }

    /**
     * @Function get deviceId/IMEI
     */
    public static String getIMEI(Context context) {
        // Starts from the telephony device id; when reading it throws SecurityException, or when
        // it comes back null or empty, the Android ID from secure settings is used instead, and
        // the final value goes through checkIfUnknown before being logged and returned.
        String imeiId = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            imeiId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            imeiId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            WriteLogToFile.write_general_log("Secutiry Exception " + e.getMessage(), context);
        }


        if (imeiId == null || imeiId.length() == 0)
            imeiId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        imeiId = commonGlobalVariables.checkIfUnknown(imeiId);
        WriteLogToFile.writeCommunicationLog("imei_id " + imeiId, context);
        return imeiId;
    }

    /**
     * On Android M and above the address comes from getMacAddrForMashMallow and is neither cached
     * nor given the fallback below; on older versions the Wi-Fi address is upper-cased, stored in
     * "mac_address" when it differs from the saved one, or replaced by the Java-networking lookup
     * when absent. Any exception yields "UNKNOWN".
     */
    public String Mac_Id() {
        WifiManager wifiManager = (WifiManager) mcontext.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macId = "UNKNOWN";

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                macId = commonGlobalVariables.getMacAddrForMashMallow();
            } else {
                macId = wifiInfo.getMacAddress();
                if (macId != null)
                    macId = macId.toUpperCase();
                else if (macId == null || macId.length() == 0)
                    macId = "UNKNOWN";
                // Only a present address reaches the preference; comparing ignoring case with the
                // saved value means a commit happens only when the address really changed.
                if (macId != "UNKNOWN" && macId.length() > 0) {
                    if (macId != "UNKNOWN" || macId.length() >= 0) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);
                        String tmpmacId = prefs.getString("mac_address", "UNKNOWN");
                        //	Save mac_address to pref if it changed
                        if (!macId.equalsIgnoreCase(tmpmacId)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("mac_address", macId);
                            editor.commit();
                        }
                    }
                } else {
                    //using Java networking method to get mac address
                    macId = commonGlobalVariables.mac_Address(mcontext);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            macId = "UNKNOWN";
        }
        return macId;
    }

    /**
     * Same lookup as Mac_Id, but it takes the Wi-Fi service from the given context directly,
     * applies the preference caching and the networking fallback to the M-and-above result too,
     * and logs the final address. doInBackground uses this one for the User-Agent.
     */
    public static String getMacId(Context context) {
        String macId = "UNKNOWN";

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                macId = commonGlobalVariables.getMacAddrForMashMallow();
            } else {
                macId = wifiInfo.getMacAddress();
                if (macId != null)
                    macId = macId.toUpperCase();
                else if (macId == null || macId.length() == 0)
                    macId = "UNKNOWN";
            }

            if (macId != "UNKNOWN" && macId.length() > 0) {
                if (macId != "UNKNOWN" || macId.length() >= 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String tmpmacId = prefs.getString("mac_address", "UNKNOWN");
                    //	Save mac_address to pref if it changed
                    if (!macId.equalsIgnoreCase(tmpmacId)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("mac_address", macId);
                        editor.commit();
                    }
                }
            } else {
                //using Java networking method to get mac address
                macId = commonGlobalVariables.mac_Address(context);
            }
            WriteLogToFile.writeCommunicationLog("macAddress " + macId, context);
        } catch (Exception e) {
            e.printStackTrace();
            macId = "UNKNOWN";
        }
        return macId;
    }

    /**
     * @Function get device name
     */
    public static String getHostName(Context context) {
        // The name sent to the server is the stored "user_mobile_number", defaulting to
        // "123456789" when none is saved; getDeviceName returns the same value for the
        // installation payload.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hostName = prefs.getString("user_mobile_number", "123456789");
        WriteLogToFile.writeCommunicationLog("deviceName " + hostName, context);
        return hostName;
    }

    /**
     * @Function get server name + port
     */
    public static String getServerNamePortName(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        commonGlobalVariables.CheckServerCoonection(context);
        int portValue = prefs.getInt("server_port", 1111);

        return prefs.getString("server_name", "1111") + ":" + String.valueOf(portValue);

    }

    /**
     * @Function get company id// #cloud
     */
    public static String getCompanyId(Context context) {

        // Returns an empty string when no company id is stored; doInBackground appends it to the
        // User-Agent only in cloud mode.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        commonGlobalVariables.CheckServerCoonection(context);

        String companyId = prefs.getString("user_company_id", "");

        return companyId;

    }


    /**
     * Reads the "block" key of the "firewall" section from the block-list INI file under the app
     * directory. A non-empty list is saved to "firewall_applist" and, if VPN permission is
     * missing, only logged; the VPN is not started here. An empty or absent list saves "UNKNOWN"
     * and, with permission held, stops SinkholeService and sends a firewall-disable event except
     * on models whose name contains "Q381". Any failure, such as an unreadable file, is logged.
     */
    public static void checkVpnIsRunning(Context context) {
        String firewall_applist_NIL = null;
        String m_model = android.os.Build.MODEL;

        WriteLogToFile.write_general_default_log("Firewall Service not running or started for micromax Q381", context, 1);

        Events event = new Events(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefs_editor = prefs.edit();

        try {
            // VpnService.prepare returns null when this app already holds VPN permission, so every
            // "intent == null" test below means the service can be controlled without asking the
            // user.
            Intent intent = VpnService.prepare(context);
            File f = new File(commonGlobalVariables.getDirectoryPath(context) + "/eScan/eScanPolicyTask/" + "policy-NWBlockPkgList.ini");
            Ini NwBlockedPackagesList = new Ini(f);
            firewall_applist_NIL = NwBlockedPackagesList.get("firewall", "block");
            if (firewall_applist_NIL != null && firewall_applist_NIL.length() > 0) {
                prefs_editor.putString("firewall_applist", firewall_applist_NIL);
                prefs_editor.commit();
                if (intent != null) {
                    WriteLogToFile.write_general_default_log("VPN permission required to start firewall", context, 1);
                }
            } else {
                prefs_editor.putString("firewall_applist", "UNKNOWN");
                prefs_editor.commit();
                if (intent == null) {
                    WriteLogToFile.writeCommunicationLog("Stoping vpn because applist empty", context);
                    SinkholeService.stop("prepared", context);
                    if (!m_model.contains("Q381")) {
                        event.eventFirewallDisable();
                    }
                } else
                    WriteLogToFile.write_general_default_log("VPN permission not granted, so no need to stop VPN", context, 1);

            }

        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.write_general_default_log("Firewall reading exception : " + e, context, 1);
        }
    }

    /**
     * Same decision as checkVpnIsRunning, except that a non-empty block list with permission held
     * restarts SinkholeService, stopping before starting so it picks up the freshly saved list,
     * and sends a firewall-enable event. Exceptions are logged without a stack trace.
     */
    public static void checkVpnIsRunningFromMainActivity(Context context) {
        String firewall_applist_NIL = null;
        String m_model = android.os.Build.MODEL;

        WriteLogToFile.write_general_default_log("Firewall Service not running or started for micromax Q381", context, 1);

        Events event = new Events(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefs_editor = prefs.edit();

        try {
            Intent intent = VpnService.prepare(context);
            File f = new File(commonGlobalVariables.getDirectoryPath(context) + "/eScan/eScanPolicyTask/" + "policy-NWBlockPkgList.ini");
            Ini NwBlockedPackagesList = new Ini(f);
            firewall_applist_NIL = NwBlockedPackagesList.get("firewall", "block");
            if (firewall_applist_NIL != null && firewall_applist_NIL.length() > 0) {
                prefs_editor.putString("firewall_applist", firewall_applist_NIL);
                prefs_editor.commit();
                if (intent == null) {
                    WriteLogToFile.writeVpnLog("Stoping and starting vpn", context);
                    SinkholeService.stop("prepared", context);
                    SinkholeService.start("MainActivity", context);
                    event.eventFirewallEnable();
                } else
                    WriteLogToFile.write_general_default_log("VPN permission required to start firewall", context, 1);

            } else {
                prefs_editor.putString("firewall_applist", "UNKNOWN");
                prefs_editor.commit();
                if (intent == null) {
                    WriteLogToFile.writeVpnLog("Stoping vpn because applist empty", context);
                    SinkholeService.stop("prepared", context);
                    if (!m_model.contains("Q381")) {
                        event.eventFirewallDisable();
                    }
                } else
                    WriteLogToFile.write_general_default_log("VPN permission not granted, so no need to stop VPN", context, 1);

            }
        } catch (Exception e) {
            WriteLogToFile.write_general_default_log("Firewall reading exception : " + e, context, 1);
        }
    }

    /**
     * @Function to check the communication between Client and EWS Server. It
     * sends parameters such as Device ID, Host Name to the EWS server and
     * returns the server's response.
     */
    @Override
    protected String doInBackground(String... params) {

        HttpResponse response = null;
        InputStream in = null;

        // Retrieving server details
        String serverCompletePath = "http://" + getServerNamePortName(mcontext) + params[0];

        WriteLogToFile.writeCommunicationLog("Server complete path " + serverCompletePath, mcontext);

        // Initialize a new HTTPRequest for Sending the Parameters to EWS Server
        HttpContext localContext = new BasicHttpContext();
        HttpGet httpget = null;
        HttpParams httpParams = new BasicHttpParams();
        // Connect and read both time out after ten seconds; a timeout surfaces as an IOException
        // from execute and becomes the connection-problem message.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        // Paths are compared ignoring case. The license check sends one "param" holding the device
        // data from getAllDeviceDate encoded by encodeAll, URL-encoded with the single-argument
        // URLEncoder.encode, which uses the platform default charset.
        if (params[0].equalsIgnoreCase(LICENSE_CHECK_LINK)) {
            WriteLogToFile.writeCommunicationLog("In License check link - ", mcontext);

            Data key = RegistrationJava.getAllDeviceDate(2, mcontext);

            String DecParam = RegistrationJava.encodeAll(key, 1, mcontext);
            WriteLogToFile.writeCommunicationLog("License parameters - "
                    + DecParam, mcontext);

            WriteLogToFile.writeCommunicationLog("Complete call link for License check - "
                    + serverCompletePath + "?param=" + URLEncoder.encode(DecParam), mcontext);
            httpget = new HttpGet(serverCompletePath + "?param="
                    + URLEncoder.encode(DecParam));
        }

        // Difference based on request
        else if (params[0].equalsIgnoreCase(INSTALLATION_CHECK_LINK)) {

            String m_imeiId;
            try {
                // Dual-SIM numbers are joined with a comma: SIM1 "A" and SIM2 "B" give "A,B"; with
                // SIM1 missing the value is "B"; with SIM2 null it stays SIM1. It falls back to
                // "UNKNOWN" when SIM1 is null and SIM2 adds nothing, or when any lookup throws.
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(mcontext);
                m_imeiId = telephonyInfo.getImeiSIM1();
                // This logic is applicable for Dual SIM Devices
                String m_imeiId1 = telephonyInfo.getImeiSIM2();
                if (m_imeiId1 != null) {
                    if (m_imeiId1 != "UNKNOWN") {
                        if (m_imeiId != null)
                            m_imeiId += "," + m_imeiId1;
                        else
                            m_imeiId = m_imeiId1;
                    } else if (m_imeiId == null)
                        m_imeiId = "UNKNOWN";
                } else if (m_imeiId == null)
                    m_imeiId = "UNKNOWN";

            } catch (Exception ex) {
                m_imeiId = "UNKNOWN";
            }
            String DecParam;
            // Both payloads list date, time, device name, registration id, user name, two fixed
            // codes, a product label, then a "|"-joined block of version, install date, edition,
            // IMEI, MAC, email and IP, and finally two configuration strings. The COD/BYOD branch
            // differs only by the "[W]" prefix on the two Android configuration fields.
            if (Database.is_cod_byod(mcontext)) {

                DecParam = getDate() + SEPERATOR + getTime() + SEPERATOR + getDeviceName() + SEPERATOR + getRegistrationID() + SEPERATOR +
                        getUserName() + SEPERATOR + "6700" + SEPERATOR +
                        "[W]" + mcontext.getString(R.string.config_android_) + SEPERATOR + "0" + SEPERATOR + "eScan for Android" + SEPERATOR +
                        mcontext.getResources().getString(R.string.version_number) + "|" + prefs.getString("installation_date_for_corporate", "UNKNOWN")
                        + "|" + mcontext.getString(R.string.escan_corporate_for_android) + "|" + m_imeiId + "|" + Mac_Id() + "|" +
                        prefs.getString("user_email", "UNKNOWN") + "|" + HardwareInformation.getIPAddress(true) +
                        SEPERATOR + mcontext.getString(R.string.escan_configured_1_) + SEPERATOR + "[W]" + mcontext.getString(R.string.config_android_);
            } else {
                DecParam = getDate() + SEPERATOR + getTime() + SEPERATOR + getDeviceName() + SEPERATOR + getRegistrationID() + SEPERATOR +
                        getUserName() + SEPERATOR + "6700" + SEPERATOR +
                        mcontext.getString(R.string.config_android_) + SEPERATOR + "0" + SEPERATOR + "eScan for Android" + SEPERATOR +
                        mcontext.getResources().getString(R.string.version_number) + "|" + prefs.getString("installation_date_for_corporate", "UNKNOWN")
                        + "|" + mcontext.getString(R.string.escan_corporate_for_android) + "|" + m_imeiId + "|" + Mac_Id() + "|" +
                        prefs.getString("user_email", "UNKNOWN") + "|" + HardwareInformation.getIPAddress(true) +
                        SEPERATOR + mcontext.getString(R.string.escan_configured_1_) + SEPERATOR + mcontext.getString(R.string.config_android_);
            }

            WriteLogToFile.writeCommunicationLog("In isInManaged check link - ", mcontext);

            String EncParam;
            // The encoded parameter is built exactly as for the license check and is sent in both
            // branches below.
            Data key = RegistrationJava.getAllDeviceDate(2, mcontext);
            EncParam = RegistrationJava.encodeAll(key, 1, mcontext);

            // Only enrolment requests carry param1; otherwise DecParam is still built and logged,
            // but the request sends param alone.
            if (isRequestFromEnrolments) {

                WriteLogToFile.writeCommunicationLog("isInManaged parameters for Enrolments - "
                        + EncParam + "\n " + DecParam, mcontext);

                WriteLogToFile.writeCommunicationLog("Complete call link for isInManaged check for Enrolments - "
                                + serverCompletePath + "?param=" + URLEncoder.encode(EncParam)
                                + "&param1=" + URLEncoder.encode(DecParam),
                        mcontext);

                httpget = new HttpGet(serverCompletePath + "?param="
                        + URLEncoder.encode(EncParam) + "&param1="
                        + URLEncoder.encode(DecParam));
            } else {

                WriteLogToFile.writeCommunicationLog("isInManaged parameters - "
                        + EncParam + "\n " + DecParam, mcontext);

                WriteLogToFile.writeCommunicationLog("Complete call link for isInManaged check - "
                                + serverCompletePath + "?param=" + URLEncoder.encode(EncParam)
                                + "&param1=" + URLEncoder.encode(DecParam),
                        mcontext);

                httpget = new HttpGet(serverCompletePath + "?param="
                        + URLEncoder.encode(EncParam));
            }
        } else {
            // Every other path, including the constants for policy, task and version, is requested
            // with no query string.
            WriteLogToFile.writeCommunicationLog("Complete call link for - "
                    + serverCompletePath, mcontext);

            httpget = new HttpGet(serverCompletePath);
        }
        // Example User-Agent: "9876543210|<IMEI>|<MAC>", with "|<companyId>" appended in cloud
        // mode. Building it calls getIMEI and getMacId, which log and may update the "mac_address"
        // preference.
        String userAgent = GeneralFunctions.getHostName(mcontext) + "|" + GeneralFunctions.getIMEI(mcontext) + "|" + GeneralFunctions.getMacId(mcontext);

        if (commonGlobalVariables.isCloud(mcontext)) {
            userAgent = userAgent + "|" + GeneralFunctions.getCompanyId(mcontext);
        }
        httpget.setHeader("User-Agent", userAgent);

        WriteLogToFile.writeCommunicationLog("server user agent " + userAgent, mcontext);

        // Stays null when execute throws something other than an IOException, so the task then
        // returns null rather than an error message.
        String strErrorResponsee = null;

        try {
            // ClientProtocolException is an IOException subclass and gets the same message; a null
            // response skips all body handling below.
            response = httpClient.execute(httpget, localContext);
        } catch (ClientProtocolException e) {
            WriteLogToFile.writeCommunicationLog("server connection exception", mcontext);
            strErrorResponsee = "Server connection problem, Please try again";
        } catch (IOException e) {
            WriteLogToFile.writeCommunicationLog("server connection exception", mcontext);
            strErrorResponsee = "Server connection problem, Please try again";
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("server connection exception ->" + e.getMessage(), mcontext);
        }

        if (response != null) {
            try {
                WriteLogToFile.writeCommunicationLog("server response -> " + response, mcontext);
                WriteLogToFile.writeCommunicationLog("server response phrase -> " + response.getStatusLine().getReasonPhrase(), mcontext);
                in = response.getEntity().getContent();
                int server_response = response.getStatusLine().getStatusCode();
                WriteLogToFile.writeCommunicationLog("server response code"
                        + String.valueOf(server_response), mcontext);
                // Only 200 continues to the body. A 451 returns its reason phrase, turned into a
                // localized message naming the stored phone number when it contains "is not
                // present" or "already registered"; any other status returns its reason phrase
                // unchanged. These returns still pass through the finally block, which closes the
                // stream and shuts down the client.
                switch (server_response) {
                    case HttpStatus.SC_OK:
                        break;
                    case 451:
                        strErrorResponsee = response.getStatusLine().getReasonPhrase();
                        if (strErrorResponsee.contains("is not present")) {
                            WriteLogToFile.writeCommunicationLog("Response from server -> " + strErrorResponsee, mcontext);
                            strErrorResponsee = mcontext.getString(R.string.server_refused_the_connection_as_device_with_phone_no_) + " " + getHostName(mcontext)
                                    + " " + mcontext.getString(R.string.is_not_present_in_managed_devices_list_);
                            return strErrorResponsee;
                        }

                        if (strErrorResponsee.contains("already registered")) {
                            WriteLogToFile.writeCommunicationLog("Response from server -> " + strErrorResponsee, mcontext);
                            strErrorResponsee = mcontext.getString(R.string.server_refused_the_connection_as_device_with_phone_no_) + " " + getHostName(mcontext)
                                    + " " + mcontext.getString(R.string.as_it_is_already_registered_for_another_device_);
                            return strErrorResponsee;
                        }
                        return strErrorResponsee;

                    default:
                        strErrorResponsee = response.getStatusLine().getReasonPhrase();
                        WriteLogToFile.writeCommunicationLog("Response from server -> " + strErrorResponsee, mcontext);
                        return strErrorResponsee;
                }
                // On success the reason phrase may carry "|"-separated key=value pairs; a USERNAME
                // entry is saved to "user_name", which getUserName and later payloads read.
                // Example: "OK|USERNAME=user1" stores "user1". Failures here are logged and do not
                // stop the body from being read.
                try {
                    String username = response.getStatusLine().getReasonPhrase().trim();
                    if (username.contains("|")) {
                        String[] sarray = new String[username.split("\\|").length];
                        sarray = username.split("\\|");
                        for (int ind = 0; ind < sarray.length; ind++) {
                            if (sarray[ind].contains("=")) {
                                String[] a = new String[sarray[ind].split("=").length];
                                a = sarray[ind].split("=");
                                String str1 = null, str2 = null;
                                try {
                                    str1 = a[0];
                                    str2 = a[1];
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    WriteLogToFile.writeCommunicationLog("" + e.getMessage(), mcontext);
                                }
                                if (str1.equals("USERNAME")) {
                                    prefs.edit().putString("user_name", str2).apply();
                                    WriteLogToFile.writeCommunicationLog("username from server" + str2, mcontext);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogToFile.writeCommunicationLog("Exception for username  -" + e.getMessage(), mcontext);
                }


                // Most paths use only the first body line, decoded with the platform default
                // charset.
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String strResponse = r.readLine();
                // Exact, case-sensitive match, unlike the path tests above. Lines are joined with
                // "\n" and trimmed, so a body "a\nb\n" yields "a\nb". An empty body yields ""
                // rather than null, so the reason-phrase fallback below is not used for this path.
                if (params[0].equals(MDMVERSION_DOWNLOAD_UPDATE_LINK)) {
                    // Read the whole body, one line after another
                    String all = "";
                    String l = strResponse;
                    while (l != null) {
                        all += l + "\n";
                        l = r.readLine();
                    }
                    strResponse = all.trim();
                }
                // Response from server
                if (strResponse != null) {
                    WriteLogToFile.writeCommunicationLog("Response from server -> " + strResponse, mcontext);

                    // The "OK" and "LICENSED" checks only write to the log; the response string is
                    // returned unchanged in both cases.
                    if (strResponse.equalsIgnoreCase("OK")) {
                        WriteLogToFile.writeCommunicationLog(strResponse, mcontext);
                    }
                    if (strResponse.toUpperCase().startsWith("LICENSED")) {
                        String temp = strResponse;
                        String[] array = temp.split("\\|");
                        if (array[0].equalsIgnoreCase("LICENSED")) {
                            WriteLogToFile.writeCommunicationLog("appending reason to phrase to license -", mcontext);
                        }
                    }

                } else {
                    // An empty body on any other path falls back to the status reason phrase as
                    // the result.
                    strResponse = response.getStatusLine().getReasonPhrase();
                    WriteLogToFile.writeCommunicationLog("Response from server -> " + strResponse, mcontext);
                }
                strErrorResponsee = strResponse;

            } catch (IllegalStateException | IOException e) {
                // Covers failures while reading the body, such as a content stream that was
                // already consumed or a read timeout.
                WriteLogToFile.writeCommunicationLog("server connection exception", mcontext);
                strErrorResponsee = "Server connection problem, Please try again";
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog("server connection exception ->" + e.getMessage(), mcontext);
            } finally {
                // Runs after the early returns in the status switch as well; shutting down the
                // connection manager releases the connection held by this task's client.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Holds the response text on success, the connection-problem message after an IOException,
        // or null when no response arrived for another reason.
        return strErrorResponsee;
    }

    /**
     * From API 21 on, builds a marker such as "startfalsetrue" with one true/false per network
     * telling whether it uses VPN transport. With no VPN network and permission held,
     * SinkholeService is restarted. With a VPN present, a restart happens only when "revoke" is
     * true, "allow_other_vpn" is "false" and permission is held, and "revoke" is cleared first so
     * the next call does not repeat it.
     */
    public void check(Context context) {

        try {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] nets = connectivityManager.getAllNetworks();
                StringBuilder sb = new StringBuilder();
                sb.append("start");
                for (int i = 0; i < nets.length; i++) {
                    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(nets[i]);
                    boolean vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    sb.append(vpn);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                WriteLogToFile.writeVpnLog("Prefe " + prefs.getString("allow_other_vpn", "UNKNOWN"), context);
                WriteLogToFile.writeVpnLog("Vpn" + sb.toString(), context);

                // A single VPN network anywhere in the list makes the marker contain "true",
                // whether or not it belongs to this app.
                if (!sb.toString().contains("true")) {
                    WriteLogToFile.writeVpnLog("No any vpn is running or ALLOW_OTHER_VPN=false", context);
                    if (VpnService.prepare(context) == null) {
                        WriteLogToFile.writeVpnLog("Now stoping and starting vpn ", context);
                        SinkholeService.stop("prepared", context);
                        SinkholeService.start("MainActivity", context);
                    }
                } else {
                    SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context);
                    if (prefs1.getBoolean("revoke", false)) {
                        if (prefs.getString("allow_other_vpn", "UNKNOWN").equalsIgnoreCase("false")) {
                            WriteLogToFile.writeVpnLog("Other vpn is running in ALLOW_OTHER_VPN=false case", context);
                            if (VpnService.prepare(context) == null) {
                                prefs1.edit().putBoolean("revoke", false).apply();
                                WriteLogToFile.writeVpnLog("Now stoping and starting vpn ", context);
                                SinkholeService.stop("prepared", context);
                                SinkholeService.start("MainActivity", context);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("Stoping vpn because applist empty", context);
        }
    }

    public static String getDate() {
        // Eight digits, year then month then day, in the device's default time zone; used as the
        // first payload field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getTime() {
        // 24-hour clock with seconds, so a quarter past two in the afternoon gives "14:15:00";
        // used as the second payload field.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        return timeFormat.format(date);
    }

    public String getDeviceName() {

        // Same preference and default as getHostName, read from the instance's stored preferences
        // instead of a fresh lookup.
        String strDeviceName = prefs.getString("user_mobile_number", "123456789");

        return strDeviceName;
    }

    public String getUserName() {
        // Defaults to a single space, so the payload field is never empty; it is replaced by the
        // USERNAME value parsed from a successful response.
        return prefs.getString("user_name", " ");
    }

    public String getRegistrationID() {

        // Falls back to "UNKNOWN" when no registration id is stored, and that text is sent as is
        // in the installation payload.
        String registrationId = prefs.getString("registration_id", "UNKNOWN");

        return registrationId;

    }

    public String getServerName() {

        // Returns the name alone, without the port, with the same "1111" default that
        // getServerNamePortName uses.
        String serverName = prefs.getString("server_name", "1111");

        return serverName;

    }
}
