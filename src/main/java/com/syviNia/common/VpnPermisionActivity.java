/*
 * Asks the user for VPN permission so the firewall VPN service can run. Next calls
 * VpnService.prepare. When consent is already held, onActivityResult is called directly with
 * RESULT_OK; otherwise the system consent dialog is launched. On a granted result, the
 * blocked-package list is read from a policy ini file into the "firewall_applist" preference. The
 * firewall service is then started and "vpnEnabled" is set. Skip closes the popup. When the screen
 * is opened with the mainActivityCall extra, a checkbox lets the user store a lasting refusal
 * under PERMISSION_DENY_VPN.
 */
package com.syviNia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.communication.Events;
import com.syviNia.firewall.SinkholeService;
import com.syviNia.mdm.adp.R;

import java.io.File;

import org.ini4j.Ini;

public class VpnPermisionActivity extends Activity {
    /**
     * Preference key set to true when the user skips with the refusal box checked.
     */
    public static final String PERMISSION_DENY_VPN = "PERMISSION_DENY_VPN";
    public static final int REQUEST_VPN = 1010;
    public SharedPreferences getPref;
    /**
     * Assigned in onCreate and shown only for the mainActivityCall case; skipListener reads its
     * checked state either way.
     */
    CheckBox checkView;
    private final String TAG = VpnPermisionActivity.class.getSimpleName();
    View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without the box checked, skip only closes the popup and stores nothing.
            if (checkView.isChecked()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VpnPermisionActivity.this);
                prefs.edit().putBoolean(PERMISSION_DENY_VPN, true).apply();
                WriteLogToFile.writeCommunicationLog("VPN Permission skipped",VpnPermisionActivity.this);
            }
            finish();
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // prepare returns null when this app already holds VPN consent, and otherwise
                // returns the intent for the system consent dialog.
                Intent intent = VpnService.prepare(VpnPermisionActivity.this);
                if (intent == null) {
                    // Calling the result handler directly with null data sends an existing grant
                    // down the same path as a fresh one.
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                } else {
                    startActivityForResult(intent, REQUEST_VPN);
                }
            } catch (Throwable ex) {
                Log.e(TAG, "VPN prepare failed", ex);
                WriteLogToFile.write_general_default_log("VPN prepare exception : " + ex, VpnPermisionActivity.this, 1);
            }
        }
    };

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView imgeView = (ImageView) findViewById(R.id.titleImageView);
        imgeView.setImageResource(R.drawable.escan_logo_shadow);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.activity_vpn_permission, containerLayout);

        TextView titleTxt = (TextView) findViewById(R.id.commonTitleId);
        titleTxt.setText(R.string.title_activity_vpn_permission);

        Button btn_cancel = (Button) findViewById(R.id.btnCancelCommon);
        btn_cancel.setVisibility(View.GONE);

        Button btn_skip = (Button) findViewById(R.id.btnCloseCommon);
        btn_skip.setText(R.string.skip);
        btn_skip.setOnClickListener(skipListener);

        final Button btnSave = (Button) findViewById(R.id.btnOkCommon);
        btnSave.setText(R.string.next);

        btnSave.setOnClickListener(clickListener);
        // The extra defaults to false, which keeps the refusal checkbox hidden.
        boolean mainActivityCall = getIntent().getBooleanExtra("mainActivityCall", false);

        checkView = (CheckBox) findViewById(R.id.denyCheckbox);
        if (mainActivityCall) {
            checkView.setVisibility(View.VISIBLE);

            checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the refusal box disables Next, so skip is the only way on;
                    // unchecking enables Next again.
                    if (isChecked) {
                        btnSave.setEnabled(false);
                    } else {
                        btnSave.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("Request code", requestCode + ":" + resultCode + ":" + data);
        Events events = new Events(this);
        if (requestCode == REQUEST_VPN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (resultCode == RESULT_OK) {
                WriteLogToFile.writeCommunicationLog("VPN Permission granted", this);
                try {
                    Ini ini_rules = null;
                    try {
                        // The policy file is read from the directory that commonGlobalVariables
                        // returns, at "/eScan/eScanPolicyTask/policy-NWBlockPkgList.ini".
                        File testFile1 = new File(commonGlobalVariables.getDirectoryPath(VpnPermisionActivity.this) + "/eScan/eScanPolicyTask/policy-NWBlockPkgList.ini");
                        ini_rules = new Ini(testFile1);
                        // A missing "firewall" section or "block" key leads to a null dereference
                        // just below, which lands in the catch.
                        Ini.Section section = ini_rules.get("firewall");

                        String app_list = section.get("block").trim();
                        prefs.edit().putString("firewall_applist", app_list).apply();

                    } catch (Exception e) {
                        WriteLogToFile.write_general_default_log("Exception : " + e, VpnPermisionActivity.this, 1);
                        // On any read failure the preference is set to "UNKNOWN" and the firewall
                        // still goes on to start.
                        prefs.edit().putString("firewall_applist", "UNKNOWN").apply();
                    }
                    // Consent is checked again, so the service starts and vpnEnabled is set only
                    // when consent is actually held.
                    if (VpnService.prepare(VpnPermisionActivity.this) == null) {
                        SinkholeService.start("prepared", VpnPermisionActivity.this);
                        events.eventFirewallEnable();
                        prefs.edit().putBoolean("vpnEnabled", true).apply();
                    }
                } catch (Exception e) {
                    WriteLogToFile.write_general_default_log("Firewall reading exception : " + e, VpnPermisionActivity.this, 1);
                }
                // The popup closes only on a granted result; a cancelled consent dialog leaves it
                // open for another try or a skip.
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                WriteLogToFile.writeCommunicationLog("VPN Permission denied", this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
