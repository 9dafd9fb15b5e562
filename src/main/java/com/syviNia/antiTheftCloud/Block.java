/*
 * Shows a preference screen that switches the anti-theft block on or off and stores the choice in
 * default shared preferences under block_state. Turning it on needs an active device admin
 * receiver; without one the screen opens the device admin activity, and onActivityResult finishes
 * the activation. Changes made through the checkbox restart the parental foreground service and
 * post the new state to a server on a background thread. onResume checks the admin grant again and
 * turns the block off, reporting that, when the grant is gone.
 */
package com.syviNia.antiTheftCloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.syviNia.additional.MessageHistory;
import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.Events;
import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ParentalService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class Block extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Extra name set to false on the home-screen intent launched from DIALOG_ENABLE.
	 */
	public static final String IS_SIMWATCH_BLOCK = "is_sim_watch_block" ;
	/**
	 * Key of the checkbox preference and of the stored block flag, which the change listener,
	 * onResume, activateAntiTheft and okBackKeyPress all read or write in default preferences.
	 */
	public static final String KEY_ENABLE_BLOCK = "block_state";

	/**
	 * Request code for the home-screen launch in DIALOG_ENABLE; onActivityResult acts only on
	 * RC_ANTITHEFT.
	 */
	protected static final int CHECKBOX_ENABLED_REQUEST = 1001 ;
	/**
	 * Dialog ids passed to onCreateDialog; any other id yields a null dialog.
	 */
	private static final int DIALOG_OTHER_IS_DEFAULT = 1;
	private static final int DIALOG_ENABLE = 0 ;
	/**
	 * Request code for the device admin activity; on its result, activation completes only if the
	 * admin is then active.
	 */
	public static final int RC_ANTITHEFT = 1002;

	/**
	 * Appended as the last field of the status string: 1 when checked, -1 when not.
	 */
	private static final int ANTI_THEFT_STATE_ENABLE = 1;
	private static final int ANTI_THEFT_STATE_DISABLE = -1;

	Preference password;
	/**
	 * Written by antiTheftStatusRunnable on its worker thread each time it runs.
	 */
	String macAddress, IMEIID;

	public CheckBoxPreference chkEnable;
	public SharedPreferences getPref,pref;
	/**
	 * Set by isMyLauncherDefault to the package of another default home app.
	 */
	private static String currentHomePackage = "";
	/**
	 * Package whose app details screen the DIALOG_OTHER_IS_DEFAULT settings button opens.
	 */
	private String currentHomePagePassed = "";

	public Preference message_history;

	/**
	 * Builds the status string from device identifiers, the activation key and the checkbox state,
	 * then posts it. It runs on a thread from Send_AntiTheft_State_To_Server, so the network call
	 * stays off the main thread.
	 */
	private final Runnable antiTheftStatusRunnable = new Runnable() {

		@Override
		public void run() {
			int anti_theft_state = 0;
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Block.this);
			// The activation key comes from the "ktlk" preference and is "UNKNOWN" when absent.
			String ActivationKey = defaultSharedPreferences.getString("ktlk", "UNKNOWN");

			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			// getDeviceId can throw SecurityException without phone permission; ANDROID_ID is then
			// used instead.
			try {
				IMEIID = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				IMEIID = Settings.Secure.getString(Block.this.getContentResolver(),Settings.Secure.ANDROID_ID);
				WriteLogToFile.write_general_log("Secutiry Exception " + e.getMessage(), Block.this);
			}

			// A null or empty device id also falls back to ANDROID_ID, and then to the literal
			// "UNKNOWN", so the field is never blank.
			if (IMEIID == null || IMEIID.length() == 0)
				IMEIID = Settings.Secure.getString(Block.this.getContentResolver(),Settings.Secure.ANDROID_ID);

			if (IMEIID == null || IMEIID.length() == 0)
				IMEIID = "UNKNOWN";
			else
				IMEIID = IMEIID.toUpperCase();

			WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			int version = Build.VERSION.SDK_INT;
			// The MAC address is read only on API 21 or lower, and only if it is non-empty; in
			// every other case the field is "UNKNOWN".
			if(version<= 21 && info!=null && info.getMacAddress()!=null && info.getMacAddress().length()!=0){
				macAddress = info.getMacAddress();
				macAddress = macAddress.toUpperCase();
			}else{
				macAddress = "UNKNOWN";
			}

			// status string: 4{device id{mac address{activation key{state
			String ant = "4" + "{" + IMEIID + "{" + macAddress + "{" + ActivationKey + "{";
			// the activation key is kept out of the log
			String antForLog = "4" + "{" + IMEIID + "{" + macAddress + "{" + "****" + "{";
			// The checkbox is read when the thread runs, not when it was started. Example: id ABC,
			// no MAC, key K, checked gives "4{ABC{UNKNOWN{K{1".
			if (chkEnable.isChecked() == true) {
				anti_theft_state = ANTI_THEFT_STATE_ENABLE;
				ant += anti_theft_state;
				antForLog += anti_theft_state;
				WriteLogToFile.write_general_log("Parameters = " + antForLog, Block.this);
			} else if (chkEnable.isChecked() == false) {
				anti_theft_state = ANTI_THEFT_STATE_DISABLE;
				ant += anti_theft_state;
				antForLog += anti_theft_state;
				WriteLogToFile.write_general_log("Parameters = " + antForLog, Block.this);
			}

			WriteLogToFile.write_general_log("Block - Sending Anti Theft Parameters - " + antForLog, Block.this);
			// A failure thrown by communicate is only logged; the state is not resent later.
			EscanServerCommunication http = new EscanServerCommunication(Block.this);
			try {
				ArrayList<NameValuePair> PostParameters = new ArrayList<NameValuePair>();
				PostParameters.add(new BasicNameValuePair("action", ant));
				String response = http.communicate("http://db.vendor.example/mwscnew/chkatservices1.asp",PostParameters,EscanServerCommunication.POST);
				WriteLogToFile.write_general_log("Block - Sending Anti Theft Status" + response, Block.this);
			} catch (EscanException e) {
				WriteLogToFile.write_general_log("Block - Sending Anti Theft Status failed " + e.getMessage(), Block.this);
			}
		}
	};

	/**
	 * Temporarily enables EnterAntiLost1 so it is a home candidate, resolves the default home
	 * activity, then disables it again. Returns true only when that default is this app. A null
	 * result, or the system chooser package "android", returns false and leaves currentHomePackage
	 * unchanged; any other package is stored there.
	 */
	public static boolean isMyLauncherDefault(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context,
                EnterAntiLost1.class);

        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // home screen intent
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // will return currently set default launcher
        final ResolveInfo res = context.getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        // disable this apps launcher
        pm.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        if (res != null) {

            // "android" means there is no default set yet
            if (res.activityInfo.packageName.equals("android")) {
                // Do anything here if there is no default yet
            } else {
                if (res.activityInfo.packageName.equals(context
                        .getPackageName())) {
                    // if currently set default package name is this app
                    return true;
                } else {
                    // if default package name is set to other package
                    currentHomePackage = res.activityInfo.packageName;
                }
            }
        }

        return false;
    }

	/**
	 * Each call starts a new thread, so quick repeated changes can send several posts in any
	 * order.
	 */
	public void Send_AntiTheft_State_To_Server() {
		new Thread(antiTheftStatusRunnable).start();
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the device admin request is handled; if the user declined, nothing is activated and
        // onResume later unchecks the box.
        if (requestCode == RC_ANTITHEFT) {
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mDeviceAdmin = new ComponentName(Block.this, DeviceAdminEscanReceiver.class);
            if (mDPM.isAdminActive(mDeviceAdmin)) {
                activateAntiTheft();
            }
        }
    }

    /**
     * Turns the block off locally. It commits the flag before restarting the parental service and,
     * unlike the checkbox path, sends nothing to the server.
     */
    public void okBackKeyPress() {
        chkEnable.setChecked(false);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(KEY_ENABLE_BLOCK,false);
        editor.commit();

        Intent parentalService = new Intent(this,ParentalService.class);
        ContextCompat.startForegroundService(this, parentalService);
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The preference XML must be inflated before findPreference can find block_state and
		// message_history.
		addPreferencesFromResource(R.xml.ant_theft_block);

		chkEnable = (CheckBoxPreference) findPreference(KEY_ENABLE_BLOCK);
		chkEnable.setOnPreferenceChangeListener(EnableChangeListener);

		// The AdminValue flag in the "ADMIN" preferences decides whether the user can touch the
		// checkbox at all.
		getPref = getSharedPreferences("ADMIN", 0);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean admin = getPref.getBoolean("AdminValue", false);
		if (admin) {
			chkEnable.setEnabled(true);
		}else{
			chkEnable.setEnabled(false);
		}

		message_history = findPreference("message_history");
		message_history.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Block.this, MessageHistory.class);
				startActivity(intent);
				WriteLogToFile.write_general_log("message_history Opened", Block.this);
				// Returning false leaves the click to any default handling after MessageHistory is
				// started.
				return false;
			}
		});

	}

    /**
     * Shared by the admin result and the change listener: commits block_state true, restarts the
     * parental service, then posts the state, which reads 1 once the checkbox is checked.
     */
    public void activateAntiTheft() {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putBoolean(KEY_ENABLE_BLOCK, true);
        editor.commit();
        Intent parentalService = new Intent(this,ParentalService.class);
        ContextCompat.startForegroundService(this, parentalService);
        Send_AntiTheft_State_To_Server();
    }

	/**
	 * Branches on the stored flag, not on newValue. A stored true always disables the block, while
	 * a stored false tries to enable it. The event fired still follows newValue.
	 */
	Preference.OnPreferenceChangeListener EnableChangeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Block.this);
			final SharedPreferences.Editor editor;

			boolean enable = pref.getBoolean(KEY_ENABLE_BLOCK, false);
			if (enable) {
				editor = pref.edit();
				editor.putBoolean(KEY_ENABLE_BLOCK, false);
				editor.commit();

                Intent parentalService = new Intent(Block.this, ParentalService.class);
                ContextCompat.startForegroundService(Block.this, parentalService);
				Events obj = new Events(Block.this);
				// newValue is the checkbox Boolean, compared through its string form.
				if (newValue.toString().equals("false")) {
						editor.putBoolean("is_setting_change",true);
						obj.eventAntiTheftDisabled();
				} else {
						editor.putBoolean("is_setting_change",true);
						obj.eventAntiTheftEnabled();
				}
				// The first commit already stored block_state false; this one stores
				// is_setting_change.
				editor.commit();

				Send_AntiTheft_State_To_Server();
			} else {
				DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName mDeviceAdmin = new ComponentName(Block.this,DeviceAdminEscanReceiver.class);
				boolean active = mDPM.isAdminActive(mDeviceAdmin);
				if (active) {

					// activateAntiTheft commits and starts the report before the event and
					// is_setting_change are recorded.
					activateAntiTheft();
                    Events obj = new Events(Block.this);
					editor = pref.edit();
					if (newValue.toString().equals("false")) {
						editor.putBoolean("is_setting_change",true);
						obj.eventAntiTheftDisabled();
					} else {
						editor.putBoolean("is_setting_change",true);
						obj.eventAntiTheftEnabled();
					}
					editor.commit();
					return true;
				} else {
					// With no admin, activation waits for RC_ANTITHEFT in onActivityResult.
					Intent intent = new Intent(Block.this,DeviceAdminActivity.class);
					startActivityForResult(intent, RC_ANTITHEFT);
				}
			}
			// Returning true lets the checkbox take newValue even while admin approval is pending.
			return true;
		}

		private Boolean CheckInternetConnection() {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			return (connectivity.getActiveNetworkInfo() != null);
		}
	};

	@Override
	protected Dialog onCreateDialog (final int id)
	{
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id){
			case DIALOG_ENABLE:
				builder.setTitle(R.string.escan_mobile_emm);
				builder.setMessage(R.string.default_home_screen_message);
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						// Enables EnterAntiLost1 so the system offers it when the home intent
						// below opens.
						getPackageManager().setComponentEnabledSetting(
								new ComponentName(Block.this,
										EnterAntiLost1.class),
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);

						// home screen intent
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(IS_SIMWATCH_BLOCK,false) ;
						startActivityForResult(intent, CHECKBOX_ENABLED_REQUEST);
						Log.v("SMSBROADCAST","ertrtrrtretrt");
					}
				});
				builder.setCancelable(false);
				dialog = builder.create();
				break;
			case DIALOG_OTHER_IS_DEFAULT:
				builder.setTitle(getString(R.string.escan_mobile_emm));
				builder.setMessage(R.string.to_enable_block_set_default);
				builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								int apiLevel = android.os.Build.VERSION.SDK_INT;
								Intent intent = new Intent();

								// On API 9 and above, opens the app details screen for
								// currentHomePagePassed. Older versions open InstalledAppDetails,
								// using the extra key "pkg" on API 8 and a longer key before that.
								if (android.os.Build.VERSION.SDK_INT >= 9) {
									startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse	("package:" + currentHomePagePassed)));
								} else {
									final String appPkgName = (apiLevel == 8 ? "pkg": "com.android.settings.ApplicationPkgName");

									intent.setAction(Intent.ACTION_VIEW);
									intent.setClassName("com.android.settings",	"com.android.settings.InstalledAppDetails");
									intent.putExtra(appPkgName, currentHomePagePassed);
									startActivity(intent);
								}
							}
						});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dismissDialog(DIALOG_OTHER_IS_DEFAULT);
					}
				});
				dialog = builder.create();
				break;
			default:
				break;
		}
		return dialog;
	}

	public void HomeDialogCancleListener() {

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Only the help item is handled; it opens MainHelp with the anti-theft raw resource, and
		// other items go to the superclass.
		switch (item.getItemId())
		{
		case R.id.icontext:
			Intent intent = new Intent(this, MainHelp.class);
			intent.putExtra("raw_id", R.raw.anti_theft_tablet);
			startActivity(intent);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
	{
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Block.this);
		boolean enable = pref.getBoolean(KEY_ENABLE_BLOCK, false);
		// If the stored flag is on but the device admin was revoked meanwhile, the block is
		// cleared and reported; a stored false just keeps the checkbox unchecked.
		if (enable) {

			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mDeviceAdmin = new ComponentName(Block.this,DeviceAdminEscanReceiver.class);

			boolean active = mDPM.isAdminActive(mDeviceAdmin);
			if(active==false) {
				chkEnable.setChecked(false);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(KEY_ENABLE_BLOCK, false);
				editor.commit();
				// The checkbox was unchecked just above, so the runnable sends -1 as the state.
				Send_AntiTheft_State_To_Server();
			}
		} else {
			chkEnable.setChecked(false);

		}
	}
}
