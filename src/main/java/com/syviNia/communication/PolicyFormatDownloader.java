/*
 * Runs one policy sync per start request. The service goes to the foreground and reads whether the
 * start came from an alarm. It then hands the work to a background thread that, for alarm starts
 * only, first waits on a CheckLocalConnection task and then starts a SyncThread. The service stops
 * itself right away, and the SyncThread reports back through message codes posted to the handler
 * field, which runs on the main thread. On a completed sync the handler re-applies the scan
 * schedule for products other than END_POINT_SECURITY, stores the last sync time, rebuilds the app
 * lists, sends a compliance or non-compliance event and, in cloud mode, pushes events to the
 * server.
 */
package com.syviNia.communication;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syviNia.additional.AdditionalActivity;
import com.syviNia.additional.SyncThread;
import com.syviNia.alert.AlertGetList;
import com.syviNia.antivirus.Scan_Schedule_Pref_Activity;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PolicyFormatDownloader extends Service
{

	/**
	 * Taken from the start intent on every start and read later by the worker thread to choose
	 * whether the connection check runs first.
	 */
	private boolean IS_CALL_FROM_ALARM;
	// List of Remove Application
	List<PackageInfo> RemoveApplications = new ArrayList<PackageInfo>();
	/**
	 * System app list, rebuilt from AlertGetList on each completed sync; its entries feed the
	 * package string sent with a non-compliance event.
	 */
	List<PackageInfo> Systempplications = new ArrayList<PackageInfo>();
	/**
	 * Message codes the handler switches on; a code not listed here falls through to the base
	 * handler only.
	 */
	public static final int SYNC_STARTED = 0;
	public static final int SYNC_COMPLETED = 1;
	public static final int FAILED_TO_SYNC = 3;
	public static final int NO_NETWORK_CONNECTION = 4;
	public static final int SD_CARD_NOT_AVAILABLE = 6;
	public static final int FINISH_POPUP = 28;
	public static final int DEVICE_NOT_ENROLLED = 29;
	public static final int DEVICE_NOT_LICENSED = 30;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{  
		commonGlobalVariables.startForegroundWithCommonNotification(this);
		
		Bundle bundle = intent.getExtras();
		
		// getBoolean yields false when the extra is absent, so such a start is treated as a
		// non-alarm sync that skips the connection check.
		IS_CALL_FROM_ALARM= bundle.getBoolean("is_call_from_alarm");
		
	    WriteLogToFile.writeCommunicationLog("IS_CALL_FROM_ALARM "+IS_CALL_FROM_ALARM,this);
	
		WriteLogToFile.writeCommunicationLog("go for Sync Start",this);
		
		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The sync reports progress by posting message codes to the handler below, so the handler
		// must keep handling every code the thread can send. It is made here, on the main thread,
		// as its own handler needs a Looper.
		final SyncThread syncThread = new SyncThread(getApplicationContext(), handler,IS_CALL_FROM_ALARM,false);

		// The local-connection wait and the sync's start run on a thread of their own, so the
		// service's main thread is not held up.
		new Thread(new Runnable() {
			public void run() {
				// Only alarm-triggered syncs run the connection check; other starts go straight to
				// the sync.
				if(IS_CALL_FROM_ALARM) 
				{  
					 WriteLogToFile.writeCommunicationLog("Auto Sync Started",PolicyFormatDownloader.this);
					 try 
					 {
						 WriteLogToFile.writeCommunicationLog("In PFD to check device lock when out of wifi",PolicyFormatDownloader.this);
				 
						 CheckLocalConnection cc = new CheckLocalConnection(PolicyFormatDownloader.this);
						 cc.execute();
				 
						 // Waits at most 20 seconds on the local-connection check; a timeout or failure
						 // is only logged, and the sync below still starts.
						 String ex=cc.get(20000, TimeUnit.MILLISECONDS);
				 
						 WriteLogToFile.writeCommunicationLog("after PFD to check device lock when out of wifi",PolicyFormatDownloader.this);
					 }
					 catch (Exception e) 
					 {
						 WriteLogToFile.writeCommunicationLog("error in PFD to check device lock when out of wifi"+e.getMessage(),PolicyFormatDownloader.this);	
						 e.printStackTrace();
					 }
				}
		 
		
				// Runs after the wait in both branches, so the sync starts even when the check
				// threw or timed out.
				syncThread.start();
			}
		}).start();

		stopSelf();// Stop the service; the sync runs on its own thread
		
		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service until another start request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Built with the no-argument constructor while the service is created, so it is tied to that
	 * thread's Looper and every handleMessage call runs on the main thread.
	 */
	Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// A fresh Events object is made for each message, whichever case runs.
			Events events=new Events(PolicyFormatDownloader.this);
			switch (msg.what) 
			{
				case SYNC_STARTED:
				{
					
					Battery_N_WIfi bat_info = new Battery_N_WIfi(PolicyFormatDownloader.this);
					bat_info.eventBatteryWifiInfo();
					break;
				} // end case SYNC_STARTED

				case SYNC_COMPLETED: 
				{
				
					if(CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY)
					{
						Scan_Schedule_Pref_Activity scanSchedule = new Scan_Schedule_Pref_Activity();
						scanSchedule.myClick(PolicyFormatDownloader.this);
					}

					// Pattern gives the hour without a leading zero, the minutes and an AM/PM
					// marker, then weekday, month name, day and four-digit year; the result is
					// stored as formatted text.
					SimpleDateFormat sdf = new SimpleDateFormat("h:mmaa EEE, MMM dd, yyyy");
					String  formattedDate = sdf.format(new Date());

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PolicyFormatDownloader.this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(AdditionalActivity.LAST_SYNC_DATE, formattedDate);
					editor.commit(); 
					
					// Both lists are replaced by what AlertGetList returns; the size of the
					// removal list alone decides compliance below.
					RemoveApplications.clear();
					RemoveApplications = AlertGetList.reSetList(PolicyFormatDownloader.this);  
					Systempplications.clear();
					Systempplications = AlertGetList.SystemApplicationList(PolicyFormatDownloader.this);
					
					PackageManager packageManager = getPackageManager();
					
					
					int AlertSize = RemoveApplications.size();

					String AppName = "";
					// Keeps only packages whose installed ApplicationInfo has FLAG_SYSTEM set,
					// adding each name with a trailing '|'; a package no longer installed throws
					// NameNotFoundException and is skipped.
					for (PackageInfo pkgInfo : Systempplications)
					{
						try 
						{
							ApplicationInfo ai = null;
							ai=packageManager.getApplicationInfo(pkgInfo.packageName, 0);
							
							if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) 
							{
							    AppName=AppName+pkgInfo.packageName+"|";
							}
						} 
						catch (PackageManager.NameNotFoundException e) 
						{
							e.printStackTrace();
						}
					}

					// Drops the final separator, e.g. "com.a|com.b|" becomes "com.a|com.b"; the
					// length check prevents charAt(-1) on an empty string, which stays empty.
					if(AppName.length()>0)
						if(AppName.charAt(AppName.length()-1)=='|')
						{
							AppName = AppName.substring(0, AppName.length()-1);
						}
					
					// Non-compliance is reported when the removal list has any entry; the event
					// carries the system package string built above, and complienceNotification is
					// called with the non-compliant text. An empty list sends only a compliance
					// event with an empty payload.
					if (AlertSize > 0)
					{
					
						events.eventNonCompliance(AppName);
						
						commonGlobalVariables.complienceNotification(PolicyFormatDownloader.this,getResources().getString(R.string.device_is_non_compliant));
					}
					else 
					{
						
						events.eventCompliance("");
							
					}
					
					if(commonGlobalVariables.isCloud(PolicyFormatDownloader.this))
					{
						WriteLogToFile.writeCommunicationLog("Attempting to send events ",PolicyFormatDownloader.this);
						//call cloud server
						CommunicateWithLocalServerCloud communicateServerCloud=new CommunicateWithLocalServerCloud(PolicyFormatDownloader.this);
						communicateServerCloud.execute();
					}	

					break;
				} // end case SYNC_COMPLETED

				// Code 2 has no named constant here and gets the same log line and event as
				// FAILED_TO_SYNC.
				case 2:
					WriteLogToFile.writeCommunicationLog("Auto Sync failed",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;

				case FAILED_TO_SYNC:
					WriteLogToFile.writeCommunicationLog("Auto Sync failed",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;

				// Each remaining failure code logs its own reason but sends the same
				// auto-sync-failed event.
				case NO_NETWORK_CONNECTION:
					
					WriteLogToFile.writeCommunicationLog("Auto Sync failed (No network)",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;

				case SD_CARD_NOT_AVAILABLE:
					
					WriteLogToFile.writeCommunicationLog("Auto Sync failed (No Sdcard) ",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;
				case FINISH_POPUP:
					WriteLogToFile.writeCommunicationLog("Auto Sync failed(Not in managed)",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;
				case DEVICE_NOT_ENROLLED:
					WriteLogToFile.writeCommunicationLog("Auto Sync failed (Not enrolled)",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;
				case DEVICE_NOT_LICENSED:
					WriteLogToFile.writeCommunicationLog("Auto Sync failed (Not Licensed)",PolicyFormatDownloader.this);
					events.eventAutoSyncFailed();
					break;
									

			} // End of Switch

			// Called for every code, matched or not; the base Handler implementation does nothing,
			// so unmatched codes have no effect.
			super.handleMessage(msg);
		} // end handleMessage
	}; // end Handler Handler handler = new Handler()

	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Returning null makes the service unbindable; it runs only through start requests.
		return null;
	}

	
	
	
	

}    // End of class PolicyFormatDownloader
