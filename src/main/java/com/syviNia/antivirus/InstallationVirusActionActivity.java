package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.Events;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.List;

/**
 * Dialog shown when a threat is found; it lets the user delete or skip it, or open help. It
 * expects the FILE_PATH and THREAT string extras.
 */
public class InstallationVirusActionActivity extends Activity {

	public static final String FILE_PATH = "filePath";
	public static final String THREAT = "threatName";
	protected String filePath;
	protected String threat;
	Context context;
	/**
	 * OnClickListener for Help button. Opens the help screen for threat
	 * detection.
	 */
	public OnClickListener help_click = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(
					InstallationVirusActionActivity.this,
					MainHelp.class);

			WriteLogToFile.write_general_log("Virus Detection Help",
					InstallationVirusActionActivity.this.context);
			intent.putExtra("raw_id", R.raw.therat_detected_help);
			startActivity(intent);

		}
	};

	/**
	 * Set by the delete and skip paths and by onActivityResult; nothing shown here reads it.
	 */
	private boolean isDeleted = false;

	/**
	 * OnClickListener for SKIP button. Reports the skipped threat and finishes
	 * the current Activity.
	 */
	public OnClickListener virus_skip = new OnClickListener() {

		public void onClick(View arg0) {

			WriteLogToFile.write_general_log("Virus Detection SKIP",
					InstallationVirusActionActivity.this.context);
			isDeleted = false;
			new Events(InstallationVirusActionActivity.this)
					.eventVirusSkip(InstallationVirusActionActivity.this.threat);
			finish();
		}
	};

	/**
	 * Compared in onActivityResult to tell the uninstall result from any other result.
	 */
	private int requestCode = 1;

	/**
	 * OnClickListener for Delete Button. First Check if Threat is an
	 * application. If Application , Get the package name and send delete intent
	 * to uninstall the application. If threat file, Delete the file directly.
	 */
	public OnClickListener virus_delete = new OnClickListener() {

		@Override
		public void onClick(View v) {

			WriteLogToFile.write_general_log("Virus Detection Delete",
					InstallationVirusActionActivity.this.context);
			// An installed package's APK cannot be deleted as a plain file, so it goes to the
			// system uninstaller instead.
			if (isApp(context, filePath)) {

				// get the application info
				PackageManager pm = context.getPackageManager();
				// Returns null for an unreadable archive, and the packageName read below would
				// then throw.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES);

				// delete the application
				Intent uninstallAppIntent = new Intent(
						Intent.ACTION_DELETE);

				uninstallAppIntent.setData(Uri
						.parse("package:" + packageInfo.packageName));

				// The outcome is reported in onActivityResult once the uninstall screen returns.
				startActivityForResult(uninstallAppIntent, requestCode);
			} else {

				// A failed delete reports the threat as skipped before the dialog finishes.
				if (new File(filePath).delete()) {

					isDeleted = true;
					new Events(InstallationVirusActionActivity.this)
							.eventVirusDelete(InstallationVirusActionActivity.this.threat);
					finish();
				} else {

					isDeleted = false;
					new Events(InstallationVirusActionActivity.this)
							.eventVirusSkip(InstallationVirusActionActivity.this.threat);
					finish();
				}
			}
		}
	};

	/**
	 *
	 * @param con
	 *            Context
	 * @param path
	 *            String : path of the file to be compared
	 * @return true if application else false
	 */
	public static boolean isApp(Context con, String path) {

		final PackageManager pm = con.getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		// Scans every installed app, so the cost grows with the number of installed packages.
		for (ApplicationInfo packageInfo : packages) {

			// Only an exact path match counts; the same APK copied elsewhere is treated as a plain
			// file.
			if (packageInfo.publicSourceDir.equals(path))
				return true;
		}
		return false;
	}

	/**
	 * On ActivityResult is called once this activity calls the startActivity
	 * for THREAT DELETE
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == this.requestCode) {

			// The result code is not used; deletion is judged by whether the package is still
			// installed, which covers both confirm and cancel.
			isDeleted = !isApp(context, filePath);
			if (isDeleted) {
				new Events(InstallationVirusActionActivity.this)
						.eventVirusDelete(InstallationVirusActionActivity.this.threat);
			} else {
				new Events(InstallationVirusActionActivity.this)
						.eventVirusSkip(InstallationVirusActionActivity.this.threat);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		// The dialog always closes once the uninstaller returns.
		finish();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.virus_dialog);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.tv_virus_delete))
				.setOnClickListener(virus_delete);
		((TextView) findViewById(R.id.tv_Virus_Skip))
				.setOnClickListener(virus_skip);
		((TextView) findViewById(R.id.tv_virus_help))
				.setOnClickListener(help_click);
		// Set after the listeners are attached; they only read it on click, by which point it is
		// assigned.
		context = InstallationVirusActionActivity.this;
		// Throws if started without extras, because extras is used without a null check.
		Bundle extras = getIntent().getExtras();

		filePath = extras.getString(FILE_PATH);
		threat = extras.getString(THREAT);
		String Threat = getString(R.string.threat) + " : " + threat;
		((TextView) findViewById(R.id.tvThreatName)).setText(Threat);
		((TextView) findViewById(R.id.tvApplicationName))
				.setText(context.getString(R.string.application) + " : "
						+ filePath);

	}

	/**
	 * onDestroy() is called when activity is destroyed.
	 */
	@Override
	protected void onDestroy() {

		// Logs every close, whether by skip, delete or the system.
		WriteLogToFile.write_general_log("Virus Detection Destroy", this.context);
		super.onDestroy();
	}
}
