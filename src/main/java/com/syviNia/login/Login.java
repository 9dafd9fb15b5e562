package com.syviNia.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.License;
import com.syviNia.mdm.adp.EScanAntivirusMainActivity;
import com.syviNia.mdm.adp.R;

/**
 * The gate in front of the main screen. License, RegistrationActivity and the main screen open it.
 * A normal start goes straight on to the main screen. When the main screen asked for an admin
 * login (ADMINPREF in the "ADMIN" store), the secret code stored encoded under "cn_dsa" is asked
 * for; the right code starts the admin session (ADMINLOGIN) before the main screen opens again.
 */
public class Login extends Activity {

    private EditText etPassword;
    private TextView tvError;
    private SharedPreferences adminPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WriteLogToFile.write_general_log("Login - create", this);
        adminPref = getSharedPreferences("ADMIN", 0);
        if (!adminPref.getBoolean(EScanAntivirusMainActivity.ADMINPREF, false)) {
            openMainScreen();
            return;
        }

        setContentView(R.layout.login_page);
        etPassword = (EditText) findViewById(R.id.etPassword);
        // Input comes only from the on-screen digit buttons.
        etPassword.setInputType(InputType.TYPE_NULL);
        tvError = (TextView) findViewById(R.id.tvSecretCodeError);
        findViewById(R.id.ivHelp).setVisibility(View.GONE);
        final String secretCode = EscanEncoder.androidDecode(
                PreferenceManager.getDefaultSharedPreferences(this).getString("cn_dsa", null));
        // No password set (first start stores this value): the field is hidden and one press lets the admin in.
        if (secretCode.equals(License.ALPHAMART_NO_PASSWORD)) {
            etPassword.setVisibility(View.GONE);
        }
        Button btnEnter = (Button) findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secretCode.equals(License.ALPHAMART_NO_PASSWORD)
                        || secretCode.equals(etPassword.getText().toString().trim())) {
                    adminPref.edit().putBoolean(EScanAntivirusMainActivity.ADMINPREF, false)
                            .putBoolean(EScanAntivirusMainActivity.ADMINLOGIN, true).commit();
                    openMainScreen();
                } else {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(R.string.secret_Code_incorrect);
                    etPassword.setText("");
                }
            }
        });
    }

    /**
     * Leaving the code screen gives up the admin request; the main screen opens without it.
     */
    @Override
    public void onBackPressed() {
        adminPref.edit().putBoolean(EScanAntivirusMainActivity.ADMINPREF, false).commit();
        openMainScreen();
    }

    /**
     * Called from the layout's keypad buttons; appends the button label.
     */
    public void btnClicks(View v) {
        etPassword.setText(etPassword.getText().toString() + ((TextView) v).getText());
        tvError.setVisibility(View.GONE);
    }

    public void clearClick(View v) {
        etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    private void openMainScreen() {
        startActivity(new Intent(this, EScanAntivirusMainActivity.class));
        finish();
    }
}
