/*
 * Runs a device diagnostic screen. onCreate inflates the test rows into the container and caches
 * their text views. Each onStart shows a progress dialog and, 500 ms later, starts a TestToolData
 * task. That task builds a TestConnectionDef off the main thread and hands it to setData, or hands
 * null if construction threw. setData queries each value on the main thread, fills the rows, then
 * dismisses the dialog and shows a toast. Button handlers either open a mail app or start a debug
 * log upload or share through the static debugMail, whose helpers take any Context and share the
 * static path field.
 */
package com.syviNia.additional;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.TestConnection;
import com.syviNia.communication.TestConnectionDef;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TestTool extends Activity {

	/**
	 * Set to this activity in onCreate; setData passes it to GeneralFunctions to read the server
	 * name and port.
	 */
	Context ctx;
	TextView txtwifi_SSID, txtsignalStrength, txtserver_IP, txtcheckserver,
			txtisinmanage, txtGroup, txtGmail, txtMobileNumber, txtCompanyId,
			txtAndroidId, txtImei, txtnetworktype, txtinternet, txtDeviceIp;
	String gmail1;
	String sharePath;
	/**
	 * path is overwritten by every getDirectoryPath call, from any caller, and holds the last
	 * directory returned.
	 */
	static String mail2, path;
	LinearLayout llMiddle;
	LayoutInflater inflator;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_tool);
		llMiddle = (LinearLayout) findViewById(R.id.TestLayout);
		inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.test, llMiddle);
		txtnetworktype = (TextView) findViewById(R.id.tv11);
		txtwifi_SSID = (TextView) findViewById(R.id.tv22);
		txtsignalStrength = (TextView) findViewById(R.id.tv33);
		txtserver_IP = (TextView) findViewById(R.id.tv44);
		txtcheckserver = (TextView) findViewById(R.id.tv55);
		txtisinmanage = (TextView) findViewById(R.id.tv66);
		txtDeviceIp = (TextView) findViewById(R.id.tv77);
		txtinternet = (TextView) findViewById(R.id.tv88);
		txtGmail = (TextView) findViewById(R.id.mailAddress);
		txtMobileNumber = (TextView) findViewById(R.id.mobile_number);
		txtCompanyId = (TextView) findViewById(R.id.idCompany);
		txtAndroidId = (TextView) findViewById(R.id.tvAndroidId);
		txtImei = (TextView) findViewById(R.id.tvImei);
		ctx = this;

	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new dialog is built on every onStart, because onStart runs each time the screen
		// becomes visible again; onStop dismisses the previous one.
		progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
		progressDialog.setMessage("Test Tool Running...");
		progressDialog.show();
		final Handler handler = new Handler();
		// The task is queued 500 ms after show(), so the dialog is already up when the work
		// begins.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// An AsyncTask instance can run only once, so each start builds a fresh one.
				new TestToolData().execute();
			}
		}, 500);

	}

	@Override
	protected void onStop() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onStop();
	}

	/**
	 * Kept as an inner class so onPostExecute can call setData and pass TestTool.this as a
	 * Context.
	 */
	class TestToolData extends AsyncTask<Void, Void, TestConnection> {
		@Override
		protected TestConnection doInBackground(Void... params) {
			TestConnection realObject;
			// A constructor failure is written to the general log and turned into a null result
			// rather than thrown, so onPostExecute still runs and can close the dialog.
			try {
				realObject = new TestConnectionDef(TestTool.this);
			} catch (Exception ee) {
				WriteLogToFile.write_general_log(ee.getMessage(), TestTool.this);
				realObject = null;
				ee.printStackTrace();
			}
			return realObject;
		}

		@Override
		protected void onPostExecute(TestConnection result) {
			super.onPostExecute(result);
			setData(result);
		}
	}

	void setData(TestConnection result) {
		// On a null result the progress dialog is dismissed and no row is filled.
		if (result == null) {
			progressDialog.dismiss();
			return;
		}
		// Read from settings before any row is filled, and shown later in the server IP row.
		String ip_string = GeneralFunctions.getServerNamePortName(ctx);
		boolean isinMAnage = result.isInManage();

		txtisinmanage.setText((isinMAnage ? "True" : "False"));

		boolean isServerConnected = result.checkServerConnection();

		txtcheckserver.setText(isServerConnected ? "True" : "False");

		String networkType = result.networkType();

		// Concatenating with an empty string makes a null value display as the text "null" instead
		// of being passed to setText as null.
		txtnetworktype.setText(networkType + "");

		String strength = result.wifiStrenth();

		// The strength string gets a percent sign, so "75" shows as "75%".
		txtsignalStrength.setText(strength + "%");

		// A company id is shown only in cloud mode; otherwise the row reads Not Applicable.
		if (commonGlobalVariables.isCloud(this))
			txtCompanyId.setText(GeneralFunctions.getCompanyId(this) + "");
		else
			txtCompanyId.setText("Not Applicable");
		// The dash stays in the row if wifiSSID throws; the exception is printed and the remaining
		// rows are still filled.
		String ssid = "-";
		try {
			ssid = result.wifiSSID();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		txtwifi_SSID.setText(ssid + "");

		result.GCMID();
        String email = result.googleAccountDetails();
		txtGmail.setText(email + "");
        result.sendLogByEmail();
        result.printCachedEvents();
		String ipdeviceString = result.ipAdrress();
		txtDeviceIp.setText(ipdeviceString + "");

		boolean is_Internet_Connected = result.checkInternetConnection();
		txtinternet.setText(is_Internet_Connected ? "True": "False");

		txtserver_IP.setText(ip_string);
		String mob_num = result.userMobileNumber();
		txtMobileNumber.setText(mob_num);

		String androidID = result.androidId();
		txtAndroidId.setText(androidID);

		String imei = result.IMEI();
		txtImei.setText(imei);
		result.GroupName();

		// The dialog closes only after every row is set, and the success toast follows it.
		progressDialog.dismiss();
		Toast.makeText(TestTool.this, R.string.test_tool_success, Toast.LENGTH_SHORT).show();
	}

    /**
     * Shared click handler: the cloud upload button sends with type Upload_manual, and any other
     * view that calls it shares with type Share.
     */
    public void mail(View v) {
		if (v.getId() == R.id.btn_sendDebug_cloud) {
			debugMail(TestTool.this, "Upload_manual");
			// The button is made unclickable and its text dimmed instead of being disabled; the
			// delayed runnable restores both, setting the text back to white.
			v.setClickable(false);
			final Button send_button = (Button) findViewById(R.id.btn_sendDebug_cloud);
			send_button.setTextColor(getResources().getColor(R.color.dim_foreground_dark_disabled));

			// re-enable the upload button after five minutes
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setClickable(true);
					send_button.setTextColor(getResources().getColor(R.color.white_text));
				}
			},300000);
		} else {
			debugMail(TestTool.this, "Share");
		}
	}

	/**
	 * Builds a plain-text send intent and pins it to the last resolver whose package ends in .gm
	 * or whose activity name contains gmail; with no match the intent stays implicit and the
	 * system picks the handler.
	 */
	public void openGmail(View view)
	{
        Intent Email = new Intent(android.content.Intent.ACTION_SEND);

        Email.setType("text/plain");



        // gets all apps that handle send intents

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(Email, 0);
        ResolveInfo selectedInfo = null;

        for (ResolveInfo resInfo : resInfos) {

            // only interested in gmail
            if (resInfo.activityInfo.packageName.endsWith(".gm") || resInfo.activityInfo.name.toLowerCase().contains("gmail")){

                // we found the gmail app's package name

                selectedInfo = resInfo;

            }

        }

        if (selectedInfo != null) {

            // means we found the Gmail app, set it in the final intent

            Email.setClassName(selectedInfo.activityInfo.packageName, selectedInfo.activityInfo.name);

        }

        startActivity(Email);

	}

	/**
	 * Logs the stored VPN never-ask flag, removes any old AppInfo.csv under the directory from
	 * getDirectoryPath, then starts AndroidDebugMailProcess with the given type.
	 */
	public static void debugMail(Context c, String type)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		WriteLogToFile.write_general_default_log("Dont ask again checkbox selected for VPN permission: " + pref.getBoolean("PERMISSION_DENY_VPN", false), c, 1);
		String str = getDirectoryPath(c);
		File file = new File(str+"/eScan/AppInfo.csv");
		// Concatenating a File uses its path, so the command is rm -r followed by that CSV's full
		// path.
		String rm_command = "rm -r " + file;
		if (file.exists()) {
			Runtime runtime = Runtime.getRuntime();
			try {
				// exec returns a Process without waiting for it, so the mail task on the next step
				// may start before the removal finishes.
				runtime.exec(rm_command);
			} catch (IOException e) {
				WriteLogToFile.write_general_default_log("" + e, c, 1);
				e.printStackTrace();
			}
		}

		new AndroidDebugMailProcess(c, type).execute("");
	}

	/**
	 * From KitKat on, this returns the parent of the app's external files directory, e.g.
	 * ".../Android/data/pkg/files" gives ".../Android/data/pkg", and creates it if missing. Older
	 * versions return the root of external storage.
	 */
	public static String getDirectoryPath(Context mContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			path = mContext.getExternalFilesDir(null).getParent();
			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdirs();
			}
		} else {
			path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		return path;
	}

	/**
	 * Returns the name of the last Google account found, since the loop overwrites on each pass.
	 * It returns an empty string when there are no accounts or when the lookup throws.
	 */
	public static String getGmail(Context c)
	{
		String gmail = new String();
		try
		{
			Account[] accounts = AccountManager.get(c).getAccountsByType("com.google");
			for (Account account : accounts)
			{
				gmail = account.name;
			}
		}
		catch (Exception e)
		{
			Log.i("Exception", "Exception:" + e);
		}
		return gmail;
	}

}
