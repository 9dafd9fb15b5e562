package com.syviNia.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.syviNia.additional.SyncThread;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Values and helpers shared by every part of the app: the storage root, the management server in
 * use, the licence block state, the status notifications and a few device lookups.
 */
public class commonGlobalVariables {

	/** Joins the trailing part of an anti-theft request to its "{"-separated fields. */
	public static final String DATA_SEPARATER = "}";
	/** Preference key of the encoded recovery password. */
	public static final String RECOVERY_PASSWORD = "recovery_password";
	/** Preference flag: the parental service was started from the additional screens. */
	public static final String KEY_CALLED_BY_ADDITIONAL = "called_by_additional";
	/** Preference flag written by BlockApplication / AllowApplication. */
	public static final String IS_APPLICATION_BLOCKED = "is_application_blocked";

	public static final int STATUS_NOTIFICATION_ID = 1;
	public static final int CALL_SMS_NOTIFICATION_ID = 2;
	public static final int COMPLIANCE_NOTIFICATION_ID = 3;
	public static final int CONTENT_LIBRARY_NOTIFICATION_ID = 4;
	public static final int WIFI_ALARM_NOTIFICATION_ID = 5;
	public static final int COMMON_FOREGROUND_ID = 12;

	private static final int SERVER_TIMEOUT = 3000;
	private static final int APP_CONTENT_PORT = 10443;

	public commonGlobalVariables() {
	}

	/** The storage root that eScan/, .eScanWeb and the logs sit under; created when missing. */
	public static String getDirectoryPath(Context context) {
		String path;
		File external = context.getExternalFilesDir(null);
		if (external != null) {
			path = external.getParent();
		} else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		File direct = new File(path);
		if (!direct.exists()) {
			direct.mkdirs();
		}
		return path;
	}

	/** The folder that holds the app's databases. */
	public static String getNewDatabasePath(Context context) {
		return context.getDatabasePath("escan_database").getParent();
	}

	public static String checkIfUnknown(String string) {
		if (string == null || string.length() == 0) {
			string = "UNKNOWN";
		}
		return string;
	}

	public static boolean isCloud(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_cloud", false);
	}

	/** Parses a server date in MM/dd/yyyy form; 0 when it can't be read. */
	public static long convertDateInMillis(String date) {
		try {
			return new SimpleDateFormat("MM/dd/yyyy").parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- management server

	/** Points server_name at the first host of server_string that answers on server_port. */
	public static void CheckServerCoonection(Context context) {
		findServer(context);
	}

	/** The same search, telling whether any registered server answered. */
	public static boolean checkServerConnectionOnlyForSync(Context context) {
		return findServer(context);
	}

	private static boolean findServer(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String serverString = pref.getString("server_string", "");
		int port = pref.getInt("server_port", 0);
		String first = null;
		for (String host : serverString.split(",")) {
			host = host.trim();
			if (host.length() == 0) {
				continue;
			}
			if (first == null) {
				first = host;
			}
			if (isReachable(host, port, SERVER_TIMEOUT)) {
				pref.edit().putString("server_name", host).commit();
				return true;
			}
		}
		if (first != null && !pref.contains("server_name")) {
			pref.edit().putString("server_name", first).commit();
		}
		return false;
	}

	private static boolean isReachable(String host, int port, int timeout) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** Finds whether the server's app-content port speaks HTTPS, for the app store and content library. */
	public static void setPortNumberForTesting(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String host = pref.getString("server_name", "");
		boolean https = false;
		try {
			SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			try {
				socket.connect(new InetSocketAddress(host, APP_CONTENT_PORT), SERVER_TIMEOUT);
				socket.setSoTimeout(SERVER_TIMEOUT);
				socket.startHandshake();
				https = true;
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			https = false;
		}
		pref.edit().putString("serverPortNumberForAPPContent", ":" + APP_CONTENT_PORT)
				.putBoolean("isServerTypeHttps", https).commit();
	}

	/** Re-checks enrolment and the licence with the server (daily alarm and boot). */
	public static void checkManageAndLicenseResponse(final Context context) {
		// SyncThread needs a Looper where it is built; its check blocks, so it runs on a thread of its own
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final SyncThread check = new SyncThread(context, new Handler(Looper.getMainLooper()), false, false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						check.checkManageAndLicenseSync(context);
					}
				}).start();
			}
		});
	}

	// ---------------------------------------------------------------- licence block state

	public static void BlockApplication(Context context) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putBoolean(IS_APPLICATION_BLOCKED, true);
		ed.putBoolean("parentalLockState", false);
		ed.putInt("parental_mode", 0);
		ed.putBoolean("enable_sim_watch", false);
		ed.putBoolean("enable_gps", false);
		ed.commit();
		WriteLogToFile.write_general_log("Application blocked", context);
		notifyFirst(context);
	}

	public static void AllowApplication(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(IS_APPLICATION_BLOCKED, false).commit();
		WriteLogToFile.write_general_log("Application allowed", context);
		notifyFirst(context);
	}

	// ---------------------------------------------------------------- notifications

	private static NotificationManager channels(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String service = context.getString(R.string.escan_service_notification_channel);
			nm.createNotificationChannel(new NotificationChannel(service, service, NotificationManager.IMPORTANCE_LOW));
			String alerts = context.getString(R.string.escan_notification_channel);
			nm.createNotificationChannel(new NotificationChannel(alerts, alerts, NotificationManager.IMPORTANCE_DEFAULT));
		}
		return nm;
	}

	private static Notification build(Context context, String channel, CharSequence text, boolean ongoing) {
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.notification_app_logo)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		if (open != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private static void post(Context context, int id, String text) {
		NotificationManager nm = channels(context);
		nm.notify(id, build(context, context.getString(R.string.escan_notification_channel), text, false));
	}

	/** Posts or refreshes the status notification, unless notifications are switched off. */
	public static void notifyFirst(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		NotificationManager nm = channels(context);
		if (!pref.getBoolean("showNotification", true)) {
			nm.cancel(STATUS_NOTIFICATION_ID);
			return;
		}
		String text = pref.getBoolean(IS_APPLICATION_BLOCKED, false)
				? context.getString(R.string.protection) + " : " + context.getString(R.string.disabled)
				: context.getString(R.string.protection) + " : " + context.getString(R.string.enabled);
		nm.notify(STATUS_NOTIFICATION_ID, build(context,
				context.getString(R.string.escan_service_notification_channel), text, true));
	}

	public void cancelAllNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/** Closes a stream or socket, if any, ignoring a failure to close. */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	/** Moves the service to the foreground with an HTML text under the given id. */
	public static void startForegroundWithNotification(Service service, String html, int id) {
		channels(service);
		service.startForeground(id, build(service,
				service.getString(R.string.escan_service_notification_channel), Html.fromHtml(html), true));
	}

	public static void startForegroundWithCommonNotification(Service service) {
		startForegroundWithNotification(service, service.getString(R.string.notification_fg_service_content),
				COMMON_FOREGROUND_ID);
	}

	public static void complienceNotification(Context context, String message) {
		post(context, COMPLIANCE_NOTIFICATION_ID, message);
	}

	public static void removeComplianceNotification(Context context) {
		cancelNotification(context, COMPLIANCE_NOTIFICATION_ID);
	}

	public static void callNSMSNotification(Context context, String message) {
		post(context, CALL_SMS_NOTIFICATION_ID, message);
	}

	public static void WIFIAlarmNotification(Context context, String message) {
		post(context, WIFI_ALARM_NOTIFICATION_ID, message);
	}

	public static void ContentLibraryNotification(Context context, String message) {
		post(context, CONTENT_LIBRARY_NOTIFICATION_ID, message);
	}

	// ---------------------------------------------------------------- alarms

	/** Arms the next anti-theft poll, next_request_to_server minutes from now. */
	public static void setAlarm(Context context) {
		int minutes = PreferenceManager.getDefaultSharedPreferences(context).getInt("next_request_to_server", 0);
		Intent intent = new Intent().setClassName(context, "com.syviNia.antiTheftCloud.GetNextCallFromServerService");
		arm(context, intent, Math.max(1, minutes) * 60000L, 501);
	}

	/** Arms the VNM registration retry after the given number of hours. */
	public static void setAlarm(Context context, int hours) {
		Intent intent = new Intent().setClassName(context, "com.syviNia.common.VnmService");
		arm(context, intent, hours * 3600000L, 502);
	}

	private static void arm(Context context, Intent intent, long delay, int requestCode) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getService(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
	}

	// ---------------------------------------------------------------- device

	/** The Wi-Fi MAC address read through Java networking, upper case, or "UNKNOWN". */
	public static String getMacAddrForMashMallow() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = nif.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					return "UNKNOWN";
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "UNKNOWN";
	}

	/** The MAC address from Wi-Fi, else from Java networking; stored under mac_address. */
	public static String mac_Address(Context context) {
		String mac = null;
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mac = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			mac = null;
		}
		if (mac == null || mac.length() == 0 || mac.equals("02:00:00:00:00:00")) {
			mac = getMacAddrForMashMallow();
		}
		mac = mac.toUpperCase();
		if (!mac.equals("UNKNOWN")) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mac_address", mac).commit();
		}
		return mac;
	}

	/** The name of the removable storage volume under /storage, or "" when there is none. */
	public static String externalPath() {
		File[] volumes = new File("/storage").listFiles();
		if (volumes != null) {
			for (File v : volumes) {
				String name = v.getName();
				if (!name.equals("emulated") && !name.equals("self") && v.isDirectory()) {
					return name;
				}
			}
		}
		return "";
	}

	/** The CID of the inserted SD card, or null when no card is present. */
	public static String getSdCardCid() {
		File[] hosts = new File("/sys/class/mmc_host").listFiles();
		if (hosts == null) {
			return null;
		}
		for (File host : hosts) {
			File[] cards = host.listFiles();
			if (cards == null) {
				continue;
			}
			for (File card : cards) {
				File type = new File(card, "type");
				File cid = new File(card, "cid");
				if (cid.exists() && "SD".equals(readLine(type))) {
					return readLine(cid);
				}
			}
		}
		return null;
	}

	private static String readLine(File file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line = reader.readLine();
				return line == null ? null : line.trim();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
