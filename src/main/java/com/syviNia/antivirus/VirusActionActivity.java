/*
 * Shows a dialog for one detected threat, whose file path and threat name come in as intent
 * extras. In onCreate it binds to ScanService so that a removal can raise the service's deleted
 * count, and onDestroy unbinds it. Delete takes one of two paths. A plain file is deleted
 * directly. A path that is an installed app's public source dir opens the system uninstall screen,
 * and the app is checked again when that screen returns. Skip, and any delete that fails, report a
 * skip event instead.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.Events;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Activity shown for a detected threat. It deletes the infected file, or asks to uninstall the package when the infected file is the
 * source of an installed application.
 */

public class VirusActionActivity extends Activity {
	/**
	 * Both are read from the launching intent's extras in onCreate; filePath must match an
	 * installed app's publicSourceDir exactly to be treated as an app.
	 */
	protected String filePath, threat;
	Context context;
	public static final String VIRUS_ACTION_DONE = "VIRUS_ACTION_DONE";
	public static final String FILE_PATH = "filePath";
	public static final String THREAT = "threatName";
	public OnClickListener help_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent help_file = new Intent(VirusActionActivity.this, MainHelp.class);
			// MainHelp receives the help text's raw resource id under the "raw_id" key.
			help_file.putExtra("raw_id", R.raw.therat_detected_help);
			startActivity(help_file);
			WriteLogToFile.write_general_log("VirusActionActivity - help", context);
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.virus_dialog);
		Window window = getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.tv_virus_delete)).setOnClickListener(virus_delete);
		((TextView) findViewById(R.id.tv_Virus_Skip)).setOnClickListener(virus_skip);
		((TextView) findViewById(R.id.tv_virus_help)).setOnClickListener(help_click);
		// Must be set here because the lines below and the click listeners use context.
		context = VirusActionActivity.this;
		// The launching intent is required to carry the FILE_PATH and THREAT extras.
		Bundle extras = getIntent().getExtras();
		filePath = extras.getString(FILE_PATH);
		threat = extras.getString(THREAT);
		TextView tv = (TextView) findViewById(R.id.tvThreatName);
		tv.setText(getString(R.string.threat) + " : " + threat);
		tv = (TextView) findViewById(R.id.tvApplicationName);
		tv.setText(context.getString(R.string.application) + " : " + filePath);
		// BIND_AUTO_CREATE creates the service if it is not running; mService stays null until
		// onServiceConnected fires, so a delete made before then records only the event.
		Intent intent = new Intent(context, ScanService.class);
		intent.setAction(VIRUS_ACTION_DONE);
		intent.putExtra("command", 1);
		try {
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the bind in onCreate; the exception is caught so that a bind which never
			// succeeded does not break teardown.
			unbindService(mConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ScanService mService;
	ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is the service's local binder, so it can be cast to
			// get the service object directly.
			mService = ((ScanService.ScanServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// The connection with the service has been lost.
			mService = null;
		}

	};

	/**
	 * The delete event is always sent, but the service's count rises only while the service is
	 * connected.
	 */
	void incrementDeletedCount() {
		new Events(this).eventVirusDelete(threat);
		if (mService != null) {
			mService.incrementDeletedCount();
		}
	}

	/**
	 * Scans every installed application and returns true on the first whose publicSourceDir equals
	 * the path; it returns false when none match.
	 */
	public static boolean isApp(Context context, String FilePath) {
		WriteLogToFile.write_general_log("VirusActionActivity - isapp", context);
		boolean isApp = false;
		List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		Iterator<ApplicationInfo> iter = appList.iterator();
		while (iter.hasNext()) {
			if ((iter.next().publicSourceDir.equals(FilePath))) {
				isApp = true;
				break;
			}
		}
		return isApp;
	}

	/**
	 * Tags the uninstall request so onActivityResult can recognise its result.
	 */
	private int requestCode = 1;

	public OnClickListener virus_delete = new OnClickListener() {

		@Override
		public void onClick(View v) {
			WriteLogToFile.write_general_log("VirusActionActivity - virus delete", context);
			// For an installed app, the package name is read from the APK at filePath and passed
			// as a package: URI to ACTION_DELETE; the dialog stays open until the uninstall screen
			// returns.
			if (isApp(context, filePath)) {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
				Uri packageURI = Uri.parse("package:" + packageInfo.packageName);
				Intent unintallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivityForResult(unintallIntent, requestCode);
			} else {
				File file = new File(filePath);
				if (file.delete()) {
					incrementDeletedCount();
				} else {
					new Events(VirusActionActivity.this).eventVirusSkip(threat);
				}
				// The activity closes whether or not the delete succeeded; the count rises only on
				// success, and a failed delete is reported as a skip.
				finish();
			}
		}
	};
	OnClickListener virus_skip = new OnClickListener() {

		@Override
		public void onClick(View v) {
			WriteLogToFile.write_general_log( "VirusActionActivity - skip", context);
			// Skipping only records the event and closes; the file is left in place.
			new Events(VirusActionActivity.this).eventVirusSkip(threat);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and the app list is checked again instead. If the user
		// cancelled, the app is still installed and the dialog stays open for another choice.
		if (requestCode == this.requestCode) {
			if (!isApp(context, filePath)) {
				incrementDeletedCount();
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
