/*
 * Runs the main dashboard: a scrolling list of collapsible panels for virus scanning, call and SMS
 * filtering, backup, anti-theft, parental control, compliance, app store and content library.
 * onCreate registers the scan-progress receiver, starts background services and opens the
 * enrollment, permission and device-admin screens. onResume re-reads license data from the default
 * preferences, rebuilds the layout through setUI and enables or disables each section. Two
 * preference stores are shared: the static default preferences in pref and the "ADMIN" store in
 * getPref, whose ADMINLOGIN flag is set by onActivityResult for request code 1200 and cleared in
 * onStop and onDestroy. The isClickable flag blocks repeated taps until onResume or a dialog
 * button turns it back on.
 */
package com.syviNia.mdm.adp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.syviNia.additional.AdditionalActivity;
import com.syviNia.additional.MessageHistory;
import com.syviNia.alert.AlertActivity;
import com.syviNia.alert.AlertGetList;
import com.syviNia.antiTheft.Data_wipe_preference;
import com.syviNia.antiTheft.Locate;
import com.syviNia.antiTheft.SIMWatchPreference;
import com.syviNia.antiTheftCloud.AntiTheft_LoginActivity;
import com.syviNia.antiTheftCloud.Block;
import com.syviNia.antiTheftCloud.DataUsage;
import com.syviNia.antiTheftCloud.GoogleSignInPopUp;
import com.syviNia.antiTheftCloud.MainIntentService;
import com.syviNia.antivirus.ArcProgress;
import com.syviNia.antivirus.Folder_Scan_Activity;
import com.syviNia.antivirus.ScanService;
import com.syviNia.antivirus.ScanTimeActivity;
import com.syviNia.antivirus.Scan_Schedule_Pref_Activity;
import com.syviNia.appstore.AppStore;
import com.syviNia.backup.SMSbackupDBActivity;
import com.syviNia.common.AccessibilityPermisionActivity;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.DevicePermisionActivity;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.ApplicationRestraction;
import com.syviNia.communication.Events;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.MonitorDeviceLock;
import com.syviNia.communication.OutgoingCallsMainActivity;
import com.syviNia.communication.SentSMSObserver;
import com.syviNia.communication.UploadToServer;
import com.syviNia.contentLibrary.ContentLibraryMain;
import com.syviNia.help.MainHelp;
import com.syviNia.license.EnDecode;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.KeyData;
import com.syviNia.license.License;
import com.syviNia.license.RemainingTime;
import com.syviNia.login.Initonupgrade;
import com.syviNia.login.Login;
import com.syviNia.newBackup.Backup_Restore_Contact;
import com.syviNia.parental.ApplicationList;
import com.syviNia.parental.ParentalService;
import com.syviNia.parental.WebsiteTypeList;
import com.syviNia.parentalcontrol.events.MyAccessibilityService;
import com.syviNia.parentalcontrol.utils.PackageUtils;
import com.syviNia.privacy.app_permissions;
import com.syviNia.smsncallFilter.blacklistMainPage;
import com.syviNia.smsncallFilter.mainFilterPage;
import com.syviNia.smsncallFilter.whitelistMainPage;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every setUI call runs setContentView, so all view fields here are looked up again from the new
 * layout. Any code that holds a view across setUI must look it up again afterwards.
 */
public class EScanAntivirusMainActivity extends Activity {

	static final String TAG = "EScanAntivirusMain";
	private static final String TAG2 = EScanAntivirusMainActivity.class
			.getSimpleName();

	/**
	 * Dialog ids for the managed showDialog and onCreateDialog pair. DIALOG_SCANNING builds no
	 * dialog, so onCreateDialog returns null for it.
	 */
	static final int DIALOG_SCAN_SELECTOR = 0;
	static final int DIALOG_SCANNING = 1;
	private static final int DIALOG_PARENTAL_MODE = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_OUTGOING_MODE = 4;

	/**
	 * Keys into the Bundle built by onRetainNonConfigurationInstance. setUI reads only
	 * KEY_OPEN_TAB back.
	 */
	private static final String KEY_OPEN_TAB = "KeyOpenTab";
	private static final String KEY_VERIFY_DB = "KeyVerifyDB";
	/**
	 * ADMINPREF is written true by adminClick. ADMINLOGIN is the admin-session flag kept in the
	 * "ADMIN" preference store that getPref points to.
	 */
	public static final String ADMINPREF = "Adminclick";
	public static final String ADMINLOGIN = "adminlogin";
	/**
	 * 1200 is also the literal request code that the click handlers use for admin launches.
	 * ADMIN_RESULT tags the device-admin screen, and onActivityResult finishes this activity when
	 * that screen returns result code 2000.
	 */
	public static final int ADMIN_LOGIN_STATUS = 1200;
	public static final int ADMIN_RESULT = 2107;

	/**
	 * Values held in OpndTab. setUI maps all of them except OPEN_TAB_ANTITHEFT back to a
	 * performClick on the matching header after the activity is recreated.
	 */
	private static final String OPEN_TAB_ANTIVIRUS = "antivirus";
	private static final String OPEN_TAB_CALL_AND_SMS = "call&sms";
	private static final String OPEN_TAB_BACKUP = "backup";
	private static final String OPEN_TAB_ANTITHEFT = "antiTheft";
	private static final String OPEN_TAB_PARENTALLOCK = "parentalLock";
	private static final String OPEN_TAB_COMPLIENCE = "complience";

	private static final int REQUEST_CODE_FOR_RESTORE_CONTACTS = 1000;

	private static final int REQUEST_CODE_FOR_UPDATE = 2000;

	private ImageView ivHelp;
	/**
	 * The activity itself, kept under a fixed name so anonymous listeners can load animations and
	 * preferences without a qualified this.
	 */
	final Context appContext = this;
	private TextView tvError;
	private String path;
	private Button btnScan, btnAddition, btnMode, btnBlacklist, btnWhitelist,
			btnBackup, btnRestore, btnParentalMode,btnBlock,btnWipeData,btnSimWatch,btnGPSFind
			,btnOutgoingMode,btnOutgoing;

	public LinearLayout alertmsg, privacyProtection, antivirus, callAndSms,
			parentalLock, backup, additional, optimization,antiTheft,antiTheftCloud,appStore,contentlibrary;
	/**
	 * Static default preferences, assigned in onCreate before setUI runs. setUI,
	 * parentalLockOnClick, usermodeerror and other methods read group_property and other keys
	 * through this field.
	 */
	static SharedPreferences pref;
	SharedPreferences filepreference;

	/**
	 * Same default store as pref, reached through a second name. onCreate reads group_property
	 * from it to decide on the accessibility prompt.
	 */
	SharedPreferences prefGeo;
	SharedPreferences.Editor editGeo;
	Double geoLat, geoLong;
	Float geoRadArea;
	public static String tempPath;
	private static final String updateURL = "http://updates.example/av32bit-arm";

	public static final String DATABASE_PATH = "databasePath";

	/**
	 * Name of the expanded panel, or "" when all panels are collapsed. checkTabStatus resets it,
	 * onBackPressed tests it and onRetainNonConfigurationInstance saves it.
	 */
	String OpndTab = "";

	public static final String BLOCK_STATE = "block_state";
	public static final String PARENTAL_LOCK_STATE = "parentalLockState";
	public static final String COM_SCAN_RECEIVER = "com.scan.receiver";
	public static final String IS_BLOCKED = "is_blocked";
	public static final String BLOCK_STATE_SIM_WATCH = "block_state_sim_watch";
	public static final String FLAG_TO_SET_SYSTEM_APP = "flag_to_set_system_app";
	ProgressDialog progressdialog = null;
	/**
	 * Restricted apps found on the device. onResume replaces it with AlertGetList.reSetList before
	 * setUI runs. Its size chooses the compliance icon, text and notification; an empty list means
	 * healthy.
	 */
	List<PackageInfo> RemoveApplications = new ArrayList<PackageInfo>();
	private static final String NOTIFICATION_MSG = "NOTIFICATION MSG";

	public SharedPreferences getPref;
	public static GoogleApiClient googleApiClient;
	boolean is_called_for_contact_restore = false;
	private Location lastLocation;
	long otpExpiredTime;
	Bundle resume;
	AlertDialog alertDialog;
	private Cursor contactCursor;
	private Cursor cursor;
	public UploadToServer ui = null;
	HttpURLConnection conn = null;
	Object obj = new Object();
	private String data = "";
	
	public static AlarmManager am;
	public static PendingIntent pendingIntent;
	public static Intent my123intent;
	public static int checkforgcmrestore =0;
	public static boolean checkAdmin = false;
	public static String logconcatString = "";
	private SentSMSObserver mSentSMSObserver;
	
	/**
	 * Receives COM_SCAN_RECEIVER broadcasts. It is registered in onCreate and unregistered in
	 * onDestroy. The "some_msg" extra is read three ways: "Close" hides the scan overlay,
	 * "Uptodate" leaves the arc unchanged, and any other text is parsed as the progress value. For
	 * example, "42" sets the arc to 42.
	 */
	BroadcastReceiver mReceiverScan = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent

			String shortMessage = intent.getStringExtra("some_msg");

			// Views are looked up on every broadcast because setUI may have replaced the content
			// view since the last one.
			LinearLayout ActivityLayer = (LinearLayout) findViewById(R.id.ActivityLayerScan);
			ArcProgress value = (ArcProgress) findViewById(R.id.arc_progressScan);

			// Arc styling is set on each broadcast, so a freshly inflated arc is styled before its
			// progress is set.
			value.setBackgroundColor(Color.TRANSPARENT);

			value.setTextSize(50);
			value.setArcAngle(270);
			value.setStrokeWidth(20);
			value.setTextColor(Color.WHITE);
			value.setBottomTextSize((float) 18);

			if (shortMessage.equalsIgnoreCase("Close")) {

				ActivityLayer.setVisibility(View.GONE);

			} else {

				if(!shortMessage.equalsIgnoreCase("Uptodate"))
				{
					// Text that is not an integer is only logged, and the arc keeps its previous
					// progress.
					try {
						value.setProgress(Integer.parseInt(shortMessage));
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}

			}

		}
	};

	/**
	 * Guard against double taps. Guarded handlers return early while it is false and set it false
	 * before launching. It is set true again at the end of onResume or by the parental and
	 * outgoing dialog buttons.
	 */
	private boolean isClickable = true;
	
	/**
	 * Saved under KEY_VERIFY_DB in the retained bundle and not changed anywhere in this class.
	 */
	private boolean isScanEnabled = false;

	/**
	 * This method is called to scan file 
	 * @param view
	 */
	public void additionalButtonClick(View view) 
	{		
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - additionalButtonClick", this);
		
		// A second tap arriving before onResume finishes is dropped here.
		if (!isClickable) {
			return;
		}
		setIsClickable(false);
		Boolean checkAdmin = getPref.getBoolean(ADMINLOGIN, false);
		
		// Admin launches use 1200 so onActivityResult sets ADMINLOGIN true again after onStop
		// cleared it. Non-admin launches use 1234, which onActivityResult ignores, so the session
		// stays non-admin.
		if (checkAdmin)
			startActivityForResult(new Intent(this,
					Scan_Schedule_Pref_Activity.class), 1200);
		else
			startActivityForResult(new Intent(this,
					Scan_Schedule_Pref_Activity.class), 1234);
	}
	
	
	
	
	/**
	 * The framework calls this overload only for activities created with a persistable mode. All
	 * setup lives in the one-argument onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
	   super.onCreate(savedInstanceState, persistentState);

	}
	
	/**
	 * Copies the admin state into AdminValue in the "ADMIN" store before launching. Only the admin
	 * path waits for a result (1200), which restores ADMINLOGIN. There is no isClickable guard, so
	 * repeated taps can launch more than once.
	 */
	public void AdditionalClick(View view)
	{
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - AdditionalClick", this); 
		Intent intent = new Intent(this, AdditionalActivity.class);
		Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);
		SharedPreferences.Editor ed = getPref.edit();
		if (checkAdminVal == true) {
			ed.putBoolean("AdminValue", true);
			ed.apply();
			startActivityForResult(intent, 1200);
		} else {
			ed.putBoolean("AdminValue", false);
			ed.apply();
			startActivity(intent);
		}
	}
	
	/**
	 * Opens the compliance alert screen directly, with no admin or click guard.
	 */
	public void AlertClick(View view)
	{
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - AlertClick", this);
		Intent intent = new Intent(this, AlertActivity.class);
		startActivity(intent);
		
		
	}
	
	/**
	 * Toggle pattern shared by every panel header. If the panel is open, checkTabStatus collapses
	 * it. Otherwise all panels are collapsed first, then this one is expanded, animated, given an
	 * up arrow and scrolled into view, so only one panel is ever open.
	 */
	public void antiTheftOnClick(View view) {

			if (findViewById(R.id.antiTheftInside).isShown()) {
			checkTabStatus();
		}

		else {
			

			checkTabStatus();

			OpndTab = OPEN_TAB_ANTITHEFT;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.antiTheftInside);
			Animation myanimation = AnimationUtils.loadAnimation(appContext,
					R.anim.my_animation);
			linearLayout.setVisibility(View.VISIBLE);
			linearLayout.startAnimation(myanimation);

			// Every header reuses the id imgvPrivacyProtectionCustomArrow, so the arrow must be
			// looked up inside this header. An activity-wide lookup would return the first
			// header's arrow.
			ImageView arrow = (ImageView) antiTheft
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_up);
			
			scroll(view);
		}

	}
	
	/**
	 * R.id.stub is the antivirus panel. Opening it records OPEN_TAB_ANTIVIRUS so the panel is
	 * reopened after a configuration change.
	 */
	public void antivirusOnClick(View view) {
			WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - antivirusOnClick", this);
		if (findViewById(R.id.stub).isShown()) {
			checkTabStatus();
		}

		else {

			checkTabStatus();

			OpndTab = OPEN_TAB_ANTIVIRUS;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.stub);
			Animation myanimation = AnimationUtils.loadAnimation(appContext,
					R.anim.my_animation);
			linearLayout.setVisibility(View.VISIBLE);
			linearLayout.startAnimation(myanimation);

			ImageView arrow = (ImageView) antivirus
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_up);
			
			scroll(view);

		}

	}
	
	
	/**
	 * Opens the contact backup and restore screen with type "1". restoreClickListener opens the
	 * same screen with type "2".
	 */
	public void BackupContacts(View view)
	{
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - BackupContacts", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		Boolean checkAdmin = getPref.getBoolean(ADMINLOGIN, false);
		Intent intent=new Intent(this, Backup_Restore_Contact.class);
		// The type extra is passed as a String, not an int.
		intent.putExtra("type", "1");
		if (checkAdmin) {
			startActivityForResult(intent, 1200);
		} else {
			startActivityForResult(intent, 1234);
		}
		
		
	}
	
	
	public void backupOnClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - Backup", this);
	if (findViewById(R.id.backupInside).isShown()) {
		checkTabStatus();
	}

	else {

		checkTabStatus();

		OpndTab = OPEN_TAB_BACKUP;

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.backupInside);
		Animation myanimation = AnimationUtils.loadAnimation(appContext,
				R.anim.my_animation);
		linearLayout.setVisibility(View.VISIBLE);
		linearLayout.startAnimation(myanimation);

		ImageView arrow = (ImageView) backup
				.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
		arrow.setImageResource(R.drawable.arrow_up);
		
		scroll(view);

	}

}
	
	/**
	 * Opens the SMS backup screen with type "1". restoreSMS uses "2" and adds
	 * is_call_for_sms_restore false.
	 */
	public void backupSMS(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - Backup SMS", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		Boolean checkAdmin = getPref.getBoolean(ADMINLOGIN, false);
		if (checkAdmin) {
			Intent intent=new Intent(this, SMSbackupDBActivity.class);
			intent.putExtra("type", "1");
			startActivityForResult(intent, 1200);
		} else {
			Intent intent=new Intent(this, SMSbackupDBActivity.class);
			intent.putExtra("type", "1");
			startActivityForResult(intent, 1234);
		}
	}
	
	//Get Blacklist Button Click
	public void blacklistButtonClick(View view) {
		// Opens the blacklist editor. onResume enables btnBlacklist only for admins whose call
		// filter mode index is 1 or 3.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - blacklistButtonClick", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		if (getPref.getBoolean(ADMINLOGIN, false))
			startActivityForResult(
					new Intent(this, blacklistMainPage.class), 1200);
		else
			startActivityForResult(
					new Intent(this, blacklistMainPage.class), 1234);
	}
	
	
	
	/**
	 * The four anti-theft buttons start their screens with plain startActivity. Because no request
	 * code is used, returning from them leaves ADMINLOGIN cleared by onStop.
	 */
	public void btnAntiTheftBlockOnClick(View view){
		startActivity(new Intent(this, Block.class));
	}

	public void btnAntiTheftDataWipeOnClick(View view){
		startActivity(new Intent(this, Data_wipe_preference.class));
	}

	public void btnAntiTheftGpsFindOnClick(View view){
		startActivity(new Intent(this, Locate.class));
	}

	public void btnAntiTheftSimWatchOnClick(View view){
		startActivity(new Intent(this, SIMWatchPreference.class));
	}
	
	/**
	 * Listener for onBlockApp Button
	 * 
	 * @param view
	 */
	public void btnBlockAppsOnClick(View view) {
		// No isClickable guard here. The request code again decides whether ADMINLOGIN is restored
		// on return.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - block app", this);
		if (getPref.getBoolean(ADMINLOGIN, false))
			startActivityForResult(new Intent(this,
					ApplicationList.class), 1200);
		else
			startActivityForResult(new Intent(this,
					ApplicationList.class), 1234);
		
	}
	
	/**
	 * Listener for onBlockWeb Button
	 * 
	 * @param view
	 */
	public void btnBlockWebOnClick(View view) {
		// Opens the website category list. parentalLockOnClick shows this button only when
		// group_property is 1.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - block website", this);
		if (getPref.getBoolean(ADMINLOGIN, false))
			startActivityForResult(new Intent(this,
					WebsiteTypeList.class), 1200);
		else
			startActivityForResult(new Intent(this,
					WebsiteTypeList.class), 1234);
	}
	
	//CallsandSMS  Button Click
	public void callAndSMSOnClick(View view) {
		// Expands or collapses the call and SMS filter panel and records OPEN_TAB_CALL_AND_SMS
		// while it is open.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - call&sms", this);
	if (findViewById(R.id.callAndSMSFilterInside).isShown()) {
		checkTabStatus();
	}

	else {

		checkTabStatus();

		OpndTab = OPEN_TAB_CALL_AND_SMS;

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.callAndSMSFilterInside);
		Animation myanimation = AnimationUtils.loadAnimation(appContext,
				R.anim.my_animation);
		linearLayout.setVisibility(View.VISIBLE);
		linearLayout.startAnimation(myanimation);

		ImageView arrow = (ImageView) callAndSms
				.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
		arrow.setImageResource(R.drawable.arrow_up);
		
		scroll(view);

	}

}
	
	/**
	 * Compliance panel toggle. When it opens, the panel is filled from RemoveApplications.
	 */
	public void AlertClick1(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - call&sms", this);
	if (findViewById(R.id.llcomplienceinside).isShown()) {
		checkTabStatus();
	}

	else {

		checkTabStatus();

		OpndTab = OPEN_TAB_COMPLIENCE;

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llcomplienceinside);
		Animation myanimation = AnimationUtils.loadAnimation(appContext,
				R.anim.my_animation);
		linearLayout.setVisibility(View.VISIBLE);
		linearLayout.startAnimation(myanimation);

		ImageView arrow = (ImageView) alertmsg
				.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
		arrow.setImageResource(R.drawable.arrow_up);
		
		
		// These views are looked up inside the expanded panel, not in the whole activity.
		Button btn=(Button)linearLayout.findViewById(R.id.btndetail);
		ImageView imgview=(ImageView)linearLayout.findViewById(R.id.imgComplienceResult);
		TextView tvcomplienceStatus=(TextView)linearLayout.findViewById(R.id.tvcomplaincemsg);
		btn.setText(R.string.register_license);

		// For example, 3 restricted apps gives "Restricted Apps Found:3", a visible detail button
		// and the alert icon. Zero hides the button and shows the device_is_healthy text in a
		// green font tag.
		int complianSize = RemoveApplications.size();
		getString(R.string.restricted_apps_found_);
		String device_is_non_complient = "Restricted Apps Found:" + complianSize;
		
		if (complianSize > 0) {
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.view_details);
			imgview.setBackgroundResource(R.drawable.alert_02);
			tvcomplienceStatus.setText(device_is_non_complient);
		} else {
			btn.setVisibility(View.GONE);

			btn.setText(R.string.view_details);
			imgview.setBackgroundResource(R.drawable.tick_mark_02);
			tvcomplienceStatus
			.setText(Html
					.fromHtml("<font" + " color=\"#c0d234\">"
							+ getString(R.string.device_is_healthy)
							+ "</font>"));
		}
			scroll(view);
	}

	}
	 
	
	/**
	 * This method is used to check Tab status
	 */
	public void checkTabStatus() {

		// Hide Antivirus Tab data
		if (findViewById(R.id.stub).isShown()) {
			// isShown is true only when the panel and all its ancestors are visible, so a panel
			// inside a hidden section is left untouched. Each panel that gets hidden also has its
			// header arrow reset to point down.
			findViewById(R.id.stub).setVisibility(View.GONE);
			ImageView arrow = (ImageView) antivirus
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);
		}

		// Hide Privacy Protection Tab data

		if (findViewById(R.id.privacyProtectionInside).isShown()) {
			findViewById(R.id.privacyProtectionInside).setVisibility(View.GONE);
			ImageView arrow = (ImageView) privacyProtection
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);
		}
		
		// Hide antiTheft Tab
		
			if (findViewById(R.id.antiTheftInside).isShown()) {

				findViewById(R.id.antiTheftInside).setVisibility(View.GONE);
				ImageView arrow = (ImageView) antiTheft
						.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
				arrow.setImageResource(R.drawable.arrow_down);

			}

		// Hide CallsAndSMS Tab data

		if (findViewById(R.id.callAndSMSFilterInside).isShown()) {

			findViewById(R.id.callAndSMSFilterInside).setVisibility(View.GONE);
			ImageView arrow = (ImageView) callAndSms
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);

		}

		// Hide Backup Tab data

		if (findViewById(R.id.backupInside).isShown()) {

			findViewById(R.id.backupInside).setVisibility(View.GONE);
			ImageView arrow = (ImageView) backup
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);

		}

		// Hide Optimization Tab data
		if (findViewById(R.id.optimizationInside).isShown()) {

			findViewById(R.id.optimizationInside).setVisibility(View.GONE);
			ImageView arrow = (ImageView) optimization
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);

		}

		// Hide ParentalLock Tab data

		if (findViewById(R.id.parentalLockInside).isShown()) {

			findViewById(R.id.parentalLockInside).setVisibility(View.GONE);
			ImageView arrow = (ImageView) parentalLock
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);

		}
		if (findViewById(R.id.llcomplienceinside).isShown()) {

			findViewById(R.id.llcomplienceinside).setVisibility(View.GONE);
			ImageView arrow = (ImageView) alertmsg
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_down);

		}
		// Cleared after every panel is collapsed, so onBackPressed finishes next time unless
		// another panel is opened.
		OpndTab = "";

	}

	
	public void FillLayouts(LinearLayout ll, String title, String des,
			int imgicon, int pic) {
		
		// This assignment is what first sets getPref, because setUI calls FillLayouts before any
		// other method reads getPref. Mode 0 is a private store.
		getPref = getSharedPreferences("ADMIN", 0);

		// here isViewTag is used for admin exist or not
		Boolean isViewTag = getPref.getBoolean(ADMINLOGIN, false);
		// Admins see every header in normal colours. The else branch greys the headers that
		// non-admins cannot use.
		if (isViewTag) {
			
			// this is used for admin

			TextView tvTitle, tvDescription;
			ImageView imgIcon, imgvArrow;

			tvTitle = (TextView) ll
					.findViewById(R.id.txtvPrivacyProtectionCustom);
			tvDescription = (TextView) ll
					.findViewById(R.id.txtvDBPrivacyProtectionCustom);
			imgIcon = (ImageView) ll
					.findViewById(R.id.imgPrivacyProtectionCustom);
			imgvArrow = (ImageView) ll
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);

			tvTitle.setText(title);
			tvDescription.setText(des);
			imgIcon.setImageResource(imgicon);
			imgvArrow.setImageResource(pic);
		} else {


			TextView tvTitle, tvDescription;
			ImageView imgIcon, imgvArrow;

			tvTitle = (TextView) ll
					.findViewById(R.id.txtvPrivacyProtectionCustom);
			tvTitle.setText(title);
			// Greying goes by the displayed title, so a different translation of these titles
			// would skip it.
			if (title.equalsIgnoreCase("Backup") || 
					title.equalsIgnoreCase("Web and App Control") ||
					title.equalsIgnoreCase("App Control")) {
				tvTitle.setTextColor(Color.GRAY);
			}

			tvDescription = (TextView) ll
					.findViewById(R.id.txtvDBPrivacyProtectionCustom);
			tvDescription.setText(des);

			// For example, a parental description such as "Mode : Off" contains the mode string
			// and is greyed, as is any description containing the disabled string.
			if (des.equalsIgnoreCase(getString(R.string.backup_contacts_and_sms))
					|| des.equalsIgnoreCase(getString(R.string.backup_contacts_sms_BYOD))
					|| des.contains(getString(R.string.mode))
					|| des.contains(getString(R.string.disabled))) {
				tvDescription.setTextColor(Color.GRAY);
			}

			imgIcon = (ImageView) ll
					.findViewById(R.id.imgPrivacyProtectionCustom);
			imgvArrow = (ImageView) ll
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);

			imgIcon.setImageResource(imgicon);
			// A pic of 0 leaves the arrow with no image; setUI passes 0 for headers that do not
			// expand.
			imgvArrow.setImageResource(pic);

		}

	}

	//Call and SMS Mode Listener
	public void modeButtonClick(View view) {
		// Opens the call and SMS filter mode screen. onResume later reads callnsms_mode to label
		// btnMode.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - mode", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		if (getPref.getBoolean(ADMINLOGIN, false))
			startActivityForResult(new Intent(this,
					mainFilterPage.class), 1200);
		else
			startActivityForResult(new Intent(this,
					mainFilterPage.class), 1234);
	}
	
	
	//Outgoing calls mode
	public void outgoingcallsModeclicked(View view) {
		// Only shows the outgoing-mode dialog. isClickable stays false until one of that dialog's
		// buttons sets it back.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - mode", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);
	     showDialog(DIALOG_OUTGOING_MODE);
	}
		
	/**
	 * The first Back collapses an open panel, and only a Back with nothing open finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - back press", this);
		
		Log.v(TAG, "onBackpress");

		if (!OpndTab.equals("")) {
			checkTabStatus();
		} else {
			finish();

		}

	}

	
	/**
	 * The admin session never outlives this activity. The try block ensures a failure while
	 * writing the preference still lets the receiver registered in onCreate be unregistered.
	 */
	@Override
	protected void onDestroy() {
		try {
			Log.v(TAG, "onDestroy checkAdminVal- " + getPref.getBoolean(ADMINLOGIN, false));
			SharedPreferences.Editor ed = getPref.edit();
			ed.putBoolean(ADMINLOGIN, false);
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(mReceiverScan);
		if (mSentSMSObserver != null) {
			getContentResolver().unregisterContentObserver(mSentSMSObserver);
			mSentSMSObserver = null;
		}
		super.onDestroy();
	}

	/**
	 * Forwards the stored ScanType (default 0) as scan_type. FLAG_ACTIVITY_NEW_TASK is added to
	 * the launch.
	 */
	public void scanBackGraundClick(View view) {
		int ScanType = pref.getInt("ScanType", 0);
		Intent intent=new Intent(this, ScanTimeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("scan_type", ScanType);
		startActivity(intent);
	}

	/**
	 * Before API 23 the overlay permission is granted at install, so the method returns true
	 * there. onResume only logs the result.
	 */
	boolean checkOverlayPermission() {
		boolean decision = true;
		if (Build.VERSION.SDK_INT >= 23) {
			decision = Settings.canDrawOverlays(this);
		}
		return decision;
	}
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	
		try {
			WriteLogToFile.writeCommunicationLog( "EScanAntivirusMainActivity - create", this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onCreate(savedInstanceState);
		commonGlobalVariables.getDirectoryPath(this);
		IntentFilter filter = new IntentFilter(COM_SCAN_RECEIVER);
		// Registered on every create and paired with the unregister in onDestroy.
		registerReceiver(mReceiverScan, filter);		
		startService(new Intent(this,MonitorDeviceLock.class ));

		editGeo = (prefGeo = PreferenceManager
				.getDefaultSharedPreferences(this)).edit();

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		setUI(savedInstanceState);
		// Kept so onResume can pass the same saved state to setUI when it rebuilds the screen.
		resume=savedInstanceState;
		if(!pref.getBoolean("is_regester_on_local_server", false)){
			Intent intent = new Intent(this, ApplicationRestraction.class);
			startActivity(intent);
			return;
		}
		otpExpiredTime = pref.getLong("OTP_EXPIRED_TIME", 0);
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager)getSystemService(
				Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(this, DeviceAdminEscanReceiver.class);
		// The observer for sent-message changes is registered once per activity and released in
		// onDestroy.
		if(mSentSMSObserver == null){
			mSentSMSObserver=new SentSMSObserver(new Handler(), this);
			this.getContentResolver().registerContentObserver(SentSMSObserver.STATUS_URI, true, mSentSMSObserver); 
			SharedPreferences.Editor edit	=	pref.edit();
			edit.putBoolean("is_sms_observer_registered", true);
			edit.commit();
		}
		
		boolean fresh_enrollment = pref.getBoolean("fresh_enrollment", false);
		// Runs once after enrollment. The flags are written only after the event, the toast and
		// the MainIntentService start (command 16) succeed. An exception leaves fresh_enrollment
		// true, so the block runs again on the next create.
		if(!pref.getBoolean(BLOCK_STATE, false) && fresh_enrollment){
			WriteLogToFile.writeCommunicationLog( "fresh_enrollment -" + fresh_enrollment, this);
			try {
				WriteLogToFile.writeCommunicationLog( "sending software events", this);
				Events mEvents = new Events(this);
				mEvents.eventEnrollmentSuccess();
				Toast.makeText(this, "Successfully enrolled", Toast.LENGTH_LONG)
						.show();
				Intent mIntentService = new Intent(this, MainIntentService.class);
				mIntentService.putExtra("command", 16);
				startService(mIntentService);
				SharedPreferences.Editor edit	=	pref.edit();
				edit.putBoolean(BLOCK_STATE, true);
				edit.putBoolean("fresh_enrollment", false);
				edit.commit();
			
			} catch (Exception e) {
				e.printStackTrace();
				WriteLogToFile.writeCommunicationLog( "Exception in sending software events" + e.getMessage(), this);
			}
		}
		
		// Schedules the license check for the current clock time. For example, a create at 14:05
		// stores hour 14 and minute 5 and sets the alarm for 14:05.
		if(!pref.getBoolean("IS_SCHEDULE_FOR_LICENSE_CHECK", false)){
			try {
				//check remaining time for Licence.
				RemainingTime mRemainingTime = new RemainingTime(this);
				SharedPreferences.Editor edit = pref.edit();
				Calendar today = Calendar.getInstance();
				int hour = today.get(Calendar.HOUR_OF_DAY);
				int minute = today.get(Calendar.MINUTE);

				WriteLogToFile.writeCommunicationLog("Schedule license check time ->" + hour + ":" + minute, this);

				edit.putInt("KEY_SCHEDULE_HOUR_LICENSE", hour);
				edit.commit();

				edit.putInt("KEY_SCHEDULE_MINUTE_LICENSE", minute);
				edit.commit();

				mRemainingTime.setAlarmForLicenseCheck(hour, minute);// Device Time
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// For device admin login only.
		boolean isActive = mDevicePolicyManager.isAdminActive(mDeviceAdmin);
		Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);

		// The accessibility prompt is shown only for group_property 1 or 2 (1 when absent) on API
		// 22 and above.
		if ((prefGeo.getInt("group_property",1)==1||prefGeo.getInt("group_property",1)==2) && Build.VERSION.SDK_INT >= 22)
		{
			if(!isAccessibilitySettingsOn(getApplicationContext())){
				if (checkAdminVal == true)
					startActivityForResult(new Intent(
							this, AccessibilityPermisionActivity.class),
							1200);
				else
					startActivityForResult(new Intent(
							this, AccessibilityPermisionActivity.class),
							1234);
			}

		}
		// The request code follows the admin state, as in the click handlers, so an admin session
		// survives the permission screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PackageUtils.needPermissionForBlocking(this)) {
			if (checkAdminVal == true)
				startActivityForResult(new Intent(
						this, DevicePermisionActivity.class),
						1200);
			else
				startActivityForResult(new Intent(
						this, DevicePermisionActivity.class),
						1234);
		}

		// VpnService.prepare returns null once the user has already consented. Only then is the
		// running VPN checked; a non-null intent is only logged. Users who denied VPN
		// (PERMISSION_DENY_VPN) skip this block.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !pref.getBoolean("PERMISSION_DENY_VPN", false))
		{
				Intent intent = VpnService.prepare(this);
				if (intent != null) {
					WriteLogToFile.writeCommunicationLog( "VPN Permission Popup shown", this);
				}else{
					GeneralFunctions.checkVpnIsRunningFromMainActivity(this);
				}
			}

		// These permission screens are launched back to back and stack, so the last one started,
		// device admin, is shown first. A 2000 result from it finishes this activity.
		if (!isActive) {
			startActivityForResult(new Intent(this,
					DeviceAdminActivity.class), ADMIN_RESULT);
		}

		// Overlay rotating image
		if (findViewById(R.id.ActivityLayer).isShown()) {

			// A linear spin of 360 degrees every 1000 ms around the image centre, repeated
			// forever, used while the update overlay layer is visible.
			ImageView UpdaterImageView = (ImageView) findViewById(R.id.UpdaterImageView);
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.RESTART);
			UpdaterImageView.startAnimation(anim);

		}

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// First-run block guarded by data_usage_alarm. It starts the usage thread, sends the
		// stored registration_id ("UNKNOWN" if absent), schedules the alarms and sets the flag so
		// none of this repeats.
		Boolean usage_alarm = p.getBoolean("data_usage_alarm", false);

		if (!usage_alarm) {
			try{
				DataUsage dataUsage=new DataUsage(this);
				// A Thread can be started only once. The isAlive test and the
				// IllegalThreadStateException catch keep a second start from failing this create.
				if(!dataUsage.isAlive())
				dataUsage.start();
			}
			catch(IllegalThreadStateException e){
				e.printStackTrace();
			}
			Events event = new Events(this);
			event.fireBaseUpdate(pref.getString("registration_id",
					"UNKNOWN"));
			setAlarmForDataUsage();
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("data_usage_alarm", true);
			ed.commit();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Intent intent1 = VpnService.prepare(this);
				if (intent1 == null) {
					GeneralFunctions.checkVpnIsRunningFromMainActivity(this);
				}
			}
		}
		
		// The dialog cannot be cancelled, so it closes only through OK or Cancel. It is shown on
		// every create while the overlay permission is missing.
		if (!checkOverlayPermission()) {
			final Dialog dialogCommon = new Dialog(this);
			dialogCommon.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogCommon.setCancelable(false);
			LayoutInflater inflater = getLayoutInflater();
			View commonView = inflater.inflate(R.layout.comon_pupup, null);
			TextView tv = (TextView) commonView.findViewById(R.id.commonTitleId);
			TextView pop_up_message = (TextView) commonView.findViewById(R.id.message);
			Button btnOk = (Button) commonView.findViewById(R.id.btnOkCommon);
			Button btnCancelO = (Button) commonView.findViewById(R.id.btnCancelCommon);
			btnCancelO.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogCommon.dismiss();
				}
			});
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the overlay settings page for this package with request code 25541,
					// which onActivityResult does not handle.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getApplicationContext().getPackageName()));
					startActivityForResult(intent, 25541);
			
					dialogCommon.dismiss();
				}
			});

			Button closeButton = (Button) commonView.findViewById(R.id.btnCloseCommon);
			closeButton.setVisibility(View.GONE);
			pop_up_message
					.setText("Screen overlay permission is required for device block feature");
			pop_up_message.setVisibility(View.VISIBLE);
			tv.setText("Screen Overlay Permission");
			dialogCommon.setContentView(commonView);
			dialogCommon.show();
			// The window width is set after show() so the popup fills the screen width.
			dialogCommon.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			WriteLogToFile.write_general_log("Overy permission Dialog is Launched",this);	

		}

	}
	
	/**
	 * Both data-usage alarms are delegated to RemainingTime. The argument 15 is passed to it as
	 * is.
	 */
	public void setAlarmForDataUsage() {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - ALARM SET", this);
		RemainingTime mRemainingTime = new RemainingTime(this);
		mRemainingTime.setAlarmForDataUsage(15);
		mRemainingTime.setAlarmForDataEvent();
	}
	
	/**
	 * Managed dialogs are built once per id and then cached, so values read here, such as the
	 * checked item, stay as they were when the dialog was first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - dialog create", this);
		
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SCAN_SELECTOR:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.scan_area) + " : ");

			String[] arrayOfScanTypes = getResources().getStringArray(R.array.scan_item);

			builder.setNeutralButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					AlertDialog alert = (AlertDialog) dialog;
					Button cancelbutton = (Button) alert
							.getButton(DialogInterface.BUTTON_POSITIVE);
					cancelbutton.setText(EScanAntivirusMainActivity.this
							.getString(R.string.resume));
					alert.show();
				}
			});

			builder.setItems(arrayOfScanTypes,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences	pref	=	PreferenceManager.getDefaultSharedPreferences(appContext);
					// Items 0 and 2 start ScanService as a foreground service with scan_type 0 or
					// 2 and command 0. Item 1 records "Folder Scan" in path and opens the folder
					// picker.
					switch (which) {
					case 0:
						final Intent intent = new Intent(
								appContext,
								ScanService.class);

						final Bundle b = new Bundle();

						b.putInt("scan_type", 0);
						b.putInt("command", 0);
						intent.putExtras(b);
						ContextCompat.startForegroundService(EScanAntivirusMainActivity.this, intent);
						break;
					case 1:
					path = "Folder Scan";

					Intent intent1 = new Intent(
							appContext,
							Folder_Scan_Activity.class);
					startActivity(intent1);

					break;
					case 2:

						final Intent intent2 = new Intent(
								appContext,
								ScanService.class);
						final Bundle b2 = new Bundle();

						b2.putInt("scan_type", 2);
						b2.putInt("command", 0);
						intent2.putExtras(b2);
						
						ContextCompat.startForegroundService(EScanAntivirusMainActivity.this, intent2);

						break;
					default:
						break;
					}
				}
			});

			AlertDialog alertDialog = builder.create();
			dialog = alertDialog;
			break;
		case DIALOG_SCANNING:

			break;
		case DIALOG_PARENTAL_MODE:

			AlertDialog.Builder builder2;

			builder2 = new AlertDialog.Builder(this);
			final SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);

			// The stored parental_mode is read once, when the dialog is first built.
			int mode = pref.getInt("parental_mode", 0);

			// Group 1 checks the stored mode itself. For other groups only mode 2 is shown as
			// checked (item 1); everything else checks item 0
			if (pref.getInt("group_property", 1) != 1)
				mode = (mode == 2) ? 1 : 0;

			DialogInterface.OnClickListener onModeClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent i2 = new Intent(EScanAntivirusMainActivity.this,
							ParentalService.class);
					Events mEvents = new Events(EScanAntivirusMainActivity.this);
					int str_mode_id = R.string.off;

					// For group_property 4 or 2 (1 when absent), any choice other than Off becomes
					// 2. For example, tapping item 1 turns on app blocking, turns off web blocking
					// and gives the application1 label.
					if((pref.getInt("group_property", 1)==4||pref.getInt("group_property", 1)==2)&&which!=0)
						which =2;

					boolean isRunning = false;

					// Mapping of choices: 0 is off, 1 is website only, 2 is apps only and 3 is
					// both. Only 0 leaves isRunning false, and each case fires the matching enable
					// and disable events.
					switch (which) {
					case 3:
						str_mode_id = R.string.both;
						isRunning = true;
						mEvents.eventApplicationEnabled();
						mEvents.eventWebEnabled();
						break;
					case 2:
						str_mode_id = R.string.application1;
						isRunning = true;
						mEvents.eventApplicationEnabled();
						mEvents.eventWebDisabled();
						break;
					case 1:
						str_mode_id = R.string.website;
						isRunning = true;
						mEvents.eventApplicationDisabled();
						mEvents.eventWebEnabled();
						break;
					case 0:
						mEvents.eventWebDisabled();
						mEvents.eventApplicationDisabled();
						break;
					}

					// is_setting_change is committed before the service is started with the new
					// mode.
					SharedPreferences.Editor ed = pref.edit();
					ed.putBoolean("is_setting_change", true);
					ed.commit();

					i2.putExtra("isRunning", isRunning);
					i2.putExtra("parental_mode", which);
					ContextCompat.startForegroundService(EScanAntivirusMainActivity.this, i2);

					// The stored parental_mode is the adjusted value of which, so a BYOD choice is
					// saved as 2.
					ed = pref.edit();
					ed.putBoolean(PARENTAL_LOCK_STATE, isRunning);
					ed.putInt("parental_mode", which);
					ed.commit();

					// The header description and the panel button are updated at once, so the
					// screen matches before the next onResume rebuilds it.
					TextView temp = (TextView) parentalLock
							.findViewById(R.id.txtvDBPrivacyProtectionCustom);
					temp.setText(getString(R.string.mode) + " : " + getString(str_mode_id));
					btnParentalMode.setText(getString(R.string.mode) + " : " + getString(str_mode_id));
					dismissDialog(DIALOG_PARENTAL_MODE);
					setIsClickable(true);
				}
			};

			// Group 1 lists the full parental_modes array; all other groups list the BYOD array.
			int resid = R.array.parental_modes;
			if (pref.getInt("group_property", 1) == 1) {
				resid = R.array.parental_modes;
			} 
			else {
				resid = R.array.parental_modes_BYOD;
			} 

			builder2.setSingleChoiceItems(resid, mode, onModeClickListener);

			builder2.setTitle(R.string.mode);
			builder2.setNegativeButton(R.string.close,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					dismissDialog(DIALOG_PARENTAL_MODE);
					setIsClickable(true);
				}
			});

			// Cancelling is disabled, so isClickable is always set back by either the Close button
			// or a mode choice.
			builder2.setCancelable(false);
			dialog = builder2.create();
			break;
		case DIALOG_PROGRESS:

			// Cancelling this progress dialog unregisters mHandleMessageReceiver, the same
			// receiver that otherwise unregisters itself and dismisses this dialog when it fires.
			dialog = ProgressDialog.show(this, null,
					getString(R.string.registering_to_server), true, true);
			DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					unregisterReceiver(mHandleMessageReceiver);
				}
			};
			dialog.setOnCancelListener(cancelListner);
			break;
			
		case DIALOG_OUTGOING_MODE:
			AlertDialog.Builder builderOutgoing;

			builderOutgoing = new AlertDialog.Builder(this);
			SharedPreferences	mpref	=	PreferenceManager.getDefaultSharedPreferences(this);

			// The stored OUTGOING_MODE is used directly as the checked item: 0 is off and 1 is
			// whitelist.
			int CallsSource = mpref.getInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);
			DialogInterface.OnClickListener onModeClickListenerOutgoing = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					SharedPreferences	mpref	=	PreferenceManager.getDefaultSharedPreferences(EScanAntivirusMainActivity.this);
					Events	mEvents	=	new Events(EScanAntivirusMainActivity.this);
					int str_mode_id = R.string.off;
					switch (which) {
					
					case 0:
						mEvents.eventOutgoingModeDisable();
						break;
					case 1:
						str_mode_id = R.string.white_List;
						mEvents.eventOutgoingModeEnable();
						break;
					}
					
					// Both writes go to the default store through mpref, which is not the "ADMIN"
					// store.
					SharedPreferences.Editor ed=mpref.edit();
					ed.putBoolean("is_setting_change", true);
					ed.commit();
					
					ed = mpref.edit();
					ed.putInt(OutgoingCallsMainActivity.OUTGOING_MODE, which);
					ed.commit();
					SharedPreferences getPref = EScanAntivirusMainActivity.this.getPref;

					// checks whether the admin is logged in
					Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);
					EScanAntivirusMainActivity.this.getPref.edit();
					Events checkevent = new Events(EScanAntivirusMainActivity.this);

					String sCountValue = mpref
							.getString("callnsms_mode", "both");

					// For admins, choosing Off re-fires the filter event from callnsms_mode
					// ("none" means disabled, anything else enabled) and disables btnOutgoing.
					// Choosing whitelist enables both. The AdminValue written here lands in the
					// default store because ed comes from mpref.
					if (checkAdminVal) {

						if(which == 0){
						if(sCountValue.equals("none"))
							checkevent.eventCallSMSFilterDisabled();
						else
							checkevent.eventCallSMSFilterEnable();
							 btnOutgoing.setEnabled(false);
						}
						else{
							checkevent.eventCallSMSFilterEnable();
							btnOutgoing.setEnabled(true);
						}
						ed.putBoolean("AdminValue", true);
						ed.commit();

					} else {
						
                        btnBlacklist.setEnabled(false);
						ed.putBoolean("AdminValue", false);
						ed.commit();
					}
					
					String mod = mpref.getString("callnsms_mode", "both");
					int count1 = 0;
					// count1 becomes the index of callnsms_mode in the entry values, or the array
					// length when no entry matches. In that case the default branch shows Enabled.
					for (String callStateValue : EScanAntivirusMainActivity.this.getResources()
							.getStringArray(R.array.prefs_callnsmsFilter_mode_entryValues)) {
						if (callStateValue.equalsIgnoreCase(mod)) {
							break;
						}
						count1++;
					}

					// The header shows a red Disabled only when the filter is at the first entry
					// and the outgoing mode is off; every other pair shows Enabled.
					switch (count1) {
					case 0:
						if (which==0) {
							TextView textView = (TextView) callAndSms
									.findViewById(R.id.txtvDBPrivacyProtectionCustom);
							String disabled = getString(R.string.mode) + " : <font" + " color=\"#FF3333\">" + getString(R.string.disabled) + "</font>";
							textView.setText(Html.fromHtml(disabled));	
						} else {
							TextView textView = (TextView) callAndSms
									.findViewById(R.id.txtvDBPrivacyProtectionCustom);
							textView.setText(getString(R.string.mode) + " : "
									+ getString(R.string.enabled));
						}
						break;
					default:
						TextView textView1 = (TextView) callAndSms
								.findViewById(R.id.txtvDBPrivacyProtectionCustom);
						textView1.setText(getString(R.string.mode) + " : "
								+ getString(R.string.enabled));
						break;
					}
					
					// str_mode_id stays R.string.off unless whitelist was chosen.
					btnOutgoingMode.setText(getString(R.string.mode) + " : " +
						getString(str_mode_id));
					dismissDialog(DIALOG_OUTGOING_MODE);
					setIsClickable(true);
				

				}};
				
			int residOutgoing = R.array.prefs_callnsmsFilter_mode_entries_Outgoing;
			builderOutgoing.setSingleChoiceItems(residOutgoing, CallsSource, onModeClickListenerOutgoing);
			builderOutgoing.setTitle(R.string.mode);
			builderOutgoing.setNegativeButton(R.string.close,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					dismissDialog(DIALOG_OUTGOING_MODE);
					setIsClickable(true);
				}
			});

			// The dialog cannot be cancelled, so Close or a choice always sets isClickable back.
			builderOutgoing.setCancelable(false);
			dialog = builderOutgoing.create();
			break;

		default:
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the help menu; onOptionsItemSelected handles its icontext item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - option create", this);
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}
	
	//On help Click
	public void onHelpClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - help click", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		// The raw help document depends on the build's CustomizableClass.PRODUCT value.
		Intent intent = new Intent(EScanAntivirusMainActivity.this,
				MainHelp.class);

		if (CustomizableClass.PRODUCT == CustomizableClass.Products.END_POINT_SECURITY)
			intent.putExtra("raw_id", R.raw.help_main_end);
		else
			intent.putExtra("raw_id", R.raw.help_main);

		startActivity(intent);

	}

	/**
	 * Shows the given error text, then disables the licensed sections and calls SetModuleOff. The
	 * parental service is told to stop (isRunning false, mode 0) and the stopped state is stored.
	 */
	private void onLicenseError(int iError) {

		TextView tvLicKey = (TextView) findViewById(R.id.tvLicError);
		tvLicKey.setVisibility(View.VISIBLE);

		Button btnReg = (Button) findViewById(R.id.btnRegister);
		tvLicKey.setText(iError);
		btnReg.setVisibility(View.GONE);
		btnReg.setText(R.string.register_license);
		// Only the headers and btnAddition are disabled. Panels that are already open keep their
		// buttons active.
		callAndSms.setEnabled(false);
		backup.setEnabled(false);
		parentalLock.setEnabled(false);
		btnAddition.setEnabled(false);
		antiTheftCloud.setEnabled(false);	
		SetModuleOff();
		// For the ANTIVIRUSPRO product the service is also sent a plain startService before the
		// foreground start below.
		if (CustomizableClass.PRODUCT == CustomizableClass.Products.ANTIVIRUSPRO) {

			Intent i2 = new Intent(this, ParentalService.class);
			i2.putExtra("isRunning", false);
			i2.putExtra("parental_mode", 0);
			startService(i2);
			SharedPreferences temp = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = temp.edit();
			ed.putBoolean(PARENTAL_LOCK_STATE, false);

			ed.putInt("parental_mode", 0);
			ed.apply();

		}


		Intent i2 = new Intent(this, ParentalService.class);
		i2.putExtra("isRunning", false);
		i2.putExtra("parental_mode", 0);
		ContextCompat.startForegroundService(this, i2);
		SharedPreferences temp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = temp.edit();
		ed.putBoolean(PARENTAL_LOCK_STATE, false);

		ed.putInt("parental_mode", 0);
		ed.apply();

	}
	
	/**
	 * Turns every feature off. The parental service is stopped, and parental, SIM watch, GPS, data
	 * wipe, outgoing mode and block state are reset. callnsms_mode becomes entry value index
	 * parseInt("1") - 1 = 0. The service start comes first in the try block, so if it throws, none
	 * of the preferences are written.
	 */
	public void SetModuleOff() {
		try{
			Intent i2 = new Intent(EScanAntivirusMainActivity.this,
					ParentalService.class);
			i2.putExtra("isRunning", false);
			i2.putExtra("parental_mode", 0);
			ContextCompat.startForegroundService(EScanAntivirusMainActivity.this, i2);

			SharedPreferences temp = PreferenceManager
					.getDefaultSharedPreferences(EScanAntivirusMainActivity.this);

			SharedPreferences.Editor ed = temp.edit();
			ed.putBoolean(PARENTAL_LOCK_STATE, false);
			ed.putBoolean("enable_sim_watch", false);
			ed.putBoolean("enable_gps", false);
			ed.putInt("parental_mode", 0);
			ed.putBoolean("antiTheft_data_wipe", false);
			ed.putInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);
			ed.putBoolean(BLOCK_STATE, false);
			ed.putString(
					"callnsms_mode",
					EScanAntivirusMainActivity.this.getResources().getStringArray(
							R.array.prefs_callnsmsFilter_mode_entryValues)[Integer
							                                               .parseInt("1") - 1]);
			ed.putBoolean(BLOCK_STATE, false);
			ed.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true in every case, including unknown items and taps ignored by the isClickable
	 * guard.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - option select menu", this);
		switch (item.getItemId()) {
		case R.id.icontext:
			if (!isClickable) {
				return true;
			}
			setIsClickable(false);

			final Intent intent = new Intent(EScanAntivirusMainActivity.this,
					MainHelp.class);
			if (CustomizableClass.PRODUCT == CustomizableClass.Products.END_POINT_SECURITY)
				intent.putExtra("raw_id", R.raw.help_main_end);
			else
				intent.putExtra("raw_id", R.raw.help_main);
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * Parental mode needs an active device admin. Without one the admin screen opens, and
	 * isClickable stays false until the next onResume.
	 */
	public void onParentalModeClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - parental mode", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(this,
				DeviceAdminEscanReceiver.class);

		if (!mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
			final Intent mIntent = new Intent(this, DeviceAdminActivity.class);
			startActivity(mIntent);
			return;
		}
		showDialog(DIALOG_PARENTAL_MODE);
	}
	
	/**
	 * Rebuilds the whole screen on every return. It refreshes the compliance list, rebuilds the
	 * layout with setUI, checks the license, relabels the filter, anti-theft and compliance
	 * headers, and only then sets isClickable back to true.
	 */
	@Override
	protected void onResume() {

		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - resume", this);
		super.onResume();
		Log.v(TAG, "in onResume");
		
		WriteLogToFile.write_scanning_log("OverlayPermission Status :- "+checkOverlayPermission(),getApplicationContext());
		
		// The spinner is started again because setUI in onResume and onCreate re-inflates the
		// overlay image.
		if (findViewById(R.id.ActivityLayer).isShown()) {

			ImageView UpdaterImageView = (ImageView) findViewById(R.id.UpdaterImageView);
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.RESTART);
			UpdaterImageView.startAnimation(anim);

		}
		Boolean isUpgrade=false;

		SharedPreferences mPreferences	=	PreferenceManager.getDefaultSharedPreferences(appContext);
		isUpgrade	=	mPreferences.getBoolean("Isupgrade", false);
		
		File file	=	new File(commonGlobalVariables.getDirectoryPath(appContext)+"/.eScanWeb");
		
		// Initonupgrade runs when the Isupgrade flag is missing or the marker path under the app
		// directory does not exist. Because the flag is set at once, a later run happens only when
		// that path is still missing.
		if(!isUpgrade || !file.exists())
		{
			Initonupgrade mobj =new Initonupgrade(appContext);
			mobj.start();
			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putBoolean("Isupgrade", true);
			ed.commit();
		}
		// The old list is emptied before the field is replaced, so any holder of the previous list
		// object sees it empty.
		RemoveApplications.clear();
		RemoveApplications =AlertGetList.reSetList(EScanAntivirusMainActivity.this);
		int complianSize = RemoveApplications.size();	
		
		// setUI re-inflates the layout, so every label and enabled state set below starts from the
		// defaults written there.
		setUI(resume);
		Button btnReg = (Button) findViewById(R.id.btnRegister);
		Button btnAdmin = (Button) findViewById(R.id.btnadmin);
		btnReg.setText(R.string.register_license);

		TextView tvNoLic = (TextView) findViewById(R.id.tvLicError);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(EScanAntivirusMainActivity.this);

		// Both values come from the default preferences. The stored expiry text is decoded and
		// trimmed before it is compared or parsed.
		String licKey = sharedPreferences.getString("ktlk", null);
		String licExpTime = EscanEncoder.androidDecode(sharedPreferences.getString("csfs", null));
        
		licExpTime = licExpTime.trim();
		
		boolean isSusbend = sharedPreferences.getBoolean("kisl", false);
		// The licensed path requires a stored key and an expiry other than "UNKNOWN". The expiry
		// must then be a decimal millisecond count; any other text makes Long.valueOf throw.
		if (licKey != null && !licExpTime.equalsIgnoreCase("UNKNOWN")) {
			Long expiryTime = Long.valueOf(licExpTime);
			String lic_type = null;


			EnDecode encodeObject = new EnDecode();
			// A result of 0 means the key decoded; any other value goes to the invalid-key error.
			int decodeResult = encodeObject.tDecode(licKey.trim().toCharArray());
			if (decodeResult == 0) {
				KeyData data = encodeObject.getResult();
				String pidCompare = String.valueOf(data.getProductId())
						+ String.valueOf(data.getProductCode());

				// The product id and product code, each turned into text, are joined and checked
				// against the four accepted values. Any other pair logs and shows
				// invalid_license_key.
				if ((pidCompare.trim()).equals("5CE")
						|| (pidCompare.trim()).equals("5IA")
						|| (pidCompare.trim()).equals("5IB")
						|| (pidCompare.trim()).equals("5CI")) {

					// License type 1 is treated as trial and 2 as full. Any other type leaves
					// lic_type null, so the screen stays as setUI built it.
					if (data.getTypeOfLic() == 1)
						lic_type = "eval";
					else if (data.getTypeOfLic() == 2)
						lic_type = "acad";
				} 
				else{
					WriteLogToFile.writeCommunicationLog("EScanAntivirusMainActivity - Invalid Lic key, invalid PID", this);
					onLicenseError(R.string.invalid_license_key);
				}
				if (lic_type != null) {
					if (lic_type.equals("eval")) {
						String khe	=	sharedPreferences.getString("khe", null);
						khe	=	EscanEncoder.androidDecode(khe);
						// A trial is active only while it is unexpired, not suspended and its
						// decoded khe value is not "true". Remaining days use integer division by
						// 86,400,000 ms. For example, 3.5 days left gives 302,400,000 / 86,400,000
						// = 3.
						if ((System.currentTimeMillis() < expiryTime) && (!isSusbend) && !(khe.equalsIgnoreCase("true"))) {

							String msg = String
									.format(getString(R.string.your_trial_period_will_expire_in_),
											(expiryTime - System
													.currentTimeMillis()) / (24 * 60 * 60 * 1000));

							tvNoLic.setText(msg);
							btnReg.setVisibility(View.VISIBLE);
							tvNoLic.setVisibility(View.VISIBLE);

						} else {
							// The expired branch checks khe first, then suspension, then plain
							// expiry, so khe "true" always shows trial_period_expired.
							if(khe.equals("true")){
								onLicenseError(R.string.trial_period_expired);
							}else if(isSusbend){
								onLicenseError(R.string.your_trial_period_is_suspended);
							}else{
								onLicenseError(R.string.trial_period_expired);	
							}

						}

					} else if (lic_type.equals("acad")) {
						// With a full license the register prompt is hidden and the admin button
						// is shown. That button is disabled when the decoded cn_dsa value equals
						// one fixed name.
						btnReg.setVisibility(View.GONE);
						tvNoLic.setVisibility(View.GONE);

						btnAdmin.setVisibility(View.VISIBLE);
						String adminName=sharedPreferences.getString("cn_dsa", "1234");
						adminName=EscanEncoder.androidDecode(adminName);
						if(adminName.equals("SAMPLESTOREADMIN")){
							btnAdmin.setEnabled(false);
						}else{
							btnAdmin.setEnabled(true);	
						}
						
						// getPref is read again here, so the admin check below sees the ADMINLOGIN
						// value that onActivityResult may have just written.
						getPref = getSharedPreferences("ADMIN", 0);

						Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);
						if(!checkAdminVal){
							usermodeerror();
						}else{
							onValidUser();
							btnAdmin.setVisibility(View.GONE);	
						}
						
						// Expiry and suspension are checked after the user or admin state is
						// applied, so onLicenseError runs last and its disabled sections win.
						if (System.currentTimeMillis() > expiryTime) {
							onLicenseError(R.string.license_key_expired);
						} else if (isSusbend) {
							onLicenseError(R.string.your_trial_period_is_suspended);
						}
					}
				}

			} else {
				WriteLogToFile.writeCommunicationLog("EScanAntivirusMainActivity - Invalid Lic key, encoded result is not 0", this);
				onLicenseError(R.string.invalid_license_key);

			}
		} else {
			// With no key or an "UNKNOWN" expiry, every section is disabled and all modules are
			// turned off, as in onLicenseError.
			btnReg.setVisibility(View.VISIBLE);
			btnReg.setText(R.string.register_license);
			antiTheft.setEnabled(false);
			callAndSms.setEnabled(false);
			additional.setEnabled(false);
			backup.setEnabled(false);
			parentalLock.setEnabled(false);
			btnAddition.setEnabled(false);
			antivirus.setEnabled(false);
			alertmsg.setEnabled(false);
			antiTheftCloud.setEnabled(false);
			SetModuleOff();
			if (CustomizableClass.PRODUCT == CustomizableClass.Products.ANTIVIRUSPRO) {

				Intent i2 = new Intent(this, ParentalService.class);
				i2.putExtra("isRunning", false);
				i2.putExtra("parental_mode", 0);
				this.startService(i2);

				SharedPreferences temp = PreferenceManager
						.getDefaultSharedPreferences(this);

				SharedPreferences.Editor ed = temp.edit();
				ed.putBoolean(PARENTAL_LOCK_STATE, false);
				ed.putInt("parental_mode", 0);
				ed.commit();
			}

			
			Intent i2 = new Intent(this, ParentalService.class);
			i2.putExtra("isRunning", false);
			i2.putExtra("parental_mode", 0);
			ContextCompat.startForegroundService(this, i2);

			SharedPreferences temp = PreferenceManager
					.getDefaultSharedPreferences(this);

			SharedPreferences.Editor ed = temp.edit();
			ed.putBoolean(PARENTAL_LOCK_STATE, false);
			ed.putInt("parental_mode", 0);
			ed.commit();
		}
		String sCountValue = sharedPreferences.getString("callnsms_mode", "both");

		// The stored mode's index in the entry values is used to index the parallel
		// display-entries array, so both arrays must have the same length and order. A stored
		// value that matches no entry makes count equal the array length, and the lookup below
		// then fails. For example, a value found at index 3 shows entries[3].
		int count = 0;
		String[] strArray = getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entryValues);
		for (String s : strArray) {

			if (s.equalsIgnoreCase(sCountValue)) {
				break;
			}
			count++;

		}

		boolean is_real_time = sharedPreferences.getBoolean(
				"real_time_scan", false);

		String[] arrayStringModes = getResources().getStringArray(
				R.array.prefs_callnsmsFilter_mode_entries);

		String tv_des_mode = arrayStringModes[count];

		btnMode.setText(getString(R.string.mode) + " : " + tv_des_mode);
		
		SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(EScanAntivirusMainActivity.this);
		
		int CallsSource =mpref.getInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);
		
		int str_mode_id = R.string.off;
		
		// Only an outgoing mode of 1 shows the whitelist label; any other value shows Off.
		str_mode_id = (CallsSource==1)?R.string.white_List:R.string.off;

		
		// checks whether the admin is logged in

		Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);

		SharedPreferences.Editor ed = getPref.edit();
		// Admins get list buttons by filter index: 0 neither, 1 blacklist, 2 whitelist, 3 both,
		// anything else neither. btnOutgoing follows the outgoing mode. Non-admins lose only the
		// blacklist here; usermodeerror has already disabled the rest.
		if (checkAdminVal == true) {


			switch (count) {
			case 0:
				btnBlacklist.setEnabled(false);
				btnWhitelist.setEnabled(false);
				break;

			case 1:
				btnBlacklist.setEnabled(true);
				btnWhitelist.setEnabled(false);

				break;

			case 2:

				btnBlacklist.setEnabled(false);
				btnWhitelist.setEnabled(true);

				break;

			case 3:
				btnBlacklist.setEnabled(true);
				btnWhitelist.setEnabled(true);
				break;

			default:
				btnBlacklist.setEnabled(false);
				btnWhitelist.setEnabled(false);

			}
			if(CallsSource==0){
				btnOutgoing.setEnabled(false);
			}else{
				btnOutgoing.setEnabled(true);
				
			}
			// This AdminValue goes to the "ADMIN" store, not the default store used by the
			// outgoing dialog.
			ed.putBoolean("AdminValue", true);
			ed.commit();

		} else {
			btnBlacklist.setEnabled(false);
			ed.putBoolean("AdminValue", false);
			ed.commit();
		}
		btnOutgoingMode.setText((getString(R.string.mode)) + " : " +
				getString(str_mode_id));
		TextView tv_defaultValue = (TextView) ((LinearLayout) findViewById(R.id.CallAndSmsFilter)).findViewById(R.id.txtvDBPrivacyProtectionCustom);
		// The red Disabled label appears only when the filter index is 0 and outgoing calls are
		// off.
		if (count == 0 && CallsSource==0) {
			String disabled = getString(R.string.mode) + " : <font" + " color=\"#FF3333\">" + getString(R.string.disabled) + "</font>";
			tv_defaultValue.setText(Html.fromHtml(disabled));	
		} else {
			tv_defaultValue.setText(getString(R.string.mode) + " : " + getString(R.string.enabled));
		}
		TextView tv_defaultValue_complience = (TextView) ((LinearLayout) findViewById(R.id.AntiVirusL)).findViewById(R.id.txtvDBPrivacyProtectionCustom);
		// The antivirus header reports the real_time_scan flag, which is false when absent.
		if (is_real_time) {

			tv_defaultValue_complience.setText(getString(R.string.protection)
					+ " : " + getString(R.string.enabled));
		} else {
			tv_defaultValue_complience.setText(Html.fromHtml(getString(R.string.protection) + " : <font" + " color=\"#FF3333\">" + getString(R.string.disabled) + "</font>"));

		}
		//antitheft cloud lock status 

		TextView CloudPrivacy = (TextView)antiTheftCloud.findViewById(R.id.txtvDBPrivacyProtectionCustom);

		boolean block_state  = sharedPreferences.getBoolean(
				BLOCK_STATE, false);

		// The cloud anti-theft header shows block state only for group_property 1. Non-admins see
		// it in grey, and other groups see "View History".
		if(sharedPreferences.getInt("group_property", 1)==1){
			if(block_state){
				String blocktext="";
				blocktext += "<font" + " color=\"#FFFFFF\">";
				blocktext += getString(R.string.mode); 
				blocktext += " : </font>";
				blocktext += getString(R.string.enabled);
				if(!Boolean.valueOf(getPref.getBoolean(ADMINLOGIN, false))){
					CloudPrivacy.setTextColor(Color.GRAY);
				}
				CloudPrivacy.setText(Html.fromHtml(blocktext));
			}else{
				String blocktext=""; 

				blocktext += "<font" + " color=\"#FFFFFF\">";
				blocktext += getString(R.string.mode); 
				blocktext += " : </font>";
				blocktext +="<font" + " color=\"#FF3333\">";
				blocktext += getString(R.string.disabled);
				blocktext +="</font>"; 
				if(!Boolean.valueOf(getPref.getBoolean(ADMINLOGIN, false))){
					CloudPrivacy.setTextColor(Color.GRAY);
				}
				CloudPrivacy.setText(Html.fromHtml(blocktext));	
			}
		}else{
			CloudPrivacy.setText("View History");
		}

		TextView ComplincePrivacy = (TextView)alertmsg.findViewById(R.id.txtvDBPrivacyProtectionCustom);
		String value = getString(R.string.status_non_compliant);

		// An empty list clears the compliance notification. Otherwise the compliance header is
		// clicked in code, so its handler runs, and the label is set to non-compliant in red.
		if(complianSize ==0){
			ComplincePrivacy.setText(R.string.status_healthy);
			commonGlobalVariables.removeComplianceNotification(EScanAntivirusMainActivity.this);
		}else{
			alertmsg.performClick();
			ComplincePrivacy.setText(Html.fromHtml("<font" + " color=\"#FF3333\">"+value+"</font>"));
		}

		// Each anti-theft key that is present sets its button to On or Off. Names of features that
		// are on are joined with ", ", for example data wipe and GPS on gives "<data wipe>, <GPS
		// find>". Absent keys keep the Off labels from setUI, and an empty summary shows
		// all_functions_disable.
		SharedPreferences antiTheft	=	PreferenceManager.getDefaultSharedPreferences(this);

		TextView MainText	=	(TextView)((LinearLayout) findViewById(R.id.antiTheft)).findViewById(R.id.txtvDBPrivacyProtectionCustom);
		String temp="";	
		if(antiTheft.contains("antiTheft_data_wipe"))
		{							
			SharedPreferences mPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
			Button btnWipeData=(Button) findViewById(R.id.btnAntiTheftDataWipe);
			Boolean data_wipe = mPrefrences.getBoolean("antiTheft_data_wipe",false);
			if(data_wipe){
				btnWipeData.setText(getString(R.string.data_wipe)+" : "+getString(R.string.on));
				temp+=getString(R.string.data_wipe);
			}
			else{
				btnWipeData.setText(getString(R.string.data_wipe)+" : "+getString(R.string.off));

			}
		}
		if(antiTheft.contains(BLOCK_STATE))
		{
			SharedPreferences mPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
			Button btnBlock=(Button) findViewById(R.id.btnAntiTheftBlock);
			Boolean blockStateOn = mPrefrences.getBoolean(BLOCK_STATE, false);
			if(blockStateOn){
				btnBlock.setText(getString(R.string.block)+" : "+getString(R.string.on));
				if(temp.equals("")){
					temp+=getString(R.string.block);	
				}else{
					temp+=", "+getString(R.string.block);
				}
			}else{
				btnBlock.setText(getString(R.string.block)+" : "+getString(R.string.off));
			}
		}
		if(antiTheft.contains("enable_sim_watch"))
		{
			SharedPreferences mPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
			Button btnSimWatch=(Button) findViewById(R.id.btnAntiTheftSimWatch);
			Boolean simWatch = mPrefrences.getBoolean("enable_sim_watch", false);	
			if(simWatch){
				btnSimWatch.setText(getString(R.string.sim_watch)+" : "+getString(R.string.on));
				if(temp.equals("")){
					temp+=getString(R.string.sim_watch);
					
				}else{
					temp+=", "+getString(R.string.sim_watch);
				}
			}else{
				btnSimWatch.setText(getString(R.string.sim_watch)+" : "+getString(R.string.off));
			}
		}
		if(antiTheft.contains("enable_gps"))
		{
			SharedPreferences mPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
			Button btnGpspWatch=(Button) findViewById(R.id.btnAntiTheftGpsFind);
			Boolean gps_find= mPrefrences.getBoolean("enable_gps", false);
			if(gps_find){
				btnGpspWatch.setText(getString(R.string.gps_find)+" : "+getString(R.string.on));
				if(temp.equals("")){
					temp+=getString(R.string.gps_find);
					
				}else{
					temp+=", "+getString(R.string.gps_find);	
				}


			}else{
				btnGpspWatch.setText(getString(R.string.gps_find)+" : "+getString(R.string.off));
			}

		}

		if(temp.equals("")){
			MainText.setText(getString(R.string.all_functions_disable));
		}  else {
			MainText.setText(temp);
		}

		
		// Unregistered devices are sent to ApplicationRestraction, and the return leaves
		// isClickable false.
		if(!sharedPreferences.getBoolean("is_regester_on_local_server",false)){
			Intent intent = new Intent(EScanAntivirusMainActivity.this, ApplicationRestraction.class);
			startActivity(intent);
			return;
		}
		// Guarded clicks are allowed again only after the whole refresh is done.
		setIsClickable(true);
		
		commonGlobalVariables.notifyFirst(this);
	}
	
	/**
	 * Non-admin limits: filter and outgoing controls, backup and parental headers are disabled,
	 * and cloud anti-theft stays enabled. The additional button follows ANTIVIRUS_ENABLE_FROM_OTP.
	 */
	private void usermodeerror()
	{
		btnOutgoing.setEnabled(false);
		btnOutgoingMode.setEnabled(false);
		btnMode.setEnabled(false);
		btnBlacklist.setEnabled(false);
		backup.setEnabled(false);
		parentalLock.setEnabled(false);
		antiTheftCloud.setEnabled(true);
		if(pref.getBoolean("ANTIVIRUS_ENABLE_FROM_OTP", false)){
			btnAddition.setEnabled(true);
		}else{
			btnAddition.setEnabled(false);
		}
	}

	/**
	 * The returned Bundle is read back by setUI through getLastNonConfigurationInstance after a
	 * configuration change. Only the open-tab entry is used there.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		Bundle bObj = new Bundle();

		bObj.putString(KEY_OPEN_TAB, OpndTab);

		bObj.putBoolean(KEY_VERIFY_DB, isScanEnabled);
		return bObj;

	}

	/**
	 * Admin state: enables every section header plus the outgoing controls that usermodeerror
	 * disables.
	 */
	private void onValidUser() {

		
		callAndSms.setEnabled(true);
		additional.setEnabled(true);
		backup.setEnabled(true);
		alertmsg.setEnabled(true);
		parentalLock.setEnabled(true);
		btnAddition.setEnabled(true);
		antivirus.setEnabled(true);
		antiTheftCloud.setEnabled(true);
		
		btnOutgoing.setEnabled(true);
	    btnOutgoingMode.setEnabled(true);
		
		
		
	}

	/**
	 * OpndTab stays empty when this panel opens, so the next Back finishes the activity rather
	 * than collapsing it; privacyProtectionOnClick behaves the same way.
	 */
	public void optimizationOnClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - optimizationOnClick", this);
		if (findViewById(R.id.optimizationInside).isShown()) {
			checkTabStatus();
		}

		else {
			checkTabStatus();

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.optimizationInside);
			Animation myanimation = AnimationUtils.loadAnimation(appContext,
					R.anim.my_animation);
			linearLayout.setVisibility(View.VISIBLE);
			linearLayout.startAnimation(myanimation);

			ImageView arrow = (ImageView) optimization
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_up);
			scroll(view);
		}

	}

	public void parentalLockOnClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - parental lock", this);

		if (findViewById(R.id.parentalLockInside).isShown()) {
			checkTabStatus();
		}

		else {
			checkTabStatus();

			OpndTab = OPEN_TAB_PARENTALLOCK;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.parentalLockInside);
			Animation myanimation = AnimationUtils.loadAnimation(appContext,
					R.anim.my_animation);
			linearLayout.setVisibility(View.VISIBLE);
			
			// The website-blocking button appears only for group_property 1, which is the default
			// when the key is absent.
			if(pref.getInt("group_property", 1)==1)
				linearLayout.findViewById(R.id.btnBlockWeb).setVisibility(View.VISIBLE);
					else
				linearLayout.findViewById(R.id.btnBlockWeb).setVisibility(View.GONE);
			
			linearLayout.startAnimation(myanimation);

			ImageView arrow = (ImageView) parentalLock
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_up);
			
			scroll(view);
		}

	}

	public void privacyProtectionOnClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - privacy", this);
		if (findViewById(R.id.privacyProtectionInside).isShown()) {
			checkTabStatus();
		}

		else {
			checkTabStatus();

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.privacyProtectionInside);
			Animation myanimation = AnimationUtils.loadAnimation(appContext,
					R.anim.my_animation);
			// One row per installed app that is neither a system app nor this one, rebuilt each
			// time so that an uninstalled app drops out; a row opens that app's permissions.
			linearLayout.removeAllViews();
			for (final ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
						|| info.packageName.equals(getPackageName()))
					continue;
				TextView row = new TextView(this);
				row.setText(info.loadLabel(getPackageManager()));
				row.setPadding(0, 12, 0, 12);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(EScanAntivirusMainActivity.this,
								app_permissions.class).putExtra("applicationInfo", info));
					}
				});
				linearLayout.addView(row);
			}
			linearLayout.setVisibility(View.VISIBLE);
			linearLayout.startAnimation(myanimation);

			ImageView arrow = (ImageView) privacyProtection
					.findViewById(R.id.imgvPrivacyProtectionCustomArrow);
			arrow.setImageResource(R.drawable.arrow_up);
			
			scroll(view);
		}

	}

	/**
	 * Opens the license screen with isShowPage true.
	 */
	public void registerClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - registerClick", this);
		Intent intent = new Intent(EScanAntivirusMainActivity.this,
				License.class);
		intent.putExtra("isShowPage", true);
		startActivity(intent);
	}
	
	/**
	 * Marks an admin login request in the "ADMIN" store and the static checkAdmin, then replaces
	 * this screen with Login. finish() means this activity is created afresh afterwards.
	 */
	public void adminClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - adminClick", this);
		
		getPref = getSharedPreferences("ADMIN", 0);
		SharedPreferences.Editor ed = getPref.edit();
		ed.putBoolean(ADMINPREF, true);
		ed.commit();
		checkAdmin =true;
		Intent intent = new Intent(EScanAntivirusMainActivity.this,
				Login.class);
		startActivity(intent);
		finish();
	
	}
	
	/**
	 * Used to check that the Accessibility Setting is ON or Off. 
	 */
	private boolean isAccessibilitySettingsOn(Context context) {
		// Returns true only when accessibility is on and this app's service appears in the enabled
		// list. A missing ACCESSIBILITY_ENABLED setting is logged and treated as 0.
		int accessibilityEnabled = 0;
		// Entries in the system list have the form package/fully.qualified.ServiceClass, so the
		// comparison key is built the same way.
		final String service = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
		try {
			accessibilityEnabled = Settings.Secure.getInt(
					context.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);

		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, "Error finding setting, default accessibility to not found"
					+ e.getMessage());
		}
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		// The enabled list is colon-separated, for example "a/x.S:b/y.T". Each part is compared
		// without regard to case, and the first match returns true.
		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(
					context.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();

					if (accessabilityService.equalsIgnoreCase(service)) {
						WriteLogToFile.writeCommunicationLog( "***ACCESSIBILITY IS Enabled***" , EScanAntivirusMainActivity.this );
						return true;
					}
				}
			}
		} else {
			WriteLogToFile.writeCommunicationLog( "***ACCESSIBILITY IS DISABLED***" , EScanAntivirusMainActivity.this );

		}

		return false;
	}
	
	/**
	 * Opens the compliance alert details
	 * @param view
	 */
	public void detailClick(View view) {
		// Opens AlertActivity, the same screen AlertClick opens.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - DetailClick", this);
		
		startActivity(new Intent(this,AlertActivity.class));
		
	}
	
	
	/**
	 * Asks for confirmation first. Only OK runs the restore task, which is passed one empty string
	 * argument.
	 */
	public void RestoreContacts(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirm_restore);
		builder.setMessage(R.string.are_you_sure_you_want_to_restore_contacts_);

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// The default preferences of the supplied context are stored in filepreference
				// when OK is pressed.
				filepreference = PreferenceManager
						.getDefaultSharedPreferences(context);

				(new com.syviNia.backup.RestoreContactFromclientThread(context))
				.execute(new String[]{""});
			}
		});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();

	}
	
	/**
	 * this functionality for restore SMS
	 * @param view
	 */
	public void restoreSMS(View view) {
		// Opens the SMS screen in restore mode ("2"), with is_call_for_sms_restore false.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - restoreSMS", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);
		
		if (getPref.getBoolean(ADMINLOGIN, false)) {
			Intent intent = new Intent(this, SMSbackupDBActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("is_call_for_sms_restore", false);
			startActivityForResult(intent, 1200);
		} else {
			Intent intent = new Intent(this, SMSbackupDBActivity.class);
			intent.putExtra("type", "2");
			intent.putExtra("is_call_for_sms_restore", false);
			startActivityForResult(intent, 1234);
		}

	}
	
	/**
	 * Set on btnRestore in code in setUI, so it must be set again each time setUI inflates a new
	 * layout.
	 */
	View.OnClickListener restoreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!isClickable) {
				return;
			}
			setIsClickable(false);

			Boolean checkAdmin = getPref.getBoolean(ADMINLOGIN, false);
			
			Intent intent = new Intent(EScanAntivirusMainActivity.this,
					Backup_Restore_Contact.class);
			// Type "2" opens the contact screen in restore mode, against type "1" for backup.
			intent.putExtra("type", "2");

			if (checkAdmin) {
				startActivityForResult(intent, 1200);
			} else {
				startActivityForResult(intent, 1234);
			}

		}
	};
	
	/**
	 * No isClickable guard; the request code follows the admin state.
	 */
	public void backuprestorelog(View view){
		Boolean checkAdmin = getPref.getBoolean(ADMINLOGIN, false);
		Intent intent = new Intent(EScanAntivirusMainActivity.this,
				com.syviNia.backup.BackupRestoreLogActivity.class);
		if (checkAdmin) {
			startActivityForResult(intent, 1200);
		} else {
			startActivityForResult(intent, 1234);
		}
	}

	//Outgoing calls click
	public void outgoingcallsclicked(View view){
		
		// Opens the outgoing-calls screen, which has no isClickable guard either.
		Boolean checkAdmin = getPref.getBoolean(ADMINLOGIN, false);
		Intent intent = new Intent(EScanAntivirusMainActivity.this,
				OutgoingCallsMainActivity.class);
		if (checkAdmin) {
			startActivityForResult(intent, 1200);
		} else {
			startActivityForResult(intent, 1234);
		}
		
	}
	/**
	 * Shows the scan area selector managed by onCreateDialog.
	 */
	public void scanButtonClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - scanButtonClick", this);
		showDialog(DIALOG_SCAN_SELECTOR);
	}
	
	/**
	 * Scrolls the tapped header towards the top. The scroll is posted so it runs after the
	 * expanded panel has been laid out. The target y is the view's top, measured from its parent,
	 * plus the top of llTabs; for example, 300 + 120 scrolls to 420.
	 */
	private void scroll(View tv_antiTheft) {
		final ScrollView sv = ((ScrollView) findViewById(R.id.scrollview));
		final View vv = tv_antiTheft;

		LinearLayout llFirstTab = (LinearLayout) findViewById(R.id.llTabs);
		final int iMarginTop = llFirstTab.getTop();

		sv.post(new Runnable() {
			
			@Override
			public void run() {
			    sv.scrollTo(0, vv.getTop()+iMarginTop);
				
			}
		});
	}
	
	/**
	 * Fires once: it unregisters itself, closes the registration progress dialog and opens
	 * AntiTheft_LoginActivity in a new task.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");

			context.unregisterReceiver(this);
			dismissDialog(DIALOG_PROGRESS);

			Intent intent1 = new Intent(context, AntiTheft_LoginActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
		}
	};

	/**
	 * Single writer for the double-tap guard, used by every guarded handler and by the dialog
	 * buttons.
	 */
	private void setIsClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	/**
	 * Sets the default scan time preferences
	 */
	public void setPreferencesOnFirstCall() {
		
		// Each default is written only when its key is absent, so values set by the user are never
		// overwritten.
		SharedPreferences mPrefrences = PreferenceManager.getDefaultSharedPreferences(appContext);

		if (!mPrefrences.contains("scan_day")) {
			SharedPreferences.Editor ed = mPrefrences.edit();
			final Date mcurrent_date = new Date();
			// Date.getDay() is 0 for Sunday through 6, so the stored scan_day runs from "1" to
			// "7". For example, Wednesday (3) is stored as "4".
			int day = mcurrent_date.getDay();
			day++;
			
			final String dateFinal = String.valueOf(day);
			ed.putString("scan_day",dateFinal);
			
			ed.commit();
		}
		Date mcurrent_date = new Date();
		int hours = mcurrent_date.getHours();
		hours++;
		// The default scan time is the next hour, wrapping at midnight: 23 becomes 24 and then 0.
		if (hours > 23) {
			hours = hours - 24;

		}
		int minutes = mcurrent_date.getMinutes();
		if (!mPrefrences.contains("scan_time")) {
			SharedPreferences.Editor ed = mPrefrences.edit();
			ed.putInt("scan_time", hours);

			ed.putInt("scan_minutes", minutes);

			ed.commit();
		}

		if (!mPrefrences.contains("scan_file_main_screen")) {
			SharedPreferences.Editor ed = mPrefrences.edit();
			ed.putString("scan_file_main_screen", "true");		
			ed.commit();
		}
	}

	/**
	 * Builds the main screen and fills the tab layouts.
	 */
	public void setUI(Bundle savedInstanceState) {
		// Builds the whole screen: it inflates the layout, sets first-run defaults, fills every
		// header and reads back all view fields. pref must already be set, and the open panel is
		// restored from the retained bundle.
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - setUI", this);
		
		setContentView(R.layout.main);
		findViewById(R.id.scrollview).getBackground().setDither(true);

		// The scan defaults and the filter XML defaults are applied before any header reads those
		// preferences.
		setPreferencesOnFirstCall();
		PreferenceManager.setDefaultValues(this,
				R.xml.smsncallfilter_preferences, false);

		alertmsg = (LinearLayout) findViewById(R.id.Alert);
		try{
			// During onCreate the list is still empty, so the healthy icon shows until onResume
			// refills the list and calls setUI again.
			if(RemoveApplications.size()>0){
				FillLayouts(alertmsg,getString(R.string.alert),
						getString(R.string.alert_msg), R.drawable.device_complince_alert,
						R.drawable.arrow_down);
			}else{
			FillLayouts(alertmsg,getString(R.string.alert),
					getString(R.string.alert_msg), R.drawable.device_complince,
					R.drawable.arrow_down);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The compliance header is shown only for group_property 1.
		if (pref.getInt("group_property", 1) == 1)
		{
			alertmsg.setVisibility(View.VISIBLE);
		}
			
		else
		{
			alertmsg.setVisibility(View.GONE);
		}
			
		
		TextView antivirustextspace=	(TextView)findViewById(R.id.antivirustextspace);
		
		antivirus  = (LinearLayout) findViewById(R.id.AntiVirusL);
		// For these two product values the antivirus header and its spacer are hidden.
		if (CustomizableClass.PRODUCT == CustomizableClass.Products.KARBONN 
				||CustomizableClass.PRODUCT == CustomizableClass.Products.END_POINT_SECURITY) {
			antivirus.setVisibility(View.GONE);
			antivirustextspace.setVisibility(View.GONE);
		}
		FillLayouts(antivirus, getString(R.string.anti_virus),
				getString(R.string.database_out_of_date),
				R.drawable.antivirus_icon, R.drawable.arrow_down);

		privacyProtection = (LinearLayout) findViewById(R.id.PrivacyProtection);
		FillLayouts(privacyProtection, getString(R.string.privacy_protection),
				getString(R.string.protection_mode_set_to_normal),
				R.drawable.antivirus_icon, R.drawable.arrow_down);

		antiTheft=(LinearLayout) findViewById(R.id.antiTheft);
		FillLayouts(antiTheft, getString(R.string.anti_theft),
				getString(R.string.all_functions_disable),
				R.drawable.antitheft_tab_icon, R.drawable.arrow_down);



		callAndSms = (LinearLayout) findViewById(R.id.CallAndSmsFilter);
		FillLayouts(callAndSms, getString(R.string.call_sms_filter),
				getString(R.string.mode_both_lists), R.drawable.calltab,
				R.drawable.arrow_down);
		
		// Group 4 hides the call and SMS filter. Group 4 also gets the BYOD backup text and the
		// notification-message header below.
		if(pref.getInt("group_property",1)==4)
		{
			callAndSms.setVisibility(View.GONE);
		}
		else
		{
			callAndSms.setVisibility(View.VISIBLE);
		}

		backup = (LinearLayout) findViewById(R.id.Backup);
		if(pref.getInt("group_property", 1)==4){
			FillLayouts(backup, getString(R.string.backup),
					getString(R.string.backup_contacts_sms_BYOD),
					R.drawable.backupimg, R.drawable.arrow_down);
		}else{
			FillLayouts(backup, getString(R.string.backup),
					getString(R.string.backup_contacts_sms),
					R.drawable.backupimg, R.drawable.arrow_down);	
		}

		optimization = (LinearLayout) findViewById(R.id.optimization);
		FillLayouts(optimization, getString(R.string.optimization),
				getString(R.string.provides_memory_optimization),
				R.drawable.antivirus_icon, R.drawable.arrow_down);

		additional = (LinearLayout) findViewById(R.id.Additional);
		FillLayouts(additional, getString(R.string.additional),
				getString(R.string.license_advanced_settings),
				R.drawable.additional_tab, 0);
		
		antiTheftCloud = (LinearLayout) findViewById(R.id.Anti_Theft_Cloud);
		if(pref.getInt("group_property",1)==4){
			FillLayouts(antiTheftCloud, getString(R.string.notification_Messages),
					getString(R.string.control_device_through_web), R.drawable.antivirus_icon,
					0);
			TextView txtvDBPrivacyProtectionCustom = (TextView) antiTheftCloud
					.findViewById(R.id.txtvDBPrivacyProtectionCustom);
			txtvDBPrivacyProtectionCustom.setText(" View History ");
			
		}else{
			FillLayouts(antiTheftCloud, getString(R.string.anti_theft),
					getString(R.string.control_device_through_web), R.drawable.antivirus_icon,
					0);
		}
		
		
		
		appStore=(LinearLayout) findViewById(R.id.AppStore);
		if(pref.getInt("group_property",1)==1){
			FillLayouts(appStore, getString(R.string.app_s),
					getString(R.string.escan_application_store), R.drawable.antivirus_icon, 0);
		}else{
			FillLayouts(appStore, getString(R.string.app_s),
					getString(R.string.enterprise_play_store),
					R.drawable.antivirus_icon, 0);	
		}
		
		
		contentlibrary=(LinearLayout) findViewById(R.id.ContentLibrary);
		
		FillLayouts(contentlibrary , getString(R.string.content_library),
					getString(R.string.library_of_files), R.drawable.backupimg, 0);

		ivHelp = (ImageView) findViewById(R.id.ivHelp);

		ivHelp.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_help));
		SharedPreferences mPrefrences = PreferenceManager
				.getDefaultSharedPreferences(this);

		tvError = (TextView) findViewById(R.id.tvAntivirusError);

		btnScan = (Button) findViewById(R.id.btnScan);
		btnAddition = (Button) findViewById(R.id.btnAdditional);

		btnMode = (Button) findViewById(R.id.btnMode);
		
		btnMode.setText(getString(R.string.mode) + " : "
				+ getString(R.string.mode_both_lists));
		
		// Only outgoing mode 1 gives the whitelist label; anything else gives Off.
		int CallsSource = mPrefrences.getInt(OutgoingCallsMainActivity.OUTGOING_MODE, 0);

		int str_mode_id_out = R.string.off;

		str_mode_id_out = (CallsSource==1)?R.string.white_List:R.string.off;
		
		btnOutgoing = (Button) findViewById(R.id.btnOutgoing_calls);
		btnOutgoingMode = (Button) findViewById(R.id.btnOutgoing_calls_Mode);
		
		btnOutgoingMode.setText(getString(R.string.mode) + " : "
				+ getString(str_mode_id_out));
		
		btnBlacklist = (Button) findViewById(R.id.btnBlackList);
		btnWhitelist = (Button) findViewById(R.id.btnWhiteList);

		btnBackup = (Button) findViewById(R.id.btnBackup);
		btnRestore = (Button) findViewById(R.id.btnRestore);
		btnRestore.setOnClickListener(restoreClickListener);

		btnParentalMode = (Button) findViewById(R.id.tBtnParentalLockMode);
		
		btnBlock = (Button) findViewById(R.id.btnAntiTheftBlock);
		btnWipeData = (Button) findViewById(R.id.btnAntiTheftDataWipe);
		btnSimWatch = (Button) findViewById(R.id.btnAntiTheftSimWatch);
		btnGPSFind = (Button) findViewById(R.id.btnAntiTheftGpsFind);

		// Maps parental_mode to its label. Mode 3 shows "both" only for group 1 and "application"
		// for other groups; unknown values show Off.
		int mode = mPrefrences.getInt("parental_mode", 0);
		int str_mode_id = R.string.off;
		switch (mode) {
		case 2:
			str_mode_id = R.string.application1;
			break;

		case 0:
			str_mode_id = R.string.off;
			break;

		case 1:
			str_mode_id = R.string.website;
			break;

		case 3:
			if(mPrefrences.getInt("group_property",1)==1){
				str_mode_id = R.string.both;
			}else{
				str_mode_id = R.string.application1;	
			}
			break;
		}
		
		// Anti-theft buttons start at Off, and onResume relabels those whose preference keys
		// exist.
		btnBlock.setText(getString(R.string.block)+" : "+getString(R.string.off));
		btnWipeData.setText(getString(R.string.wipe_data)+" : "+getString(R.string.off));
		btnSimWatch.setText(getString(R.string.sim_watch)+" : "+getString(R.string.off));
		btnGPSFind.setText(getString(R.string.gps_find)+" : "+getString(R.string.off));

		parentalLock = (LinearLayout) findViewById(R.id.parentalLock);
		
		if(mPrefrences.getInt("group_property", 1)==1){
			FillLayouts(parentalLock, getString(R.string.parental_control),
					getString(R.string.mode) + " : " + getString(str_mode_id),
					R.drawable.parantal_lock_tab, R.drawable.arrow_down);	
		}else{
			FillLayouts(parentalLock, getString(R.string.parental_control_COD_BYOD) ,
					getString(R.string.mode) + " : " + getString(str_mode_id),
					R.drawable.parantal_lock_tab, R.drawable.arrow_down);	
		}
		
		btnParentalMode.setText(getString(R.string.mode) + " : " + getString(str_mode_id));

		tempPath = getCacheDir().getPath();

		// Present only after a configuration change. The saved panel is reopened by clicking its
		// header in code.
		Bundle bundleObj = (Bundle) getLastNonConfigurationInstance();
		if (bundleObj != null) {
			if (bundleObj.containsKey(KEY_OPEN_TAB)) {
				OpndTab = bundleObj.getString(KEY_OPEN_TAB);
			}

			if (OpndTab.equals(OPEN_TAB_ANTIVIRUS)) {
				antivirus.performClick();
			} else if (OpndTab.equals(OPEN_TAB_CALL_AND_SMS)) {
				callAndSms.performClick();
			} else if (OpndTab.equals(OPEN_TAB_BACKUP)) {
				backup.performClick();
			} else if (OpndTab.equals(OPEN_TAB_PARENTALLOCK)) {
				parentalLock.performClick();
			} else if (OpndTab.equals(OPEN_TAB_COMPLIENCE)) {
				alertmsg.performClick();
			}

		}
		
		// Group 4 settles visibility last: the filter is hidden, parental lock is shown, and
		// antivirus is shown unless the product is END_POINT_SECURITY.
		if (mPrefrences.getInt("group_property", 1) == 4) {
			
			callAndSms.setVisibility(View.GONE);
			if (CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY) {
				antivirus.setVisibility(View.VISIBLE);
			}
			else
			{
				antivirus.setVisibility(View.GONE);		
			}
			parentalLock.setVisibility(View.VISIBLE);
		
		}
		
	}
	

	/**
	 * Runs before onResume, so the admin flag is restored before onResume reads it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any return from a 1200 launch restores the admin session, whatever the result code,
		// undoing the clear made by onStop.
		if (requestCode == 1200) {

			SharedPreferences.Editor ed = getPref.edit();
			ed.putBoolean(ADMINLOGIN, true);
			ed.commit();
		}else if(requestCode ==ADMIN_RESULT){
			if(resultCode == 2000){
				finish();
			}
		}

	}

	/**
	 * Runs the VPN check on a worker thread. Its result string is not used by the empty callbacks.
	 */
	private class LongOperation  extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
        	GeneralFunctions.checkVpnIsRunningFromMainActivity(EScanAntivirusMainActivity.this);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
	
	/**
	 * Mirrors the admin flag into AdminValue before launching. The admin path uses apply and waits
	 * for a result; the other path uses commit and a plain start.
	 */
	public void ContentLibraryClick(View view)
	{
		Intent intent = new Intent(EScanAntivirusMainActivity.this,ContentLibraryMain.class);
		Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);
		SharedPreferences.Editor ed = getPref.edit();
		if (checkAdminVal == true) {
			ed.putBoolean("AdminValue", true);
			ed.apply();
			startActivityForResult(intent, 1200);
		} else {
			ed.putBoolean("AdminValue", false);
			ed.commit();
			startActivity(intent);
		}
	}
	
	/**
	 * Only turns guarded clicks off; they come back at the next onResume.
	 */
	public void updateButtonClick(View view) {
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - updateButtonClick", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

	}
	
	//Get WhiteList ButtonList
	public void whitelistButtonClick(View view) {
		// Opens the whitelist editor, which onResume enables for admins at filter index 2 or 3.
		WriteLogToFile.write_general_log(
				"EScanAntivirusMainActivity - whitelistButtonClick", this);
		if (!isClickable) {
			return;
		}
		setIsClickable(false);

		if (getPref.getBoolean(ADMINLOGIN, false))
			startActivityForResult(
					new Intent(this, whitelistMainPage.class), 1200);
		else
			startActivityForResult(
					new Intent(this, whitelistMainPage.class), 1234);
	}

	
	/**
	 * Below API 15, a device without a Google account is sent to the sign-in popup. Otherwise
	 * message history opens only for group_property 4 or 2, and group 1 does nothing here.
	 */
	public void cloudAntiTheftClick(View view)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !deviceHasGoogleAccount())
		{
			WriteLogToFile.write_general_log("Device supports GCM so make sign into google", this);
			
			ShowGoogleSignInPopUp();
		}
		else {
			WriteLogToFile.write_general_log("Device has google & Registering to GCM", this);
			
			if(pref.getInt("group_property", 1)==4 ||pref.getInt("group_property", 1)==2){	
				startActivity(new Intent(this, MessageHistory.class));
			}
		}
		

	}
	
	private void ShowGoogleSignInPopUp() {
		Intent intent = new Intent(this, GoogleSignInPopUp.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Counts accounts of type "com.google"; one or more returns true.
	 */
	private boolean deviceHasGoogleAccount() {
		AccountManager mAccountManager = AccountManager.get(this);
		Account[] accounts = mAccountManager.getAccountsByType("com.google");

		return accounts.length >= 1;
	}
	

	/**
	 * Throws with the formatted error_config message naming the missing item when reference is
	 * null.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}
	
	/**
	 * Outside group 1 the store app is launched when its launch intent exists, otherwise the
	 * in-app store opens. Group 1 always uses the in-app store. The request code follows the admin
	 * state.
	 */
	public void AppStoreClick(View view)
	{
		Boolean checkAdminVal = getPref.getBoolean(ADMINLOGIN, false);
		if(pref.getInt("group_property",1)!=1){
			PackageManager pm=this.getPackageManager();
		    Intent GOOGLEPS=pm.getLaunchIntentForPackage("com.android.vending");
		    if(GOOGLEPS!=null)
		    startActivity(GOOGLEPS);
		    else
		    {
		    	if (checkAdminVal == true)
					startActivityForResult(new Intent(this,
							AppStore.class), 1200);
				else
					startActivityForResult(new Intent(this,
							AppStore.class), 1234);
		    }
		    
		}
		else
		{
		if (checkAdminVal == true)
			startActivityForResult(new Intent(this,
					AppStore.class), 1200);
		else
			startActivityForResult(new Intent(this,
					AppStore.class), 1234);
		}
	}
	
	/**
	 * Only passes through to the framework.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Leaving the foreground for any reason ends the admin session. Only a return through a 1200
	 * request, via onActivityResult, restores it before the next onResume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			Log.v(TAG, " in onStop");
			SharedPreferences.Editor ed = getPref.edit();
			ed.putBoolean(ADMINLOGIN, false);
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
