/*
 * Schedules and cancels AlarmManager alarms that drive periodic and one-shot work. Most methods
 * build an Intent for MainIntentService with an integer "command" extra, or for another service.
 * They wrap it in a PendingIntent that starts a foreground service on Android O and later and a
 * plain service before that, cancel any alarm held for it, and register a new one. A PendingIntent
 * is matched by request code and by the Intent's component, action and categories, not its extras,
 * so each schedule method and its cancel method share one request-code constant and target class.
 */
package com.syviNia.license;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.antiTheftCloud.MainIntentService;
import com.syviNia.antivirus.ApkDownloaderService;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.EventTriggerService;
import com.syviNia.communication.PolicyFormatDownloader;

import java.util.Calendar;

public class RemainingTime {

	Context context;

	/**
	 * Request codes for the PendingIntents below. Two alarms built with the same code and target
	 * class are the same alarm, so a new schedule replaces the old one and the cancel methods can
	 * find it.
	 */
	public static int ALARMFORDOWNLOAD =10001;
	public static int ALARMFOREVENT =10002;
	public static int ALARMFORPOLICY =10003;
	public static int ALARMFORLOCATIONHISTORY =10004;
	public static int ALARMFORDATAUSAGE =10005;
	public static int ALARMFORDATAUSAGEEVENT =10006;
	public static int TESTING =10007;
	public static int ALARMFOROTP =10008;
	public static int ALARMFORCLIENT =10009;
	public static int ALARMFORDLICENECHECK =10011;
	public static int ALARMFORWIFISSID =10010;

	public RemainingTime(Context context) {

		this.context = context;

	}

	/**
	 * Sets two alarms from absolute wall-clock times in milliseconds. The first is a one-shot
	 * broadcast with action "registrationNotification" to LicenseBroadcastReceiver at
	 * triggeringTime. The second is a daily repeat that opens RegistrationExpiredPopUp from
	 * expiryTime onward. Both use request code 0, but a broadcast PendingIntent and an activity
	 * PendingIntent are distinct, so neither cancel removes the other. RTC rather than RTC_WAKEUP
	 * means an alarm due while the device sleeps is delivered when it next wakes.
	 */
	public void setAlarm(Long triggeringTime, Long expiryTime){

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LicenseBroadcastReceiver.class);
		intent.setAction("registrationNotification");
		PendingIntent pendingnotificationIntent = PendingIntent
				.getBroadcast(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingnotificationIntent);
		alarmManager.set(AlarmManager.RTC, triggeringTime, pendingnotificationIntent);


		Intent expiryIntent = new Intent(context, RegistrationExpiredPopUp.class);
		// FLAG_UPDATE_CURRENT keeps a single PendingIntent for this target and refreshes its
		// extras rather than replacing it.
		PendingIntent pendingExpiryIntent = PendingIntent.getActivity(context, 0, expiryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingExpiryIntent);
		alarmManager.setRepeating(AlarmManager.RTC , expiryTime, AlarmManager.INTERVAL_DAY, pendingExpiryIntent);


	}

	/**
	 * The schedule is fixed: ApkDownloaderService first starts 3,600,000 ms (one hour) from now
	 * and then repeats every hour.
	 */
	public void setAlarmForDownload(int i) {

		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.MINUTE, i);
		Intent intent = new Intent(context, ApkDownloaderService.class);
		// getForegroundService is needed from Android O on, where background service starts are
		// restricted; the started service must then call startForeground promptly.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PendingIntent pintnet = PendingIntent
					.getForegroundService(context, ALARMFORDOWNLOAD, intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first drops any alarm held under this request code and target before the
			// new schedule is registered.
			am.cancel(pintnet);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (60 * 60 * 1000), (60 * 60 * 1000),pintnet);
		} else {
			PendingIntent pintnet = PendingIntent
					.getService(context, ALARMFORDOWNLOAD, intent,
							PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (60 * 60 * 1000), (60 * 60 * 1000),
					pintnet);
		}


	}


	/**
	 * Starts EventTriggerService on a fixed schedule: first after 300,000 ms (5 minutes), then
	 * every 900,000 ms (15 minutes).
	 */
	public void setAlarmForEvent(int i) {



		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.MINUTE, i);
		Intent intent = new Intent(context, EventTriggerService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PendingIntent pintnet = PendingIntent.getForegroundService(context, ALARMFOREVENT, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (5* 60 * 1000),
					(15 * 60 * 1000),pintnet);
		} else {
			PendingIntent pintnet = PendingIntent.getService(context, ALARMFOREVENT, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (5* 60 * 1000),
					(15 * 60 * 1000), pintnet);
		}


	}

	/**
	 * Stores SyncTime under "sync_frequency" with a synchronous commit, then starts
	 * PolicyFormatDownloader every SyncTime minutes, with the first run one interval from now. For
	 * SyncTime 30 the interval is 30 * 60 * 1000 = 1,800,000 ms. The extras mark the start as
	 * coming from the alarm rather than a manual request; they do not make this PendingIntent
	 * distinct from one built with other extras.
	 */
	public void setAlarmForPolicy(int SyncTime) {

		WriteLogToFile.writeCommunicationLog("Alarm set for sync -> interval:" + SyncTime, this.context);
		SharedPreferences prefs =   PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sync_frequency", SyncTime);
		editor.commit();

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, SyncTime);
		Intent intent = new Intent(context, PolicyFormatDownloader.class);
		intent.putExtra("is_call_from_alarm", true);
		intent.putExtra("is_call_manually", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PendingIntent pintnet = PendingIntent.getForegroundService(
					context, ALARMFORPOLICY, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			long milisec = System.currentTimeMillis() + (SyncTime * 60 * 1000);
			int miniteToMiliSec = SyncTime * 60 * 1000;
			am.setRepeating(AlarmManager.RTC_WAKEUP, milisec,
					miniteToMiliSec, pintnet);
		} else {
			PendingIntent pintnet = PendingIntent.getService(
					context, ALARMFORPOLICY, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			long milisec = System.currentTimeMillis() + (SyncTime * 60 * 1000);
			int miniteToMiliSec = SyncTime * 60 * 1000;
			am.setRepeating(AlarmManager.RTC_WAKEUP, milisec,
					miniteToMiliSec, pintnet);
		}

	}

	/**
	 * Starts MainIntentService with command 13 every dataUsageSyncTime minutes, with the first run
	 * one interval from now; 60 minutes gives 3,600,000 ms.
	 */
	public void setAlarmForDataUsage(int dataUsageSyncTime) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		WriteLogToFile.writeCommunicationLog(
				"RemainingTime - ALARM Function For monitoring data usage set", context);
		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 13);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PendingIntent pintnet = PendingIntent.getForegroundService(
					context, ALARMFORDATAUSAGE, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			long milisec = System.currentTimeMillis() + (dataUsageSyncTime * 60 * 1000);
			int miniteToMiliSec = dataUsageSyncTime * 60 *1000;
			am.setRepeating(AlarmManager.RTC_WAKEUP, milisec,
					miniteToMiliSec, pintnet);
		} else {
			PendingIntent pintnet = PendingIntent.getService(
					context, ALARMFORDATAUSAGE, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);
			long milisec = System.currentTimeMillis() + (dataUsageSyncTime * 60 * 1000);
			int miniteToMiliSec = dataUsageSyncTime * 60 *1000;
			am.setRepeating(AlarmManager.RTC_WAKEUP, milisec,
					miniteToMiliSec, pintnet);
		}


	}

	/**
	 * Same pattern with command 14 under ALARMFORDATAUSAGEEVENT. setAlarmForDataEvent builds an
	 * equal PendingIntent, so whichever of the two runs last decides the schedule.
	 */
	public void setAlarmForDataUsageEvent(int dataUsageSyncTime) {

	SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
	WriteLogToFile.writeCommunicationLog(
			"RemainingTime - ALARM Function For Event to server set", context);
	Intent intent = new Intent(context, MainIntentService.class);
	intent.putExtra("command", 14);
	PendingIntent pintnet;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		pintnet = PendingIntent.getForegroundService(context, ALARMFORDATAUSAGEEVENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	else
	{
		pintnet = PendingIntent.getService(context, ALARMFORDATAUSAGEEVENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	AlarmManager am = (AlarmManager) context
			.getSystemService(Context.ALARM_SERVICE);
	// Cancelling first removes any alarm under this PendingIntent before setRepeating registers
	// the new interval.
	am.cancel(pintnet);
	long milisec = System.currentTimeMillis() + (dataUsageSyncTime * 60 * 1000);
	int miniteToMiliSec = dataUsageSyncTime * 60 *1000;
	am.setRepeating(AlarmManager.RTC_WAKEUP, milisec,
			miniteToMiliSec, pintnet);


}

	/**
	 * Targets today at 23:58:00 by overwriting the hour, minute and second fields of the current
	 * time. If that moment has already passed today, AlarmManager fires at once and then repeats
	 * daily.
	 */
	public void setAlarmForDataEvent() {
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 58);
		calendar.set(Calendar.SECOND, 0);
		Intent intent=new Intent(context, MainIntentService.class);
		intent.putExtra("command", 14);
		PendingIntent pintnet;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			pintnet = PendingIntent.getForegroundService(context, ALARMFORDATAUSAGEEVENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else
		{
			pintnet = PendingIntent.getService(context, ALARMFORDATAUSAGEEVENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Fires once a day at 23:58
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pintnet);
	}

	/**
	 * Schedules MainIntentService with command 19 daily at hours:minutes:00 today; for example, 2
	 * and 30 give 02:30:00, and a time already past fires at once. The
	 * "IS_SCHEDULE_FOR_LICENSE_CHECK" flag is committed only after the alarm is registered, so it
	 * reads true once scheduling has happened.
	 */
	public void setAlarmForLicenseCheck(int hours,int minutes) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		Intent intent=new Intent(context, MainIntentService.class);
		intent.putExtra("command", 19);
		PendingIntent pintnet;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			pintnet = PendingIntent.getForegroundService(context, ALARMFORDLICENECHECK, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else
		{
			pintnet = PendingIntent.getService(context, ALARMFORDLICENECHECK, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pintnet);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pintnet);
		prefs.edit().putBoolean("IS_SCHEDULE_FOR_LICENSE_CHECK", true).commit();

	}




	/**
	 * Starts MainIntentService with command 11 and sync_id 0 every min minutes, with the first run
	 * one interval from now; min 15 gives 900,000 ms. setCancelAlarmForLocationHistory rebuilds
	 * the same PendingIntent to stop it.
	 */
	public void setAlarmForLocationHistory(int min) {

		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("sync_id", 0);
		intent.putExtra("command", 11);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PendingIntent pintnet = PendingIntent.getForegroundService(
					context, ALARMFORLOCATIONHISTORY, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);

			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (min * 60 * 1000),
					(min * 60 * 1000), pintnet);
		} else {
			PendingIntent pintnet = PendingIntent.getService(
					context, ALARMFORLOCATIONHISTORY, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pintnet);

			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + (min * 60 * 1000),
					(min * 60 * 1000), pintnet);
		}


		Log.v("schedule for history", "true");

		WriteLogToFile.write_general_log("AlarmForLocationHistory set :"+min+" Minute", context);

	}

	/**
	 * Rebuilds the PendingIntent with the same class and request code as
	 * setAlarmForLocationHistory, since matching ignores the extras. FLAG_CANCEL_CURRENT also
	 * voids the previously created PendingIntent.
	 */
	public void setCancelAlarmForLocationHistory() {
		Intent intent= new Intent(context, MainIntentService.class);
		intent.putExtra("sync_id", 0);
		intent.putExtra("command", 11);
		PendingIntent pintnet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(context, ALARMFORLOCATIONHISTORY, intent, PendingIntent.FLAG_CANCEL_CURRENT) : PendingIntent.getService(context, ALARMFORLOCATIONHISTORY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pintnet);
	}
	/**
	 * Sets a single, non-repeating alarm otpTime minutes from now for command 15. otpTime is a
	 * long, so the product is computed in long arithmetic; 2 gives 120,000 ms.
	 */
	public void setAlarmForOTP(long otpTime) {

		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 15);
		PendingIntent fullProof;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fullProof = PendingIntent.getForegroundService(context, ALARMFOROTP, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else {
			fullProof = PendingIntent.getService(context, ALARMFOROTP, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(fullProof);
		long currentTimeInMillis = System.currentTimeMillis() + (otpTime * 60 * 1000);
		am.set(AlarmManager.RTC_WAKEUP, currentTimeInMillis, fullProof);
		Log.v("schedulen Alarm for OTP", "true");
	}


	/**
	 * Starts command 17 under ALARMFORCLIENT immediately, then every 300,000 ms (5 minutes);
	 * setCancelAlarmForClient stops it.
	 */
	public void setAlarmToCheckWorkProfilePresent(){

		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 17);
		PendingIntent fullProof;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fullProof = PendingIntent.getForegroundService(context, ALARMFORCLIENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else {
			fullProof = PendingIntent.getService(context, ALARMFORCLIENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(fullProof);
		long currentTimeInMillis = System.currentTimeMillis();


		am.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeInMillis, (5 * 60 * 1000), fullProof);
		Log.v("schedulen Alarm for container check", "true");

	}
	/**
	 * Logs first, then cancels the command-17 alarm by rebuilding its PendingIntent with the same
	 * request code and target.
	 */
	public void setCancelAlarmForClient(){
		WriteLogToFile.write_general_default_log("Cancel client-server alarm" , context, 1);
		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 17);
		PendingIntent fullProof = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(context, ALARMFORCLIENT, intent, PendingIntent.FLAG_CANCEL_CURRENT) : PendingIntent.getService(context, ALARMFORCLIENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(fullProof);


	}

	/**
	 * Cancels the alarm set by setAlarmForOTP; if it has already fired or was never set, cancel
	 * does nothing.
	 */
	public void setCancelAlarmForOTP(){
		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 15);
		PendingIntent fullProof = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(context, ALARMFOROTP, intent, PendingIntent.FLAG_CANCEL_CURRENT) : PendingIntent.getService(context, ALARMFOROTP, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(fullProof);
		Log.v("cancel Alarm for OTP", "true");
	}

	/**
	 * Starts command 18 at once, then every 600,000 ms; on Android O and later this goes through a
	 * foreground service start.
	 */
	public void setAlarmForWifiSSID(long wifiSsidScanTime){
		PendingIntent wifissid_alarm_intent ;
		// The scan runs on a fixed 10 minute interval; the argument is not used
		WriteLogToFile.write_general_default_log("Alarm set for wifi ssid scan : " + 10L, context, 1);

		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 18);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			wifissid_alarm_intent = PendingIntent.getForegroundService(context, ALARMFORWIFISSID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}else {
			wifissid_alarm_intent = PendingIntent.getService(context, ALARMFORWIFISSID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(wifissid_alarm_intent);
		long currentTimeInMillis = System.currentTimeMillis();
		am.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeInMillis, (10 * 60 * 1000), wifissid_alarm_intent);
		Log.v("schedulen Alarm for Wifi ssid scan", "true");
	}

	/**
	 * Cancels the SSID scan alarm and also removes this app's notification with id 15.
	 */
	public void setCancelAlarmForWifiSSID(){
		WriteLogToFile.write_general_default_log("Cancel Wifi SSID alarm" , context, 1);
		Intent intent = new Intent(context, MainIntentService.class);
		intent.putExtra("command", 18);
		PendingIntent wifissid_alarm_intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(context, ALARMFORWIFISSID, intent, PendingIntent.FLAG_CANCEL_CURRENT) : PendingIntent.getService(context, ALARMFORWIFISSID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(wifissid_alarm_intent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(15);

	}

}
