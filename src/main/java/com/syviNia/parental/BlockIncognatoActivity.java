/*
 * Shows the same blocking flow as BlockApplicationActivity, with some differences. A browser
 * package under parental_mode 1 or 3 gets the incognito message and loses the exclusion button.
 * The home intent also clears the task, and the stock browser is not singled out. chkClick again
 * separates hand-offs to ParentalLoginActivity from other pauses, which close the blocked app.
 */
package com.syviNia.parental;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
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
import com.syviNia.parentalcontrol.utils.BrowserPersonality;

import java.util.List;

public class BlockIncognatoActivity extends Activity {
    public static final String EXCLUSION_TYPE = "exclusion_type";
    public static final int ONE_TIME = 0;
    public static final int EXCLUSION = 1;
    private String applicationName;
    /**
     * Set only when handing off to the login screen, before startActivity, so the pause that
     * follows skips closing.
     */
    Boolean chkClick = false;

    String packageName;

    /**
     * Passes all received extras on with EXCLUSION under EXCLUSION_TYPE, then finishes this
     * screen.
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
        BrowserPersonality browserPersonality = new BrowserPersonality(this);


        // Home is launched as a fresh task, then the blocked package is stopped if a name was
        // given, and the screen finishes.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // addFlags keeps NEW_TASK, which CLEAR_TASK needs in order to take effect.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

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
        // Stays as the label when the package is not found.
        applicationName = getString(R.string.unknown_application);
        packageName = getIntent().getStringExtra("packageName");
        final PackageManager pm = getPackageManager();
        try {
            ApplicationInfo aInfo = pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
            applicationName = aInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int parentalMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("parental_mode", 0);
        boolean isSupported = false;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.google.com"));
        // Queried with no flags, unlike BlockApplicationActivity's MATCH_ALL; any returned handler
        // of the http link marks the package as a browser, com.android.browser included.
        List<ResolveInfo> launchHandlers = pm.queryIntentActivities(i, 0);
        for (ResolveInfo pack : launchHandlers) {
            if (pack.activityInfo.packageName.equalsIgnoreCase(packageName)) {
                isSupported = true;
                break;
            }
        }

        setContentView(R.layout.block_application_popup);
        Button btnExclude = (Button) findViewById(R.id.btnAddExclusion);
        // Uses the block_page_string_t template with the app name in bold italics; the incognito
        // branch replaces it entirely.
        String messageString = String.format(getString(R.string.block_page_string_t), "<b><i>" + applicationName + "</i></b>");

		// Example: a browser package with parental_mode 3 shows the incognito text and hides the
		// exclusion button; with mode 0 it shows the named message and keeps the button.
		if (isSupported && (parentalMode == 3 || parentalMode == 1)) {
			messageString = getString(R.string.incognito_mode);
			btnExclude.setVisibility(View.GONE);
		}

        ((TextView) findViewById(R.id.tv_block_app_string)).setText(Html.fromHtml(messageString));
    }

    /**
     * Same hand-off as addExclusionClick but with ONE_TIME under EXCLUSION_TYPE.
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
        // Any pause not caused by the exclusion or one-time access button closes the app.
        if (chkClick) {
        } else {
            closeApplication();
        }
    }

}
