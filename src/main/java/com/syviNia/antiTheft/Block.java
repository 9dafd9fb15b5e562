/*
 * Settings screen that turns the anti-theft block on and off, keeping the state under the shared
 * preference key "block_state" and restarting ParentalService in the foreground after each change.
 * Turning it on needs DeviceAdminEscanReceiver to be an active device admin. If it already is,
 * activateAntiTheft runs at once; otherwise DeviceAdminActivity is launched with RC_ANTITHEFT, and
 * onActivityResult picks activateAntiTheft or okBackKeyPress. onResume brings the checkbox and
 * stored flag back in line with the real admin state each time the screen is shown. The static
 * isMyLauncherDefault checks which app answers the home intent and records another launcher's
 * package.
 */
package com.syviNia.antiTheft;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ParentalService;

public class Block extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Dialog ids passed to onCreateDialog: 0 builds the make-this-app-home prompt and 1 builds the
     * other-launcher-is-default prompt with a settings button.
     */
    private static final int DIALOG_ENABLE = 0;
    private static final int DIALOG_OTHER_IS_DEFAULT = 1;
    /**
     * The checkbox in ant_theft_block must use this same key, because onCreate finds it with
     * findPreference(KEY_ENABLE_BLOCK) and the cast fails on a mismatch.
     */
    public static final String KEY_ENABLE_BLOCK = "block_state";
    /**
     * Extra put on the HOME intent from the DIALOG_ENABLE button, always with the value false.
     */
    public static final String IS_SIMWATCH_BLOCK = "is_sim_watch_block";
    /**
     * Request code for device admin activation; it is the only code the switch in onActivityResult
     * handles.
     */
    public static final int RC_ANTITHEFT = 1002;
    /**
     * Used for the HOME intent in DIALOG_ENABLE; onActivityResult has no case for it, so that
     * result falls through the switch.
     */
    protected static final int CHECKBOX_ENABLED_REQUEST = 1001;
    public CheckBoxPreference chkEnable;
    Preference password;
    /**
     * Static, so it is shared by every instance and outlives the activity; only
     * isMyLauncherDefault writes it, and only when some other package is the default home app.
     */
    private static String currentHomePackage = "";
    /**
     * Package whose app-details settings screen the DIALOG_OTHER_IS_DEFAULT settings button opens,
     * on both the new and the legacy settings paths.
     */
    private String currentHomePagePassed = "";

    /**
     * Returns true only when the HOME intent resolves to this app's own package. It returns false
     * when nothing resolves, when the platform package "android" answers (the system resolver,
     * which shows when no single default is chosen), or when another launcher is default; only in
     * that last case is its package stored in currentHomePackage.
     */
    public static boolean isMyLauncherDefault(final Context cxt) {
        final PackageManager packageManager = cxt.getPackageManager();
        // Temporarily enable the home activity so it takes part in resolving the default launcher
        ComponentName cn = new ComponentName(cxt, EnterAntiLost.class);
        packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        final ResolveInfo defaultLauncher = cxt.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Disabled again straight after the lookup, so EnterAntiLost is a home candidate only
        // during this check; the enable, resolve, disable order has to stay as it is.
        packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (defaultLauncher != null && !defaultLauncher.activityInfo.packageName.equals("android")) {

            if (defaultLauncher.activityInfo.packageName.equals(cxt.getPackageName())) return true;
            currentHomePackage = defaultLauncher.activityInfo.packageName;
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Device admin activation was started with this code. activateAntiTheft runs only
            // when DeviceAdminActivity answers RESULT_OK (admin granted); otherwise the enable is
            // undone and the service restarted.
            case RC_ANTITHEFT:
                if (resultCode == RESULT_OK) {
                    activateAntiTheft();
                } else {
                    okBackKeyPress();
                }
                break;
        }
    }

    /**
     * Decides from the stored flag, not from newValue: a stored true means this tap turns blocking
     * off, anything else starts enabling. It always returns true, so the box shows as checked at
     * once even while admin activation is still pending; okBackKeyPress unchecks it if activation
     * is declined.
     */
    Preference.OnPreferenceChangeListener EnableChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SharedPreferences sharedpreference = PreferenceManager.getDefaultSharedPreferences(Block.this);

            if (sharedpreference.getBoolean(KEY_ENABLE_BLOCK, false) == true) {
                final SharedPreferences.Editor edit = sharedpreference.edit();
                edit.putBoolean(KEY_ENABLE_BLOCK, false);
                // commit writes synchronously, so the false value is already saved when
                // ParentalService is started on the next lines.
                edit.commit();
                Intent keyguardService = new Intent(Block.this, ParentalService.class);
                ContextCompat.startForegroundService(Block.this, keyguardService);
            } else {
                ComponentName componentName = new ComponentName(Block.this, DeviceAdminEscanReceiver.class);
                DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                // An admin that is already active skips the activation screen, which avoids a
                // needless round trip through DeviceAdminActivity.
                boolean isActive = mDPM.isAdminActive(componentName);
                if (isActive) {
                    activateAntiTheft();
                } else {
                    Intent enable = new Intent(Block.this, DeviceAdminActivity.class);
                    // The outcome comes back to onActivityResult under RC_ANTITHEFT.
                    startActivityForResult(enable, RC_ANTITHEFT);
                }
            }
            return true;
        }

    };

    /**
     * Returns true whenever the platform reports any active network; getActiveNetworkInfo gives
     * null when there is none, and the connected state is not checked.
     */
    private Boolean CheckInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    public void HomeDialogCancleListener() {
    }

    /**
     * Undo path for a refused admin activation: it unchecks the box, stores false with a
     * synchronous commit and restarts ParentalService so it sees the change.
     */
    public void okBackKeyPress() {
        chkEnable.setChecked(false);
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Block.this).edit();
        edit.putBoolean(KEY_ENABLE_BLOCK, false);
        edit.commit();
        ContextCompat.startForegroundService(Block.this, new Intent(Block.this, ParentalService.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must load before findPreference, since the checkbox exists only once this resource has
        // been inflated into the screen.
        addPreferencesFromResource(R.xml.ant_theft_block);
        chkEnable = (CheckBoxPreference) findPreference(KEY_ENABLE_BLOCK);
        chkEnable.setOnPreferenceChangeListener(EnableChangeListener);
    }

    /**
     * Stores true and starts ParentalService; it is reached straight from the listener when the
     * admin is already active, or from onActivityResult after RESULT_OK. It leaves the checkbox
     * alone, since the listener's true return has already checked it.
     */
    public void activateAntiTheft() {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean(KEY_ENABLE_BLOCK, true);
        edit.commit();
        Intent keyguardService = new Intent(Block.this, ParentalService.class);
        ContextCompat.startForegroundService(Block.this, keyguardService);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        switch (id) {
            // The dialog cannot be cancelled, so OK is the only way out; OK enables EnterAntiLost
            // and fires a HOME intent so the user can pick this app as launcher.
            case DIALOG_ENABLE:
                dialog.setTitle(R.string.escan_mobile_emm);
                dialog.setMessage(R.string.default_home_screen_message);
                dialog.setPositiveButton(getString(R.string.ok), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        PackageManager pm = getPackageManager();
                        ComponentName cn = new ComponentName(Block.this, EnterAntiLost.class);
                        // Enabling EnterAntiLost is what makes it appear as a choice in the home
                        // chooser that the intent below opens.
                        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                        final Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra(IS_SIMWATCH_BLOCK, false);
                        startActivityForResult(i, CHECKBOX_ENABLED_REQUEST);
                        Log.v("SMSBROADCAST", "ertrtrrtretrt");
                    }
                });
                dialog.setCancelable(false);
                return dialog.create();

            case DIALOG_OTHER_IS_DEFAULT:
                dialog.setTitle(getString(R.string.escan_mobile_emm));
                dialog.setMessage(R.string.to_enable_block_set_default);
                dialog.setPositiveButton(R.string.settings, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final int apiLevel = Build.VERSION.SDK_INT;
                        final Intent intent = new Intent();

                        // From API 9 the standard application-details screen is opened with a
                        // "package:" URI; older releases call the settings app's
                        // InstalledAppDetails activity directly, with the extra key "pkg" on API 8
                        // and "com.android.settings.ApplicationPkgName" below that.
                        if (apiLevel >= 9) { // above 2.3
                            final Uri uri = Uri.parse("package:" + currentHomePagePassed);
                            Intent intents = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                            startActivity(intents);
                        } else { // below 2.3
                            final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                            intent.putExtra(appPkgName, currentHomePagePassed);
                            startActivity(intent);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Cancel only closes this dialog; the block setting stays as it is.
                        Block.this.dismissDialog(DIALOG_OTHER_IS_DEFAULT);
                    }
                });
                return dialog.create();
        }
        // Any id other than the two constants yields null, so no dialog is shown.
        return null;

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The help item opens MainHelp and passes the raw resource of the block help text under
        // "raw_id"; other items go to the default handling.
        if (item.getItemId() == R.id.icontext) {
            final Intent i = new Intent(Block.this, MainHelp.class);
            i.putExtra("raw_id", R.raw.block_help);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconciles on every return to the screen: if true is stored but the admin is no longer
        // active, for example after being removed in system settings, both box and flag are
        // cleared; if false is stored, the box is unchecked. ParentalService is not restarted on
        // this path.
        SharedPreferences sharedpreference = PreferenceManager.getDefaultSharedPreferences(Block.this);
        if (sharedpreference.getBoolean(KEY_ENABLE_BLOCK, false) == true) {
            ComponentName componentName = new ComponentName(this, DeviceAdminEscanReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            boolean isActive = mDPM.isAdminActive(componentName);
            if (!isActive) {
                chkEnable.setChecked(false);
                final SharedPreferences.Editor edit = sharedpreference.edit();
                edit.putBoolean(KEY_ENABLE_BLOCK, false);
                edit.commit();
            }
        } else {
            chkEnable.setChecked(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    }

}
