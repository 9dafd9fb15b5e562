/*
 * Turns server push commands into device actions. callMainIntentServiceUsingFeatureStatus splits
 * an integer status into bit flags with convertToBinary and handles each set bit: it may start
 * MainIntentService through callMainIntentService with a numeric command, open a backup, restore,
 * browser or message screen, start the policy downloader, or pass a task string to executeTask.
 * The sync_id string travels with the flags and is read differently per bit: as a URL, a command
 * keyword, a file name, a server address or a "task|sync" pair. Every block bit sets block_state
 * in the default SharedPreferences before it starts the service. The class also zips the log
 * folder, checks connectivity and posts or cancels notifications with fixed IDs. The static path
 * field is overwritten by getDirectoryPath and then read by both zip helpers.
 */
package com.syviNia.antiTheftCloud;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syviNia.additional.ZipFile;
import com.syviNia.newBackup.ContactBackupPopUpActivity;
import com.syviNia.backup.LogBackup;
import com.syviNia.backup.PopupBeforeGcmDownload;
import com.syviNia.backup.SMSbackupDBActivity;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.HardwareInformation;
import com.syviNia.communication.PolicyFormatDownloader;
import com.syviNia.communication.ShowServerMessage;
import com.syviNia.communication.TaskSetter;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.Arrays;

public final class CommonUtilities {

	/**
	 * Holds the last base directory computed by getDirectoryPath; both zip helpers set it and then
	 * build their paths from it.
	 */
	static String path;
	public static final String TAG = "GCMDemo";
	// Intent used to display a message in the screen.
	public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
	// server URL as used with Google API project.
	public static final String SERVER_URL = "http://192.168.2.143:8080/gcm-demo";
	// Strings to be used in the intent that displays a message in the screen.
	public static final String EXTRA_MESSAGE = "message";
	// Google project id
    public static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Fixed notification IDs: posting again with the same ID replaces the notification on screen,
	 * and CONTAINER_NOTIFICATION_ID is also the ID that removeNotification cancels.
	 */
	public static final int GROUP_NOTIFICATION_ID = 22;
	public static final int CONTAINER_NOTIFICATION_ID = 200;

	/**
	 * Starts MainIntentService with the numeric command and the sync id parsed to int. A
	 * non-numeric sync_id throws NumberFormatException before anything is logged or started; the
	 * block bits below always pass "1".
	 */
	public static void callMainIntentService(Context context, int command, String sync_id) {
		
		final int mSyncId;

		mSyncId = Integer.parseInt(sync_id);
		WriteLogToFile.write_general_log("CommonUtilities - CallMainIntServ Command = " + command + " Sync Id = " + sync_id, context);
		final Intent intent = new Intent(context, MainIntentService.class);

		intent.putExtra("sync_id", mSyncId);
		intent.putExtra("command", command);
		// On API 26 and later, startForegroundService requires the started service to call
		// startForeground shortly after it starts.
		ContextCompat.startForegroundService(context,intent);

	}

	/**
	 * Zips the whole base folder, logs included, into a file beside the log folder (the log folder
	 * path plus ".zip"), creating the log folder first if it is absent. Returns true only when
	 * ZipFile reports success. A failed zip shows a long toast (1 is LENGTH_LONG), and an
	 * exception is printed and yields false.
	 */
	public static boolean logZipConversions(Context mContext) {
		path = getDirectoryPath(mContext);
		File f1 = new File(path + "/eScan/eScan_log");
		File f2 = new File(path + "/eScan");
		if (!f1.exists()) {
			f1.mkdir();
		}
		try {
			// Zips the whole eScan folder into eScan_log.zip
			boolean success = new ZipFile().zipFileAtPath(f2.toString(),
					f1 + ".zip");
			Intent emailSending = new Intent(Intent.ACTION_SEND);
			Log.e("File Converted ", " " + success);
			if (success) {
				return true;
			} else {
				Toast.makeText(mContext, "Zip file not generated Successfully",
						1).show();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A status of -2 goes straight to command 5 with the raw sync_id. Any other value is split
	 * into bits, checked in the order 0, 9, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, so one status can
	 * trigger several actions. Example: 5 is binary 101, so bits 0 and 2 fire and start commands 2
	 * and then 3. For other negative values the remainders are 0 or -1, so no slot equals 1 and
	 * nothing runs.
	 */
	public static void callMainIntentServiceUsingFeatureStatus(Context context, int featuresStatus, String sync_id) {

		final int[] mYcommand;

		WriteLogToFile.write_general_log("CommonUtilities - CallMainIntServ Sync Id = " + sync_id + "Feature Status = " + featuresStatus, context);

		new commonGlobalVariables();

		SharedPreferences pref;
		SharedPreferences.Editor editor;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = pref.edit();

		if (featuresStatus == -2) {
			callMainIntentService(context, 5, sync_id);

		} else {
			mYcommand = convertToBinary(featuresStatus);

			WriteLogToFile.write_general_log("CommonUtilities - CallMainIntServ mYcommand = " + mYcommand.toString(), context);

			Log.e("Command ", Arrays.toString(mYcommand) + "  " + sync_id);

			// Bit 0: commit writes block_state to disk synchronously, before command 2 is started.
			if (mYcommand[0] == 1) {
				editor.putBoolean("block_state", true);
				editor.commit();
				callMainIntentService(context, 2, "1");
			}
			// Bit 9: sync_id is a text payload whose prefix picks the action, tested as "link:",
			// then "EMMcmd:", then "send:debug"; any other text is shown as a server message.
			if (mYcommand[9] == 1) {

				if(sync_id.contains("link:")){

					String []sync_idarray = sync_id.split("\\:", 2);
					String url = sync_idarray[1].toString().trim();

					 	Intent in = new Intent(android.content.Intent.ACTION_VIEW);
					    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    in.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					    in.setData(Uri.parse(url));
					    in.addCategory(Intent.CATEGORY_LAUNCHER);
					    // Pinning the view intent to one browser package's main activity makes
					    // startActivity throw ActivityNotFoundException when that package is not
					    // installed.
					    in.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
					    context.startActivity(in);

				}else {
						if (sync_id.contains("EMMcmd:")) {

							if (sync_id.contains("senddebug")) {

								Log.e("Zipping started ", " #############  ");
								// The zip runs first, and && skips the network check when the zip
								// fails; the upload starts only when both succeed.
								if (logZipConversions(context) && haveNetworkConnection(context)) {
									WriteLogToFile.writeCommunicationLog("eScan Log converted to zip file for upload", context);
									new LogBackup(context).execute("");
								} else {
									WriteLogToFile.writeCommunicationLog("eScan_Log zip file conversion failed or No internet connection", context);
								}
							} else if (sync_id.contains("policyUpdate")) {

								if (haveNetworkConnection(context)) {

									Log.e("Policy Updated ", "Start ");
									WriteLogToFile.writeCommunicationLog("FCM Received For Policy Update ->>  eScan License Update Started ", context);

									// The policy task's info.txt is removed before the downloader
									// starts, so the downloader runs without the earlier file.
									File infoDownloadTimeFile = new File(commonGlobalVariables.getDirectoryPath(context) + "/eScan/eScanPolicyTask/" + "info.txt");

									if(infoDownloadTimeFile.exists()) {

										infoDownloadTimeFile.delete();

										WriteLogToFile.writeCommunicationLog("Info.txt delete forcefully ", context);
									}

									Intent startPolicyDownloadFormatter = new Intent(context, PolicyFormatDownloader.class);

									// These extras differ from those in downloadPolicies, which
									// sends is_call_from_alarm false plus is_type_policy true.
									startPolicyDownloadFormatter.putExtra("is_call_from_alarm", true);
									startPolicyDownloadFormatter.putExtra("is_call_manually", false);

									ContextCompat.startForegroundService(context, startPolicyDownloadFormatter);

								} else {
									WriteLogToFile.writeCommunicationLog("Policy Updated  failed or No internet connection", context);
								}
							} else if (sync_id.contains("#")) {
								// Among "#" payloads only one containing 6737 acts, by calling
								// getHardwareInfo; any other "#" payload is only logged.
								if (sync_id.contains(String.valueOf(6737))) {

									HardwareInformation hardwareInfo = new HardwareInformation(context);
									hardwareInfo.getHardwareInfo();
									Log.e("Hardware Events Sends  ", sync_id + "");
								} else {
									WriteLogToFile.write_general_log("No event found " + sync_id, context);
								}
							}

							// Runs after every "EMMcmd:" payload, whichever sub-branch matched, or
							// if none did.
							new Events(context).eventShowMessageSuccess();
							WriteLogToFile.write_general_log("command" + sync_id, context);
						} else if (sync_id.contains("send:debug")) {

							if (haveNetworkConnection(context)) {
								WriteLogToFile.writeCommunicationLog("eScan Log converted to zip file for upload", context);
								new LogBackup(context).execute("");
							} else {
								WriteLogToFile.writeCommunicationLog("eScan_Log zip file conversion failed or No internet connection", context);
							}
						} else {
							showServerMessage(context, sync_id);
						}
					}
				}

			// Bit 1: FORCE_DEVICE_BLOCK is true only when sync_id is exactly "1". Here apply
			// writes asynchronously, unlike the commit calls in bits 0, 2 and 3.
			if (mYcommand[1] == 1) {
				editor.putBoolean("block_state", true);
				editor.apply();

				if (sync_id.equals("1")) {

					editor.putBoolean("FORCE_DEVICE_BLOCK", true).apply();
				} else {
					editor.putBoolean("FORCE_DEVICE_BLOCK", false).apply();
				}

				callMainIntentService(context, 4, "1");
			}

			if (mYcommand[2] == 1) {
				editor.putBoolean("block_state", true);
				editor.commit();
				callMainIntentService(context, 3, "1");
			}

			if (mYcommand[3] == 1) {
				editor.putBoolean("block_state", true);
				editor.commit();
				callMainIntentService(context, 1, "1");
			}

			// Bits 4 to 7 open SMS backup, open contact backup, restore the file named by sync_id
			// and start the policy download; none of them checks the network here.
			if (mYcommand[4] == 1) {
				callBackupSMS(context);
			}

			if (mYcommand[5] == 1) {
				callBackupContacts(context);
			}

			if (mYcommand[6] == 1) {
				Restore(context, sync_id);
			}
			if (mYcommand[7] == 1) {
				downloadPolicies(context);
			}

			// Bit 8: sync_id must hold "task|sync"; the endpoint security product skips this bit
			// entirely.
			if (mYcommand[8] == 1) {

				if (CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY) {
					executeTask(context, sync_id);
				}
			}

			// Bit 10: sync_id is saved as the new server string before the connection check runs,
			// and the saved value is read back for the log.
			if (mYcommand[10] == 1) {

				editor.putString("server_string", sync_id);
				editor.commit();

				commonGlobalVariables.CheckServerCoonection(context);

				WriteLogToFile.writeServerConnection("IP change through GCM: CommonUtilities " + pref.getString("server_string", "null"), context);

			}

			// Bit 11: sets block_state and starts command 12.
			if (mYcommand[11] == 1) {

				editor.putBoolean("block_state", true).apply();
				callMainIntentService(context, 12, "1");

			}
		}
	}

	/**
	 * Decodes the low 13 bits, least significant first, into a 15-slot array whose other slots
	 * stay 0; the loop stops early once the value reaches 0. Example: 1538 = 1024 + 512 + 2 gives
	 * 1 at indexes 1, 9 and 10.
	 */
	public static int[] convertToBinary(int command) {

		final int[] mYcommand = new int[15];

		int i = 0;

		// Only the lowest 13 bits are decoded
		while (command != 0 && i < 13) {

			mYcommand[i] = command % 2;
			command = command / 2;
			i = i + 1;
		}

		return mYcommand;
	}

	/**
	 * Logs a message that was meant to be displayed.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		WriteLogToFile.write_general_log("CommonUtilities - Display Msg = " + message, context);
	}

	/**
	 * The first "|" field is a task bitmask; the second is saved as last_task_sync_id before any
	 * task runs. Example: "5|42" stores 42, and since 5 is 101 it decodes tasks 5003 and then
	 * 5001. A message without "|" throws ArrayIndexOutOfBoundsException, and a non-numeric task
	 * throws NumberFormatException.
	 */
	public static void executeTask(Context context, String message) {

		WriteLogToFile.writeCommunicationLog("Task syncId and task - " + message, context);
		String taskID = message.split("\\|")[0];
		String syncId = message.split("\\|")[1];
		WriteLogToFile.writeCommunicationLog("Task =  " + taskID + "Sync ID = " + syncId, context);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("last_task_sync_id", syncId);
		editor.commit();

		int[] command;
		Log.v(TAG, "task -" + taskID);
		command = parseSyncIDForTask(Integer.parseInt(taskID));
		Log.v(TAG, "command -" + command);

		TaskSetter mTSK = new TaskSetter(context);

		if (command[0] == 1) {
			mTSK.decodeTasks(String.valueOf(5003));
		}

		if (command[1] == 1) {
			mTSK.decodeTasks(String.valueOf(5002));
		}

		if (command[2] == 1) {
			mTSK.decodeTasks(String.valueOf(5001));
		}

	}

	/**
	 * Uses the same decoding as convertToBinary but keeps only 3 bits, so higher bits are ignored:
	 * 9 (1001) acts like 1.
	 */
	public static int[] parseSyncIDForTask(int command) {

		final int[] mYcommand = new int[3];

		int i = 0;

		// Only the lowest 3 bits are decoded
		while (command != 0 && i < 3) {

			mYcommand[i] = command % 2;
			command = command / 2;
			i = i + 1;
		}

		return mYcommand;
	}
		/**
		 * Unlike the "policyUpdate" path, this start leaves any existing info.txt in place.
		 */
		public static void downloadPolicies(Context context){

		WriteLogToFile.writeCommunicationLog("Download Policies called for sync", context);

		Intent startPolicyDownloadFormatter = new Intent(context, PolicyFormatDownloader.class);

		startPolicyDownloadFormatter.putExtra("is_call_from_alarm", false);
		startPolicyDownloadFormatter.putExtra("is_type_policy", true);

		ContextCompat.startForegroundService(context,startPolicyDownloadFormatter);

	}

		/**
		 * Opens SMSbackupDBActivity with type "1"; Restore sends type "2" for .db files.
		 * FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity.
		 */
		public static void callBackupSMS(Context context) {
		Intent i = new Intent(context, SMSbackupDBActivity.class);

		i.putExtra("type", "1");
		i.putExtra("is_called_from_gcm_for_backup_restore", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public static void callBackupContacts(Context context) {

		Intent contactBackup = new Intent(context, ContactBackupPopUpActivity.class);
		contactBackup.putExtra("is_called_from_gcm_for_backup_restore", true);
		contactBackup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(contactBackup);
		
	}
	
	/**
	 * Returns true only when an active network reports connected. A null NetworkInfo, meaning
	 * there is no active network, gives false.
	 */
	private static boolean haveNetworkConnection(Context context) {
	    boolean networkAvailable = false;

	    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	    	WriteLogToFile.writeCommunicationLog("Network is available", context);
	        networkAvailable = true;
	    }
	  
	    return networkAvailable;
	}

	/**
	 * Any name containing ".db" goes to SMS restore, with the name passed as gcmfile. All other
	 * names go to the download popup as File_Name.
	 */
	public static void Restore(Context context, String mFilename) {

		if (mFilename.contains(".db")) {

			Intent i = new Intent(context, SMSbackupDBActivity.class);

			i.putExtra("type", "2");
			i.putExtra("is_call_for_sms_restore", true);
			i.putExtra("gcmfile", mFilename);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			Intent in = new Intent(context, PopupBeforeGcmDownload.class);

			in.putExtra("File_Name", mFilename);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(in);

		}
	}

		/**
		 * Logs the success event, records the text in message history and then shows it. Only
		 * "%20" is turned into spaces; any other percent escapes stay as received. The database is
		 * opened and closed around the single insert.
		 */
		public static void showServerMessage(Context mContext, String message) {

		new Events(mContext).eventShowMessageSuccess();

		Database mDatabase = new Database(mContext);
		mDatabase.open();

		String message_without_format = message.replaceAll("%20", " ");

		mDatabase.insertMessageHistory(message_without_format);
		mDatabase.close();
		Intent in = new Intent(mContext, ShowServerMessage.class);

		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		in.putExtra("server_message_to_be_shown", message_without_format);
		mContext.startActivity(in);
	}

	/**
	 * Posts the container notification, whose tap intent opens a store listing. FLAG_IMMUTABLE is
	 * added from API 23 onward, the first level that defines it. Any exception is printed and
	 * swallowed.
	 */
	public static void addNotification(Context context){

		try {
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.escan_logo)
							.setContentTitle("eScan MDM")
							.setContentText("Please install and Enroll ADP...!!");
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.work.clouddpc"));
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The tap intent, ongoing flag and channel are attached only on API 26 and later;
			// below that, the plain notification is posted without them.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				builder.setContentIntent(contentIntent);
				builder.setOngoing(true);
				builder.setDefaults(0);
				builder.setChannelId(context.getString(R.string.escan_notification_channel));
				mNotificationManager.notify(CONTAINER_NOTIFICATION_ID, builder.build());

			}else {
				mNotificationManager.notify(CONTAINER_NOTIFICATION_ID, builder.build());
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}
		/**
		 * Cancels the notification from addNotification because both use the same ID. Cancelling a
		 * notification that is not shown does nothing.
		 */
		public static void removeNotification(Context context){
			try {
				NotificationManager mNotificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(CONTAINER_NOTIFICATION_ID);

			}catch (Exception e){
				e.printStackTrace();
			}
		}

	/**
	 * Each call reuses GROUP_NOTIFICATION_ID, so a new group message replaces the one already
	 * shown instead of stacking.
	 */
	public static void groupChangeNotity(Context context,String message) {

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.escan_logo)
						.setContentTitle("eScan MDM")
						.setContentText(message)
						.setChannelId(context.getString(R.string.escan_notification_channel));
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(GROUP_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Zips only the log folder into a time-stamped file in the base directory and returns that
	 * file's path, or "" on failure or exception.
	 */
	public static String logZipConversion(Context mContext) {
		path = getDirectoryPath(mContext);
		File f1 = new File(path + "/eScan/eScan_log");
		// Removing the log folder suffix leaves the base plus a slash, so base /b gives
		// /b/ad_debug_<millis>.zip.
		String logFilePath = f1.toString().replace("eScan/eScan_log","")+"ad_debug_"+System.currentTimeMillis()+".zip";
		if (!f1.exists()) {
			f1.mkdir();
		}
		try {
			boolean success = new ZipFile().zipFileAtPath(f1.toString(),
					logFilePath);
			Intent emailSending = new Intent(Intent.ACTION_SEND);

			if (success) {
				return logFilePath;
			} else {

				Toast.makeText(mContext, "Zip file not generated Successfully",
						1).show();
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * From API 19 the base is the parent of the app's external files directory, created if absent;
	 * earlier versions use the shared external storage root. The result is also stored in the
	 * static path field.
	 */
	public static String getDirectoryPath(Context context) {
		if (Build.VERSION.SDK_INT >= 19) {
			path = context.getExternalFilesDir(null).getParent();

			File direct = new File(path);

			if (!direct.exists()) {
				direct.mkdirs();
			}
		} else

			path = Environment.getExternalStorageDirectory().getAbsolutePath();

		return path;
	}
}
