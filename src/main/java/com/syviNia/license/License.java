/*
 * Gates app start-up behind a licence screen. On launch it records version-change events and shows
 * an agreement page. It then collects a secret code or stores a default one, runs a one-time
 * initialization in the background, and checks the stored licence data to send the user to login,
 * registration or an error screen. Progress is kept as three flags in the default
 * SharedPreferences: agreement accepted, then code set, then initialization done. onCreate and the
 * activate listener test these flags from the last stage backwards. The activate button does
 * nothing until every permission in permissionList is granted, and a child activity returning
 * RESULT_OK closes this screen.
 */
package com.syviNia.license;

import static android.view.View.inflate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.SoftwareInformation;
import com.syviNia.help.MainHelp;
import com.syviNia.login.InitializingThread;
import com.syviNia.login.Login;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * <code> Class</code> is used to check activation using if user is not activated then user needs to activate by using following ways
 * 1. by entering license key to activate the application
 * 2. by activating the application using free trial to use the application.
 * 3. by self purchase the license
 * <p>
 * if user activate or able to activate the application then user free work on eScan
 * <p>
 * if user unable to activate the application by entering the license key then user needs to activate the application using free trial option or using purchase online option to activate the application
 * <p>
 * if user unable to activate the application by using license key and unable to activate using free trial option also unable to activate using purchase online option then eScan product will not work without activation.
 * </p>
 */
public class License extends Activity {


    /**
     * <code> REGISTRATION_REQUEST</code> variable used when user want to register using server deatails
     * then user will get result, where we use this as requestCode.
     */
    public static final int REGISTRATION_REQUEST = 1001;
    /**
     * <code> STARTING_DIALOG</code> is used for starting dialog which used for initializing database background thread .
     * this used as instruction message sorted through handler message class
     */
    public static final int STARTING_DIALOG = 1;
    /**
     * <code> ENDING_DIALOG</code> is used for ending dialog which used for initializing database background thread .
     * this used as instruction message sorted through handler message class
     */
    public static final int ENDING_DIALOG = 2;
    /**
     * The Constant ALPHAMART_NO_PASSWORD.
     */
    public static final String ALPHAMART_NO_PASSWORD = "ALPHAMARTESCAN";
    /**
     * <code> ACTIVATION_USING</code> used for  activation using
     * 1. license key, 2. free trial and 3. purchase online
     */
    public static final String ACTIVATION_USING = "activation_using";
    /**
     * <code> IS_SHOW_PAGE</code> used for checking weather the page should visible or free trial page should visible
     */
    public static final String IS_SHOW_PAGE = "isShowPage";
    /**
     * <code> SKIPPABLE</code> used for checking the database is initialized or not, if database intialized once then
     * same page should be load again.
     */
    public static final String SKIPPABLE = "skippable";
    /**
     * <code> PERMISSION_REQUEST_CODE</code> is used for give the permission code while for grant permission
     */
    public static final int PERMISSION_REQUEEST_CODE = 11112;
    /**
     * <code> IS_INITIALIZATION_DONE</code> used for checking the database is initialized or not
     */
    private static final String IS_INITIALIZATION_DONE = "is_initialization_done";
    /**
     * <code> IS_PASSWORD_DONE</code> used for checking the password is given or not by user
     */
    private static final String IS_PASSWORD_DONE = "is_password_done";
    /**
     * <code> IS_EULA_DONE</code> used for checking the End User License Agreement done or not.
     */
    private static final String IS_EULA_DONE = "is_eula_done";
    /**
     * Runtime permissions that must all be granted before the activate button moves on;
     * checkPermission tests the rationale of the first five entries (camera, both location
     * permissions and both calendar permissions).
     */
    final String permissionsRequired[] = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};
    /**
     * Mutable copy of permissionsRequired, so onCreate can append background location on API 29
     * and later without touching the array; haveAllPermission and every permission request read
     * this list, not the array.
     */
    List<String> permissionList = new ArrayList<String>(Arrays.asList(permissionsRequired));
    /**
     * Default SharedPreferences, assigned in onCreate; every listener and helper here reads it, so
     * none of them may run before onCreate.
     */
    SharedPreferences pref;
    /**
     * The view switcher.
     */
    ViewSwitcher switcher;
    /**
     * Only btnActivate is bound in onCreate; btnPurchaseOnline is assigned only in onLicenseError,
     * and the other two names are not assigned here.
     */
    Button btnActivate, btnLicenseKey, btnFreeTrial, btnPurchaseOnline;
    /**
     * The tv step.
     */
    TextView tvStep;
    /**
     * The layout(Middle).
     */
    LinearLayout llMiddle;
    /**
     * The inflator.
     */
    LayoutInflater inflator;
    /**
     * The et password.
     */
    EditText etPassword;
    /**
     * The etconfirm password.
     */
    EditText etconfirmPassword;
    private final String TAG = License.class.getSimpleName();
    /**
     * Holds the running InitializingThread; each path that starts initialization replaces it with
     * a new instance, because an AsyncTask can be executed only once.
     */
    private AsyncTask<Void, Message, Void> thread;
    /**
     * <code> Handler</code> object works as message passing through handler messages for sorting message
     * instruction to show dialog for initialization.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Kept across messages so that the ENDING_DIALOG case can dismiss the dialog that the
        // STARTING_DIALOG case created.
        ProgressDialog pb = null;

        // Runs on the main thread. InitializingThread is handed this handler and is expected to
        // post STARTING_DIALOG and then ENDING_DIALOG. The ending message is the only place
        // IS_INITIALIZATION_DONE is set to true, after which the free-trial registration is opened
        // at once.
        public void handleMessage(Message m) {
            switch (m.what) {
                case STARTING_DIALOG:
                    pb = new ProgressDialog(License.this, R.style.AppCompatAlertDialogStyle);
                    pb.setMessage(getString(R.string.initializing));
                    pb.setCancelable(false);
                    pb.show();
                    break;
                case ENDING_DIALOG:
                    pb.dismiss();

                    Editor editor = pref.edit();
                    editor.putBoolean(IS_INITIALIZATION_DONE, true);
                    editor.commit();
                    freeTrialFunction();
                    break;
            }
        }
    };
    /**
     * <code> OnClickListener</code> object for the button which is used for activate button
     */
    OnClickListener activateListener = new OnClickListener() {

        // Advances the set-up state by one step per click. Nothing happens past the permission
        // check unless all permissions are held; otherwise the permission flow is restarted
        // instead.
        @Override
        public void onClick(View v) {
            if (haveAllPermission()) {
                // When the button reads "skip" and a code has been stored under cn_dsa, this opens
                // Login and finishes. Execution still falls through to the state checks below in
                // the same click.
                if (((String) btnActivate.getText()).equals(License.this.getResources().getString(R.string.skip))) {
                    if (!EscanEncoder.androidDecode(pref.getString("cn_dsa", null)).equals("UNKNOWN")) {
                        Intent login = new Intent(License.this, Login.class);
                        startActivity(login);
                        finish();
                    }
                }
                Editor editor = pref.edit();
                // The state flags are tested from the furthest stage back: initialization done
                // goes straight to the licence check, and a set code restarts initialization and
                // then checks the licence.
                if (pref.getBoolean(IS_INITIALIZATION_DONE, false)) {
                    InflateLicenseActivateUsing();
                } else if (pref.getBoolean(IS_PASSWORD_DONE, false)) {
                    thread = new InitializingThread(License.this, handler, false);
                    thread.execute();
                    InflateLicenseActivateUsing();
                } else if (pref.getBoolean(IS_EULA_DONE, false)) {
                    // Third stage: the agreement has been accepted but no code is set yet, so the
                    // two code fields on the secret_code layout are read and validated.
                    etPassword = (EditText) findViewById(R.id.etSecretCode);
                    etPassword.setInputType(InputType.TYPE_NULL);
                    etconfirmPassword = (EditText) findViewById(R.id.etReSecretCode);
                    etconfirmPassword.setInputType(InputType.TYPE_NULL);

                    String secretcodet = etPassword.getText().toString().trim();
                    String retypesecretcodet = etconfirmPassword.getText().toString().trim();
                    // Each failure path re-inflates the secret_code layout into llMiddle and shows
                    // the matching error text. For example, "abc" in both fields passes the empty
                    // check, fails the length check (3 < 4) and shows the code-too-short message.
                    // Only the first field is length-checked; the second must match it exactly
                    // after trimming.
                    if (secretcodet.equals("") || retypesecretcodet.equals("")) {
                        llMiddle.removeAllViews();
                        inflate(License.this, R.layout.secret_code, llMiddle);
                        TextView tvError = (TextView) findViewById(R.id.tvErrorSecretCode);
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(R.string.please_enter_all_fields);
                    } else if (secretcodet.length() < 4) {
                        llMiddle.removeAllViews();
                        inflate(License.this, R.layout.secret_code, llMiddle);
                        TextView tvError = (TextView) findViewById(R.id.tvErrorSecretCode);
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(getString(R.string.code_too_short) + "\n" + getString(R.string.code_too_short_1));
                    } else if (etPassword.getText().toString().trim().equals(etconfirmPassword.getText().toString().trim())) {
                        // A matching code of four or more characters is stored encoded under
                        // cn_dsa together with the password flag. Initialization then starts, and
                        // its ENDING_DIALOG message later opens the free trial.
                        editor.putBoolean(IS_PASSWORD_DONE, true);
                        editor.putString("cn_dsa", EscanEncoder.androidEncode(etPassword.getText().toString().trim()));
                        editor.commit();
                        thread = new InitializingThread(License.this, handler, false);
                        thread.execute();
                    } else {
                        llMiddle.removeAllViews();
                        inflate(License.this, R.layout.secret_code, llMiddle);
                        TextView tvError = (TextView) findViewById(R.id.tvErrorSecretCode);
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(R.string.code_does_not_match);
                    }
                } else if (!pref.getBoolean(IS_EULA_DONE, false)) {
                    try {
                        commonGlobalVariables.notifyFirst(License.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Accepting the agreement sets the agreement flag and also the password flag,
                    // with ALPHAMART_NO_PASSWORD stored as the code. Later launches therefore skip
                    // the secret-code page and take the password-done path.
                    editor.putBoolean(IS_EULA_DONE, true);
                    editor.commit();
                    editor.putBoolean(IS_PASSWORD_DONE, true);
                    editor.putString("cn_dsa", EscanEncoder.androidEncode(ALPHAMART_NO_PASSWORD));
                    editor.commit();

                    // Initialization starts right after the first accept; its completion is
                    // reported back through handler.
                    thread = new InitializingThread(License.this, handler, false);
                    thread.execute();
                }
            } else {
                checkPermission();
            }
        }
    };

    /**
     * Free trial click.
     *
     * @param v the v
     */
    public void freeTrialClick(View v) {
        // Click entry point that delegates to freeTrialFunction; the View argument is not used.
        freeTrialFunction();
    }

    /**
     * Called from the free trial click and after initialization is done;
     * starts RegistrationActivity to activate using free trial.
     */
    public void freeTrialFunction() {
        // Registration runs for a result under REGISTRATION_REQUEST, so a RESULT_OK from it closes
        // this activity in onActivityResult.
        Intent i1 = new Intent(this, RegistrationActivity.class);
        i1.putExtra(ACTIVATION_USING, 2);// 1 for license key 2 for free trial
        // 3 for purchase online License.
        startActivityForResult(i1, REGISTRATION_REQUEST);
    }

    /**
     * Decodes the stored license key and its expiry and install times.
     * <p>
     * if license expired then app license expired and show license error page
     * if license is active then user can valid user and free to use the application
     * if no license data is stored the free trial is started, or the license page is shown
     */
    public void InflateLicenseActivateUsing() {
        // Reads the values stored under csfs and itfs (decoded), the raw key under ktlk and the
        // suspended flag under kisl. Below, csfs acts as the upper time bound and itfs as the
        // lower one, both compared against System.currentTimeMillis().
        String xip = EscanEncoder.androidDecode(pref.getString("csfs", null)).trim();
        String xt = EscanEncoder.androidDecode(pref.getString("itfs", null)).trim();
        String xp = pref.getString("ktlk", null);
        boolean isSus = pref.getBoolean("kisl", false);
        WriteLogToFile.write_registration_log("License - expiry : " + xip + "\n IT = " + xt + "\n LK = " + xp + "\n isSus = " + String.valueOf(isSus), this);
        // Missing data, or an intent asking to show the page, skips all key checks. With the
        // show-page extra, the free-trial controls and the activate button are hidden so only the
        // other options remain; without it, registration is opened as a free trial.
        if (xip.equalsIgnoreCase("UNKNOWN") || xt.equalsIgnoreCase("UNKNOWN") || xp == null || getIntent().getBooleanExtra(IS_SHOW_PAGE, false)) {
            if (getIntent().getBooleanExtra(IS_SHOW_PAGE, false)) {
                Button freeTrial = (Button) findViewById(R.id.btn_freeTrial);
                freeTrial.setVisibility(View.GONE);
                TextView ftDesc = (TextView) findViewById(R.id.tvFreeTrialDescription);
                ftDesc.setVisibility(View.GONE);
                btnActivate.setVisibility(View.GONE);
            } else {
                freeTrialFunction();
            }
        } else {
            // Both decoded values must be numeric at this point, because Long.valueOf throws
            // NumberFormatException on any other text.
            Long xpp = Long.valueOf(xip);
            Long xtt = Long.valueOf(xt);
            EnDecode endec = new EnDecode();
            char[] str;

            str = xp.trim().toCharArray();
            // A result of 0 from tDecode means the key decoded correctly; any other value leads to
            // the invalid-key error at the end of this method.
            int res = endec.tDecode(str);
            WriteLogToFile.write_registration_log("License - xp : " + xpp + "\n IT = " + xtt + "\n res= " + String.valueOf(res), this);

            if (res == 0) {// Valid Lic Key
                KeyData kd = endec.getResult();
                String tmppid = String.valueOf(kd.getProductId());
                String tmppcod = String.valueOf(kd.getProductCode());
                // Product id and product code are joined as strings, for example id 5 and code CE
                // give "5CE". Only the four ids listed below go through the licence-type checks;
                // any other id is accepted as valid without a time check.
                tmppid = tmppid + tmppcod;
                WriteLogToFile.write_registration_log("Lic - data typelic" + String.valueOf(kd.getTypeOfLic()) + "\n pid" + String.valueOf(kd.getProductId()) + "\n pcod" + String.valueOf(kd.getProductCode())
                        + "\n tmppid" + tmppid, this);
                WriteLogToFile.write_registration_log("Lic - data typelic" + String.valueOf(kd.getTypeOfLic()) + "Lic - NoMon" + String.valueOf(kd.getNoOfMonth())
                        + "Lic - ver" + String.valueOf(kd.getVersion()) + "Lic - data ResId" + String.valueOf(kd.getResellerId()), this);
                if (!tmppid.trim().equals("5CE") && !tmppid.trim().equals("5IA") && !tmppid.trim().equals("5IB")
                        && !tmppid.trim().equals("5CI")) {
                    onValidUser();
                } else if (kd.getTypeOfLic() == 1) {

                    // Licence type 1 is valid only while itfs < now < csfs, the key is not
                    // suspended and the decoded khe value is not "true". For example, with itfs
                    // 1000, csfs 5000 and now 3000 the user is valid; with now 6000 the expired
                    // path runs.
                    WriteLogToFile.write_registration_log("Lic - typelic = 1", this);

                    String khe = EscanEncoder.androidDecode(pref.getString("khe", null));

                    if (System.currentTimeMillis() < xpp && System.currentTimeMillis() > xtt && !isSus && !khe.equalsIgnoreCase("true")) {
                        onValidUser();
                    } else if (System.currentTimeMillis() >= xtt) {
                        if (khe.equalsIgnoreCase("true")) {
                            onExpiredUser();
                        } else {
                            if (isSus) {
                                onLicenseError(R.string.your_trial_period_is_suspended);
                            } else {
                                onExpiredUser();
                            }
                        }
                    }
                } else if (kd.getTypeOfLic() == 2) {
                    // Licence type 2 needs a month count from 1 to 60 inclusive: 12 passes, while
                    // 0 or 61 gives the invalid-key error. The time-window test is the same as for
                    // type 1, but without the khe check.
                    WriteLogToFile.write_registration_log("Lic - typelic = 2", this);
                    if (kd.getNoOfMonth() <= 60 && kd.getNoOfMonth() >= 1) {
                        WriteLogToFile.write_registration_log("Lic - NoMon = 60", this);
                        if (System.currentTimeMillis() < xpp && System.currentTimeMillis() > xtt && !isSus) {
                            onValidUser();
                        } else if (System.currentTimeMillis() >= xtt) {

                            if (isSus) {
                                onLicenseError(R.string.your_license_is_suspended);
                            } else {
                                onExpiredUser();
                            }
                        }

                    } else {
                        WriteLogToFile.writeCommunicationLog("License - Invalid Lic key, lic month period is invalid", License.this);
                        onLicenseError(R.string.invalid_license_key);
                    }

                } else {
                    WriteLogToFile.writeCommunicationLog("License - Invalid Lic key, type of lice is invalid(not 2)", License.this);
                    onLicenseError(R.string.invalid_license_key);
                }
            } else {
                WriteLogToFile.writeCommunicationLog("License - Invalid Lic key, enocoding result is not 0", License.this);
                onLicenseError(R.string.invalid_license_key);
            }
        }
    }

    /**
     * License click.
     *
     * @param v the v
     */
    public void licenseClick(View v) {
        // For the VNM product, the key is entered through ConnectToServer with fixed method and
        // registration-type extras; other products open RegistrationActivity in licence-key mode
        // (1). Both report back under REGISTRATION_REQUEST.
        if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM) {
            Intent intent = new Intent(this, ConnectToServer.class);
            intent.putExtra("method", 1);
            intent.putExtra("registration type", 2);
            startActivityForResult(intent, REGISTRATION_REQUEST);
        } else {
            Intent intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra(ACTIVATION_USING, 1);// 1 for license key 2 for free trial
            // 3 for purchase online
            startActivityForResult(intent, REGISTRATION_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The request code is not checked: RESULT_OK from any started activity finishes this
        // screen, and any other result leaves it open.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, and pref must be assigned
        // before any state check or permission check that reads it.
        setContentView(R.layout.license_theme);

        llMiddle = (LinearLayout) findViewById(R.id.middelLayout);
        inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        btnActivate = (Button) findViewById(R.id.btn_activate);
        btnActivate.setOnClickListener(activateListener);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        String model = Build.MODEL;

        // Background location became a separate runtime permission at API 29, so it is added to
        // the list only on those versions.
        if (Build.VERSION.SDK_INT >= 29) {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // On a device whose model name contains Q381, and only while FirstCall is unset or true,
        // each entry of the app directory is removed with a shell "rm -r". The flag is then
        // cleared so this runs once; any exception is logged and start-up continues.
        if (pref.getBoolean("FirstCall", true) == true && (model.contains("Q381"))) {
            try {
                File dir = new File(com.syviNia.common.commonGlobalVariables.getDirectoryPath(this));
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++) {

                        String s = "rm -r " + new File(dir, children[i]);
                        Runtime runtime = Runtime.getRuntime();
                        try {
                            runtime.exec(s);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                pref.edit().putBoolean("FirstCall", false).commit();
                WriteLogToFile.write_general_default_log("" + commonGlobalVariables.getDirectoryPath(this), this, 1);
            } catch (Exception e) {
                WriteLogToFile.write_general_default_log("" + e, this, 1);
                e.printStackTrace();
            }
        }


        // "UNKNOWN" marks a first run with no stored version. A stored value that differs from the
        // version_number resource means the app was upgraded; an equal value sends no events.
        String oldVersion = pref.getString("key_version_number", "UNKNOWN");

        try {

            WriteLogToFile.writeCommunicationLog("Checking Version - OLD Version - " + oldVersion + " New Version - " + getResources().getString(R.string.version_number), License.this);

            if (!oldVersion.equals("UNKNOWN")) {

                if (!oldVersion.equals(getResources().getString(R.string.version_number))) {
                    WriteLogToFile.writeCommunicationLog("Sending event for Version upgrade", License.this);
                    Editor editor = pref.edit();
                    editor.putString("key_version_number", getResources().getString(R.string.version_number));
                    editor.commit();

                    Events events = new Events(License.this);
                    events.eventUpgrade();


                    SharedPreferences updatePref = PreferenceManager.getDefaultSharedPreferences(License.this);
                    // The event date is the stored update_date in milliseconds when present and
                    // non-zero, and otherwise the current time, formatted as MM/dd/yyyy HH:mm:ss.
                    Long l_update = (long) 0;

                    if (updatePref.contains("update_date")) {
                        l_update = updatePref.getLong("update_date", 0L);
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

                    String updateDate = "";
                    if (l_update != 0) {
                        updateDate = dateFormat.format(l_update);
                    } else {
                        updateDate = dateFormat.format(new Date());
                    }
                    events.eventUpdate(updateDate);

                    try {
                        // Install and update times are read for the package, and a failure here is
                        // only printed so the version events already sent still stand.
                        Date installtime = SoftwareInformation.getInstallTime(getPackageManager(), "com.syviNia.mdm.adp");
                        Date updatetime = SoftwareInformation.apkUpdateTime(getPackageManager(), "com.syviNia.mdm.adp");
                        String appversion = getResources().getString(R.string.version_number);
                        events.eventSoftwareInformation("eScan" + "|" + "com.syviNia.mdm.adp",
                                appversion, installtime, updatetime, "0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // This is for new users
                WriteLogToFile.writeCommunicationLog("Sending event for Version upgrade From Else", License.this);
                // A first run stores the current version and sends the same upgrade, update and
                // software-information events, but through the task AsyncTask so the work leaves
                // the main thread.
                Editor editor = pref.edit();
                editor.putString("key_version_number", getResources().getString(R.string.version_number));
                editor.commit();
                new Events(License.this);
                new task(License.this).execute("");
            }
        } catch (Exception e) {
            // Any failure in the version check is only logged, so start-up always goes on to build
            // the page.
            WriteLogToFile.writeCommunicationLog("Exception in version check", License.this);
        }

        try {
            File escanDir = new File(com.syviNia.common.commonGlobalVariables.getDirectoryPath(this) + "/eScan");
            escanDir.mkdirs();
        } catch (Exception e) {
            WriteLogToFile.writeCommunicationLog("Exception in create escan folder ", License.this);
        }

        getServerAndPort();

        // The agreement layout is always inflated first; the state checks below may replace it
        // with the secret-code layout or lay licence results over it.
        inflator.inflate(R.layout.eula, llMiddle);
        TextView tvEula = (TextView) findViewById(R.id.tvEula);
        tvEula.setText(Html.fromHtml("<center>" + "<h3>" + getString(R.string.welcome) + "</h3>" + "<br/><h6>" + getString(R.string.end_user_license_agreement_for_escan_software_product) + "</h6>" + "<br/>" + getString(R.string.by_clicking_on_the_accept_you_accept_the_terms_and_conditions) + "</center>"));

        Button btnOpenAggreement = (Button) findViewById(R.id.btnOpenAgreement);
        btnOpenAggreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(License.this, MainHelp.class);
                intent.putExtra("raw_id", R.raw.eula);
                startActivity(intent);
            }
        });

        btnActivate.setText(R.string.accept);

        // Same backward order of flags as the activate listener. A finished initialization checks
        // the licence at once and also hides the free-trial controls when the intent asks for the
        // page.
        if (pref.getBoolean(IS_INITIALIZATION_DONE, false)) {
            InflateLicenseActivateUsing();
            if (getIntent().getBooleanExtra(IS_SHOW_PAGE, false)) {
                Button btfreeTrial = (Button) findViewById(R.id.btn_freeTrial);
                btfreeTrial.setVisibility(View.GONE);
                TextView ftDesc = (TextView) findViewById(R.id.tvFreeTrialDescription);
                ftDesc.setVisibility(View.GONE);
            }
        } else if (pref.getBoolean(IS_PASSWORD_DONE, false)) {
            InflateLicenseActivateUsing();
        } else if (pref.getBoolean(IS_EULA_DONE, false)) {
            // Agreement accepted but no code yet: the secret-code form replaces the agreement and
            // the button becomes "next", which leads into the validation branch of the listener.
            llMiddle.removeAllViews();
            inflate(License.this, R.layout.secret_code, llMiddle);
            btnActivate.setText(R.string.next);
        } else if (!pref.getBoolean(IS_EULA_DONE, false)) {
            // Nothing accepted yet: the application is blocked until set-up completes, and the
            // agreement text and open-agreement listener are set again.
            commonGlobalVariables.BlockApplication(License.this);
            tvEula.setText(Html.fromHtml("<center>" + "<h3>" + getString(R.string.welcome) + "</h3>" + "<br/><h6>" + getString(R.string.end_user_license_agreement_for_escan_software_product) + "</h6>" + "<br/>" + getString(R.string.by_clicking_on_the_accept_you_accept_the_terms_and_conditions) + "</center>"));
            btnOpenAggreement.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(License.this, MainHelp.class);
                    intent.putExtra("raw_id", R.raw.eula);
                    startActivity(intent);
                }
            });

            btnActivate.setText(R.string.accept);

        }
        // Runtime permission requests exist only from API 23, so the prompt is raised at start-up
        // only there; on older versions haveAllPermission is used only by the activate listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //show dialog while user interacts with the app
            if (!haveAllPermission()) {
                checkPermission();

            }
        }

    }

    /**
     * On the first call, with Permission_Editor unset, the system request is made directly with
     * PERMISSION_REQUEEST_CODE. Every later call shows a non-cancelable explanation dialog
     * instead. In all cases Permission_Editor is then stored as true, so only the first call takes
     * the direct path.
     */
    private void checkPermission() {

        if (pref.getBoolean("Permission_Editor", false)) {
            if (!haveAllPermission()) {
                // If none of the first five permissions should show a rationale, this dialog's OK
                // opens the app's system settings once permissionSetting has been stored; until
                // then it requests the permissions again with code 10001.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList.get(0)) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList.get(1))
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList.get(2)) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList.get(3))
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissionList.get(4))) {
                    Dialog dialog = new Dialog(License.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.comon_pupup, null);
                    TextView title = (TextView) dialogLayout.findViewById(R.id.commonTitleId);
                    TextView msg = (TextView) dialogLayout.findViewById(R.id.message);
                    Button btnOk = (Button) dialogLayout.findViewById(R.id.btnOkCommon);
                    Button btnCan = (Button) dialogLayout.findViewById(R.id.btnCancelCommon);
                    btnCan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    btnOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (pref.getBoolean("Permission_Editor", false) && pref.getBoolean("permissionSetting", false)) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 10002);
                            } else {
                                ActivityCompat.requestPermissions(License.this, permissionList.toArray(new String[permissionList.size()]), 10001);

                            }
                        }
                    });
                    Button btnClose = (Button) dialogLayout.findViewById(R.id.btnCloseCommon);
                    btnClose.setVisibility(View.GONE);
                    msg.setText("Allow all permission. These are required for proper functioning of eScan");
                    msg.setVisibility(View.VISIBLE);
                    title.setText("Permission Required");
                    dialog.setContentView(dialogLayout);
                    dialog.show();
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Dialog dialog = new Dialog(License.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.comon_pupup, null);
                    TextView title = (TextView) dialogLayout.findViewById(R.id.commonTitleId);
                    TextView msg = (TextView) dialogLayout.findViewById(R.id.message);
                    Button btnOk = (Button) dialogLayout.findViewById(R.id.btnOkCommon);
                    Button btnCan = (Button) dialogLayout.findViewById(R.id.btnCancelCommon);
                    btnCan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    btnOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            SharedPreferences.Editor mEditor = pref.edit();
                            mEditor.putBoolean("permissionSetting", true);
                            mEditor.apply();

                            ActivityCompat.requestPermissions(License.this, permissionList.toArray(new String[permissionList.size()]), 10001);
                            dialog.dismiss();
                        }
                    });
                    Button btnClose = (Button) dialogLayout.findViewById(R.id.btnCloseCommon);
                    btnClose.setVisibility(View.GONE);
                    msg.setText("Allow all permission. These are required for proper functioning of eScan");
                    msg.setVisibility(View.VISIBLE);
                    title.setText("Permission Required");
                    dialog.setContentView(dialogLayout);
                    dialog.show();
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        } else {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), PERMISSION_REQUEEST_CODE);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("Permission_Editor", true);
        editor.apply();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any request code is handled: while a permission is still missing, the prompt repeats
        // through checkPermission. Cancelling a dialog is the only way out of this loop without
        // granting.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (!haveAllPermission()) {
            checkPermission();
        }

    }

    /**
     * Returns true only if every entry of permissionList is granted; once one entry fails, the
     * flag stays false for the rest of the loop. For example, grants of yes, no, yes give false.
     */
    private boolean haveAllPermission() {
        boolean havePermission = true;
        for (int i = 0; i < permissionList.size(); i++) {


            if (havePermission && (ActivityCompat.checkSelfPermission(this, permissionList.get(i))) == PackageManager.PERMISSION_GRANTED) {
                havePermission = true;
            } else {
                havePermission = false;

            }
        }
        return havePermission;
    }


    /**
     * If user trial has been expired and he/she has not purchased the license
     */
    private void onExpiredUser() {
        // Expired users still go to Login, and this screen is closed so that back does not return
        // to it.
        WriteLogToFile.write_registration_log("Lic exprd usr", this);
        Intent login = new Intent(this, Login.class);
        startActivity(login);
        finish();
    }

    /**
     * Blocks the application, shows the given message in the not-registered text, and hides the
     * free-trial and activate controls. This leaves only the licence-key and purchase options, or
     * only a relabelled re-activate button for the VNM product.
     */
    private void onLicenseError(int errorMessage) {
        WriteLogToFile.write_registration_log("Lic err", this);

        commonGlobalVariables.BlockApplication(License.this);

        commonGlobalVariables.notifyFirst(License.this);

        Button bTryAnother = (Button) findViewById(R.id.btn_freeTrial);
        TextView tvftd = (TextView) findViewById(R.id.tvFreeTrialDescription);
        tvftd.setVisibility(View.GONE);

        TextView tvErrorMsg = (TextView) findViewById(R.id.tvNotRegistered);
        tvErrorMsg.setVisibility(View.VISIBLE);
        tvErrorMsg.setText(errorMessage);
        // Stored under "showPage" on this activity's intent; InflateLicenseActivateUsing reads the
        // IS_SHOW_PAGE key.
        getIntent().putExtra("showPage", true);

        bTryAnother.setVisibility(View.GONE);
        btnActivate.setVisibility(View.GONE);

        if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM) {
            Button btnLicenseKey = (Button) findViewById(R.id.btn_licenseKey);
            TextView tvLicenseKeyHeader = (TextView) findViewById(R.id.tvLicenseKeyHeader);
            tvLicenseKeyHeader.setText("To re-activate the application please click on Re-Activate");
            btnLicenseKey.setText("Re Activate");
            btnPurchaseOnline = (Button) findViewById(R.id.btn_purchaseOnline);
            btnPurchaseOnline.setVisibility(View.GONE);
            tvftd.setVisibility(View.GONE);
            TextView tvPurchaseOL = (TextView) findViewById(R.id.tvPurchaseKeyOL);
            tvPurchaseOL.setVisibility(View.GONE);
        }

    }

    private void onTimeError() {
        WriteLogToFile.write_registration_log("Lic time err", this);

        commonGlobalVariables.BlockApplication(License.this);
        llMiddle.removeAllViews();
        View v = inflate(this, R.layout.device_time_error_layout, llMiddle);
        btnActivate.setVisibility(View.GONE);

    }

    /*
     * Function that work when user is valid
     */
    private void onValidUser() {
        // Unblocks the application first. Registration then runs in free-trial mode unless
        // is_regester_on_local_server is true, in which case Login opens. This activity finishes
        // on both paths.
        WriteLogToFile.write_registration_log("Lic UsrValid", this);
        commonGlobalVariables.AllowApplication(License.this);

        if (!pref.getBoolean("is_regester_on_local_server", false)) {
            Intent intent = new Intent(License.this, RegistrationActivity.class);
            intent.putExtra(ACTIVATION_USING, 2);// 1 for license key 2 for free trial
            // 3 for purchase online
            startActivityForResult(intent, REGISTRATION_REQUEST);
        } else {
            startActivity(new Intent(License.this, Login.class));
        }

        finish();
    }

    /**
     * Purchase online click.
     *
     * @param v the v
     */
    public void purchaseOnlineClick(View v) {
        // Builds the buy-now URL with a device id appended as "&im=" and a MAC address as "&mid=",
        // then opens it in a fixed browser component. If that component is not installed,
        // ActivityNotFoundException is caught and a browser-not-found toast is shown.
        WriteLogToFile.write_registration_log("Purchase online", this);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.android.browser",
                "com.android.browser.BrowserActivity"));
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri data;

        try {
            String url = CustomizableClass.BUY_NOW_LINK;
            TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String imeiNo = null;
            String macId = null;
            try {
                // getDeviceId throws SecurityException without phone-state permission; both that
                // case and a null or empty id fall back to the ANDROID_ID secure setting.
                imeiNo = tManager.getDeviceId();
            } catch (SecurityException e) {
                imeiNo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                WriteLogToFile.write_general_log("Secutiry Exception " + e.getMessage(), License.this);
            }
            if (imeiNo == null || imeiNo.length() == 0) {
                imeiNo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            //getting wifi manager
            WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            //getting wifi information
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            //getting network address i.e the mac address
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the MAC comes from a common helper instead of WifiInfo.
                // checkIfUnknown then normalizes the result before it is tested.
                macId = commonGlobalVariables.getMacAddrForMashMallow();
            } else {
                macId = wifiInf.getMacAddress().toUpperCase();
            }
            macId = commonGlobalVariables.checkIfUnknown(macId);
            if (macId != "UNKNOWN" && macId.length() > 0) {
                if (macId != "UNKNOWN" || macId.length() >= 0) {
                    String tmpmacId = macId;
                    Context context = this;
                    SharedPreferences sharedPrefPrevention = PreferenceManager.getDefaultSharedPreferences(context);
                    // A usable MAC is stored under mac_address only when it differs, ignoring
                    // case, from the value already saved.
                    if (!tmpmacId.equalsIgnoreCase(sharedPrefPrevention.getString("mac_address", "UNKNOWN"))) {
                        SharedPreferences.Editor editor = sharedPrefPrevention.edit();
                        editor.putString("mac_address", tmpmacId);
                        editor.commit();
                    }
                }
            } else {
                // When no usable MAC was found, a second helper is asked and its result is
                // normalized the same way before it is put in the URL.
                macId = commonGlobalVariables.checkIfUnknown(commonGlobalVariables.mac_Address(this));

            }


            url = url + "&im=" + commonGlobalVariables.checkIfUnknown(imeiNo);
            url = url + "&mid=" + macId;
            data = Uri.parse(url);
            intent.setData(data);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), R.string.browser_not_found, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Reads the eScan.txt file from the eScan directory line by line.
     */
    public void getServerAndPort() {
        String line;
        String data[];
        FileInputStream fileInputStream = null;
        File filename = new File(commonGlobalVariables.getDirectoryPath(this) + "/eScan/eScan.txt");
        // The file under the app directory is optional: nothing is read when it is absent, and
        // read errors are only printed.
        if (filename.exists()) {
            try {
                fileInputStream = new FileInputStream(filename.getPath());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
                line = reader.readLine();
                while (line != null) {
                    data = line.split("\\{");
                    line = reader.readLine();
                }
                reader.close();
                fileInputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        // Each return to the foreground stores the agreement flag as false. onCreate and the
        // activate listener therefore see it as true only if an accept click set it after the last
        // resume.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_EULA_DONE, false);
        editor.commit();
        super.onResume();
    }

    /**
     * Inner, non-static class, so it can call the activity's getPackageManager and getResources
     * from the background thread. The String argument given to execute is not read.
     */
    public class task extends AsyncTask<String, String, String> {
        Context mContext;
        public task(Context mContext) {
            this.mContext = mContext;
        }
        @Override
        protected String doInBackground(String... strings) {
            // Sends the same upgrade, update-date and software-information events as the upgrade
            // path in onCreate, with the same fallback to the current time when update_date is
            // missing or 0.
            Events events = new Events(mContext);
            events.eventUpgrade();

            SharedPreferences updatePref = PreferenceManager.getDefaultSharedPreferences(mContext);
            Long l_update = (long) 0;

            if (updatePref.contains("update_date")) {
                l_update = updatePref.getLong("update_date", 0L);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            String updateDate = "";
            if (l_update != 0) {
                updateDate = dateFormat.format(l_update);
            } else {
                updateDate = dateFormat.format(new Date());
            }
            events.eventUpdate(updateDate);

            // A failure reading install or update time is printed and does not undo the events
            // already sent.
            try {
                Date installtime = SoftwareInformation.getInstallTime(getPackageManager(), "com.syviNia.mdm.adp");
                Date updatetime = SoftwareInformation.apkUpdateTime(getPackageManager(), "com.syviNia.mdm.adp");
                String appversion = getResources().getString(R.string.version_number);
                events.eventSoftwareInformation("eScan" + "|" + "com.syviNia.mdm.adp",
                        appversion, installtime, updatetime, "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The task has no result to report, so it returns null and does not override
            // onPostExecute.
            return null;
        }
    }


}
