/*
 * Handles the app's broadcast intents in one receiver. onReceive first drops every broadcast while
 * the current time is before a decoded timestamp stored under "itfs". It then branches on the
 * action string: check SIM serials and optionally start a scan after boot, scan or report newly
 * added packages and recompute compliance, start a scheduled scan, run the manage and license
 * check, relaunch the app after its package is replaced, or record an update event. Scans are
 * requested by starting ScanService in the foreground with a Bundle of scan_type, command and
 * sometimes scanPath. Cross-call state lives in default SharedPreferences; the instance field cntx
 * is set by onReceive and read by getApplicationname. The remaining helpers copy assets to files,
 * hash files with MD5, delete folder contents and read a "Signature number" value from a text
 * file.
 */
package com.syviNia.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syviNia.alert.AlertGetList;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.SIMWatchMonitor;
import com.syviNia.communication.SoftwareInformation;
import com.syviNia.communication.TelephonyInfo;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.RemainingTime;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Schedule_Scan_BroadCast extends BroadcastReceiver
{
	private static final String TAG = "Schedule_Scan_BroadCast";

	public static final String FROM_SIM_CHANGED = "from_sim_changed";

	public static final String NEW_SIM_NUMBER = "new_sim_number";

	public static final String NEW_SIM_SERIAL_NUMBER = "new_sim_serial_number";

	/**
	 * Filled from AlertGetList.reSetList; only its size is read, and a non-zero size marks the
	 * device non-compliant in the package-added branches. The field is pointed at a new list on
	 * each check.
	 */
	List<PackageInfo> RemoveApplications = new ArrayList<PackageInfo>();
	/**
	 * Filled from AlertGetList.SystemApplicationList; each entry whose installed ApplicationInfo
	 * carries FLAG_SYSTEM is added to the pipe-joined list sent with a non-compliance event.
	 */
	List<PackageInfo> Systempplications = new ArrayList<PackageInfo>();

	/**
	 * Set from the onReceive argument before any branch runs; getApplicationname reads it, so that
	 * helper needs onReceive to have run on the same instance first.
	 */
	Context cntx;

	/**
	 * Schedules the license check alarm at the current hour and minute, but only while the
	 * preference IS_SCHEDULE_FOR_LICENSE_CHECK is false. The time is saved under
	 * KEY_SCHEDULE_HOUR_LICENSE and KEY_SCHEDULE_MINUTE_LICENSE before RemainingTime sets the
	 * alarm. Any exception is printed and swallowed, so the caller gets no error when no alarm is
	 * set.
	 */
	public static void isLicenseSchedule(Context context)
	{
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mEditor = mPrefs.edit();

		if (mPrefs.getBoolean("IS_SCHEDULE_FOR_LICENSE_CHECK", false) == false)
		{
			try
			{
				RemainingTime scan_time = new RemainingTime(context);
				Calendar cal = Calendar.getInstance();
				// Example: at 14:05 this stores hour 14 and minute 5 and passes (14, 5) to
				// setAlarmForLicenseCheck.
				int hour1 = cal.get(Calendar.HOUR_OF_DAY);
				int minutes1 = cal.get(Calendar.MINUTE);
				WriteLogToFile.writeCommunicationLog("Schedule license check time ->" + hour1 + ":" + minutes1, context);
				mEditor.putInt("KEY_SCHEDULE_HOUR_LICENSE", hour1);
				mEditor.commit();
				mEditor.putInt("KEY_SCHEDULE_MINUTE_LICENSE", minutes1);
				mEditor.commit();
				scan_time.setAlarmForLicenseCheck(hour1, minutes1);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(Context cntx, Intent intent)
	{
		WriteLogToFile.writeCommunicationLog("Schedule_ Scan_BroadCast Action ->" + intent.getAction(), cntx);
		String SIM1 = null;
		String SIM2 = null;
		String OPERATOR1 = null;
		String OPERATOR2 = null;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cntx);
		// The stored value is decoded and trimmed. The string UNKNOWN turns the time gate below
		// off; any other value must parse as a long, or Long.valueOf throws.
		String itfs = EscanEncoder.androidDecode(settings.getString("itfs", null)).trim();
		this.cntx = cntx;
		if (!itfs.equals("UNKNOWN"))
		{
			long ifs = Long.valueOf(itfs);
			long currentTime = System.currentTimeMillis();

			// While the stored timestamp lies in the future, the app is blocked and the broadcast
			// is dropped, so none of the action branches below run, boot handling included.
			if (currentTime < ifs)
			{
				commonGlobalVariables.BlockApplication(cntx);
				return;
			}
		}

		// Check for Boot Completed Device
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{

			// Reads both SIM serials and operator names; if one call throws, the values read
			// before it are kept.
			try
			{
				TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(cntx);

				SIM1 = telephonyInfo.getsimSerial1();

				SIM2 = telephonyInfo.getsimSerial2();

				OPERATOR1 = telephonyInfo.getproviderName1();

				OPERATOR2 = telephonyInfo.getproviderName2();

			} catch (Exception e)
			{
				if (SIM1 == null)
					SIM1 = "UNKNOWN";
				if (SIM2 == null)
					SIM2 = "UNKNOWN";
				if (OPERATOR1 == null)
					OPERATOR1 = "UNKNOWN";
				if (OPERATOR2 == null)
					OPERATOR2 = "UNKNOWN";
			} finally
			{
				// The finally block runs on both paths, so afterwards none of the four values is
				// null; an unread value becomes UNKNOWN, which makes the slot checks below skip
				// that slot.
				if (SIM1 == null)
					SIM1 = "UNKNOWN";
				if (SIM2 == null)
					SIM2 = "UNKNOWN";
				if (OPERATOR1 == null)
					OPERATOR1 = "UNKNOWN";
				if (OPERATOR2 == null)
					OPERATOR2 = "UNKNOWN";
			}

			Log.v("SimWatch", "Current FIRST_SIM_NUMBER " + SIM1 + " SECOND_SIM_NUMBER" + SIM2 + "FIRST_SIM_Provider "
					+ OPERATOR1 + " SECOND_SIM_Provider" + OPERATOR2);

			WriteLogToFile.writeCommunicationLog("Current FIRST_SIM_NUMBER " + SIM1 + " SECOND_SIM_NUMBER" + SIM2
					+ "FIRST_SIM_Provider " + OPERATOR1 + " SECOND_SIM_Provider" + OPERATOR2, cntx);

			// Serials remembered from an earlier boot; UNKNOWN when none has been stored yet.
			String OLD_SIM1 = settings.getString("first_sim_number", "UNKNOWN");
			String OLD_SIM2 = settings.getString("second_sim_number", "UNKNOWN");

			WriteLogToFile.writeCommunicationLog("OLD FIRST_SIM_NUMBER " + OLD_SIM1 + " SECOND_SIM_NUMBER" + OLD_SIM2,
					cntx);

			Log.v("SimWatch", "OLD FIRST_SIM_NUMBER " + OLD_SIM1 + " SECOND_SIM_NUMBER" + OLD_SIM2);

			// Slot 1: a matching stored serial only shows a toast. A different serial is reported
			// through SIMWatchMonitor with the new serial, the stored one and slot number 1. The
			// serial is saved only when nothing was stored before; this branch never overwrites a
			// stored serial, so a swapped card is reported again while the stored value still
			// differs.
			if (SIM1 != "UNKNOWN")
			{
				if (OLD_SIM1.equals(SIM1))
				{
					Log.v("Ant Broadcast", "1 not changed" + OLD_SIM1);
					Toast.makeText(cntx, R.string.sim_not_changed, Toast.LENGTH_LONG).show();
				} else
				{
					Log.v("Ant Broadcast", "1 changed " + SIM1);
					if (OLD_SIM1.equals("UNKNOWN"))
					{
						// SAVE Sim
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("first_sim_number", SIM1);
						editor.commit();
					}
					SIMWatchMonitor.sendMessage(cntx, SIM1, OLD_SIM1, 1);
				}
			}
			// Slot 2 follows the same rules, using second_sim_number and slot number 2.
			if (SIM2 != "UNKNOWN")
			{
				if (OLD_SIM2.equals(SIM2))
				{
					Log.v("Ant Broadcast", "2 not changed" + OLD_SIM2);
					Toast.makeText(cntx, R.string.sim_not_changed, Toast.LENGTH_LONG).show();
				} else
				{
					if (OLD_SIM2.equals("UNKNOWN"))
					{
						// SAVE Sim
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("second_sim_number", SIM2);
						editor.commit();
					}
					Log.v("Ant Broadcast", "2 changed" + SIM2);
					SIMWatchMonitor.sendMessage(cntx, SIM2, OLD_SIM2, 2);
				}
			}

			// BOOT_COMPLETED
			commonGlobalVariables.notifyFirst(cntx);

			// With startup_scan enabled, boot also starts ScanService with the same scan_type and
			// command values as the scheduled-scan branch.
			Boolean boot = settings.getBoolean("startup_scan", false);
			if (boot)
			{
				Intent startServiceIntent = new Intent(cntx, ScanService.class);

				Bundle data = new Bundle();
				data.putInt("scan_type", 5);

				data.putInt("command", 0);
				startServiceIntent.putExtras(data);

				// ContextCompat.startForegroundService falls back to startService on platforms
				// before Android O, so the same call works on every API level.
				ContextCompat.startForegroundService(cntx, startServiceIntent);

			}
		}

		// Changes for built in scan
		else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
		{
			// when the new Application is Installed
			Boolean boot = settings.getBoolean("real_time_scan", false);
			// Everything in this branch, the compliance check included, is skipped unless
			// real_time_scan is enabled.
			if (boot)
			{
				Events events = new Events(cntx);
				Intent startServiceIntent = new Intent(cntx, ScanService.class);
				String packageinfo1 = intent.getDataString();
				// The data string has the form package:<name>; dropping the first 8 characters,
				// the length of package:, leaves the name, e.g. package:com.example.app gives
				// com.example.app.
				String packageinfo2 = packageinfo1.substring(8);
				if (packageinfo2 != null)
				{
					// Products other than END_POINT_SECURITY scan the new package;
					// END_POINT_SECURITY reports it as newly installed software instead, so
					// exactly one of the two blocks runs.
					if (CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY)
					{
						Bundle data = new Bundle();
						data.putInt("scan_type", 4);
						data.putString("scanPath", packageinfo2);
						data.putInt("command", 0);
						startServiceIntent.putExtras(data);

						ContextCompat.startForegroundService(cntx, startServiceIntent);
					}

					if (CustomizableClass.PRODUCT == CustomizableClass.Products.END_POINT_SECURITY)
					{
						// For new software installed
						PackageInfo pinfo = null;
						String application_details = "";
						// Details are sent as label|package, with UNKNOWN as the label when the
						// package cannot be resolved.
						application_details = getApplicationname(packageinfo2) + "|" + packageinfo2;

						try
						{
							pinfo = cntx.getPackageManager().getPackageInfo(packageinfo2, 0);
						} catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}
						// versionName falls back to UNKNOWN when the lookup failed; for
						// com.syviNia.mdm.adp the version_number string resource is sent instead.
						String version = pinfo != null ? pinfo.versionName : "UNKNOWN";
						version = packageinfo2.equalsIgnoreCase("com.syviNia.mdm.adp")
								? cntx.getResources().getString(R.string.version_number)
								: version;
						events.eventNewSoftwareInstalled(application_details, version,
								SoftwareInformation.getInstallTime(cntx.getPackageManager(), packageinfo2),
								SoftwareInformation.apkUpdateTime(cntx.getPackageManager(), packageinfo2));

					}

					// For Compliance
					RemoveApplications.clear();
					// clear() empties the previous list object, then the field is pointed at the
					// freshly returned list.
					RemoveApplications = AlertGetList.reSetList(cntx);
					Systempplications.clear();
					Systempplications = AlertGetList.SystemApplicationList(cntx);
					String systemAppList = "";
					PackageManager pm = cntx.getPackageManager();
					boolean isSystemApp;

					// Only this count decides compliance; the list sent with the event comes from
					// the system-app scan below.
					int non_compliance_app_count = RemoveApplications.size();
					for (PackageInfo app : Systempplications)
					{

						ApplicationInfo ai;
						try
						{
							ai = pm.getApplicationInfo(app.packageName, 0);

							// An app counts as a system app when FLAG_SYSTEM is set; a package
							// that can no longer be resolved is skipped after its stack trace is
							// printed.
							isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

							if (isSystemApp)
							{

								systemAppList = systemAppList + app.packageName + "|";
							}

						} catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}

					}
					// Drops the trailing separator, e.g. a|b| becomes a|b; an empty list stays
					// empty.
					if (systemAppList.length() > 0)
					{
						if (systemAppList.charAt(systemAppList.length() - 1) == '|')
							systemAppList = systemAppList.substring(0, systemAppList.length() - 1);
					}
					// Non-compliance sends the event with the system-app list and posts a
					// notification; otherwise a compliance event with an empty string is sent.
					if (non_compliance_app_count > 0)
					{
						events.eventNonCompliance(systemAppList);
						commonGlobalVariables.complienceNotification(cntx,
								cntx.getResources().getString(R.string.device_is_non_compliant));
					} else
					{
						events.eventCompliance("");
					}
				}
			}

		} else
		// when a new package is Installed
		if (intent.getAction().equals("eScan.intent.action.PACKAGE_ADDED"))
		{

			// This custom package-added action repeats the system PACKAGE_ADDED handling step for
			// step, so a change to one branch has to be copied to the other to keep them matching.
			Boolean boot = settings.getBoolean("real_time_scan", false);
			if (boot)
			{
				Events events = new Events(cntx);
				Intent startServiceIntent = new Intent(cntx, ScanService.class);
				String packageinfo1 = intent.getDataString();
				// Same package: prefix removal as above, so the sender must put the package name
				// in the package:<name> data form.
				String packageinfo2 = packageinfo1.substring(8);
				if (packageinfo2 != null)
				{
					if (CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY)
					{

						Bundle data = new Bundle();
						data.putInt("scan_type", 4);
						data.putString("scanPath", packageinfo2);
						data.putInt("command", 0);
						startServiceIntent.putExtras(data);

						ContextCompat.startForegroundService(cntx, startServiceIntent);
					}

					if (CustomizableClass.PRODUCT == CustomizableClass.Products.END_POINT_SECURITY)
					{
						// For new software installed
						PackageInfo pinfo = null;
						String application_details = "";
						application_details = getApplicationname(packageinfo2) + "|" + packageinfo2;
						try
						{
							pinfo = cntx.getPackageManager().getPackageInfo(packageinfo2, 0);
						} catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}
						String version = pinfo != null ? pinfo.versionName : "UNKNOWN";
						version = packageinfo2.equalsIgnoreCase("com.syviNia.mdm.adp")
								? cntx.getResources().getString(R.string.version_number)
								: version;
						events.eventNewSoftwareInstalled(application_details, version,
								SoftwareInformation.getInstallTime(cntx.getPackageManager(), packageinfo2),
								SoftwareInformation.apkUpdateTime(cntx.getPackageManager(), packageinfo2));

					}

					// For Compliance
					RemoveApplications.clear();
					RemoveApplications = AlertGetList.reSetList(cntx);
					Systempplications.clear();
					Systempplications = AlertGetList.SystemApplicationList(cntx);
					String systemAppList = "";
					PackageManager pm = cntx.getPackageManager();
					boolean isSystemApp;

					int non_compliance_app_count = RemoveApplications.size();
					for (PackageInfo app : Systempplications)
					{

						ApplicationInfo ai;
						try
						{
							ai = pm.getApplicationInfo(app.packageName, 0);

							isSystemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

							if (isSystemApp)
							{

								systemAppList = systemAppList + app.packageName + "|";
							}

						} catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}

					}
					if (systemAppList.length() > 0)
					{
						if (systemAppList.charAt(systemAppList.length() - 1) == '|')
							systemAppList = systemAppList.substring(0, systemAppList.length() - 1);
					}
					if (non_compliance_app_count > 0)
					{
						events.eventNonCompliance(systemAppList);
						commonGlobalVariables.complienceNotification(cntx,
								cntx.getResources().getString(R.string.device_is_non_compliant));
					} else
					{
						events.eventCompliance("");
					}
				}
			}
		} else
		// When Schedule Scan Called
		if (intent.getAction().equals("myAction"))
		{
			WriteLogToFile.write_general_log("Schedule broadcast - scan", cntx);
			// Started by the myAction broadcast; unlike the boot and package branches, no
			// preference is checked before the scan starts.
			Intent startServiceIntent = new Intent(cntx, ScanService.class);
			Bundle data = new Bundle();
			data.putInt("scan_type", 5);
			data.putInt("command", 0);
			startServiceIntent.putExtras(data);
			ContextCompat.startForegroundService(cntx, startServiceIntent);
		}
		// To check manage and check
		else if (intent.getAction().equals("LICENSE"))
		{
			WriteLogToFile.writeCommunicationLog("Schedule called for isInManage & license check", cntx);
			// Hands the whole manage and license check to commonGlobalVariables.
			commonGlobalVariables.checkManageAndLicenseResponse(cntx);
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
		{
			// For PACKAGE_REPLACED the scheme-specific part of the data URI is the package name;
			// only a replacement of com.syviNia.mdm.adp is handled.
			if ("com.syviNia.mdm.adp".equals(intent.getData().getSchemeSpecificPart()))
			{

				isLicenseSchedule(cntx);

				try
				{
					// Waits five seconds on the thread running onReceive before launching; an
					// interrupt cuts the wait short and the interrupted flag is restored.
					Thread.sleep(5000);
				} catch (InterruptedException e1)
				{
					Thread.currentThread().interrupt();
				}
				try
				{
					// A null launch intent or a refused start throws inside this try and is only
					// printed; the log line below is still written.
					Intent appStartIntent = cntx.getPackageManager().getLaunchIntentForPackage("com.syviNia.mdm.adp");
					cntx.startActivity(appStartIntent);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				WriteLogToFile.writeCommunicationLog("eScan App open onUpgrade app: Action->ACTION_PACKAGE_REPLACED",
														cntx);

			}

		}
		// To trigger update event
		else if (intent.getAction().equals("update"))
		{

			SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(cntx);

			// The same instant is sent in the update event as a formatted MM/dd/yyyy HH:mm:ss
			// string and stored as epoch milliseconds under update_date.
			long unixTime = System.currentTimeMillis();

			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			// SimpleDateFormat.format accepts the long as a Number and treats it as milliseconds
			// since the epoch.
			String date = sdf.format(unixTime);
			Events event = new Events(cntx);
			event.eventUpdate(date);

			SharedPreferences.Editor editor = sh.edit();
			editor.putLong("update_date", unixTime).apply();
		}

	}

	/**
	 * Returns the installed app's label, or UNKNOWN if the package is not found; it uses the cntx
	 * field rather than a parameter.
	 */
	public String getApplicationname(String packageName)
	{
		String ApplicationnName = "UNKNOWN";
		PackageManager pm = cntx.getPackageManager();
		try
		{
			ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			ApplicationnName = app.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e)
		{
			ApplicationnName = "UNKNOWN";
			e.printStackTrace();
		}

		return ApplicationnName;
	}

	/**
	 * Copies an asset path to dstName recursively. An asset that lists no children is copied as
	 * one file; otherwise a directory is made and each child is copied with both paths extended by
	 * /name, e.g. srcName a with child b copies a/b to dstName/b. The recursion runs top-down, so
	 * each parent exists before mkdir, which creates one level only, is called for a child.
	 */
	public void copyAssetFolder(String srcName, String dstName, Context cntx)
	{

		AssetManager assetManager = cntx.getAssets();
		String[] files = null;
		try
		{
			files = assetManager.list(srcName);
		} catch (IOException e)
		{

			WriteLogToFile.writeCommunicationLog("copyAssetFolder Copmple exepion", cntx);
		}

		// An empty listing is taken to mean srcName is a file; an empty asset directory also lands
		// here, and the open error is caught and printed.
		if (files.length == 0)
		{ // If it's a file, it won't have any assets "inside" it.
			// try-with-resources closes both streams even when copying throws.
			try (InputStream in = assetManager.open(srcName);
					OutputStream out = new FileOutputStream(dstName))
			{
				copyFiles(in, out);
				out.flush();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			File dir = new File(dstName);
			if (!dir.exists())
			{
				dir.mkdir();

			}
			for (int i = 0; i < files.length; i++)
			{
				copyAssetFolder(srcName + "/" + files[i], dstName + "/" + files[i], cntx);
			}
		}

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read in the last
	 * chunk. Neither stream is closed here; the caller owns both.
	 */
	public void copyFiles(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Deletes the entries inside directory name, not the directory itself, by starting one rm -r
	 * process per entry. exec returns without waiting for the process, so entries may still exist
	 * when this returns. A name that is not a directory does nothing.
	 */
	public void removeFolder(String name, Context cntx)
	{
		try
		{

			File file = new File(name);

			if (file.isDirectory())
			{
				// list() returns null for a directory it cannot read; the resulting exception is
				// caught by the outer handler and logged.
				String[] fileNames = file.list();
				for (int i = 0; i < fileNames.length; i++)
				{
					// Pass the path as a single argument so names with spaces are not split
					String[] deleteCmd = { "rm", "-r", new File(file, fileNames[i]).getPath() };
					Runtime runtime = Runtime.getRuntime();
					try
					{
						runtime.exec(deleteCmd);
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e)
		{
			WriteLogToFile.write_general_default_log("" + e, cntx, 1);
			e.printStackTrace();
		}
	}

	/**
	 * Hashes a file with MD5 in 1024-byte reads and returns 32 lowercase hex characters, two per
	 * digest byte; %02x prints a Byte unsigned, so byte -1 becomes ff. Any error, such as a
	 * missing file, returns null, and the stream is closed in finally.
	 */
	public String fileToMD5(String filePath)
	{
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			// The loop ends after the read that returns -1; the numRead > 0 check keeps that final
			// -1 and any zero-length read out of the digest.
			while (numRead != -1)
			{
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					digest.update(buffer, 0, numRead);
			}
			byte[] md5Bytes = digest.digest();
			StringBuilder md5Hex = new StringBuilder();
			for (byte b : md5Bytes)
				md5Hex.append(String.format("%02x", b));
			return md5Hex.toString();
		} catch (Exception e)
		{
			return null;
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Computes the same MD5 hex string as fileToMD5, but over the bundled asset
	 * avdb/Plugins/update.txt; returns null on any error.
	 */
	public String currentUpdateTxtMd5(Context cntx)
	{
		InputStream inputStream = null;
		try
		{
			inputStream = cntx.getAssets().open("avdb/Plugins/update.txt");
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while (numRead != -1)
			{
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					digest.update(buffer, 0, numRead);
			}
			byte[] md5Bytes = digest.digest();
			StringBuilder md5Hex = new StringBuilder();
			for (byte b : md5Bytes)
				md5Hex.append(String.format("%02x", b));
			return md5Hex.toString();
		} catch (Exception e)
		{
			return null;
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Copies from position 0 through the input channel's size in one transferTo call; both
	 * channels are closed in finally even if the transfer throws, and FileOutputStream creates or
	 * truncates dst.
	 */
	public static void copyFdToFile(FileDescriptor src, File dst) throws IOException
	{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try
		{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Writes the asset avdb/Plugins/update.txt to update.txt in the app's files directory through
	 * copyFdToFile. createNewFile only makes sure the file exists, since the output stream
	 * truncates it anyway. IO errors are printed, and the asset descriptor is closed in finally
	 * when it was opened.
	 */
	public void copySingleFileFromAsset(Context context)
	{
		AssetManager assetMgr = context.getAssets();
		AssetFileDescriptor afd = null;

		try
		{
			afd = assetMgr.openFd("avdb/Plugins/update.txt");
			File f = new File(context.getFilesDir().getAbsolutePath() + "/update.txt");
			f.createNewFile();
			copyFdToFile(afd.getFileDescriptor(), f);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		} finally
		{
			if (afd != null)
			{
				try
				{
					afd.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Returns the integer after the colon on the first asset line containing Signature number,
	 * e.g. Signature number : 1234 gives 1234. Returns 0 when no such line exists or any exception
	 * occurs, including a missing colon or a non-numeric value.
	 */
	public static int readFromAssets(Context cntx, String name)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(cntx.getAssets().open(name)));

			// do reading, usually loop until end of file reading
			String mLine = reader.readLine();
			while (mLine != null)
			{
				// process line
				if (mLine.contains("Signature number"))
				{
					String[] array = mLine.split("\\:");
					// Closing here and again in finally is harmless because BufferedReader.close
					// has no effect on an already closed reader.
					reader.close();
					return Integer.parseInt(array[1].trim().toString());
				}

				mLine = reader.readLine();
			}
			reader.close();
		} catch (Exception e)
		{
			// log the exception
			e.printStackTrace();
		} finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e)
				{
				}
			}
		}
		return 0;
	}

	/**
	 * Same lookup as readFromAssets, on a file-system path, but only IO exceptions are caught. A
	 * matching line with no colon or a non-numeric value throws to the caller; a missing file or
	 * no matching line returns 0.
	 */
	public static int readFromDevice(String name)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(new File(name)));
			// do reading, usually loop until end of file reading
			String mLine = reader.readLine();
			while (mLine != null)
			{
				// process line
				if (mLine.contains("Signature number"))
				{
					String[] array = mLine.split("\\:");
					reader.close();
					return Integer.parseInt(array[1].trim().toString());
				}

				mLine = reader.readLine();
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e)
				{
				}
			}
		}
		return 0;
	}

}
