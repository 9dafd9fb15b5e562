/*
 * Shows a popup while a manual sync runs and reacts to the status codes that the sync thread posts
 * back. onCreate either starts a SyncThread that holds this activity's handler or, when launched
 * with the "sync_running" extra, offers to stop a sync already in progress. The handler maps each
 * message code to progress text, a toast, failure events and, for final codes, finish(). On
 * SYNC_COMPLETED it stores the last sync time, rebuilds the application lists to report compliance
 * or non-compliance, and in cloud mode starts sending the events.
 */
package com.syviNia.additional;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.alert.AlertGetList;
import com.syviNia.antivirus.InternetConnectionPopUp;
import com.syviNia.antivirus.Scan_Schedule_Pref_Activity;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Battery_N_WIfi;
import com.syviNia.communication.CheckLocalConnection;
import com.syviNia.communication.CommunicateWithLocalServerCloud;
import com.syviNia.communication.Events;
import com.syviNia.mdm.adp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The int constants are the message.what codes the handler switches on. Codes 2 and 5 are matched
 * as literals, and any other code falls to the default case.
 */
@SuppressLint("NewApi")
public class SyncProgrees extends Activity {
	
	/** The applications to remove and the system applications. */
	List<PackageInfo> RemoveApplications=new ArrayList<PackageInfo>(),Systempplications=new ArrayList<PackageInfo>();
	
	/** The progress bar. */
	private ProgressBar pbServer;
	
	/** The btn ok. */
	private Button btnOk;
	
	/** The image view. */
	private ImageView imageview;
	
	/** The title text view. */
	private TextView titleTextView;	
	
	/** The text view. */
	private TextView txtView;
	
	/** The sync started. */
	public static final int SYNC_STARTED = 0;
	
	/** The sync completed. */
	public static final int SYNC_COMPLETED = 1;
	
	/** The failed to sync. */
	public static final int FAILED_TO_SYNC = 3;
	
	/** The no network connection. */
	public static final int NO_NETWORK_CONNECTION = 4;
	
	/** The sd card not available. */
	public static final int SD_CARD_NOT_AVAILABLE = 6;
	
	/** The download info txt. */
	public static final int DOWNLOAD_INFO_TXT = 7;
	
	/** The reading info txt. */
	public static final int READING_INFO_TXT = 8;
	
	/** The error reading info txt. */
	public static final int ERROR_READING_INFO_TXT = 9;
	
	/** The download policy txt. */
	public static final int DOWNLOAD_POLICY_TXT = 10;
	
	/** The download website txt. */
	public static final int DOWNLOAD_WEBSITE_TXT = 11;
	
	/** The download applist txt. */
	public static final int DOWNLOAD_APPLIST_TXT = 12;
	
	/** The download apkfilelist txt. */
	public static final int DOWNLOAD_APKFILELIST_TXT = 13;
	
	/** The download callandsmslist txt. */
	public static final int DOWNLOAD_CALLANDSMSLIST_TXT = 14;
	
	/** The sync complete for policy txt. */
	public static final int SYNC_COMPLETE_FOR_POLICY_TXT = 15;
	
	/** The sync complete apkfilelist txt. */
	public static final int SYNC_COMPLETE_APKFILELIST_TXT = 18;
	
	/** The sync complete for website txt. */
	public static final int SYNC_COMPLETE_FOR_WEBSITE_TXT = 16;
	
	/** The sync complete applist txt. */
	public static final int SYNC_COMPLETE_APPLIST_TXT = 17;
	
	
	/** The sync complete callandsmslist txt. */
	public static final int SYNC_COMPLETE_CALLANDSMSLIST_TXT = 19;
	
	
	/** The sync failed for policy txt. */
	public static final int SYNC_FAILED_FOR_POLICY_TXT = 21;
	
	/** The sync failed for website txt. */
	public static final int SYNC_FAILED_FOR_WEBSITE_TXT = 22;
	
	/** The sync failed applist txt. */
	public static final int SYNC_FAILED_APPLIST_TXT = 23;	
	
	/** The sync failed apkfilelist txt. */
	public static final int SYNC_FAILED_APKFILELIST_TXT = 24;
	
	/** The sync failed callandsmslist txt. */
	public static final int SYNC_FAILED_CALLANDSMSLIST_TXT = 25;
	
	/** The sync failed for policy txt file not found. */
	public static final int SYNC_FAILED_FOR_POLICY_TXT_FILE_NOT_FOUND = 26;
	
	/** The RESULT sms server response. */
	public static final int RESULT_SMS_SERVER_RESPONSE=-3;
	
	/** The sync already running in background. */
	public static final int SYNC_ALREADY_RUNNING_IN_BACKGROUND	= 27;
	
	/** The Constant FINISH_POPUP. */
	public static final int FINISH_POPUP 		= 28;
	
	/** The device not enrolled. */
	public static final int DEVICE_NOT_ENROLLED	= 29;
	
	/** The Constant DEVICE_NOT_LICENSED. */
	public static final int DEVICE_NOT_LICENSED = 30;
	public static final String SET_PREFERENCE_IF_SERVER_ERROR_FOR_ALPHAMART="set_preference_if_server_error_for_alphamart";
	
	/**
	 * With Back ignored, the popup closes only through its buttons or through a handler case that
	 * calls finish().
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored while the sync popup is shown
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView; Android throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.comon_pupup);	
		
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		LinearLayout parent = (LinearLayout) findViewById(R.id.middelCommonLayout);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The server-response body is attached inside the common popup's middle layout. This must
		// happen before the lookups below, because tvMessage and pbServer come from this inflated
		// layout.
		inflater.inflate(R.layout.custom_server_response_dialog, parent);
		
		titleTextView = (TextView)findViewById(R.id.commonTitleId);
		
		titleTextView.setText(R.string.connecting_to_server);
		
		txtView = (TextView) findViewById(R.id.tvMessage);
			
		btnOk = (Button) findViewById(R.id.btnOkCommon);
		btnOk.setEnabled(true);
		Button close = (Button) findViewById(R.id.btnCloseCommon);
		Button cancel = (Button) findViewById(R.id.btnCancelCommon);
		pbServer = (ProgressBar)findViewById(R.id.pbServer);
		
		// Close and Cancel start hidden; Cancel is shown again only in the sync-running branch.
		cancel.setVisibility(View.GONE);
		close.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		SharedPreferences  preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String registeration_id = preferences.getString("registration_id", "UNKNOWN");		
		// The thread is built in both branches but started only for a new manual sync.
		final SyncThread regThread = new SyncThread(this,handler, true,true);
		
		// The handler sets this extra when it relaunches this activity on
		// SYNC_ALREADY_RUNNING_IN_BACKGROUND.
		boolean sync_running = getIntent().getBooleanExtra("sync_running", false);
		
		// In this mode OK reads "Stop", Cancel reads "Close", and the progress bar is hidden
		// because nothing is running from this screen.
		if(sync_running){
			WriteLogToFile.writeCommunicationLog("Sync All Ready runing popup", this);
			cancel.setVisibility(View.VISIBLE);
			cancel.setText(R.string.close);
			btnOk.setText(R.string.stop);
			pbServer.setVisibility(View.GONE);
			titleTextView.setText(R.string.sync_already_running);
			txtView.setText(R.string.do_you_want_to_stop_);
		}
		else{
			WriteLogToFile.writeCommunicationLog("Manual Sync Started", this);
			btnOk.setText(R.string.close);
			regThread.start();
		}
		
		// OK interrupts this sync thread and an AppStoreThread, closes the popup, and marks
		// downloads complete. finish() only schedules closing, so the preference write after it
		// still runs.
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WriteLogToFile.writeCommunicationLog("Ok Button Click", SyncProgrees.this);
				if(regThread!=null){
					regThread.intruptThread();
					new AppStoreThread(SyncProgrees.this, "").intruptThread();
					finish();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncProgrees.this);
					Editor edit = preferences.edit();
					edit.putBoolean("is_download_complete", true);
					edit.commit();
				}
			}
		});
	
		// Cancel only closes the popup and does not interrupt any thread.
		cancel.setOnClickListener(new OnClickListener() {
			@Override
				public void onClick(View v) {
				WriteLogToFile.writeCommunicationLog("Cancel button Click", SyncProgrees.this);
					finish();
			}
				});
		
	}

	/** The handler. */
	Handler handler = new Handler() {

		// The handler is created during field initialisation, when the activity is constructed on
		// the main thread, so messages from the sync thread are handled on the UI thread. A new
		// Events object is built for every message.
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg) 
		{
			
			PackageManager pm=getPackageManager();
			
			final Events evn=new Events(SyncProgrees.this);
			switch (msg.what) {
			case SYNC_STARTED:															
				// A battery and Wi-Fi event is recorded when the sync begins, before the toast.
				new Battery_N_WIfi(SyncProgrees.this).eventBatteryWifiInfo();				
				Toast.makeText(SyncProgrees.this,R.string.sync_started_, Toast.LENGTH_LONG).show();
				break;
			// finish() only requests closing, so the rest of this case still runs. The toast uses
			// the application context so it does not depend on this closing activity.
			case SYNC_COMPLETED:
						finish();		
						Toast.makeText(getApplicationContext(), R.string.sync_completed,Toast.LENGTH_SHORT).show();
					Date currdate = new Date();
					// The pattern gives hour, minutes and AM/PM, then weekday, month, day and year
					// in the default locale. It is stored as text under LAST_SYNC_DATE.
					SimpleDateFormat df = new SimpleDateFormat("h:mmaa EEE, MMM dd, yyyy");
					String datetime = df.format(currdate);
					SharedPreferences preferences_date = PreferenceManager.getDefaultSharedPreferences(SyncProgrees.this);
					Editor edit1 = preferences_date.edit();
					edit1.putString(AdditionalActivity.LAST_SYNC_DATE, datetime);
					edit1.commit();						
					
					// Every product except END_POINT_SECURITY reapplies the scan schedule after a
					// sync.
					if(CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY)
					new Scan_Schedule_Pref_Activity().myClick(SyncProgrees.this);
					
					
					// Both fields are reassigned to the lists that AlertGetList returns, so later
					// code sees only fresh results.
					RemoveApplications.clear();
					RemoveApplications=AlertGetList.reSetList(SyncProgrees.this);

					Systempplications.clear();
					Systempplications=AlertGetList.SystemApplicationList(SyncProgrees.this);
					
					String systemAppList ="";
					
					// Builds a '|'-separated list of packages whose installed ApplicationInfo
					// carries FLAG_SYSTEM. A package that is no longer installed throws
					// NameNotFoundException and is skipped after its stack trace is printed.
					for(PackageInfo packageInfo: Systempplications)
					{	
						try {
							if((pm.getApplicationInfo(packageInfo.packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							systemAppList=systemAppList+packageInfo.packageName+"|";
						} catch (NameNotFoundException e) {
							
							e.printStackTrace();
						}
					}
					// Drops the trailing separator, for example "a|b|" becomes "a|b". An empty
					// list stays "".
					if(systemAppList.length()>0 && systemAppList.charAt(systemAppList.length()-1)=='|'){
						systemAppList = systemAppList.substring(0,systemAppList.length()-1);
					}
				
					// Compliance depends only on whether RemoveApplications has entries; the
					// system-app string is the payload of the non-compliance event.
					if (RemoveApplications.size() > 0) {
						evn.eventNonCompliance(systemAppList);
						commonGlobalVariables.complienceNotification(SyncProgrees.this,
								getString(R.string.device_is_non_compliant));
				   } else {
					   evn.eventCompliance("");
				   }
					
				// Events are pushed right away only in cloud mode.
				if(commonGlobalVariables.isCloud(SyncProgrees.this))
				{
					WriteLogToFile.writeCommunicationLog("Attempting to send events ",SyncProgrees.this);
					final CommunicateWithLocalServerCloud cloud=new CommunicateWithLocalServerCloud(SyncProgrees.this);
					cloud.execute();
				}
				break;
			// The literal 2 has no named constant; it takes the same failure path as
			// FAILED_TO_SYNC but with a different message.
			case 2: // no server connection
				WriteLogToFile.writeCommunicationLog("Manual Sync failed",SyncProgrees.this);
				finish();
				Toast.makeText(SyncProgrees.this,R.string.no_server_connection_please_try_again_later, Toast.LENGTH_LONG).show();
				evn.eventManualSyncFailed();
				break;
			case FAILED_TO_SYNC:	
				WriteLogToFile.writeCommunicationLog("Manual Sync failed",SyncProgrees.this);
				finish();
				Toast.makeText(SyncProgrees.this,	R.string.failed_to_sync_please_try_again_later_, Toast.LENGTH_LONG).show();
				evn.eventManualSyncFailed();
				break;
			case NO_NETWORK_CONNECTION:
				WriteLogToFile.writeCommunicationLog("Manual Sync failed (No network)",SyncProgrees.this);
			finish();
			
			// ALPHAMART runs a local connection check; every other product opens the internet
			// connection popup. Both paths still record a failed sync.
			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART){
				new CheckLocalConnection(SyncProgrees.this).execute();
			}else{				
				Intent intentNetwork = new Intent(SyncProgrees.this,
						InternetConnectionPopUp.class);
				startActivity(intentNetwork);
			}
				evn.eventManualSyncFailed();
				break;
			// The literal 5 only shows a toast and leaves the popup open.
			case 5: // policy applied successfully
				Toast.makeText(SyncProgrees.this, R.string.policy_applied_successfully,Toast.LENGTH_LONG).show();
				break;
			case SD_CARD_NOT_AVAILABLE:
				WriteLogToFile.writeCommunicationLog("Manual Sync failed (No Sdcard) ",SyncProgrees.this);
				finish();
				Toast.makeText(SyncProgrees.this,R.string.sd_card_not_available_, Toast.LENGTH_LONG).show();
				evn.eventManualSyncFailed();
				break;
			// The download and reading codes only update the message text while the popup stays
			// open.
			case DOWNLOAD_INFO_TXT:	
				txtView.setText(R.string.downloading_file_info_txt);
				break;
			case READING_INFO_TXT:
				txtView.setText(R.string.reading_file_info_txt);
				break;
			case ERROR_READING_INFO_TXT:
				txtView.setText(R.string.error_reading_file_info_txt);
				break;
			case DOWNLOAD_POLICY_TXT:
				txtView.setText(R.string.downloading_file_policy_txt);
				break;
			case DOWNLOAD_WEBSITE_TXT:
				txtView.setText(R.string.downloading_file_policy_excluded_website_txt);
				break;
			case DOWNLOAD_APPLIST_TXT:
				txtView.setText(R.string.downloading_file_policy_parental_applist_txt);
				break;
			case DOWNLOAD_APKFILELIST_TXT:
				txtView.setText(R.string.downloading_file_policy_apklist_txt);
				break;
			case DOWNLOAD_CALLANDSMSLIST_TXT:
				txtView.setText(R.string.downloading_file_policy_callnsmsallowblacklist_txt);
			break;
			// Only the policy and call-and-SMS completion codes close the popup. The other
			// per-file completion and failure codes just show a toast.
			case SYNC_COMPLETE_FOR_POLICY_TXT:
				finish();
				Toast.makeText(SyncProgrees.this, R.string.policy_applied_successfully,Toast.LENGTH_LONG).show();
				break;
			case SYNC_COMPLETE_APKFILELIST_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_complete_for_policy_apklist_txt_file_download,Toast.LENGTH_LONG).show();
				break;
			case SYNC_COMPLETE_FOR_WEBSITE_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_complete_for_website_exclusion,Toast.LENGTH_LONG).show();
				break;
			case SYNC_COMPLETE_APPLIST_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_complete_for_application_exclusion,Toast.LENGTH_LONG).show();
				break;
			case SYNC_COMPLETE_CALLANDSMSLIST_TXT:
				finish();
				Toast.makeText(SyncProgrees.this,R.string.sync_complete_for_call_and_sms_exclusion,Toast.LENGTH_LONG).show();
				break;
			case SYNC_FAILED_FOR_POLICY_TXT:
				Toast.makeText(SyncProgrees.this, R.string.sync_failed_for_policy,Toast.LENGTH_LONG).show();
				break;
			case SYNC_FAILED_FOR_WEBSITE_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_failed_for_website_exclusion,Toast.LENGTH_LONG).show();
				break;
			case SYNC_FAILED_APPLIST_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_failed_for_application_exclusion,Toast.LENGTH_LONG).show();
				break;
			case SYNC_FAILED_APKFILELIST_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_failed_for_policy_apklist_txt_file_download,Toast.LENGTH_LONG).show();
				break;
			case SYNC_FAILED_CALLANDSMSLIST_TXT:
				Toast.makeText(SyncProgrees.this,R.string.sync_failed_for_call_and_sms_exclusion,Toast.LENGTH_LONG).show();
				break;
			case SYNC_FAILED_FOR_POLICY_TXT_FILE_NOT_FOUND:
				Toast.makeText(SyncProgrees.this, R.string.policy_file_not_found,Toast.LENGTH_LONG).show();
				break;
			// Closes this popup and reopens it with "sync_running" set, so onCreate shows
			// Stop/Close instead of starting a second thread.
			case SYNC_ALREADY_RUNNING_IN_BACKGROUND:	
					finish();					
					Intent intent = new Intent(SyncProgrees.this, SyncProgrees.class);
					intent.putExtra("sync_running", true);
					startActivity(intent);					
				break;
				
			// Shows the server message saved under "last_message_from_isinmanage". If none was
			// saved, it falls back to a connection-timeout text.
			case FINISH_POPUP:
				WriteLogToFile.writeCommunicationLog("Manual Sync failed(Not in managed)",SyncProgrees.this);
			    String message_value = PreferenceManager.getDefaultSharedPreferences(SyncProgrees.this).getString("last_message_from_isinmanage","");
			    
			    if(message_value.equalsIgnoreCase(""))
			    	Toast.makeText(SyncProgrees.this,R.string.connection_timeout_please_try_again_, Toast.LENGTH_LONG).show();
			    else
			    	Toast.makeText(SyncProgrees.this,message_value,Toast.LENGTH_LONG).show();
			    evn.eventManualSyncFailed();
				finish();		
				break;
			// Enrolment and licence failures both log, show a toast, record a failed sync and
			// close the popup.
			case DEVICE_NOT_ENROLLED:
				WriteLogToFile.writeCommunicationLog("Manual Sync failed (Not enrolled)",SyncProgrees.this);
			    Toast.makeText(SyncProgrees.this,R.string.the_device_is_not_enrolled_, Toast.LENGTH_LONG).show();
					evn.eventManualSyncFailed();
					finish();
					break;
			case DEVICE_NOT_LICENSED:
				WriteLogToFile.writeCommunicationLog("Manual Sync failed (Not Licensed)",SyncProgrees.this);
			    Toast.makeText(SyncProgrees.this,R.string.device_not_licensed_, Toast.LENGTH_LONG).show();
				evn.eventManualSyncFailed();
				finish();
			    break;			
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
}
