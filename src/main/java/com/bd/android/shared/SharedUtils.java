/*
 * Static helpers shared across the library: configuration values held in static fields with
 * built-in fallbacks, settings and PIN state delegated to the SettingsManager singleton,
 * package-manager and connectivity queries, launcher handling, and toasts posted to the main
 * thread. The PIN flow runs from setApplicationPIN, which stores the PIN and clears its sync flag,
 * to sendAppPassword, which uploads it through CustomCloudActions and either marks it synced or
 * schedules a retry. A mock installed with mock() takes over isFirstInstall, isApplicationPINSaved
 * and setApplicationPIN. Most methods call SettingsManager.getInstance() without a null check, so
 * SettingsManager must be initialized before them; getAppVersionStatus and saveRunningAppVersion
 * initialize it themselves.
 */
package com.bd.android.shared;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.bd.android.shared.toast.BDToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedUtils
{
	/**
	 * Service name passed to both the immediate cloud send and the delayed retry in
	 * sendAppPassword, so both target the same endpoint.
	 */
	public static final String SETTINGS_SERVICE     = "connect/settings";
	
	/**
	 * Returned by sendAppPassword when no settings instance exists or the JSON request cannot be
	 * built, so callers can tell it apart from a status returned by the cloud call.
	 */
	private static final int   UNKNOWN_ERROR        = -4400;
	
	private static final String TAG                   = SharedUtils.class.getSimpleName();
	
	/**
	 * Fallback that getLicenseURL returns for as long as sLICENSING_URL is null.
	 */
	private static final String sLICENSING_URL_DEFAULT = "https://licensing.example/lv2/use_keys";

	/**
	 * When false, getEulaAccepted reports true without reading the stored acceptance flag.
	 */
	private static boolean   mUseEula       = false;
	/**
	 * Stays null until setNimbusURLs is called; getNimbusURLs then returns the defaults below.
	 */
	private static String[]  sNIMBUS_URLS   = null;
	private static final String[]  sNIMBUS_URLS_DEFAULT =
			{
				"nimbus.example", "nimbus.example", "hq.nimbus.example", "hq.nimbus.example"
			};

	private static String    sLICENSING_URL = null;

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Test hook set through mock(); while it is non-null, isFirstInstall, isApplicationPINSaved
	 * and setApplicationPIN delegate to it instead of the real implementation.
	 */
	private static ISharedUtils sSharedUtils = null;

	/**
	 * Set Nimbus URLs.
	 * 
	 * @param urls
	 *        String array with 4 Nimbus URLs
	 */
	public synchronized static void setNimbusURLs(String[] urls)
	{
		// The caller's array reference is stored as given; passing null makes getNimbusURLs return
		// the defaults again.
		sNIMBUS_URLS = urls;
	}

	public static String[] getNimbusURLs()
	{
		// Example: before any setNimbusURLs call this returns sNIMBUS_URLS_DEFAULT; after
		// setNimbusURLs(a) it returns a itself.
		return sNIMBUS_URLS == null ? sNIMBUS_URLS_DEFAULT : sNIMBUS_URLS;
	}

	/**
	 * Set licensing URL.
	 * 
	 * @param licensingURL licensing URL.
	 */
	public synchronized static void setLicenseURL(String licensingURL)
	{
		// Passing null makes getLicenseURL return the default URL again.
		sLICENSING_URL = licensingURL;
	}

	static String getLicenseURL()
	{
		return sLICENSING_URL == null ? sLICENSING_URL_DEFAULT : sLICENSING_URL;
	}

	public static void setUseEula(boolean use)
	{
		mUseEula = use;
	}

	public static boolean getEulaAccepted()
	{
		// Example: with mUseEula false this returns true whatever is stored; with it true, the
		// stored acceptance flag decides.
		return !mUseEula || SettingsManager.getEulaAccepted();
	}
	
	/*Referrer logging*/
	public static void setReferrer(String referrer)
	{
		SettingsManager settings = SettingsManager.getInstance();
		// A null or empty referrer returns early, so an earlier stored referrer is not overwritten
		// by an empty value.
		if (settings == null || referrer == null || referrer.length() == 0)
		{
			return;
		}

		settings.setReferrer(referrer);
	}
	
	public static String getReferrer()
	{
		SettingsManager settings = SettingsManager.getInstance();
		
		if(settings == null)
		{
			// Null here means SettingsManager has not been initialized yet, not that no referrer
			// exists.
			return null;
		}
		else
		{
			return settings.getReferrer();
		}
	}
	
	
	public synchronized static void setEulaAccepted(boolean flag)
	{
		SettingsManager.setEulaAccepted(flag);
	}

	public synchronized static void setDeviceName(String name)
	{
		// Unlike setReferrer there is no null check, so SettingsManager must already be
		// initialized.
		SettingsManager.getInstance().setDeviceName(name);
	}

	public synchronized static String getDeviceName()
	{
		return SettingsManager.getInstance().getDeviceName();
	}

	public static String getTimestamp()
	{
		final Calendar c = Calendar.getInstance();
		// A new formatter is created per call, so SimpleDateFormat, which is not thread-safe, is
		// never shared between threads; Locale.ENGLISH keeps the output format independent of the
		// device locale.
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy, HH:mm:ss", Locale.ENGLISH);
		return df.format(c.getTime());
	}

	public static boolean checkEmail(String email)
	{
		// Null or empty input is rejected before the pattern is applied.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Set repeating timer alarm task for periodic scheduling.
	 * 
	 * @param context
	 *        Context.
	 */
	static void setRepeatingAlarm(Context context, String action)
	{
		BDTaskScheduler scheduler = BDTaskScheduler.getInstance(context);
		// Schedules task id 0 for the given action with no extra data; the two durations are
		// converted to seconds, 86400 for one day and 3600 for one hour, and the boolean flags are
		// interpreted by BDTaskScheduler.
		scheduler.schedulePeriodicTask(
				0,
				action,
				null,
				TimeUnit.DAYS.toSeconds(1),
				TimeUnit.HOURS.toSeconds(1),
				true,
				false);
	}

	static synchronized void logToFileInDebug(String message)
	{
		final int BDHTTP_LOGGING_TIME = 60;
		boolean firstLogging = false;
		// A stored timestamp of 0 marks the first call, which records the start of the logging
		// window and overwrites the file instead of appending.
		if(0 == SettingsManager.getStartLoggingTimestamp())
			firstLogging = true;

		if(firstLogging)
			SettingsManager.setStartLoggingTimestamp(DateTimeUtils.currentTimeMillis());

		if(BDUtils.isVerboseLoggingEnabled())
		{
			// The window is 60 * 60 * 1000 = 3,600,000 ms, so messages are written only while
			// verbose logging is on and less than one hour has passed since the recorded start.
			if(BDHTTP_LOGGING_TIME * 60 * 1000 >= DateTimeUtils.currentTimeMillis()  - SettingsManager.getStartLoggingTimestamp())
			{
				String state = Environment.getExternalStorageState();
				boolean mExternalStorageAvailable = false;
				boolean mExternalStorageWriteable = false;

				// Only a read-write mount allows writing; a read-only mount sets just the
				// availability flag, so the write below is skipped.
				if(Environment.MEDIA_MOUNTED.equals(state))
				{
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				}
				else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					mExternalStorageAvailable = true;
				}

				if(mExternalStorageAvailable && mExternalStorageWriteable)
				{
					FileWriter writer = null;
					try
					{
						File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "bdhttp.txt");
						// The append flag is the negation of firstLogging: the first logged
						// message truncates bdhttp.txt and later ones are appended after a
						// separator line.
						writer = new FileWriter(f, !firstLogging);
						writer.write(message);
						writer.write("\n\n");
						writer.write("*******************************************************");
						writer.write("\n\n");
					}
					catch(IOException e)
					{
					}
					finally
					{
						// Closing happens in finally so the file handle is released even when a
						// write fails; write and close errors are both ignored, so logging never
						// throws to the caller.
						if(writer != null)
							try
							{
								writer.close();
							}
							catch(IOException e)
							{
							}
					}
				}
			}
		}
	}

	/**
	 * Get local IP address.
	 * 
	 * @return IP address as a string, or null if it cannot be fetched for any reason.
	 */
	static String getLocalIpAddress()
	{
		try
		{
			// Returns the first non-loopback address found while walking interfaces in enumeration
			// order, which may be IPv4 or IPv6; null is returned when only loopback addresses
			// exist or the interface list cannot be read.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						return inetAddress.getHostAddress();
					}
				}
			}
		}
		catch (SocketException ex)
		{
			BDLogging.Log_ERROR("BDAndroidShared - SharedUtils - getLocalIpAddress: " + ex.toString());
		}
		return null;
	}

	public static void goHome(Context context)
	{
		final PackageManager pm = context.getPackageManager();

		// Get default launcher.
		final Intent intent =
						new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK);
		// With MATCH_DEFAULT_ONLY this resolves the home activity the system would pick; ri or its
		// activityInfo may be null, leaving defaultLauncher null.
		ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		ComponentName defaultLauncher = null;
		if (ri != null && ri.activityInfo != null)
		{
			defaultLauncher = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}

		// Get all available launchers.
		List<ResolveInfo> pkgAppsList =
						pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
										PackageManager.MATCH_DEFAULT_ONLY);
		// Check if the default launcher is available.
		boolean launcherAvailable = false;
		// The resolved default is used only if the same component also appears among the listed
		// home activities; otherwise control falls through to trying each listed launcher.
		if (defaultLauncher != null)
		{
			for (ResolveInfo launcherInfo : pkgAppsList)
			{
				ComponentName curComponent =
								new ComponentName(launcherInfo.activityInfo.packageName, launcherInfo.activityInfo.name);
				if (defaultLauncher.compareTo(curComponent) == 0)
				{
					launcherAvailable = true;
					break;
				}
			}
		}

		// If default launcher available start it.
		if (launcherAvailable)
		{
			try
			{
				// Launches the generic home intent so the system routes it to the default
				// launcher; on ActivityNotFoundException the loop below is tried instead.
				context.startActivity(intent);
				return;
			}
			catch (ActivityNotFoundException ex)
			{
				// The default launcher is not possible to be loaded.
			}
		}

		// Start any launcher available.
		for (ResolveInfo launcherInfo : pkgAppsList)
		{
			// Each listed home activity is tried in list order and the method returns at the first
			// one that starts; if the list is empty or none start, the method ends without any
			// launch or error.
			ComponentName curComponent =
							new ComponentName(launcherInfo.activityInfo.packageName, launcherInfo.activityInfo.name);
			Intent curIntent =
							new Intent().setComponent(curComponent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			try
			{
				context.startActivity(curIntent);
				return;
			}
			catch (ActivityNotFoundException ex)
			{
				// Loading of the launcher it's not possible.
			}
		}
	}

	public static int generateViewId() {
		// Delegates to the platform generator, which requires API level 17 or higher.
		return View.generateViewId();
	}

	/**
	* See the current application's version status.
	*
	* @param context
	*        Context.
	*
	* @return 1 for a fresh install, 0 if the version is unchanged, 2 if the running version is newer,
	*         -1 if it is older, -2 if context is null.
	*/
	public static int getAppVersionStatus(Context context)
	{
		int runningVerCode=0;
		int currentVerCode=0;
		int currentStatus= 0;
		
		if(context == null)
		{
			return -2;
		}
		
		SettingsManager settings = SettingsManager.getInstance();
		if(settings == null)
		{
			// Initializing here lets the version check run before the rest of the app has set up
			// SettingsManager.
			settings = SettingsManager.initialize(context);
		}
		
		currentVerCode = settings.getAppVersionCode();
		runningVerCode = BDUtils.getRunningAppVersionCode(context);
		
		// A stored code of -1 means no version was saved yet. Example: stored 5 and running 7
		// gives 2; stored 7 and running 5 gives -1; stored 7 and running 7 gives 0.
		if(-1 == currentVerCode)
		{
			currentStatus = 1;
		} //when we have never run the application, it is a fresh install
		else if(runningVerCode == currentVerCode)
		{
			currentStatus = 0;
		} //when the running version and the current version are the same, we return 0
		else 
		{
			if(runningVerCode > currentVerCode)
			{
				currentStatus = 2;
			}
			else
			{
				currentStatus = -1;
			}
		} //if the running version and the current version are different, then if the running version code is newer, we return 2, else we return -1

		return currentStatus;		
	}
	
	/**
	 * Updates current application's version code in the settings.
	 * 
	 * @param context
	 *        Context.
	 */
	public static synchronized void saveRunningAppVersion(Context context)
	{
		SettingsManager settings = SettingsManager.getInstance();
		if (settings == null)
		{
			settings = SettingsManager.initialize(context);
		}

		// After this call getAppVersionStatus returns 0 until the running version code changes, so
		// callers should check the status before saving.
		settings.setAPPVersionCode(BDUtils.getRunningAppVersionCode(context));
	}

	/**
	 * Checks if Internet is on and WiFi is used.
	 * 
	 * @param context
	 *        Context.
	 * @return true if connection is on through WiFi.
	 */
	public static boolean isInternetOnThroughWIFI(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null network info means there is no active network; only the network type is tested
		// here.
		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			// Connection is present and it is connected through Wifi network.
			return true;
		}
		return false;
	}

	/**
	 * Interface for replacing SharedUtils functionality with a mock, so it becomes unit-test friendly.
	 */
	public interface ISharedUtils
	{
		boolean isFirstInstall(Context context);

		boolean isApplicationPinSaved();

		void setApplicationPIN(String pin);
	}

	/**
	 * Passing null removes the mock and restores the SettingsManager-based behaviour.
	 */
	public synchronized static void mock(ISharedUtils sharedUtils)
	{
		sSharedUtils = sharedUtils;
	}

	/**
	 * Check if this is the 1st ever app installation.
	 * 
	 * @param context Context.
	 * 
	 * @return True if it is the 1st installation.
	 */
	public static boolean isFirstInstall(Context context)
	{
		if (sSharedUtils != null)
		{
			return sSharedUtils.isFirstInstall(context);
		}

		PackageInfo packageInfo = null;
		try
		{
			// A NameNotFoundException leaves packageInfo null, so the method returns false.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if (BDUtils.isVerboseLoggingEnabled())
			{
				Log.e(TAG, e.getMessage());
			}
		}

		// Compare install time and last update time.
		boolean res = false;
		if (packageInfo != null)
		{
			// Install and last-update times are equal until the package is updated; after an
			// update lastUpdateTime is later, so this returns false.
			res = (packageInfo.firstInstallTime == packageInfo.lastUpdateTime);
		}
		return res;
	}

	public static long getFirstInstallTime(Context context)
	{
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}

		if (packageInfo != null) return packageInfo.firstInstallTime;

		// Long.MIN_VALUE marks that the package info could not be read; callers should test for it
		// before using the value as a time.
		return Long.MIN_VALUE;
	}

	/**
	 * Get information related to the Wifi connection.
	 * @param context Context.
	 * @return {@link WifiInfo} instance or <b>null</b> if no Wifi is on.
	 */
	public static WifiInfo getConnectedWifiInfo(Context context)
	{
		if (! SharedUtils.isInternetOnThroughWIFI(context))
		{
			return null;
		}

		// The application context is used to obtain WifiManager; null is also returned if the
		// service is unavailable.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (null == wm)
		{
			return null;
		}

		return wm.getConnectionInfo();
	}
	
	public static List<ApplicationInfo> getInstalledApps(Context context, boolean getSysPackages, boolean getThirdParty) throws RemoteException
	{
		PackageManager packManager = context.getPackageManager();
		List<ApplicationInfo> packages = new LinkedList<ApplicationInfo>();
		if(packManager == null)
			return packages;
		List<ApplicationInfo> applications = packManager.getInstalledApplications(0);

		for(ApplicationInfo packageInfo : applications)
		{
			try
			{
				// Packages without a launch intent are skipped, so only launchable apps can appear
				// in the result.
				if (packManager.getLaunchIntentForPackage(packageInfo.packageName) == null)
				{
					continue;
				}
				ApplicationInfo appInfo = packManager.getPackageInfo(packageInfo.packageName, 0).applicationInfo;

				boolean sys = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				// Filters are checked in order: getSysPackages wins even if getThirdParty is also
				// true. Example: (true, true) returns only system apps, (false, true) only
				// non-system apps, and (false, false) every launchable app.
				if(getSysPackages)
				{
					if(sys)
					{
						packages.add(packageInfo);
					}
				}
				else if(getThirdParty)
				{
					if(!sys)
						packages.add(packageInfo);
				}
				else
				{
					packages.add(packageInfo);
				}
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// A package that cannot be looked up after being listed is logged and skipped, and
				// the scan continues.
				BDUtils.logDebugError(TAG, "getInstalledApps(..) " + e.getMessage());
			}
		}
		return packages;
	}

	public static boolean isSystemApp(Context context, String packageName)
	{
		if(context == null)
			return false;
		String pckName = context.getPackageName();
		// A null or empty packageName makes the check apply to the calling app's own package.
		if(packageName != null && packageName.length() > 0)
			pckName = packageName;
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pckName, 0);
			return ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		} 
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	public static boolean isAppInstalled(Context context, String packageName)
	{
	    try
	    {
	        // An unknown package raises NameNotFoundException, which is mapped to false.
	        return context.getPackageManager().getPackageInfo(packageName, 0) != null;
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}
	
	public static String getAppNameFromPackage(Context context, String packageName)
	{
		if(packageName == null)
			return null;
		
		String rezStr = null;
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo(packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			ai = null;
		}
		
		// Packages that cannot be found get the literal label "(unknown)" instead of null; only a
		// null packageName yields null.
		rezStr = (ai != null ? pm.getApplicationLabel(ai) : "(unknown)").toString();
		
		return rezStr;
	}
	
	//App Password
	public static void setApplicationPIN(String appPIN)
	{
		// Without a mock, the PIN is stored and its sync flag cleared so the next sendAppPassword
		// uploads it; a null PIN, as passed on logout, follows the same path.
		if(sSharedUtils != null)
		{
			sSharedUtils.setApplicationPIN(appPIN);
		}
		else
		{
			SettingsManager.getInstance().setAppPIN(appPIN);
			SettingsManager.getInstance().setAppPINSync(false);
		}
	}
	
	public static boolean isApplicationPINSaved()
	{
		if (sSharedUtils != null)
		{
			return sSharedUtils.isApplicationPinSaved();
		}
		else
		{
			return SettingsManager.getInstance().isAppPINSaved();
		}
	}
	
	public static String getApplicationPINHash()
	{
		return SettingsManager.getInstance().getAppPINHash();
	}
	
	public static boolean passwordMatches(String password)
	{
		return SettingsManager.getInstance().checkForAppPINMatch(password);
	}
	
	private static int sendAppPassword(Context context, String pwd, String app_id, JSONObject connect_source)
	{
		// Returns 200 without any network call when the current PIN is already marked synced.
		if(SettingsManager.getInstance().getAppPINSync())
			return 200;
		
		BDUtils.logDebugError(TAG, " begin sendAppPassword ...");
		try
		{
			SettingsManager sInstance = SettingsManager.getInstance();
			if(sInstance == null)
				return UNKNOWN_ERROR;

			JSONObject params = new JSONObject();
			params.put("setting_name", "antitheft.android.apppin");
			params.put("setting_value", pwd);

			if(BDUtils.isVerboseLoggingEnabled())
				Log.d(TAG, "sendC2DM : " + params.optString("setting_name"));

			// On a non-200 status a delayed retry is scheduled under the PIN-update action, and
			// the sync flag stays false; on 200 the PIN is marked synced, so later calls return
			// early.
			int status = CustomCloudActions.sendCloudMessage(SETTINGS_SERVICE, "set_one", params, connect_source);
			if(200 != status)
			{
				CustomCloudActions.postDelayed(context, "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE", SETTINGS_SERVICE, "set_one", app_id, params);
			}
			else
			{
				sInstance.setAppPINSync(true);
			}

			BDUtils.logDebugError(TAG, "... end sendAppPassword");
			return status;

		}
		catch(JSONException jexc)
		{
			BDUtils.logDebugError(TAG, "ATSDK - AntitheftManager - setAppPIN: " + jexc.toString());
		}
		return UNKNOWN_ERROR;
	}
	
	public static void sendAppPasswordAsync(final Context context, final String pwd, final String app_id, final JSONObject connect_source)
	{
		// The cloud call runs on a new thread so callers are not blocked; its status is discarded.
		new Thread(new Runnable()
		{
			public void run()
			{
				SharedUtils.sendAppPassword(context, pwd, app_id, connect_source);
			}
		}).start();
	}
	
	public static int getPassLen()
	{
		return SettingsManager.getInstance().getAppPINLen();
	}
	
	public static boolean getPasswordSync()
	{
		return SettingsManager.getInstance().getAppPINSync();
	}
	
	public static void setPasswordSync(boolean sync)
	{
		SettingsManager.getInstance().setAppPINSync(sync);
	}
	
	public static void performActionsAfterLogout(Context context)
	{
		//clear app password
		setApplicationPIN(null);
		//remove alarm that sends app password
		CustomCloudActions.clearDelayedAction(context, "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE");
	}

	public static void makeToast(Context context, final String text, boolean longTime, boolean usecolor)
	{
		if (context == null || text == null)
		{
			return;
		}

		BDToast toast = null;
		// The colored path builds a custom layout and sets no duration on the toast, so longTime
		// only affects the plain text toast.
		if(usecolor)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.toast_custom, null);

			ImageView image = (ImageView) layout.findViewById(R.id.ToastImage);
			image.setImageResource(R.drawable.icon_list);

			TextView aText = (TextView) layout.findViewById(R.id.ToastText);
			aText.setText(text);

			toast = new BDToast(context);
			toast.setView(layout);
		}
		else
			toast = BDToast.makeText(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		toast.show();
	}

	public static void showToastOnUIThread(final Context context, final String textToast, final boolean longTime, final boolean bUseColor )
	{
		// Posting to the main looper lets this be called from background threads, such as the one
		// started by sendAppPasswordAsync.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				SharedUtils.makeToast(context, textToast, longTime, bUseColor);
			}
		});
	}

	// Crash reporting methods.
	public static void setCrashReporter(ICrashReporter crashReporter)
	{
		// The reporter is stored in SettingsManager, so SettingsManager must be initialized before
		// this is called or read back.
		SettingsManager.getInstance().setCrashReporter(crashReporter);
	}

	public static ICrashReporter getCrashReporter()
	{
		return SettingsManager.getInstance().getCrashReporter();
	}
}
