/*
 * Shows a blocking screen for the package named in the "packageName" extra. From it the user is
 * either sent home with that package stopped, or handed to ParentalLoginActivity for one-time
 * access or an exclusion. The chkClick flag decides what a pause means: a login button sets it
 * before leaving, and any other pause closes the blocked app. The message depends on whether the
 * package handles an http VIEW intent and on the "parental_mode" value in the default preferences.
 */
package com.syviNia.parental;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

import java.util.List;

public class BlockApplicationActivity extends Activity {

	public static final String EXCLUSION_TYPE = "exclusion_type";
	public static final int ONE_TIME = 0;
	public static final int EXCLUSION = 1;
	private String applicationName;
	SharedPreferences defaultPref;
	/**
	 * Set only by the login buttons; onPause reads it to tell a hand-off from the user leaving.
	 */
	Boolean chkClick = false;

	String packageName;

	/**
	 * Forwards every extra received, packageName included, and adds EXCLUSION under
	 * EXCLUSION_TYPE. chkClick is set before startActivity because starting the next activity
	 * pauses this one.
	 */
	public void addExclusionClick(View target) {
		WriteLogToFile.write_general_log("BlockApplicationActivity- add excl", this);
		Intent intent = new Intent(this, ParentalLoginActivity.class);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra(EXCLUSION_TYPE, EXCLUSION);
		chkClick = true;
		startActivity(intent);
		finish();
	}

	private void closeApplication() {
		WriteLogToFile.write_general_log("BlockApplicationActivity- closeapp", this);
		// The home screen comes up first, then the blocked package is stopped through
		// ActivityManager, then this screen finishes; the stop is skipped when no package name was
		// passed.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		if (packageName != null)
			((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).restartPackage(packageName);
		finish();
	}

	public void closeClick(View v) {
		WriteLogToFile.write_general_log("BlockApplicationActivity- close", this);
		closeApplication();
	}

	@Override
	public void onBackPressed() {
		closeApplication();
		WriteLogToFile.write_general_log("BlockApplicationActivity- back press", this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("BlockApplicationActivity- create", this);

		super.onCreate(savedInstanceState);
		// Kept when the package lookup below fails.
		applicationName = getString(R.string.unknown_application);
		packageName = getIntent().getStringExtra("packageName");
		final PackageManager pm = getPackageManager();
		try {
			ApplicationInfo aInfo = pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
			applicationName = aInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		defaultPref = PreferenceManager.getDefaultSharedPreferences(this);
		int parentalMode = defaultPref.getInt("parental_mode", 0);
		boolean isSupported = false;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.google.com"));
		// MATCH_ALL asks for every activity that can open an http link, not only defaults; a match
		// marks the package as a browser.
		List<ResolveInfo> launchHandlers = pm.queryIntentActivities(i, PackageManager.MATCH_ALL);
		for (ResolveInfo pack : launchHandlers) {
			if (pack.activityInfo.packageName.equalsIgnoreCase(packageName)) {
				isSupported = true;
				break;
			}
		}
		// The package com.android.browser is never counted as a browser here, so it always gets
		// the general block message.
		isSupported = packageName.equalsIgnoreCase("com.android.browser") ? false
				: isSupported;
		setContentView(R.layout.block_application_popup);
		Button btnExclude = (Button) findViewById(R.id.btnAddExclusion);
		String messageString = String.format(getString(R.string.block_page_string), "<b><i>" + applicationName + "</i></b>");
        // Example: a browser package with parental_mode 1 or 3 gets the native-browser message;
        // the same package with mode 2 gets the named block text plus the second line.
        if (isSupported && (parentalMode == 3 || parentalMode == 1)) {
            messageString = getString(R.string.only_native_browsers_are_allowed_under_parental_control_mode);
        } else {
            // The app name is wrapped in bold-italic tags and the two lines are joined with a br
            // tag, which Html.fromHtml below renders as styled text.
            messageString = String.format(getString(R.string.block_page_string), "<b><i>" + applicationName + "</i></b>") + "<br>" + getString(R.string.block_page_string_1);
        }
		((TextView) findViewById(R.id.tv_block_app_string)).setText(Html.fromHtml(messageString));
	}

	/**
	 * Like addExclusionClick, chkClick is set, so onPause does not run closeApplication as the
	 * activity leaves.
	 */
	public void onOneTimeAccessClick(View target) {
		WriteLogToFile.write_general_log("BlockApplicationActivity- otp", this);
		Intent intent = new Intent(this, ParentalLoginActivity.class);
		intent.putExtras(getIntent().getExtras());
		intent.putExtra(EXCLUSION_TYPE, ONE_TIME);
		chkClick = true;
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		WriteLogToFile.write_general_log("BlockApplicationActivity- on pause", this);
		// Any pause not caused by a login button sends the user home and stops the package.
		if (chkClick) {
		} else {
			closeApplication();
		}
	}

}
