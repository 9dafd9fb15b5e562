package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds one event record per call and sends it to the management server's event port
 * (CommunicateWithLocalServer, which caches it in event_table when the server can't be reached).
 * In cloud mode the record goes straight into event_table, which CommunicateWithLocalServerCloud
 * uploads. A record has the ';'-separated fields of the configuration event (6700):
 * date;time;device;registration id;user;event id;description;0;eScan for Android;details;message;description
 */
public class Events {

	private static final String SEPERATOR = ";";
	private static final String PRODUCT = "eScan for Android";

	public static final int EVENT_INSTALLATION = 6701;
	public static final int EVENT_UPGRADE = 6702;
	public static final int EVENT_UPDATE = 6703;
	public static final int EVENT_ENROLLMENT_SUCCESS = 6704;
	public static final int EVENT_ENROLLMENT_FAILED = 6705;
	public static final int EVENT_FIREBASE_UPDATE = 6706;
	public static final int EVENT_SOFTWARE_INFORMATION = 6707;
	public static final int EVENT_NEW_SOFTWARE_INSTALLED = 6708;
	public static final int EVENT_NEW_HARDWARE_FOUND = 6709;
	public static final int EVENT_NEW_HARDWARE_REMOVED = 6710;
	public static final int EVENT_LAST_SYNC_AUTO = 6711;
	public static final int EVENT_LAST_SYNC_MANUAL = 6712;
	public static final int EVENT_AUTO_SYNC_FAILED = 6713;
	public static final int EVENT_MANUAL_SYNC_FAILED = 6714;
	public static final int EVENT_LAST_POLICY_APPLIED = 6715;
	public static final int EVENT_COMPLIANCE = 6716;
	public static final int EVENT_NON_COMPLIANCE = 6717;
	public static final int EVENT_DATA_USAGE = 6718;
	public static final int EVENT_APK_DOWNLOAD_START = 6719;
	public static final int EVENT_APK_DOWNLOAD_COMPLETE = 6720;
	public static final int EVENT_APK_DOWNLOAD_FAILED = 6721;
	public static final int EVENT_SCAN_STARTED = 6722;
	public static final int EVENT_SCAN_END = 6723;
	public static final int EVENT_SCAN_ABORTED = 6724;
	public static final int EVENT_SCHEDULE_SCAN_STARTED = 6725;
	public static final int EVENT_SCHEDULE_SCAN_END = 6726;
	public static final int EVENT_VIRUS_DELETE = 6727;
	public static final int EVENT_VIRUS_SKIP = 6728;
	public static final int EVENT_AV_MONITOR_ENABLED = 6729;
	public static final int EVENT_AV_MONITOR_DISABLED = 6730;
	public static final int EVENT_ANTITHEFT_ENABLED = 6731;
	public static final int EVENT_ANTITHEFT_DISABLED = 6732;
	public static final int EVENT_ANTITHEFT_LOCK = 6733;
	public static final int EVENT_ANTITHEFT_LOCK_UNSUCCESSFUL = 6734;
	public static final int EVENT_ANTITHEFT_UNLOCK = 6735;
	public static final int EVENT_ANTITHEFT_WIPE = 6736;
	public static final int EVENT_ANTITHEFT_WIPE_UNSUCCESSFUL = 6738;
	public static final int EVENT_ANTITHEFT_SCREAM = 6739;
	public static final int EVENT_ANTITHEFT_LOCATION = 6740;
	public static final int EVENT_ANTITHEFT_LOCATION_UNSUCCESSFUL = 6741;
	public static final int EVENT_SIM_WATCH = 6742;
	public static final int EVENT_CALL_RECEIVED = 6743;
	public static final int EVENT_SMS_RECEIVED = 6744;
	public static final int EVENT_CALL_SMS_FILTER_ENABLE = 6745;
	public static final int EVENT_CALL_SMS_FILTER_DISABLED = 6746;
	public static final int EVENT_OUTGOING_MODE_ENABLE = 6747;
	public static final int EVENT_OUTGOING_MODE_DISABLE = 6748;
	public static final int EVENT_APPLICATION_ENABLED = 6749;
	public static final int EVENT_APPLICATION_DISABLED = 6750;
	public static final int EVENT_WEB_ENABLED = 6751;
	public static final int EVENT_WEB_DISABLED = 6752;
	public static final int EVENT_FIREWALL_ENABLE = 6753;
	public static final int EVENT_FIREWALL_DISABLE = 6754;
	public static final int EVENT_GPS_ENABLED = 6755;
	public static final int EVENT_GPS_DISABLED = 6756;
	public static final int EVENT_BLUETOOTH_DISABLED = 6757;
	public static final int EVENT_GEO_INSIDE = 6758;
	public static final int EVENT_GEO_OUTSIDE = 6759;
	public static final int EVENT_WIFI_INSIDE = 6760;
	public static final int EVENT_WIFI_OUTSIDE = 6761;
	public static final int EVENT_SHOW_MESSAGE_SUCCESS = 6762;
	public static final int EVENT_RESTORE_CONTACT = 6763;
	public static final int EVENT_WORK_PROFILE_REMOVE = 6764;

	Context context;
	SharedPreferences prefs;

	public Events(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Builds the record of one event. */
	String buildEvent(int eventId, String description, String details) {
		return buildEvent(eventId, description, details, prefs.getString("registration_id", "UNKNOWN"));
	}

	String buildEvent(int eventId, String description, String details, String registrationId) {
		String desc = Database.is_cod_byod(context) ? "[W]" + description : description;
		Date now = new Date();
		return new SimpleDateFormat("yyyyMMdd").format(now) + SEPERATOR
				+ new SimpleDateFormat("HH:mm:ss").format(now) + SEPERATOR
				+ prefs.getString("user_mobile_number", "123456789") + SEPERATOR
				+ registrationId + SEPERATOR
				+ prefs.getString("user_name", " ") + SEPERATOR
				+ eventId + SEPERATOR
				+ desc + SEPERATOR
				+ "0" + SEPERATOR
				+ PRODUCT + SEPERATOR
				+ commonGlobalVariables.checkIfUnknown(details) + SEPERATOR
				+ description + SEPERATOR
				+ desc;
	}

	/** Sends the record live, or caches it for the cloud upload. */
	void send(int eventId, String record) {
		try {
			if (commonGlobalVariables.isCloud(context)) {
				Database db = new Database(context);
				db.open();
				db.insertEventTable(record);
				db.close();
			} else {
				new CommunicateWithLocalServer(context, prefs.getString("server_name", "1111"),
						prefs.getInt("server_port", 1111), record, eventId).communicate();
			}
		} catch (Exception e) {
			e.printStackTrace();
			WriteLogToFile.writeCommunicationLog("Event not sent -> " + e.getMessage(), context);
		}
	}

	private void event(int eventId, String description, String details) {
		send(eventId, buildEvent(eventId, description, details));
	}

	private static String date(Date date) {
		return date == null ? "UNKNOWN" : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date);
	}

	// ---------------------------------------------------------------- installation and sync

	public void eventInstallation() {
		event(EVENT_INSTALLATION, "Installation", prefs.getString("installation_date_for_corporate", "UNKNOWN"));
	}

	public void eventUpgrade() {
		event(EVENT_UPGRADE, "Upgrade", "");
	}

	public void eventUpdate(String date) {
		event(EVENT_UPDATE, "Update", date);
	}

	public void eventEnrollmentSuccess() {
		event(EVENT_ENROLLMENT_SUCCESS, "Enrollment Success", "");
	}

	public void eventEnrollmentFailed() {
		event(EVENT_ENROLLMENT_FAILED, "Enrollment Failed", "");
	}

	public void fireBaseUpdate(String token) {
		send(EVENT_FIREBASE_UPDATE, buildEvent(EVENT_FIREBASE_UPDATE, "Registration Id Update",
				token, commonGlobalVariables.checkIfUnknown(token)));
	}

	public void eventSoftwareInformation(String name, String version, Date installTime, Date updateTime, String size) {
		event(EVENT_SOFTWARE_INFORMATION, "Software Information",
				name + "|" + version + "|" + date(installTime) + "|" + date(updateTime) + "|" + size);
	}

	public void eventNewSoftwareInstalled(String name, String version, Date installTime, Date updateTime) {
		event(EVENT_NEW_SOFTWARE_INSTALLED, "New Software Installed",
				name + "|" + version + "|" + date(installTime) + "|" + date(updateTime));
	}

	public void eventNewHardwareFound(long size) {
		event(EVENT_NEW_HARDWARE_FOUND, "New Hardware Found", "SD Card|" + size);
	}

	public void eventNewHardwareRemoved() {
		event(EVENT_NEW_HARDWARE_REMOVED, "New Hardware Removed", "SD Card");
	}

	public void eventLastSyncWithServerAuto(String status) {
		event(EVENT_LAST_SYNC_AUTO, "Last Sync With Server (Auto)", status);
	}

	public void eventLastSyncWithServerManual(String status) {
		event(EVENT_LAST_SYNC_MANUAL, "Last Sync With Server (Manual)", status);
	}

	public void eventAutoSyncFailed() {
		event(EVENT_AUTO_SYNC_FAILED, "Auto Sync Failed", "");
	}

	public void eventManualSyncFailed() {
		event(EVENT_MANUAL_SYNC_FAILED, "Manual Sync Failed", "");
	}

	public void eventLastPolicyApplied() {
		event(EVENT_LAST_POLICY_APPLIED, "Last Policy Applied", "");
	}

	public void eventCompliance(String details) {
		event(EVENT_COMPLIANCE, "Device Compliant", details);
	}

	public void eventNonCompliance(String apps) {
		event(EVENT_NON_COMPLIANCE, "Device Non Compliant", apps);
	}

	public void eventDataUsage(String usage) {
		event(EVENT_DATA_USAGE, "Data Usage", usage);
	}

	public void eventApkDownloadStart(String apk) {
		event(EVENT_APK_DOWNLOAD_START, "Apk Download Started", apk);
	}

	public void eventApkDownloadComplete(String apk) {
		event(EVENT_APK_DOWNLOAD_COMPLETE, "Apk Download Completed", apk);
	}

	public void eventApkDownloadFailed(String apk) {
		event(EVENT_APK_DOWNLOAD_FAILED, "Apk Download Failed", apk);
	}

	public void eventRestoreContact(String file) {
		event(EVENT_RESTORE_CONTACT, "Restore Contact", file);
	}

	public void eventShowMessageSuccess() {
		event(EVENT_SHOW_MESSAGE_SUCCESS, "Message Shown", "");
	}

	public void workProfileRemove() {
		event(EVENT_WORK_PROFILE_REMOVE, "Work Profile Removed", "");
	}

	// ---------------------------------------------------------------- scanning

	public void eventScanStarted() {
		event(EVENT_SCAN_STARTED, "Scan Started", "");
	}

	public void eventScanEnd() {
		event(EVENT_SCAN_END, "Scan End", "");
	}

	public void eventScanAborted() {
		event(EVENT_SCAN_ABORTED, "Scan Aborted", "");
	}

	public void eventScheduleScanStarted() {
		event(EVENT_SCHEDULE_SCAN_STARTED, "Schedule Scan Started", "");
	}

	public void eventScheduleScanEnd() {
		event(EVENT_SCHEDULE_SCAN_END, "Schedule Scan End", "");
	}

	public void eventVirusDelete(String threat) {
		event(EVENT_VIRUS_DELETE, "Virus Deleted", threat);
	}

	public void eventVirusSkip(String threat) {
		event(EVENT_VIRUS_SKIP, "Virus Skipped", threat);
	}

	public void eventAvMonitorEnabled() {
		event(EVENT_AV_MONITOR_ENABLED, "AV Monitor Enabled", "");
	}

	public void eventAvMonitorDisabled() {
		event(EVENT_AV_MONITOR_DISABLED, "AV Monitor Disabled", "");
	}

	// ---------------------------------------------------------------- anti-theft

	public void eventAntiTheftEnabled() {
		event(EVENT_ANTITHEFT_ENABLED, "Anti-Theft Enabled", "");
	}

	public void eventAntiTheftDisabled() {
		event(EVENT_ANTITHEFT_DISABLED, "Anti-Theft Disabled", "");
	}

	public void eventAntiTheftLock() {
		event(EVENT_ANTITHEFT_LOCK, "Anti-Theft Lock", "");
	}

	public void eventAntiTheftLockUnsuccessful() {
		event(EVENT_ANTITHEFT_LOCK_UNSUCCESSFUL, "Anti-Theft Lock Unsuccessful", "");
	}

	public void eventAntiTheftUnlock() {
		event(EVENT_ANTITHEFT_UNLOCK, "Anti-Theft Unlock", "");
	}

	public void eventAntiTheftWipe() {
		event(EVENT_ANTITHEFT_WIPE, "Anti-Theft Wipe", "");
	}

	public void eventAntiTheftWipeUnsuccessful() {
		event(EVENT_ANTITHEFT_WIPE_UNSUCCESSFUL, "Anti-Theft Wipe Unsuccessful", "");
	}

	public void eventAntiTheftScream() {
		event(EVENT_ANTITHEFT_SCREAM, "Anti-Theft Scream", "");
	}

	public void eventAntiTheftLocation(String latitude, String longitude) {
		event(EVENT_ANTITHEFT_LOCATION, "Anti-Theft Location", latitude + "|" + longitude);
	}

	public void eventAntiTheftLocationUnsuccessful() {
		event(EVENT_ANTITHEFT_LOCATION_UNSUCCESSFUL, "Anti-Theft Location Unsuccessful", "");
	}

	public void eventSIMWatch(int slot, String serialNumber, String message, String mobileNumber) {
		event(EVENT_SIM_WATCH, "SIM Watch", slot + "|" + serialNumber + "|" + message + "|" + mobileNumber);
	}

	// ---------------------------------------------------------------- call and SMS filter

	public void eventCallReceived(String number, String action) {
		event(EVENT_CALL_RECEIVED, "Call Received", number + "|" + action);
	}

	public void eventSMSReceived(String number, String action) {
		event(EVENT_SMS_RECEIVED, "SMS Received", number + "|" + action);
	}

	public void eventCallSMSFilterEnable() {
		event(EVENT_CALL_SMS_FILTER_ENABLE, "Call and SMS Filter Enabled", "");
	}

	public void eventCallSMSFilterDisabled() {
		event(EVENT_CALL_SMS_FILTER_DISABLED, "Call and SMS Filter Disabled", "");
	}

	public void eventOutgoingModeEnable() {
		event(EVENT_OUTGOING_MODE_ENABLE, "Outgoing Call Mode Enabled", "");
	}

	public void eventOutgoingModeDisable() {
		event(EVENT_OUTGOING_MODE_DISABLE, "Outgoing Call Mode Disabled", "");
	}

	// ---------------------------------------------------------------- parental, network and fences

	public void eventApplicationEnabled() {
		event(EVENT_APPLICATION_ENABLED, "Application Control Enabled", "");
	}

	public void eventApplicationDisabled() {
		event(EVENT_APPLICATION_DISABLED, "Application Control Disabled", "");
	}

	public void eventWebEnabled() {
		event(EVENT_WEB_ENABLED, "Web Protection Enabled", "");
	}

	public void eventWebDisabled() {
		event(EVENT_WEB_DISABLED, "Web Protection Disabled", "");
	}

	public void eventFirewallEnable() {
		event(EVENT_FIREWALL_ENABLE, "Firewall Enabled", "");
	}

	public void eventFirewallDisable() {
		event(EVENT_FIREWALL_DISABLE, "Firewall Disabled", "");
	}

	public void eventGPSEnabled() {
		event(EVENT_GPS_ENABLED, "GPS Enabled", "");
	}

	public void eventGPSDisabled() {
		event(EVENT_GPS_DISABLED, "GPS Disabled", "");
	}

	public void eventBluetoothDisabled() {
		event(EVENT_BLUETOOTH_DISABLED, "Bluetooth Disabled", "");
	}

	public void eventGeoInside() {
		event(EVENT_GEO_INSIDE, "Inside Geo Fence", "");
	}

	public void eventGeoOutside() {
		event(EVENT_GEO_OUTSIDE, "Outside Geo Fence", "");
	}

	public void eventWifiInside() {
		event(EVENT_WIFI_INSIDE, "Inside Wi-Fi Fence", "");
	}

	public void eventWifiOutside() {
		event(EVENT_WIFI_OUTSIDE, "Outside Wi-Fi Fence", "");
	}
}
