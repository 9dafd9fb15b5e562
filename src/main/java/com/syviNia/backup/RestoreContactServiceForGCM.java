/*
 * Downloads a contact backup file named in the start intent from the configured backup server and
 * opens it in the contacts app's vCard import screen. onStart reads the server name and mobile
 * number from default preferences, then runs LongOperation off the main thread when the intent
 * asks for a contact restore. After a successful download the task sends a Message to handler,
 * which registers broadcastReceiver and broadcasts the file path to it. The receiver unregisters
 * itself, launches the import activity, logs success to the Database and raises a restore event.
 * Without a network connection the task registers a Wi-Fi state receiver that restarts this
 * service with the same file name once Wi-Fi is enabled.
 */
package com.syviNia.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.UploadToServer;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RestoreContactServiceForGCM extends Service {

	public HttpURLConnection conn = null;
	/**
	 * Name of the backup file from the start intent's File_Name extra; it is used in the success
	 * log, the restore event and the Wi-Fi retry intent.
	 */
	public String fileName = null;
	/**
	 * True only when the start intent carries is_call_for_contact_restore as true; otherwise
	 * onStart starts no download.
	 */
	boolean is_called_for_contact_restore = false;
	 SharedPreferences filepreference = null;
	public static String gcmfile = "gcmfile";
	/**
	 * Both are read from default preferences on each onStart, and the literal "null" stands for an
	 * unset key; servername appears in the success log line.
	 */
	String servername=null;
	String mobilenumber=null;
	/**
	 * The same action both registers broadcastReceiver and addresses the broadcast sent from
	 * handler, so the two must match.
	 */
	public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent";
	public static Intent my123intent;
	public static PendingIntent pendingIntent;
	public static AlarmManager am;
	/**
	 * Runs on the main thread after handler broadcasts a downloaded file's absolute path under the
	 * MESSAGE extra.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the handler below registers it anew for each download
			unregisterReceiver(this);
			 // Assigns the shared static db, so every exit path below must close it.
			 db = new Database(RestoreContactServiceForGCM.this);
				db.open();
			WriteLogToFile.writeCommunicationLog(
					"Contact Broadcast receiver called",
					RestoreContactServiceForGCM.this);
			Bundle bundle = intent.getExtras();
			String message = bundle.getString("MESSAGE");
			// open the downloaded vCard in the contacts app's import screen
			Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW,
					FileProvider.getUriForFile(context, "com.syviNia.mdm.adp.provider", new File(message)));
			// The contacts app can read the FileProvider content URI only with this grant.
			intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Picks the import activity class by platform level: one class name from KitKat on,
			// another from Ice Cream Sandwich up to KitKat, and a third below that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent1.setClassName("com.android.contacts",
							"com.android.contacts.common.vcard.ImportVCardActivity");
				} else {
					intent1.setClassName("com.android.contacts",
							"com.android.contacts.vcard.ImportVCardActivity");
				}
			} else {
				intent1.setClassName("com.android.contacts",
						"com.android.contacts.ImportVCardActivity");
			}
			// NEW_TASK is needed because the activity is started from a non-activity context,
			// which has no task of its own.
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				RestoreContactServiceForGCM.this.getApplicationContext()
						.startActivity(intent1);
			} catch (Exception e) {
				// If the version-chosen class cannot be started, one retry uses the vcard package
				// class name before giving up.
				intent1.setClassName("com.android.contacts",
						"com.android.contacts.vcard.ImportVCardActivity");
				try {
					RestoreContactServiceForGCM.this.getApplicationContext()
							.startActivity(intent1);
				} catch (Exception e2) {
					// When neither class starts, a toast is shown, db is closed and the method
					// returns, so no success log or restore event is written.
					Toast.makeText(context,
							R.string.backup_activity_not_found,
							Toast.LENGTH_SHORT).show();
					e2.printStackTrace();
					db.close();
					return;
				}
			}
			 // Reached only after the import screen started; the import itself then runs in the
			 // contacts app.
			 db.insertlogmessage(getDateTime(),"Task from "+servername+" Restore "+fileName+" Success");
			 db.close();
			new Events(RestoreContactServiceForGCM.this).eventRestoreContact(fileName);
			
			
			WriteLogToFile.writeCommunicationLog("Restore Contact event Receive",RestoreContactServiceForGCM.this);
			
		}
	};
	/**
	 * Built with no Looper argument, so it binds to the thread that creates the service, and
	 * LongOperation's background thread hands results to it here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// An app's own broadcast: from API 34 its receiver must say it is not exported.
			ContextCompat.registerReceiver(RestoreContactServiceForGCM.this, broadcastReceiver,
					new IntentFilter(BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
			// The receiver is registered just before the broadcast and unregisters itself in
			// onReceive, so each message pairs one registration with one broadcast.
			Intent intent = new Intent(BROADCAST_ACTION);
			intent.putExtras(bundle);
			sendBroadcast(intent);

			super.handleMessage(msg);
		}
	};
	public static ProgressDialog progressdialog = null;
	/**
	 * Static, so every instance shares it; each onReceive opens a new Database into it.
	 */
	public static  Database db;
	/**
	 * Set to 1 by setAlarmForDownloadFile and when Wi-Fi becomes enabled; after a successful
	 * download LongOperation unregisters the Wi-Fi receiver and resets it to 0.
	 */
	public static int checkforgcmrestore = 0;
	/**
	 * Formats the current local time as underscore-separated, zero-padded fields from year down to
	 * second, so values sort as text in time order.
	 */
	public static String getDateTime() {
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		 Date ss = new Date();
			    return sdf.format(ss);
			}
	
	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started, not bound: returning null lets no client bind.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		WriteLogToFile.writeCommunicationLog(
				"RestoreContactServiceForGCM - Start GCM Contact Restore", RestoreContactServiceForGCM.this);
		// Raises a foreground notification with id 11 before any work, which a service started
		// through startForegroundService on Android O and later must do.
		commonGlobalVariables.startForegroundWithNotification(
				RestoreContactServiceForGCM.this, getString(R.string.antitheft_service_notification_message), 11);
		filepreference = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		 servername=filepreference.getString("server_name", "null");
		 mobilenumber=filepreference.getString("user_mobile_number", "null");
		Bundle extras = intent.getExtras();

		fileName = extras.getString("File_Name");
		is_called_for_contact_restore = extras.getBoolean("is_call_for_contact_restore",false);
		if(is_called_for_contact_restore)
		{
			// The file name travels as path; network and disk work run in the task, and its
			// results return through handler.
			new LongOperation(RestoreContactServiceForGCM.this, handler, fileName).execute();
		}
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * doInBackground returns null when there is no network, when the name resolves outside the
	 * backup directory, or when the file is missing after download, and "" otherwise, including
	 * failed downloads and missing storage; onPostExecute ignores the result.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {

		Context context;
		private Handler handler;
		String path;
		int checknetflag = -1;

		public LongOperation(Context context, Handler handler, String path) {
			this.context = context;
			this.handler = handler;
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			if (haveNetworkConnection()) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String directoryPath = String.valueOf(commonGlobalVariables.getDirectoryPath(context));
					// Rejects names that resolve outside the backup directory; for example, with
					// directory /d, the name ../x resolves to /x, which lacks the /d/ prefix.
					if (!isInsideDirectory(new File(directoryPath),
							new File(directoryPath + File.separator + path))) {
						WriteLogToFile.writeCommunicationLog(
								"RestoreContactServiceForGCM - invalid file name",
								RestoreContactServiceForGCM.this);
						return null;
					}
					UploadToServer downloadToServer = new UploadToServer(context);
					SharedPreferences filepreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String SERVERNAME = filepreference.getString("server_name","null");
					String MOBILE_NO = filepreference.getString("user_mobile_number","null");
					int SERVERADMINPORT  = filepreference.getInt("server_port",12345);
					int flag = downloadToServer.downloadFile(
							path,
							"http://" + SERVERNAME + ":" + SERVERADMINPORT + "/mdm_backup/" + MOBILE_NO
									+ "/contact/" + path);
					// A return of 0 counts as success; any other value only writes a log line.
					if (flag == 0) {
						if (checkforgcmrestore == 1) {
							unregisterReceiver(WifiStateChangedReceiverforcontactdownload);
							checkforgcmrestore = 0;
						}
						String filePath = commonGlobalVariables.getDirectoryPath(context)+File.separator+path;
						File file = new File(filePath);
						if (!file.exists()) {

							// Toasts are posted to handler because this code runs on a background
							// thread.
							handler.post(() -> Toast.makeText(getBaseContext(),
									filePath + "not found",
									Toast.LENGTH_LONG).show());
							return null;
						}
						// hand the downloaded file to the main thread for import
						Bundle bundle = new Bundle();
						bundle.putString("MESSAGE",
								filePath);
						Message msg = new Message();
						msg.setData(bundle);
						// handleMessage then broadcasts the path to broadcastReceiver on the main
						// thread.
						handler.sendMessage(msg);
					} else {
						WriteLogToFile
								.writeCommunicationLog(
										"RestoreActivityForGCM",
										RestoreContactServiceForGCM.this);
					}
				} else {
					handler.post(() -> Toast.makeText(RestoreContactServiceForGCM.this,
							R.string.no_sdcard_found, Toast.LENGTH_SHORT).show());
				}
			} else {
				// retry once Wi-Fi comes up
				registerReceiver(WifiStateChangedReceiverforcontactdownload, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
				// Nothing more happens here; the Wi-Fi receiver registered above restarts the
				// service once Wi-Fi is enabled.
				return null;
			}
			return "";
		}

		@Override
		protected void onPostExecute(final String result) {
		}

	}
	/**
	 * Compares canonical paths, which resolve dot segments and symbolic links; adding a trailing
	 * separator keeps /d2 from matching /d. The directory itself fails the test, and any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean haveNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.isConnected();
		} else {
			return false;
		}
	}
	
	/**
	 * Schedules a repeating wake-up alarm that starts this service with the restore flag, first
	 * one hour from now and then every 3600000 ms (1*60*60*1000); request code 12345 identifies
	 * the PendingIntent.
	 */
	public  void setAlarmForDownloadFile(int filenumber_postion)
	{
	    Calendar cal =  Calendar.getInstance();       
	    cal.add(Calendar.MINUTE, filenumber_postion);
	    my123intent= new Intent(this, RestoreContactServiceForGCM.class );
	    my123intent.putExtra("is_call_for_contact_restore", true);
	    pendingIntent =PendingIntent.getService(RestoreContactServiceForGCM.this, 12345, my123intent,Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);   
	    am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(1*60*60*1000),(1*60*60*1000),pendingIntent);
	    checkforgcmrestore = 1;
	    }
	/**
	 * On WIFI_STATE_ENABLED it sets checkforgcmrestore to 1, so the next successful download
	 * unregisters it, and restarts this service with the saved fileName; every other Wi-Fi state
	 * is ignored.
	 */
	private BroadcastReceiver WifiStateChangedReceiverforcontactdownload = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);

			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				checkforgcmrestore = 1;
				 Intent in=new Intent( RestoreContactServiceForGCM.this,RestoreContactServiceForGCM.class );
				 in.putExtra("is_call_for_contact_restore", true);
				 in.putExtra("File_Name", fileName);
				 // From Android O a service started in the background must use
				 // startForegroundService, and onStart answers it by showing the foreground
				 // notification.
				 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					    startForegroundService(in);
						} else {
							RestoreContactServiceForGCM.this.startService(in);
						}
				break;
			}

		}

	};
	
	/**
	 * Returns true only when both opening and connecting succeed; each caught failure is printed
	 * and makes the result false.
	 */
	public boolean ServerStatus() {
		URL url = null;
		boolean flag = false;
		try {
			url = new URL(
					"http://192.168.2.5/pub/mdm/backup/123/UploadCONTACTToServer.php");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try {
			conn = (HttpURLConnection) url.openConnection();
			flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		}
		try {
			conn.connect();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
