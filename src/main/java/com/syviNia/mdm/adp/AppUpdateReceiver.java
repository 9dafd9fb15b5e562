/*
 * Runs after an app update to store and report the Firebase registration token, restart the main
 * activity and reapply policies saved on storage. The token is saved under "registration_id" and
 * sent through Events twice: first at once from the instance-id call, then again when the
 * asynchronous FCM token task completes. onReceive then calls update, which launches
 * EScanAntivirusMainActivity on a fresh task and sets "update_merge". Last it calls
 * appliedExistingPolicy, which joins the lines of policy.txt and passes them to
 * PolicySetter.decodePolicies.
 */
package com.syviNia.mdm.adp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.PolicySetter;
import com.syviNia.license.EnDecode;
import com.syviNia.parental.ApplicationList;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class AppUpdateReceiver extends BroadcastReceiver {

	private final static String TAG = "AppUpdateReceiver";
	/**
	 * Default path from the external storage root; appliedExistingPolicy overwrites it with the
	 * path from commonGlobalVariables before reading anything.
	 */
	public String apk_download_path = Environment.getExternalStorageDirectory()+ "/eScan/eScanPolicyTask";
	String responseLicenseCheck = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.e("Package Update " , ""+ FirebaseInstanceId.getInstance().getToken());

		// The first-time app lock flag is reset to false on every update broadcast.
		ApplicationList.setisFirstTimeAppLockStatus(ApplicationList.key_is_first_time_applock, false, context);
		// The editor is final so the completion listener below can reuse it after onReceive has
		// returned.
		final SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putString("registration_id",FirebaseInstanceId.getInstance().getToken()).apply();

	    Events eventscommunication=new Events(context);
		eventscommunication.fireBaseUpdate(FirebaseInstanceId.getInstance().getToken());
		// The application context is kept for the listener because the listener runs later,
		// possibly after this receiver's context is done.
		final Context applicationContext = context.getApplicationContext();



		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// On failure only a warning is logged, and the token saved earlier in onReceive
				// stays in place.
				if (!task.isSuccessful()) {
					Log.w(TAG, "Fetching FCM registration token failed", task.getException());
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();
				editor.putString("registration_id",token).apply();

				Events eventscommunication=new Events(applicationContext);
				eventscommunication.fireBaseUpdate(token);

			}
		});
		
		WriteLogToFile.write_general_log("App Updated " + FirebaseInstanceId.getInstance().getToken(),context);
		Toast.makeText(context, "Update Completed ", Toast.LENGTH_LONG).show();
		update(context);
		// Policies are reapplied only after update has asked for the main activity to start.
		appliedExistingPolicy(context);
	}

	public void appliedExistingPolicy(Context context){
		
		Log.e("App Update is Started ", " ********************* Existing policies ");
		WriteLogToFile.writeCommunicationLog("After App Update Existing polices start Applied ",context);
		
		// The file read is <directory>/eScan/eScanPolicyTask/policy.txt, where the directory comes
		// from commonGlobalVariables.
		apk_download_path = commonGlobalVariables.getDirectoryPath(context) + "/eScan/eScanPolicyTask";
		File file = new File(apk_download_path+"/policy.txt");
		Log.e("Is File Exists ", "@@@@@@@@@@@@@@@@@@@@@@@@    " +  file.exists());
		
		String strFinalPolicyStr = null;
		String strPolicyStrLine = null;
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(file));

			strPolicyStrLine = br.readLine();
			Log.v("Error ", "policy str -" + strPolicyStrLine);
			// Non-empty lines are joined with "{" as separator
			while (strPolicyStrLine != null) {
				if (strFinalPolicyStr == null) {
					strFinalPolicyStr = strPolicyStrLine;
				} else
					strFinalPolicyStr = strFinalPolicyStr + "{" + strPolicyStrLine;
				strPolicyStrLine = br.readLine();
				// Blank lines are skipped here so they never add an empty segment; for example,
				// the lines "a", "" and "b" give "a{b".
				if (strPolicyStrLine != null) {

					while (strPolicyStrLine.equals("")) {
						strPolicyStrLine = br.readLine();
						if (strPolicyStrLine == null)
							break;
					}
				}
			}
		} 
		catch (Exception e) {
			Log.v("policy", e.getMessage() + "");
			e.printStackTrace();
			// If the file cannot be opened, no line has been read yet, so the value passed on is
			// null.
			strFinalPolicyStr = strPolicyStrLine;
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			PolicySetter policySetter = new PolicySetter(context);
			// decodePolicies gets null when policy.txt is empty or absent; any exception it throws
			// is written to the communication log and not rethrown.
			policySetter.decodePolicies(strFinalPolicyStr, false);
		} 
		catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Apply Existing policies  exception " + e.getMessage(),context);
			e.printStackTrace();
		}
	}

	private void update(final Context context) {
		int versionNumber;
		try {
			
			// versionCode is used only in the log line below.
			versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String strLicense = preferences.getString("ktlk", ""); 
			
			SharedPreferences.Editor editorPreferences = preferences.edit();
			EnDecode encdec = new EnDecode();
			
			WriteLogToFile.writeCommunicationLog("App Updated , New Version is " + versionNumber + " license " + strLicense,context);
			
			Intent i = new Intent(context, EScanAntivirusMainActivity.class);
			// NEW_TASK lets a receiver context start an activity, and CLEAR_TASK drops any
			// existing task of that activity so it starts fresh.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
			
			// "update_merge" is set only after the launch call; a NameNotFoundException skips
			// both.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
					"update_merge", true).apply();
		} 
		catch (PackageManager.NameNotFoundException e) {
			WriteLogToFile.writeCommunicationLog("Exception in Product Type Updated ->  " + e.getLocalizedMessage(),context);
			e.printStackTrace();
		}
	}
}
