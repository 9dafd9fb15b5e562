package com.syviNia.parental;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

/**
 * Parent's override of a block: the secret-code pad over a blocked app (from the block pages) or a
 * blocked website (from the web filter). The right code grants one-time access or adds an
 * exclusion; leaving without it sends the user home and stops the blocked package.
 */
public class ParentalLoginActivity extends Activity {
    public static final int WEBSITE = 1;
    public static final int CATEGORY = 2;
    public static final String BLOCK_TYPE = "block_type";
    public static final String URL = "url";
    /** Package and website host let through once; cleared when another app comes to the front. */
    public static String oneTimePackage;
    public static String oneTimeHost;

    private FrameLayout flHeader;
    private ScrollView svLogin;
    private EditText etPassword;
    private TextView tvError;
    private String packageName;
    private boolean chkClick = false;

    /** Host of a URL as the website lists hold it: lower case, no scheme, "www.", port or path. */
    public static String getHost(String url) {
        String host = url.trim().toLowerCase();
        int scheme = host.indexOf("://");
        if (scheme != -1)
            host = host.substring(scheme + 3);
        int end = 0;
        while (end < host.length() && "/?#:".indexOf(host.charAt(end)) == -1)
            end++;
        host = host.substring(0, end);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public void btnClicks(View view) {
        WriteLogToFile.write_general_log("ParentalLoginActivity- click", this);
        int keyCode = Integer.parseInt(((TextView) view).getText().toString().trim());
        etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode + 7));
        tvError.setVisibility(View.GONE);
    }

    public void btnMenuClick(View view) {
        openOptionsMenu();
    }

    public void clearClick(View view) {
        etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public void onHelpClick(View view) {
        Intent helpIntent = new Intent(this, MainHelp.class);
        helpIntent.putExtra("raw_id", R.raw.block_app_website_login_help);
        startActivity(helpIntent);
    }

    private void closeApplication() {
        WriteLogToFile.write_general_log("ParentalLoginActivity- closeapp", this);
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        if (packageName != null) {
            ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).restartPackage(packageName);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        closeApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WriteLogToFile.write_general_log("ParentalLoginActivity- create", this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        flHeader = (FrameLayout) findViewById(R.id.FrameLayout1);
        svLogin = (ScrollView) findViewById(R.id.svLogin);
        tvError = (TextView) findViewById(R.id.tvSecretCodeError);
        packageName = getIntent().getStringExtra(ParentalService.PACKAGE_NAME);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setInputType(InputType.TYPE_NULL);
        ((Button) findViewById(R.id.btnEnter)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String password = etPassword.getText().toString().trim();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ParentalLoginActivity.this);
                String savePassword = EscanEncoder.androidDecode(pref.getString("cn_dsa", "CJXRXH"));
                if (savePassword.equals(password)) {
                    chkClick = true;
                    grantAccess();
                    finish();
                } else {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(R.string.secret_Code_incorrect);
                    etPassword.setText("");
                    svLogin.post(new Runnable() {
                        public void run() {
                            svLogin.scrollTo(0, flHeader.getHeight());
                        }
                    });
                }
            }
        });
    }

    /** One-time access or an exclusion, for the blocked website or else the blocked app. */
    private void grantAccess() {
        int exclusionType = getIntent().getIntExtra(BlockApplicationActivity.EXCLUSION_TYPE, BlockApplicationActivity.ONE_TIME);
        String url = getIntent().getStringExtra(URL);
        if (url != null) {
            String host = getHost(url);
            if (exclusionType == BlockApplicationActivity.EXCLUSION) {
                Database db = new Database(this);
                db.open();
                if (!db.checkWebsite(host))
                    db.addWebsite(host);
                db.close();
            } else {
                oneTimeHost = host;
            }
            return;
        }
        if (packageName == null)
            return;
        if (exclusionType == BlockApplicationActivity.EXCLUSION) {
            getSharedPreferences(ApplicationList.APPLICATION_PREFERENCE, Context.MODE_PRIVATE).edit()
                    .putBoolean(packageName, true).commit();
        } else {
            oneTimePackage = packageName;
        }
        // the block page stopped the app; open it again
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null)
            startActivity(launch);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!chkClick) {
            closeApplication();
        }
    }
}
