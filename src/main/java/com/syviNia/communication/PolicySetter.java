/*
 * Turns a policy string from the server into local settings: decodePolicies splits it into
 * '{'-separated "KEY-value" entries and sends each key to one setter. Most setters write to the
 * default SharedPreferences through the shared editor field. A few instead write separate
 * preference files, update web-category rows through the Database that decodePolicies opens and
 * closes around its loop, start or stop services, schedule alarms, or change device state
 * directly. Many setters skip the change when a matching feature-off flag and OTP_CALL are both
 * set. The isNewPolicies flag, set on each decodePolicies call, decides whether most setters
 * report enable/disable events through eObj.
 */
package com.syviNia.communication;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syviNia.common.Database;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.geoFence.GeolocationService;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.License;
import com.syviNia.license.RemainingTime;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ParentalService;

import java.io.UnsupportedEncodingException;

/**
 * One instance holds a context, its default preferences and a single shared editor. Every setter
 * that commits through that editor also writes any edits still pending on it.
 */
public class PolicySetter {
    /**
     * Event reporter for the setters; most calls are guarded by isNewPolicies, but setGPS and
     * SetBluethooth call it without that check.
     */
    Events eObj;
    /**
     * Entry keys recognised in the server string; each is compared with exact, case-sensitive
     * equals against the text before the first '-' of an entry.
     */
    public static final String SYNC_AT_STARTUP = "SYNC_AT_STARTUP";
    public static final String STARTUP_SCAN = "STARTUP_SCAN";
    public static final String SCAN_TIME = "SCAN_TIME";
    public static final String SCAN_DAY = "SCAN_DAY";
    public static final String PROTECTION = "PROTECTION";
    public static final String CALL_SMS_MODE = "CALL_SMS_MODE";
    public static final String ALLOW_CONTACTS = "ALLOW_CONTACTS";
    public static final String BLOCK_NON_NUMERIC_MESSAGE = "BLOCK_NON_NUMERIC_MESSAGE";
    public static final String GEO_FENCE_POLICY = "GEO_FENCE_POLICY";
    public static final String WIFI_FENCE_POLICY = "WIFI_FENCE_POLICY";
    public static final String FENCE_CASE = "FENCE_CASE";
    public static final String BLOCK_OUTGOING_CALLS = "BLOCK_OUTGOING_CALLS";
    public static final String IS_OUTGOING_BLOCK = "IS_OUTGOING_BLOCK";
    /**
     * Names of separate SharedPreferences files, not keys in the default preferences; blockUSB and
     * blockHotspot open them with mode 0.
     */
    public static final String USB_BLOCK_PREF = "BLOCK_USB_MODE";
    public static final String HOTSPOT_BLOCK_PREF = "BLOCK_HOTSPOT_MODE";
    public static final String IS_BLUETOOTH_RESTRICTED = "is_bluetooth_restricted";

    public static final String IS_USB_BLOCK = "is_usb_block";
    public static final String IS_SETTING_BLOCK_FROM_POLICYSETTER = "is_setting_block_from_policySetter";
    public static final String IS_HOTSPOT_BLOCK_FROM_POLICYSETTER = "IS_HOTSPOT_BLOCK_FROM_POLICYSETTER";
    public static final String IS_WIFI_RESTRICTED = "is_wifi_restricted";
    public static final String SCHEDULE_SCAN = "SCHEDULE_SCAN";
    public static final String SIMWATCH_BLOCK_ACTION = "simwatch_block_action";
    public static final String SCAN_TYPE = "SCAN_TYPE";
    public static final String UPDATE_TIME = "UPDATE_TIME";
    public static final String UPDATE_DAY = "UPDATE_DAY";
    public static final String CHECK_FOR_WIFI = "CHECK_FOR_WIFI";
    public static final String SCHEDULE_UPDATE = "SCHEDULE_UPDATE";
    /**
     * Web-category keys; decodePolicies maps each to a fixed numeric category id for setCategory,
     * and the ids do not follow the order the constants are declared in.
     */
    public static final String UNCATEGORIZED = "UNCATEGORIZED";
    public static final String ADVERTIESMENTS_AND_POP_UPS = "ADVERTIESMENTS_AND_POP_UPS";
    public static final String ALCOHOL_AND_TABACCO = "ALCOHOL_AND_TABACCO";
    public static final String ANINYMIZERS = "ANINYMIZERS";
    public static final String ARTS = "ARTS";
    public static final String BUSINESS = "BUSINESS";
    public static final String TRANSPORTATION = "TRANSPORTATION";
    public static final String CHAT = "CHAT";
    public static final String FORUMS_AND_NEWSGROUPS = "FORUMS_AND_NEWSGROUPS";
    public static final String COMPROMISED = "COMPROMISED";
    public static final String COMPUTERS_AND_TECHNOLOGY = "COMPUTERS_AND_TECHNOLOGY";
    public static final String CRIMINAL_ACTIVITY = "CRIMINAL_ACTIVITY";
    public static final String DATING_AND_PERSONAL = "DATING_AND_PERSONAL";
    public static final String DOWNLOAD_SITES = "DOWNLOAD_SITES";
    public static final String EDUCATION = "EDUCATION";
    public static final String FINANCE = "FINANCE";
    public static final String ENTERTAINMENT = "ENTERTAINMENT";
    public static final String GAMES = "GAMES";
    public static final String GAMBLING = "GAMBLING";
    public static final String HATE_AND_INTOLERANCE = "HATE_AND_INTOLERANCE";
    public static final String GOVERNMENT = "GOVERNMENT";
    public static final String ILLEGAL_DRUG = "ILLEGAL_DRUG";
    public static final String HEALTH_AND_MEDICINE = "HEALTH_AND_MEDICINE";
    public static final String JOB_SEARCH = "JOB_SEARCH";
    public static final String NEWS = "NEWS";
    public static final String STREAMING_MEDIA_AND_DOWNLOADS = "STREAMING_MEDIA_AND_DOWNLOADS";
    public static final String NUDITY = "NUDITY";
    public static final String NON_PROFITS_AND_NGOS = "NON_PROFITS_AND_NGOS";
    public static final String PHISHING_AND_FRAUD = "PHISHING_AND_FRAUD";
    public static final String PERSONAL_SITES = "PERSONAL_SITES";
    public static final String REAL_ESTATE = "REAL_ESTATE";
    public static final String RELIGION = "RELIGION";
    public static final String POLITICS = "POLITICS";
    public static final String PORNOGRAPHY_OR_SEXUALLY_EXPLICIT = "PORNOGRAPHY_OR_SEXUALLY_EXPLICIT";
    public static final String SHOPPING = "SHOPPING";
    public static final String SOCIAL_NETWORKING = "SOCIAL_NETWORKING";
    public static final String RESTAURANTS_ANS_DINING = "RESTAURANTS_ANS_DINING";
    public static final String SEARCH_ENGINES_AND_PORTALS = "SEARCH_ENGINES_AND_PORTALS";
    public static final String MALWARE = "MALWARE";
    public static final String SAMP_SITE = "SAMP_SITE";
    public static final String SPORTS = "SPORTS";
    public static final String VIOLENCE = "VIOLENCE";
    public static final String WEAPONS = "WEAPONS";
    public static final String TRANSLATORS = "TRANSLATORS";
    public static final String TRAVEL = "TRAVEL";
    public static final String LEISURE_AND_RECREATION = "LEISURE_AND_RECREATION";
    public static final String GENERAL = "GENERAL";
    public static final String WEB_BASED_EMAIL = "WEB_BASED_EMAIL";
    public static final String FASHION_AND_BEAUTY = "FASHION_AND_BEAUTY";
    public static final String CULTS = "CULTS";
    public static final String BOTNETS = "BOTNETS";
    public static final String IMAGE_SHARING = "IMAGE_SHARING";
    public static final String INFORMATION_SECURITY = "INFORMATION_SECURITY";
    public static final String INSTANT_MESSAGING = "INSTANT_MESSAGING";
    public static final String NETWORK_ERRORS = "NETWORK_ERRORS";
    public static final String GREETING_CARDS = "GREETING_CARDS";
    public static final String HACKING = "HACKING";
    public static final String ILLEGAL_SOFTWARE = "ILLEGAL_SOFTWARE";
    public static final String SEX_EDUCATION = "SEX_EDUCATION";
    public static final String TASTELESS = "TASTELESS";
    public static final String CHILD_ABUSE_IMAGES = "CHILD_ABUSE_IMAGES";
    public static final String PARKED_DOMAINS = "PARKED_DOMAINS";
    public static final String PEER_TO_PEER = "PEER_TO_PEER";
    public static final String PRIVATE_IP_ADDRESSES = "PRIVATE_IP_ADDRESSES";
    public static final String SCHOOL_CHEATING = "SCHOOL_CHEATING";
    /**
     * Besides its own branch, CHANGE_PASSWORD is also searched for anywhere in the raw response at
     * the start of decodePolicies.
     */
    public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String IS_PASSWORD_SET = "IS_PASSWORD_SET";
    public static final String SET_WIFI = "SET_WIFI";
    public static final String SET_USB = "SET_USB";
    public static final String SET_GPS = "SET_GPS";
    public static final String SET_BLUETOOTH = "SET_BLUETOOTH";
    public static final String SET_CAMERA = "SET_CAMERA";
    public static final String ANTI_THEFT = "ANTI_THEFT";
    public static final String ADMIN_EMAILID = "ADMIN_EMAILID";
    public static final String GROUP_TYPE = "GROUPTYPE";
    public static final String DISABLE_SYSTEM_SETTINGS = "DISABLE_SYSTEM_SETTINGS";
    public static final String SET_HOTSPOT = "SET_HOTSPOT";
    public static final String SIM_WATCH = "SIM_WATCH";
    public static final String SET_RESTRICTION_ON_WIFI = "SET_RESTRICTION_ON_WIFI";
    public static final String POLICY_COLLECTION_FREQUENCY = "POLICY_COLLECTION_FREQUENCY";
    public static final String SET_ALARM_ON_WIFI = "SET_ALARM_ON_WIFI";
    public static final String SET_LOCK_ON_WIFI = "SET_LOCK_ON_WIFI";
    public static final String ANTI_THEFT_WIPE_ALL = "ANTI_THEFT_WIPE_ALL";
    public static final String DOMAIN_ANTITHEFT = "DOMAIN_ANTITHEFT";
    public static final String SHOW_NOTIFICATION = "SHOW_NOTIFICATION";
    public static final String SOUND = "SOUND";
    public static final String FROM_UNINSTALLATION_POPUP = "FROM_UNINSTALLATION_POPUP";

    public static final String WRITE_LOGS = "WRITE_LOGS";

    /**
     * Preference keys written by setGeoFence and setWifiFence; both reset the area or SSID to the
     * text UNKNOWN when the fence is turned off.
     */
    public static final String GEOFENCE_AREA = "geofence_area";
    public static final String WIFI_FENCE_SSID = "wifi_fence_ssid";
    public static final String WIFI_FENCING = "WIFI_FENCING";
    public static final String WIFI_FENCING_KEY = "WIFI_FENCING_KEY";
    public static final String FENCE_CASE_KEY = "FENCE_CASE_KEY";

    public static final String LOCATION_HISTORY = "LOCATION_HISTORY";
    public static final String PARENTAL_MODE = "PARENTAL_MODE";
    public static final String SET_SEND_CALL_EVENTS = "SET_SEND_CALL_EVENTS";

    public static final String TAG = "POLICYSETTER";
    /**
     * Created once in the constructor and reused by most setters; each commit writes every pending
     * edit on it, not only the calling setter's own.
     */
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    Context context;
    /**
     * Opened by decodePolicies and used by setCategory; it is null until the first decodePolicies
     * call, so setCategory only works while reached from that loop.
     */
    Database db;
    /**
     * Starts true and is overwritten by each decodePolicies call; direct calls such as
     * defaultPolicyForContainer use whatever value the last decode left.
     */
    public boolean isNewPolicies = true;

    /**
     * Reads the default preferences for the given context and creates the editor and event
     * reporter that all later calls share.
     */
    public PolicySetter(Context context) {
        this.context = context;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = pref.edit();
        eObj = new Events(context);
    }

    /**
     * Maps "1" to true and everything else, including "2" or an empty string, to false; a null key
     * throws because equals is called on it.
     */
    public static Boolean returnBoolean(String key) {
        if (key.equals("0")) {
            return false;
        } else {
            if (key.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies every recognised entry in response order, so a key listed twice is applied twice
     * and, for plain preference writes, the later value wins.
     */
    public void decodePolicies(String response, boolean isNewPolicies) {
        // A response without any CHANGE_PASSWORD text resets the stored code to the encoded
        // built-in default first; a response that has one lets that entry overwrite the code later
        // in the loop.
        if (!response.contains(CHANGE_PASSWORD)) {
            changeSecretCode(EscanEncoder.androidEncode("ALPHAMARTESCAN"));
        }
        this.isNewPolicies = isNewPolicies;
        // Splitting on '{' gives one segment per entry; a leading '{' yields an empty first
        // segment whose key matches nothing. For "{SET_WIFI-1{SOUND-0" the segments are "",
        // "SET_WIFI-1" and "SOUND-0".
        String[] s1 = new String[response.split("\\{").length];
        s1 = response.split("\\{");
        // The database stays open for the whole loop because category entries write to it through
        // setCategory; it is closed after the loop.
        db = new Database(context);
        db.open();
        for (int x = 0; x < s1.length; x++) {
            // The text before the first '-' is the key and the text between the first and second
            // '-' is the value; anything after a second '-' is dropped, so a value can carry '-'
            // only in escaped form, such as the %1 that demo turns back into '-'.
            String[] s2 = new String[s1[x].split("\\-").length];
            s2 = s1[x].split("\\-");
            String key = null;
            String value = null;
            // A segment without '-' has no second element, so reading s2[1] throws; the exception
            // is logged, key keeps its text and value stays null.
            try {
                key = s2[0];
                value = s2[1];

            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog(e.getMessage() + "", context);
            }
            // Handled by its own if, outside the else-if chain below; the chain has no branch for
            // this key, so the entry is applied only once.
            if (key.equals(BLOCK_OUTGOING_CALLS)) {
                setCheckboxoutgoingcalls(value);
            }

            // Scan type arrives as "1" or "2" and is stored as the text "false" or "true" by
            // returnString.
            if (key.equals(SCAN_TYPE))
                setScanType(returnString(value));
            else if (key.equals(SCAN_DAY))
                setScanDay(value);
            else if (key.equals(SCAN_TIME)) {
                // Time values use "hour:minute"; for "14:30" setScanHour gets "14" and
                // setScanMinute gets "30". A value without ':' makes array[1] throw, and that
                // exception is not caught in this loop, so the remaining entries are not applied.
                String[] array = new String[value.split("\\:").length];
                array = value.split("\\:");
                setScanHour(array[0]);
                setScanMinute(array[1]);
            } else if (key.equals(UPDATE_DAY))
                setUpdateDay(value);
            else if (key.equals(CHECK_FOR_WIFI))
                setCheckWiFi(returnBoolean(value));
            else if (key.equals(UPDATE_TIME)) {
                // Same "hour:minute" layout as SCAN_TIME, but the setters keep only the integers
                // update_time and update_minutes.
                String[] array = new String[value.split("\\:").length];
                array = value.split("\\:");
                setUpdateHour(array[0]);
                setUpdateMinute(array[1]);
            } else if (key.equals(CALL_SMS_MODE))
                setCallAndSMSFilterMode(value);
            else if (key.equals(ALLOW_CONTACTS))
                setAllowContacts(returnBoolean(value));
            else if (key.equals(BLOCK_NON_NUMERIC_MESSAGE))
                setBlockNonNumericSMS(returnBoolean(value));
            else if (key.equals(SET_WIFI)) {
                setWiFi(returnBoolean(value));
            } else if (key.equals(SET_GPS))
                setGPS(returnBoolean(value));
            else if (key.equals(ANTI_THEFT))
                SetAntiTheft(returnBoolean(value));
            else if (key.equals(UNCATEGORIZED)) {

                // Each category key passes a fixed id; neighbouring keys are not sequential, for
                // example CHAT uses 7 while FORUMS_AND_NEWSGROUPS uses 9, and FINANCE uses 17
                // while ENTERTAINMENT uses 16.
                setCategory(0, returnBoolean(value));

            } else if (key.equals(ADVERTIESMENTS_AND_POP_UPS)) {

                setCategory(1, returnBoolean(value));
            } else if (key.equals(ALCOHOL_AND_TABACCO)) {

                setCategory(2, returnBoolean(value));
            } else if (key.equals(ANINYMIZERS)) {

                setCategory(3, returnBoolean(value));
            } else if (key.equals(ARTS)) {

                setCategory(4, returnBoolean(value));
            } else if (key.equals(BUSINESS)) {

                setCategory(5, returnBoolean(value));
            } else if (key.equals(TRANSPORTATION)) {

                setCategory(6, returnBoolean(value));
            } else if (key.equals(CHAT)) {

                setCategory(7, returnBoolean(value));
            } else if (key.equals(FORUMS_AND_NEWSGROUPS)) {

                setCategory(9, returnBoolean(value));
            } else if (key.equals(COMPROMISED)) {

                setCategory(10, returnBoolean(value));
            } else if (key.equals(COMPUTERS_AND_TECHNOLOGY)) {

                setCategory(11, returnBoolean(value));
            } else if (key.equals(CRIMINAL_ACTIVITY)) {

                setCategory(12, returnBoolean(value));
            } else if (key.equals(DATING_AND_PERSONAL)) {

                setCategory(13, returnBoolean(value));
            } else if (key.equals(DOWNLOAD_SITES)) {

                setCategory(14, returnBoolean(value));
            } else if (key.equals(EDUCATION)) {

                setCategory(15, returnBoolean(value));
            } else if (key.equals(FINANCE)) {

                setCategory(17, returnBoolean(value));
            } else if (key.equals(ENTERTAINMENT)) {

                setCategory(16, returnBoolean(value));
            } else if (key.equals(GAMES)) {

                setCategory(19, returnBoolean(value));
            } else if (key.equals(GAMBLING)) {

                setCategory(18, returnBoolean(value));
            } else if (key.equals(HATE_AND_INTOLERANCE)) {

                setCategory(21, returnBoolean(value));
            } else if (key.equals(GOVERNMENT)) {

                setCategory(20, returnBoolean(value));
            } else if (key.equals(ILLEGAL_DRUG)) {

                setCategory(23, returnBoolean(value));
            } else if (key.equals(HEALTH_AND_MEDICINE)) {

                setCategory(22, returnBoolean(value));
            } else if (key.equals(JOB_SEARCH)) {

                setCategory(24, returnBoolean(value));
            } else if (key.equals(NEWS)) {

                setCategory(27, returnBoolean(value));
            } else if (key.equals(STREAMING_MEDIA_AND_DOWNLOADS)) {

                setCategory(26, returnBoolean(value));
            } else if (key.equals(NUDITY)) {

                setCategory(29, returnBoolean(value));
            } else if (key.equals(NON_PROFITS_AND_NGOS)) {

                setCategory(28, returnBoolean(value));
            } else if (key.equals(PHISHING_AND_FRAUD)) {

                setCategory(31, returnBoolean(value));
            } else if (key.equals(PERSONAL_SITES)) {

                setCategory(30, returnBoolean(value));
            } else if (key.equals(REAL_ESTATE)) {

                setCategory(34, returnBoolean(value));
            } else if (key.equals(RELIGION)) {

                setCategory(35, returnBoolean(value));
            } else if (key.equals(POLITICS)) {

                setCategory(32, returnBoolean(value));
            } else if (key.equals(PORNOGRAPHY_OR_SEXUALLY_EXPLICIT)) {

                setCategory(33, returnBoolean(value));
            } else if (key.equals(SHOPPING)) {

                setCategory(38, returnBoolean(value));
            } else if (key.equals(SOCIAL_NETWORKING)) {

                setCategory(39, returnBoolean(value));
            } else if (key.equals(RESTAURANTS_ANS_DINING)) {

                setCategory(36, returnBoolean(value));
            } else if (key.equals(SEARCH_ENGINES_AND_PORTALS)) {

                setCategory(37, returnBoolean(value));
            } else if (key.equals(MALWARE)) {

                setCategory(42, returnBoolean(value));
            } else if (key.equals(SAMP_SITE)) {

                setCategory(40, returnBoolean(value));
            } else if (key.equals(SPORTS)) {

                setCategory(41, returnBoolean(value));
            } else if (key.equals(VIOLENCE)) {

                setCategory(46, returnBoolean(value));
            } else if (key.equals(WEAPONS)) {

                setCategory(47, returnBoolean(value));
            } else if (key.equals(TRANSLATORS)) {

                setCategory(44, returnBoolean(value));
            } else if (key.equals(TRAVEL)) {

                setCategory(45, returnBoolean(value));
            } else if (key.equals(LEISURE_AND_RECREATION)) {

                setCategory(50, returnBoolean(value));
            } else if (key.equals(GENERAL)) {

                setCategory(49, returnBoolean(value));
            } else if (key.equals(WEB_BASED_EMAIL)) {

                setCategory(48, returnBoolean(value));
            } else if (key.equals(FASHION_AND_BEAUTY)) {

                setCategory(63, returnBoolean(value));
            } else if (key.equals(CULTS)) {

                setCategory(62, returnBoolean(value));
            } else if (key.equals(BOTNETS)) {

                setCategory(61, returnBoolean(value));
            } else if (key.equals(IMAGE_SHARING)) {

                setCategory(68, returnBoolean(value));
            } else if (key.equals(INFORMATION_SECURITY)) {

                setCategory(69, returnBoolean(value));
            } else if (key.equals(INSTANT_MESSAGING)) {

                setCategory(70, returnBoolean(value));
            } else if (key.equals(NETWORK_ERRORS)) {

                setCategory(71, returnBoolean(value));
            } else if (key.equals(GREETING_CARDS)) {

                setCategory(64, returnBoolean(value));
            } else if (key.equals(HACKING)) {

                setCategory(65, returnBoolean(value));
            } else if (key.equals(ILLEGAL_SOFTWARE)) {

                setCategory(67, returnBoolean(value));
            } else if (key.equals(SEX_EDUCATION)) {

                setCategory(76, returnBoolean(value));
            } else if (key.equals(TASTELESS)) {

                setCategory(77, returnBoolean(value));
            } else if (key.equals(CHILD_ABUSE_IMAGES)) {

                setCategory(78, returnBoolean(value));
            } else if (key.equals(PARKED_DOMAINS)) {

                setCategory(72, returnBoolean(value));
            } else if (key.equals(PEER_TO_PEER)) {

                setCategory(73, returnBoolean(value));
            } else if (key.equals(PRIVATE_IP_ADDRESSES)) {

                setCategory(74, returnBoolean(value));
            } else if (key.equals(SCHOOL_CHEATING)) {

                setCategory(75, returnBoolean(value));
            } else if (key.equals(CHANGE_PASSWORD)) {

                // An explicit CHANGE_PASSWORD entry stores its value as received, overwriting the
                // default written at the start of this method.
                changeSecretCode(value);
            } else if (key.equals(POLICY_COLLECTION_FREQUENCY)) {
                // The value is parsed as an int and handed to RemainingTime to set the policy
                // alarm.
                changePolicySchedule(value);
            } else if (key.equals(SIM_WATCH)) {

                // The whole value, such as "1:<number>", is passed on; SIMWatchSetting splits it
                // itself.
                SIMWatchSetting(value);
            } else if (key.equals(SET_BLUETOOTH))
                SetBluethooth(returnBoolean(value));
            else if (key.equals(SET_CAMERA))
                setCameraDisableEnable(!returnBoolean(value));
            else if (key.equals(SET_USB)) {

                // SET_USB is inverted the same way, so "1" means USB is not blocked. SET_USB and
                // SET_BLUETOOTH also appear further down this chain, where those branches are
                // never reached.
                blockUSB(!returnBoolean(value));
            } else if (key.equals(SET_RESTRICTION_ON_WIFI)) {

                // Stored as is_wifi_restriction_ssid, a different key from the IS_WIFI_RESTRICTED
                // flag written for SET_WIFI.
                set_restriction_on_wifi(returnBoolean(value));
            } else if (key.equals(SET_ALARM_ON_WIFI)) {
                WIFIScream(returnBoolean(value));
            } else if (key.equals(SET_LOCK_ON_WIFI)) {
                WIFILock(returnBoolean(value));
            } else if (key.equals(ADMIN_EMAILID)) {
                setAdminEmailId(value);
            } else if (key.equals(ANTI_THEFT_WIPE_ALL)) {
                setAntitheftWipeAll(value);
            } else if (key.equals(LOCATION_HISTORY)) {
                setLocationHistory(value);
            } else if (key.equals(SYNC_AT_STARTUP)) {
                setStartUpSync(returnBoolean(value));

            } else if (key.equals(SET_SEND_CALL_EVENTS)) {
                setSendCallEvents(returnBoolean(value));
            } else if (key.equals(SIMWATCH_BLOCK_ACTION)) {
                setSimwatchAction(returnBoolean(value));
            } else if (key.equals(SET_HOTSPOT)) {
                // Unlike SET_USB, SET_HOTSPOT is not inverted: "1" stores true under
                // IS_HOTSPOT_BLOCK_FROM_POLICYSETTER.
                blockHotspot(returnBoolean(value));
            } else if (key.equals(GEO_FENCE_POLICY)) {
                // Geo and WiFi fence values are "flag:payload" strings that their setters split on
                // ':'.
                setGeoFence(value);
            } else if (key.equals(WIFI_FENCE_POLICY)) {
                // Only UnsupportedEncodingException from decoding is caught here; it is logged and
                // the loop continues with the next entry.
                try {
                    setWifiFence(value);
                } catch (UnsupportedEncodingException e) {
                    WriteLogToFile.write_general_default_log("wifi fence error : " + e, context, 1);
                    e.printStackTrace();
                }
            } else if (key.equals(FENCE_CASE))
                setFenceCase(returnBoolean(value));

            // This continues the else-if chain above, so each key is handled by at most one
            // branch.
            else if (key.equals(PROTECTION)) {
                // The protection, update and scan entries below are ignored by their setters while
                // the antivirus OTP flags are both set.
                setProtection(returnBoolean(value));
            } else if (key.equals(SCHEDULE_UPDATE)) {
                setScheduleUpdate(value);
            } else if (key.equals(STARTUP_SCAN)) {
                setStartUpScan(returnBoolean(value));
            } else if (key.equals(SCHEDULE_SCAN)) {
                setScheduleScan(value);
            } else if (key.equals(PARENTAL_MODE)) {
                // The mode is an int from 0 to 3, parsed inside setParentalControlMode.
                setParentalControlMode(value);
            } else if (key.equals(SHOW_NOTIFICATION)) {
                setShowNotification(returnBoolean(value));
            } else if (key.equals(SOUND)) {
                setSound(returnBoolean(value));
            } else if (key.equals(SET_BLUETOOTH))
                SetBluethooth(returnBoolean(value));
            else if (key.equals(SET_USB)) {

                blockUSB(!returnBoolean(value));
            } else if (key.equals(DISABLE_SYSTEM_SETTINGS)) {
                blockSetting(returnBoolean(value));
            } else if (key.equals(WRITE_LOGS)) {

                // One flag drives both write_log and key_debug_status.
                setWriteLog(returnBoolean(value));
            }
        }


        // OUTGOING_MODE holds what setCheckboxoutgoingcalls may have just written and
        // callnsms_mode what setCallAndSMSFilterMode wrote, defaulting to "both". The filter
        // counts as disabled only when outgoing mode is 0 and the call/SMS mode is "none";
        // outgoing 0 with "both" still reports enabled.
        int OutgoingMode = pref.getInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);
        String spinnerValue = pref.getString("callnsms_mode", "both");

        if (OutgoingMode == 0 && spinnerValue.equals("none")) {
            if (isNewPolicies) {
                eObj.eventCallSMSFilterDisabled();
            }
        } else {
            if (isNewPolicies) {
                eObj.eventCallSMSFilterEnable();
            }
        }
        // is_setting_change is cleared after every decode that reaches this point, even one that
        // matched no keys; this editor is a fresh one, separate from the shared field.
        SharedPreferences preferences = pref;
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("is_setting_change", false);
        ed.commit();

        // After this close, setCategory needs another decodePolicies call, which creates and opens
        // a new Database.
        db.close();
    }

    /**
     * Maps "1" to "false" and "2" or any other value to "true", so an unknown scan type ends up as
     * "true".
     */
    private String returnString(String value) {
        if (value.equals("1")) {
            return "false";
        } else if (value.equals("2")) {
            return "true";
        }
        return "true";
    }

    //set web category status
    public void setCategory(int value, boolean chk) {

        // Updates the row for one category id through the db opened in decodePolicies, so this has
        // to run between that open and close.
        db.updateCategoryStatus(value, chk);
    }

    //set protection policy
    public void setProtection(Boolean chk) {
        // The change is skipped and logged only when both ANTIVIRUS_ENABLE_FROM_OTP and OTP_CALL
        // are true; either flag alone does not block it. The same gate guards the scan and update
        // setters that follow.
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Protection policy skiped, value=" + chk, context);
        } else {
            editor.putBoolean("real_time_scan", chk);
            editor.commit();
            // Called after the commit, so any read of real_time_scan inside it sees the new value.
            commonGlobalVariables.notifyFirst(context);
            if (isNewPolicies) {
                if (chk) {
                    eObj.eventAvMonitorEnabled();
                } else {
                    eObj.eventAvMonitorDisabled();
                }
            }
        }
    }

    //set Scan Type
    public void setScanType(String value) {
        // Same OTP gate as setProtection; the value goes to two keys, scan_file_type and
        // scan_file_main_screen, in one commit.
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Scan type policy skiped, value=" + value, context);
        } else {
            editor.putString("scan_file_type", value);
            editor.putString("scan_file_main_screen", value);
            editor.commit();
        }
    }

    //set Start Up Scan Status
    public void setStartUpScan(Boolean chk) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Startup Scan policy skiped, value=" + chk, context);
        } else {
            editor.putBoolean("startup_scan", chk);
            editor.commit();
        }
    }

    /**
     * Not OTP-gated, unlike the scan setters around it.
     */
    public void setStartUpSync(Boolean chk) {
        editor.putBoolean("key_startup_sync", chk);
        editor.commit();
    }

    /**
     * Stored as received under key_simwatch_action; not OTP-gated.
     */
    public void setSimwatchAction(Boolean chk) {
        editor.putBoolean("key_simwatch_action", chk);
        editor.commit();
    }

    //Set Scan Mode
    public void setScheduleScan(String value) {
        // Stores the mode text under scan_mode unchanged, so defaultPolicyForContainer's "3" is
        // written as the string "3".
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Schedule Scan policy skiped, value=" + value, context);
        } else {
            editor.putString("scan_mode", value);
            editor.commit();
        }
    }

    //set Scan Day
    public void setScanDay(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Scan Day policy skiped, value=" + value, context);
        } else {
            editor.putString("scan_day", value);
            editor.commit();
        }
    }

    //Set Scan Hour
    public void setScanHour(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Scan Hour policy skiped, value=" + value, context);
        } else {
            // Stored twice, as text under "hour" and as an int under scan_time. parseInt runs
            // after the text is put but before the commit, so a non-numeric value throws with
            // "hour" left pending on the shared editor until its next commit.
            editor.putString("hour", value);
            editor.putInt("scan_time", Integer.parseInt(value));
            editor.commit();
        }
    }

    //Set Scan Minute
    public void setScanMinute(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Scan Minute policy skiped, value=" + value, context);
        } else {
            // Same layout as setScanHour: text under "minute" and an int under scan_minutes, with
            // the same pending-edit effect if parseInt throws.
            editor.putString("minute", value);
            editor.putInt("scan_minutes", Integer.parseInt(value));
            editor.commit();
        }
    }

    //Set Schedule Update
    public void setScheduleUpdate(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Schedule update policy skiped, value=" + value, context);
        } else {
            editor.putString("update_mode", value);
            editor.commit();
        }
    }

    //Set Update Day
    public void setUpdateDay(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Update Day policy skiped, value=" + value, context);
        } else {
            editor.putString("update_day", value);
            editor.commit();
        }
    }

    //Set Update Hour
    public void setUpdateHour(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Update Hour policy skiped, value=" + value, context);
        } else {
            // Only the int form is stored for update time, unlike scan time, which also keeps the
            // text.
            editor.putInt("update_time", Integer.parseInt(value));
            editor.commit();
        }
    }

    //Set Update Minute
    public void setUpdateMinute(String value) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Update Minute policy skiped, value=" + value, context);
        } else {
            editor.putInt("update_minutes", Integer.parseInt(value));
            editor.commit();
        }
    }

    //Set Check For WiFi
    public void setCheckWiFi(Boolean chk) {
        if (pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Check WiFi for update policy skiped, value=" + chk, context);
        } else {
            editor.putBoolean("check_wifi", chk);
            editor.commit();
        }
    }

    //Set Call and SMS filter mode
    public void setCallAndSMSFilterMode(String value) {
        // The value is a 1-based index into the resource's entry values: "1" stores the first
        // entry. "0" or a number past the array length throws ArrayIndexOutOfBoundsException.
        String[] values = context.getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entryValues);
        editor.putString("callnsms_mode", values[Integer.parseInt(value) - 1]);
        editor.commit();
    }

    //setAllow Contacts
    public void setAllowContacts(Boolean value) {
        editor.putBoolean("allow_contacts", value);
        editor.commit();
    }

    //set Block SMS
    public void setBlockNonNumericSMS(Boolean value) {
        editor.putBoolean("block_non_numeric", value);
        editor.commit();
    }

    //Change Parental Mode
    public void setParentalControlMode(String value) {
        // Gate differs from the others: the mode is skipped only when OTP_CALL is true and at
        // least one of the web or app feature-off flags is true.
        boolean website_flag = pref.getBoolean("WEB_CONTROL_FEATURE_OFF_OTP", false);
        boolean application_flag = pref.getBoolean("APP_CONTROL_FEATURE_OFF_OTP", false);
        boolean OTP_flag = pref.getBoolean("OTP_CALL", false);
        if ((!website_flag && !application_flag) || !OTP_flag) {
            Intent start_service = new Intent(context, ParentalService.class);

            boolean flag = false;
            // Events by mode: 0 disables both, 1 enables web only, 2 enables applications only, 3
            // enables both. Any other number leaves flag false and reports nothing, but is still
            // passed to the service and stored.
            int mode = Integer.parseInt(value);
            switch (mode) {
                case 0:
                    flag = false;
                    if (isNewPolicies) {
                        eObj.eventWebDisabled();
                        eObj.eventApplicationDisabled();
                    }
                    break;
                case 1:
                    flag = true;
                    if (isNewPolicies) {
                        eObj.eventApplicationDisabled();
                        eObj.eventWebEnabled();
                    }
                    break;
                case 2:
                    flag = true;
                    if (isNewPolicies) {
                        eObj.eventApplicationEnabled();
                        eObj.eventWebDisabled();
                    }
                    break;
                case 3:
                    flag = true;
                    if (isNewPolicies) {
                        eObj.eventApplicationEnabled();
                        eObj.eventWebEnabled();
                    }
                    break;
            }
            start_service.putExtra("isRunning", flag);
            start_service.putExtra("parental_mode", mode);

            // The service is started for every accepted mode, including 0, where isRunning is
            // false, and the mode is persisted after the start call.
            ContextCompat.startForegroundService(context, start_service);
            editor.putBoolean("parentalLockState", flag);
            editor.putInt("parental_mode", mode);
            editor.commit();
        } else {
            WriteLogToFile.writeCommunicationLog("Web and App Control policy skiped, value=" + value, context);
        }
    }

    //For Notification Display
    public void setShowNotification(Boolean chk) {
        try {

            editor.putBoolean("showNotification", chk);
            editor.commit();
            // Turning notifications on calls notifyFirst, and turning them off cancels all of them
            // through a new commonGlobalVariables instance. Any exception is logged and swallowed
            // after showNotification was already committed.
            if (chk == true) {
                WriteLogToFile.write_general_log("Notifications Clicked", context);
                Intent in = new Intent(context, License.class);
                in.setAction(Intent.ACTION_MAIN);
                in.addCategory(Intent.CATEGORY_LAUNCHER);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                commonGlobalVariables.notifyFirst(context);
            } else {
                commonGlobalVariables gv = new commonGlobalVariables();
                gv.cancelAllNotification(context);
                WriteLogToFile.write_general_log("Notifications Switched off", context);
            }

        } catch (Exception e) {
            WriteLogToFile.writeCommunicationLog("Notification Exception", context);
        }
    }

    //For Sound
    public void setSound(Boolean chk) {

        editor.putBoolean("sound", chk);
        editor.commit();
    }

    public void setWriteLog(Boolean key) {
        editor.putBoolean("write_log", key);
        editor.putBoolean("key_debug_status", key);
        editor.commit();
    }

    //For WiFi setting
    public void setWiFi(Boolean value) {
        // Skipped only when WIFI_FEATURE_OFF_OTP and OTP_CALL are both true.
        if (pref.getBoolean("WIFI_FEATURE_OFF_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("WiFi restriction policy skiped, value=" + value, context);
        } else {
            try {
                // The flag is committed before the radio call, so it stays stored even if
                // setWifiEnabled throws; true asks for WiFi on and false for WiFi off.
                editor.putBoolean(IS_WIFI_RESTRICTED, value);
                editor.commit();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(value);
            } catch (Exception e) {
                WriteLogToFile.writeCommunicationLog(" Wifi Exception", context);
            }
        }
    }

    //For GPS Setting
    public void setGPS(Boolean chk) {
        try {
            // The allowed-providers text is read first; if it is null, provider.contains throws
            // after the event and the first broadcast were sent, and the catch only logs it.
            String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!chk) {
                // Reported whatever isNewPolicies says.
                eObj.eventGPSDisabled();
                Intent poke = new Intent();
                // Set GPS enabled flag
                Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
                intent.putExtra("enabled", false);
                context.sendBroadcast(intent);

                // toggle the GPS provider through the settings widget
                if (provider.contains("gps")) {
                    // The widget broadcast toggles the provider, so it is sent only when the
                    // current state differs from the request: on this path, only while "gps" is
                    // listed.
                    poke.setClassName("com.android.settings",
                            "com.android.settings.widget.SettingsAppWidgetProvider");
                    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    poke.setData(Uri.parse("3"));
                    context.sendBroadcast(poke);
                }
            } else {
                eObj.eventGPSEnabled();
                final Intent poke = new Intent();
                Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
                intent.putExtra("enabled", true);
                context.sendBroadcast(intent);

                // Mirror of the disable path: the toggle goes out only when "gps" is not yet
                // listed, so a provider that is already on is not flipped off.
                if (!provider.contains("gps")) {
                    poke.setClassName("com.android.settings",
                            "com.android.settings.widget.SettingsAppWidgetProvider");
                    poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    poke.setData(Uri.parse("3"));
                    context.sendBroadcast(poke);
                }
            }
        } catch (Exception e) {
            WriteLogToFile.writeCommunicationLog("GPS Exception", context);
        }
    }

    /**
     * Stores the flag as block_state; events follow only for new policies.
     */
    public void SetAntiTheft(Boolean value) {
        editor.putBoolean("block_state", value);
        editor.commit();
        if (isNewPolicies) {
            if (value) {
                eObj.eventAntiTheftEnabled();
            } else {
                eObj.eventAntiTheftDisabled();
            }
        }
    }

    /**
     * Two commits: first the code, then IS_PASSWORD_SET, which is set to true on every call
     * whatever the value is.
     */
    public void changeSecretCode(String value) {
        Log.v(TAG, "password changed");

        editor.putString("cn_dsa", value);
        editor.commit();
        editor.putBoolean(IS_PASSWORD_SET, true);
        editor.commit();
    }

    public void changePolicySchedule(String value) {
        RemainingTime remainingTime = new RemainingTime(context);
        // A non-numeric value throws NumberFormatException, which leaves decodePolicies.
        remainingTime.setAlarmForPolicy(Integer.parseInt(value));

    }

    /**
     * The flag is stored for both values, but the adapter changes only when value is false: it is
     * disabled and the event sent. A true value never turns Bluetooth on, and without an adapter
     * only the flag is stored.
     */
    public void SetBluethooth(Boolean value) {
        if (pref.getBoolean("BLUETOOTH_FEATURE_OFF_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Bluetooth policy skiped, value=" + value, context);
        } else {
            try {
                editor.putBoolean(IS_BLUETOOTH_RESTRICTED, value);
                editor.commit();
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && !value) {
                    mBluetoothAdapter.disable();
                    eObj.eventBluetoothDisabled();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the inverse into the applicationPreference file under the settings app's package
     * name, so true (block) stores false there, and the plain value under
     * IS_SETTING_BLOCK_FROM_POLICYSETTER. The local editor shadows the field, so edits pending on
     * the shared editor are not committed here.
     */
    public void blockSetting(Boolean value) {
        SharedPreferences hotspot_pref = context.getSharedPreferences("applicationPreference", 0);
        SharedPreferences.Editor hotspot_edit = hotspot_pref.edit();
        hotspot_edit.putBoolean("com.android.settings", !value);
        hotspot_edit.commit();

        SharedPreferences pref = this.pref;
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_SETTING_BLOCK_FROM_POLICYSETTER, value);
        editor.commit();

    }

    /**
     * Value layout is "flag:number". "1:<number>" stores SIM_WATCH true and passes the number to
     * SIMWatchMonitor; "1" without a number returns without writing; "0" stores false; any other
     * flag changes nothing.
     */
    public void SIMWatchSetting(String value) {
        try {
            WriteLogToFile.writeCommunicationLog("Setting String- " + value, context);
            String mn = null;
            String[] array = new String[value.split("\\:").length];
            array = value.split("\\:");
            // value is reassigned to the flag part alone, so returnBoolean below only ever sees
            // "1" or "0".
            value = array[0];
            if (value.equals("1")) {
                try {
                    mn = array[1];
                } catch (Exception e) {

                }
                if (mn == null) {
                    return;
                }
                editor.putBoolean(SIM_WATCH, returnBoolean(value));
                editor.commit();
                SIMWatchMonitor.SetMobileNumberToSIMWatch(context, mn);

            } else if (value.equals("0")) {
                editor.putBoolean(SIM_WATCH, returnBoolean(value));
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * disable is the inverse of the server flag. Nothing is stored or applied unless this app's
     * device admin receiver is active, so SET_CAMERA keeps its old value when admin rights are
     * missing.
     */
    public void setCameraDisableEnable(boolean disable) {
        if (pref.getBoolean("CAMERA_FEATURE_OFF_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("Camera policy skipped, value=" + disable, context);
        } else {
            try {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName mAdminComponentName = new ComponentName(context, DeviceAdminEscanReceiver.class);
                if (devicePolicyManager.isAdminActive(mAdminComponentName)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        editor.putBoolean(SET_CAMERA, disable);
                        editor.commit();
                        devicePolicyManager.setCameraDisabled(mAdminComponentName, disable);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores under SET_USB in the separate BLOCK_USB_MODE file; no device state is changed here.
     */
    public void blockUSB(boolean block) {
        if (pref.getBoolean("USB_FEATURE_OFF_OTP", false) && pref.getBoolean("OTP_CALL", false)) {
            WriteLogToFile.writeCommunicationLog("USB policy skiped, value=" + block, context);
        } else {
            SharedPreferences USB_pref = context.getSharedPreferences(USB_BLOCK_PREF, 0);
            SharedPreferences.Editor USB_edit = USB_pref.edit();
            USB_edit.putBoolean(SET_USB, block);
            USB_edit.commit();
        }
    }

    /**
     * Not OTP-gated, unlike blockUSB; stores under IS_HOTSPOT_BLOCK_FROM_POLICYSETTER in the
     * BLOCK_HOTSPOT_MODE file.
     */
    public void blockHotspot(boolean block) {
        SharedPreferences hotspot_pref = context.getSharedPreferences(HOTSPOT_BLOCK_PREF, 0);
        SharedPreferences.Editor hotspot_edit = hotspot_pref.edit();
        hotspot_edit.putBoolean(IS_HOTSPOT_BLOCK_FROM_POLICYSETTER, block);
        hotspot_edit.commit();
    }

    /**
     * IS_OUTGOING_BLOCK is written on every call, even when the OTP gate below skips the mode
     * change; a non-numeric value throws in parseInt before anything is put.
     */
    public void setCheckboxoutgoingcalls(String SMS_mode) {
        editor.putInt(IS_OUTGOING_BLOCK, Integer.parseInt(SMS_mode));
        editor.commit();
        WriteLogToFile.writeCommunicationLog("Policy setter set Checkbox for outgoing calls   ", context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean is_outgoing_calls_flag = sharedPreferences.getBoolean("OUTGOING_CALLS_FEATURE_OFF_OTP", false);
        boolean is_OTP_time_flag = sharedPreferences.getBoolean("OTP_CALL", false);

        // The mode is applied unless both OUTGOING_CALLS_FEATURE_OFF_OTP and OTP_CALL are set. "1"
        // (case ignored) sets OUTGOING_MODE to 1, and any other value, such as "2", sets 0.
        if (!is_outgoing_calls_flag || !is_OTP_time_flag) {
            if (SMS_mode.equalsIgnoreCase("1")) {


                SharedPreferences.Editor editor1 = sharedPreferences.edit();
                editor1.putInt(OutgoingCallsMainActivity.OUTGOING_MODE, 1);
                editor1.commit();
                WriteLogToFile.writeCommunicationLog("Policy setter set Checkbox for outgoing calls = 1  ", context);
            } else {
                SharedPreferences.Editor editor1 = sharedPreferences.edit();
                editor1.putInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);
                editor1.commit();
                WriteLogToFile.writeCommunicationLog("Policy setter set Checkbox for outgoing calls = 0  ", context);
            }
        } else {
            WriteLogToFile.writeCommunicationLog("Outgoing Calls policy skiped, value=" + SMS_mode, context);
        }
    }

    /**
     * Uses its own editor, so only this key is committed.
     */
    public void set_restriction_on_wifi(boolean wifi) {
        SharedPreferences pref = this.pref;
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_wifi_restriction_ssid", wifi);
        editor.commit();
    }

    public void WIFILock(boolean value) {
        // Stored under the SET_LOCK_ON_WIFI name itself; WIFIScream below does the same with
        // SET_ALARM_ON_WIFI.
        editor.putBoolean(SET_LOCK_ON_WIFI, value);
        editor.commit();
    }

    public void WIFIScream(boolean value) {
        editor.putBoolean(SET_ALARM_ON_WIFI, value);
        editor.commit();
    }

    public void setAdminEmailId(String value) {
        // Stored under locate_email_id exactly as received, with no format check.
        editor.putString("locate_email_id", value);
        editor.commit();
    }

    /**
     * Value layout is "flag:domain". A flag of "1" sets ANTI_THEFT_WIPE_ALL true and ignores the
     * rest; any other flag sets it false and stores array[1] as DOMAIN_ANTITHEFT, so
     * "0:example.org" stores that domain.
     */
    public void setAntitheftWipeAll(String value) {
        try {
            WriteLogToFile.writeCommunicationLog("Setting String- " + value, context);
            String[] array = new String[value.split("\\:").length];
            array = value.split("\\:");
            if (array[0].equals("1")) {
                editor.putBoolean(ANTI_THEFT_WIPE_ALL, true);
                editor.commit();


            } else {
                editor.putBoolean(ANTI_THEFT_WIPE_ALL, false);
                // If no domain follows, array[1] throws before the commit; the catch prints it,
                // and the pending false stays on the shared editor until its next commit.
                editor.putString(DOMAIN_ANTITHEFT, array[1]);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * "1:<interval>" stores the interval text, marks location_history_key "1" and schedules the
     * alarm; "1" alone changes nothing; any other flag marks "0" and cancels the alarm. For "1:30"
     * the alarm is set with 30.
     */
    public void setLocationHistory(String value) {
        String[] array = new String[value.split("\\:").length];
        array = value.split("\\:");
        if (array[0].equals("1")) {

            String interval = null;
            try {
                interval = array[1];
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (interval != null) {
                editor.putString("set_location_history_interval", interval);
                editor.putString("location_history_key", "1");
                editor.commit();

                RemainingTime remainingTime = new RemainingTime(context);
                // The strings are committed before parseInt, so a non-numeric interval is stored
                // while no alarm is set, and the exception leaves this method.
                remainingTime.setAlarmForLocationHistory(Integer.parseInt(interval));
            }

        } else {
            editor.putString("location_history_key", "0");
            editor.commit();
            RemainingTime remainingTime = new RemainingTime(context);
            remainingTime.setCancelAlarmForLocationHistory();


        }
    }

    /**
     * Value layout is "flag:area". "1" alone makes array[1] throw out of this method; any flag
     * other than "1" turns the fence off.
     */
    public void setGeoFence(String value) {
        WriteLogToFile.write_general_default_log("GeoFence value from server : " + value, context, 1);
        String[] array = new String[value.split("\\:").length];
        array = value.split("\\:");
        if (array[0].equals("1")) {
            String area = array[1];
            editor.putString(GEOFENCE_AREA, array[1]);
            editor.commit();

            WriteLogToFile.write_general_log("GeoFence Policy=" + area, context);
            editor.putBoolean("geo_fence", true);
            editor.commit();

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            // If the GPS provider is off, an ongoing notification with id 11 asks for location to
            // be enabled; the service is started either way.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!gps_enabled) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.escan_notification_channel))
                        .setSmallIcon(R.drawable.escan_logo)
                        .setContentTitle("GeoFence Notification")
                        .setContentText("Please Enable Location Service")
                        .setOngoing(true);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(11, mBuilder.build());
            }
            ContextCompat.startForegroundService(context, new Intent(context, GeolocationService.class));


        } else {
            editor.putString(GEOFENCE_AREA, "UNKNOWN");
            editor.commit();
            editor.putBoolean("geo_fence", false);
            editor.commit();
            // The area is reset to UNKNOWN and geo_fence cleared before the service is stopped.
            context.stopService(new Intent(context, GeolocationService.class));
        }
    }

    public void setFenceCase(boolean isFence) {
        // Both branches store isFence directly under FENCE_CASE_KEY.
        if (isFence) {
            editor.putBoolean(FENCE_CASE_KEY, true);
            editor.commit();
        } else {
            editor.putBoolean(FENCE_CASE_KEY, false);
            editor.commit();
        }
    }

    /**
     * Value layout is "flag:encodedSsid". With "1", the second part goes through demo, the decoded
     * text is stored as the fence SSID, fencing is set on and the SSID alarm is scheduled with 2L.
     * Other flags store UNKNOWN, turn fencing off and cancel that alarm.
     */
    public void setWifiFence(String value) throws UnsupportedEncodingException {
        RemainingTime remainingTime = new RemainingTime(context);
        WriteLogToFile.write_general_default_log("WifiFence value from server : " + value, context, 1);
        String[] array = new String[value.split("\\:").length];
        array = value.split("\\:");
        if (array[0].equals("1")) {

            String decoded_string = demo(array[1]);
            WriteLogToFile.write_general_default_log("decoded string of wifi fence : " + decoded_string, context, 1);
            editor.putString(WIFI_FENCE_SSID, decoded_string);
            editor.commit();

            editor.putBoolean(WIFI_FENCING, true);
            editor.commit();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Notification id 15 differs from the geofence id 11, so both can show at once; the
            // alarm is scheduled even when WiFi is off.
            if (!wifi.isWifiEnabled()) {

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.escan_notification_channel))
                        .setSmallIcon(R.drawable.escan_logo)
                        .setContentTitle("WiFi Fence Notification")
                        .setContentText("Please Enable WIFI")
                        .setOngoing(true);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(15, mBuilder.build());

            }

            remainingTime.setAlarmForWifiSSID(2L);

        } else {
            editor.putString(WIFI_FENCE_SSID, "UNKNOWN");
            editor.commit();
            editor.putBoolean(WIFI_FENCING, false);
            editor.commit();

            remainingTime.setCancelAlarmForWifiSSID();
        }
    }

    /**
     * Applies a fixed set through the normal setters, so OTP gates and isNewPolicies still apply:
     * protection off, update and scan mode "3", startup scan off, parental mode 2 (application
     * control only), logging off and settings not blocked.
     */
    public void defaultPolicyForContainer() {
        setProtection(false);
        setScheduleUpdate("3");
        setStartUpScan(false);
        setScheduleScan("3");
        setParentalControlMode("2");
        setWriteLog(false);
        blockSetting(false);
    }

    // Restores one escaped separator and Base64-decodes the value
    public String demo(String psw) throws UnsupportedEncodingException {
        Log.d(TAG, "demo");
        // Only the first escape found in the order %1, %2, %3 is handled, though every occurrence
        // of it is replaced: "ab%1c%2" becomes "ab-c%2". The three characters restored are the
        // ones decodePolicies and setWifiFence split on.
        if (psw.contains("%1") || psw.contains("%2") || psw.contains("%3")) {

            if (psw.contains("%1")) {
                psw = psw.replace("%1", "-");

            } else if (psw.contains("%2")) {
                psw = psw.replace("%2", ":");

            } else if (psw.contains("%3")) {
                psw = psw.replace("%3", "{");

            }

            Log.d(TAG, "replace str ->" + psw);
        }
        // The text is trimmed and decoded with Base64.DEFAULT; malformed input makes Base64.decode
        // throw IllegalArgumentException, which propagates to the caller.
        byte[] data = Base64.decode(psw.trim(), Base64.DEFAULT);

        // Decoded bytes are read as UTF-8; this constructor is where the declared
        // UnsupportedEncodingException can come from.
        String text = new String(data, "UTF-8");
        return text;
    }

    public void setSendCallEvents(Boolean chk) {
        // Stored under is_call_and_sms_event_sending_allowed; no code in this class reads it back.
        editor.putBoolean("is_call_and_sms_event_sending_allowed", chk);
        editor.commit();
    }
}
