/*
 * Shows a popup that asks for the admin password before turning off the wifi restriction. onCreate
 * inflates the password layout into the shared popup frame, hides its close button and labels the
 * OK button as disable. Cancel just closes the popup. OK compares the trimmed entry with the
 * decoded value stored under cn_dsa. A match writes the restriction preferences and closes the
 * popup; a mismatch shows an error and clears the field for another try.
 */
package com.syviNia.additional;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

public class WifiRestictionEnableDisable extends Activity
{

    String password= "";
    TextView tvSecretCodeError;
    Intent Activityintent;
    EditText etPassword;
    /**
     * A successful password check writes three flags together: is_wifi_restricted set to false,
     * is_wifi_restriction_ssid set to false and is_setting_change set to true.
     */
    boolean screamStatus;
    /**
     * requestWindowFeature must come before setContentView, because the platform rejects window
     * feature requests once content has been added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Activityintent = getIntent();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);

        // Called after the content is set, so the popup window spans the full width and is only as
        // tall as its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LinearLayout llMiddle = (LinearLayout) findViewById(R.id.middelCommonLayout);

        LayoutInflater layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The password field and error text used by OKListener come from this inflated layout,
        // placed in the popup's middle container.
        layoutInflater.inflate(R.layout.sream_layout, llMiddle);

        Button btnCancle = (Button) findViewById(R.id.btnCancelCommon);
        btnCancle.setText(R.string.cancel);

        btnCancle.setOnClickListener(cancleListener);
        Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
        // Only the cancel and disable buttons remain visible.
        btnClose.setVisibility(View.GONE);

        Button btnOk = (Button) findViewById(R.id.btnOkCommon);
        btnOk.setText(R.string.disable);
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(OKListener);

        TextView title = (TextView) findViewById(R.id.commonTitleId);
        title.setText(R.string.wifi_restriction);
        TextView tvSecretCode = (TextView) findViewById(R.id.tvSecretCode);
        tvSecretCode.setText(R.string.enter_admin_password);

        TextView tvScreamMessage = (TextView) findViewById(R.id.tvScreamMessage);
        tvScreamMessage.setText(R.string.please_enter_your_admin_password_to_disable_wifi_restriction_);
        PreferenceManager.getDefaultSharedPreferences(this);

    }

    /**
     * Closes the popup without touching any preference, so the restriction stays as it was.
     */
    private View.OnClickListener cancleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };
    private View.OnClickListener OKListener = new View.OnClickListener(){
        @Override
        public void onClick(View view)
        {
            // Both views are looked up on each click, so they are only ready once OK has been
            // pressed.
            etPassword = (EditText) findViewById(R.id.etPassword_scream);
            tvSecretCodeError = (TextView) findViewById(R.id.tvSecretCodeError_scream);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WifiRestictionEnableDisable.this);
            // The stored admin password is kept encoded under cn_dsa and is decoded here on every
            // attempt.
            String decrypted_cn_dsa = EscanEncoder.androidDecode(pref.getString("cn_dsa", null));
            // Both sides are trimmed but compared case-sensitively, so " Abc " matches "Abc" while
            // "abc" does not.
            if (etPassword.getText().toString().trim().equals(decrypted_cn_dsa.trim()))
            {
                // Each put goes through its own editor; apply updates the in-memory preferences at
                // once and writes to disk in the background.
                pref.edit().putBoolean("is_wifi_restricted", false).apply();
                pref.edit().putBoolean("is_wifi_restriction_ssid", false).apply();
                pref.edit().putBoolean("is_setting_change", true).apply();
                // The popup closes only after a correct password, so a wrong entry keeps it open.
                finish();
            }
            else
            {
                // The hidden error line is made visible and the field emptied, so the next try
                // starts from a blank entry.
                tvSecretCodeError.setVisibility(View.VISIBLE);
                tvSecretCodeError.setText(getResources().getString(
                        R.string.secret_Code_incorrect));
                etPassword.setText("");
            }
        }
    };
}
