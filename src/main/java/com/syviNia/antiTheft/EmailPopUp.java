/*
 * Dialog-style activity that edits the address saved under "email_address_locate". It fills the
 * shared popup layout with the email field, hides the close button and prefills any saved value.
 * Saving stores the trimmed text when it matches the pattern, or when it is empty, which clears
 * the saved value. Any other input is replaced by an error message in the field itself, and cancel
 * closes without saving.
 */
package com.syviNia.antiTheft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

import java.util.regex.Pattern;

public class EmailPopUp extends Activity {
    public static final String EMAIL_ADDRESS_LOCATE = "email_address_locate";
    public EditText etEmail;
    public View.OnClickListener cancleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            finish();
        }
    };
    public View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(EmailPopUp.this).edit();
            // Accepts a name of letters, digits, "_" or "-" with optional dot-separated parts,
            // then "@", a domain label, optional dotted labels, and a final dot plus at least two
            // letters; input with no dot after "@" therefore fails.
            final String strEmailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            final boolean emailMatchResult = Pattern.matches(strEmailPattern, etEmail.getText().toString().trim());
            if (emailMatchResult) {
                edit.putString(EMAIL_ADDRESS_LOCATE, etEmail.getText().toString().trim());
                edit.commit();
                Log.v("email address", etEmail.getText().toString());
                finish();
            } else if (etEmail.getText().toString().trim().equals("")) {
                edit.putString(EMAIL_ADDRESS_LOCATE, etEmail.getText().toString().trim());
                edit.commit();
                Log.v("email address", etEmail.getText().toString());
                finish();
            } else {
                // The error text replaces the input and is fully selected, so typing overwrites it
                // at once.
                etEmail.setText(R.string.email_address_incorrect);
                etEmail.selectAll();
                etEmail.setFocusable(true);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final LinearLayout llEnter = (LinearLayout) findViewById(R.id.middelCommonLayout);
        final LayoutInflater myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The email field is inflated into the popup's middle container, so the ids looked up
        // below resolve within this activity's view tree.
        myInflater.inflate(R.layout.email_address, llEnter);

        ((Button) findViewById(R.id.btnCancelCommon)).setOnClickListener(cancleClickListener);
        ((Button) findViewById(R.id.btnCloseCommon)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnOkCommon)).setOnClickListener(saveListener);
        etEmail = (EditText) findViewById(R.id.email_address);
        final SharedPreferences sharedpreference = PreferenceManager.getDefaultSharedPreferences(EmailPopUp.this);
        // The field is prefilled only when an address was saved earlier.
        if (sharedpreference.contains(EMAIL_ADDRESS_LOCATE)) {
            etEmail.setText(sharedpreference.getString(EMAIL_ADDRESS_LOCATE, ""));
        }
        ((TextView) findViewById(R.id.commonTitleId)).setText(R.string.enter_email_address);
    }
}
