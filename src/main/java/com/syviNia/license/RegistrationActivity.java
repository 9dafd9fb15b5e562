/*
 * Collects a user's name, email, country, mobile number, server address list, port and optional
 * company id, validates them, saves them to the default shared preferences, and then either walks
 * through license-key entry or starts server enrollment through ConnectToServer. onCreate prefills
 * the form from earlier saved values, and a scanned QR code can fill it instead, after which
 * enrollment starts at once. startEnroll is the shared entry point: it runs takeCustomerInfo and,
 * on success, branches on the type read in onCreate. For key entry the single action button is
 * rebound step by step while the middle layout is swapped, so its listener always matches the
 * screen shown. Results from ConnectToServer come back through onActivityResult, which either
 * finishes this screen or forwards to Login.
 */
package com.syviNia.license;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.additional.TestTool;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.login.Login;
import com.syviNia.mdm.adp.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.regex.Pattern;

/**
 * * This class is used for User Registration
 */
public class RegistrationActivity extends Activity {

    public static final int REQUEST_QR_CODE = 1004;
    public static final String UNKNOWN = "UNKNOWN";
    private static final int STARTING = 1;
    private static final int ENDING = 2;
    /**
     * These negative values serve as dialog ids for onCreateDialog, and -3 is also checked as a
     * result code in onActivityResult, where it makes this screen finish.
     */
    public static final int WAIT_FOR_SERVER_RESPONSE = -3;
    public static final int NOT_VALID_KEY = -1;
    public static final int NOT_VALID_FOR_PRODUCT = -2;
    public static final int RC_CONNECTTOSERVER = 1001;
    /**
     * Static, so every instance shares it; it is set true just before a QR-driven startEnroll and
     * false before a button-driven one.
     */
    public static boolean IS_ENROLL_FROM_QR = false;
    Bundle bundle;
    TextView tvErrorText;
    Button btnActivate;
    EditText etCompanyId;
    LinearLayout llMiddle;
    LayoutInflater inflator;
    SharedPreferences pref;
    /**
     * Holds the last result of takeCustomerInfo as computed in startEnroll.
     */
    boolean checkInfoPresent;
    /**
     * Read from the activation_using extra: 1 leads to license-key entry, 2 to direct server
     * enrollment, and any other value makes startEnroll stop after validation.
     */
    private int type;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle,
     * android.os.PersistableBundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Only forwards to the superclass; all setup lives in the one-argument onCreate.
        super.onCreate(savedInstanceState, persistentState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @SuppressWarnings("static-access")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The log write is wrapped so a failure to write it cannot stop result handling.
        try {
            WriteLogToFile.writeCommunicationLog("Onactivity result", RegistrationActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scanner results carry the integrator's request code; a scan with content fills the form
        // and starts enrollment immediately, marked as QR-driven, while an empty one only shows a
        // toast.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                } else {
                    fillDataThroughQRCode(result.getContents());
                    IS_ENROLL_FROM_QR = true;
                    startEnroll();

                }
            } else {
                // Reached only when the integrator cannot parse the result.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        // This check runs for every result; a scanner's RESULT_OK is not taken as enrollment
        // success. WAIT_FOR_SERVER_RESPONSE finishes this screen with RESULT_OK; RESULT_OK
        // opens Login and finishes only when is_regester_on_local_server is set, otherwise the
        // screen stays.
        if (resultCode != WAIT_FOR_SERVER_RESPONSE) {
            if (resultCode == RESULT_OK && requestCode != IntentIntegrator.REQUEST_CODE) {
                // Passed on so the activity that started registration also sees success.
                setResult(RESULT_OK);
                Log.v("onActivityResult", "csllBack from Connect to server");
                WriteLogToFile.writeCommunicationLog("csllBack from Connect to server", RegistrationActivity.this);
                if (pref.getBoolean("is_regester_on_local_server", false)) {
                    startActivity(new Intent(RegistrationActivity.this, Login.class));
                    finish();
                }
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Fills data through response obtained by scanning QR code
     *
     * @param response - scanned QR code contents
     */
    public void fillDataThroughQRCode(String response) {

        EditText tvName = (EditText) findViewById(R.id.etName);
        EditText tvEmail = (EditText) findViewById(R.id.etEmail);
        EditText tvCountry = (EditText) findViewById(R.id.etCountry);
        EditText tvConfirmEmail = (EditText) findViewById(R.id.etConfirmEmail);
        EditText tvShortCode = (EditText) findViewById(R.id.etShortCode);
        EditText etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        EditText etServer = (EditText) findViewById(R.id.etServer);
        EditText etPort = (EditText) findViewById(R.id.etPort);
        etCompanyId = (EditText) findViewById(R.id.etCompanyId);

        ((TextView) findViewById(R.id.tvError)).setVisibility(View.GONE);

        String name = "";
        String email = "";
        String emailSame = "";
        String country = "";
        String mobileNumber = "";
        String address = "";
        String port = "2221";
        String agentId = "";

        // Fields are separated by '{' in a fixed order: name, email, confirm email, country,
        // mobile number, server address, port, company id. The array allocated here is replaced by
        // the split on the next line.
        String[] deatails = new String[response.split("\\{").length];
        deatails = response.split("\\{");

        // Each index is read in its own try, so a short payload leaves later fields at their
        // defaults; e.g. "Ann{x{x{India" yields four parts, so mobile number and server stay empty
        // and port stays 2221.
        try {
            name = deatails[0];
        } catch (Exception ex) {

        }
        try {
            email = deatails[1];
        } catch (Exception ex) {
        }
        try {
            emailSame = deatails[2];
        } catch (Exception ex) {
        }
        try {
            country = deatails[3];
        } catch (Exception ex) {
        }
        try {
            mobileNumber = deatails[4];
        } catch (Exception ex) {
        }
        try {
            address = deatails[5];
        } catch (Exception ex) {
        }
        try {
            port = deatails[6];
        } catch (Exception ex) {
        }
        try {
            agentId = deatails[7];
        } catch (Exception ex) {
        }
        // The company id field is shown only when the payload carries one; onResume, which runs
        // after this result is delivered, resets the visibility from companyAvailable.
        if (agentId.length() > 0)
            etCompanyId.setVisibility(View.VISIBLE);
        else
            etCompanyId.setVisibility(View.GONE);

        // Every field is overwritten, so values typed before scanning are replaced and an absent
        // field becomes empty.
        tvName.setText(name);
        tvEmail.setText(email);
        tvConfirmEmail.setText(emailSame);
        tvCountry.setText(country);
        etMobileNumber.setText(mobileNumber);
        etServer.setText(address);
        etPort.setText(port);
        etCompanyId.setText(agentId);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_license_theme);
        bundle = getIntent().getExtras();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        btnActivate = (Button) findViewById(R.id.btn_activate);
        btnActivate.setText(getResources().getString(R.string.next));
        llMiddle = (LinearLayout) findViewById(R.id.middelLayout);
        inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The registration form is inflated into the middle container; later steps clear this
        // container, so the form field lookups elsewhere only work while this layout is still
        // present.
        View.inflate(RegistrationActivity.this, R.layout.license_registration_info, llMiddle);
        TextView tvLicenseAgreement = (TextView) findViewById(R.id.tvVersion);
        tvLicenseAgreement.setText(getResources().getString(R.string.version) + " : " + getResources().getString(R.string.version_number));
        EditText tvShortCode = (EditText) findViewById(R.id.etShortCode);
        // For the VNM product the short code field is shown and prefilled from the value stored
        // under key "1234", or given a hint when nothing is stored.
        if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM) {
            tvShortCode.setVisibility(View.VISIBLE);
            if (pref.getString("1234", "").equals(""))
                tvShortCode.setHint("Please enter code here");
            else
                tvShortCode.setText(pref.getString("1234", ""));
        }

        // These country values are committed before the prefill check below, so for these two
        // products that check always passes and the country field shows the fixed value.
        if (CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user_country", "INDONESIA");
            editor.commit();
        }

        if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user_country", "Vietnam");
            editor.commit();
        }

        EditText etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        EditText etName = (EditText) findViewById(R.id.etName);
        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        EditText etCountry = (EditText) findViewById(R.id.etCountry);
        EditText etConfirmEmail = (EditText) findViewById(R.id.etConfirmEmail);
        EditText etServer = (EditText) findViewById(R.id.etServer);
        EditText etPort = (EditText) findViewById(R.id.etPort);
        etCompanyId = (EditText) findViewById(R.id.etCompanyId);


        // The caller can ask for the company id field to be shown and focused.
        if (getIntent().getBooleanExtra("WILL_COMPANY_ID_SHOW", false)) {
            etCompanyId.setVisibility(View.VISIBLE);
            etCompanyId.requestFocus();

        }
        // When the company id field is invisible, any stored company id is reset to empty.
        if (etCompanyId.getVisibility() == View.INVISIBLE)
            pref.edit().putString("user_company_id", "").apply();

        // Prefill runs if any registration key was saved earlier, for example by takeCustomerInfo
        // on a previous attempt.
        if (pref.contains("user_name") || pref.contains("user_email") || pref.contains("user_country")
                || pref.contains("user_mobile_number") || pref.contains("server_string") || pref.contains("server_port") || pref.contains("user_company_id")) {
            EditText tvName = (EditText) findViewById(R.id.etName);
            EditText tvEmail = (EditText) findViewById(R.id.etEmail);
            EditText tvCountry = (EditText) findViewById(R.id.etCountry);
            EditText tvConfirmEmail = (EditText) findViewById(R.id.etConfirmEmail);
            EditText etServer2 = (EditText) findViewById(R.id.etServer);
            EditText etPort2 = (EditText) findViewById(R.id.etPort);
            etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
            // The getters use sentinel defaults ("1234" for the server, 1234 for the port, a
            // single space for the name) so absent keys are not written into the fields; a stored
            // value equal to its sentinel is likewise left out.
            if (!pref.getString("server_string", "1234").equals("1234")) {
                etServer2.setText(pref.getString("server_string", ""));
            }
            if (pref.getInt("server_port", 1234) != 1234) {
                etPort2.setText(String.valueOf(pref.getInt("server_port", 1234)));
            }

            if (!pref.getString("user_name", " ").equals(" ")) {
                tvName.setText(pref.getString("user_name", " "));
            }
            if (!pref.getString("user_email", "").equals("")) {
                tvEmail.setText(pref.getString("user_email", ""));
            }

            if (!pref.getString("user_email", "").equals("")) {
                tvConfirmEmail.setText(pref.getString("user_email", ""));
            }
            if (!pref.getString("user_country", "").equals("")) {
                tvCountry.setText(pref.getString("user_country", ""));
            }
            if (!pref.getString("user_mobile_number", "").equals("")) {
                etMobileNumber.setText(pref.getString("user_mobile_number", ""));
            }
            // Removing the key listener makes the country field non-editable for VNM, keeping the
            // fixed value.
            if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM)
                tvCountry.setKeyListener(null);

            if (!pref.getString("user_company_id", "").equals("")) {
                etCompanyId.setText(pref.getString("user_company_id", ""));
            }
        }

        etMobileNumber.setVisibility(View.VISIBLE);
        btnActivate.setOnClickListener(takeInfoListener);
        // The launching intent must carry extras, since bundle is used without a null check here.
        type = bundle.getInt("activation_using");
        // Enrollment mode relabels the button; other types keep the Next label set above.
        if (type == 2)
            btnActivate.setText(R.string.enroll_device);
    }

    /**
     * Enables QR code scanning
     *
     * @param button - onClick button
     */
    public void onClickQRCode(View button) {
        try {
            // The result of the scan comes back in onActivityResult under
            // IntentIntegrator.REQUEST_CODE.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to launch the scanner shows a generic error toast instead of ending the
            // activity.
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }


    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        // Dialogs are built on demand for ids passed to showDialog; with setCancelable(false) the
        // back key does not close them, so OK is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.license_activation_);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);

        // An id outside the three cases yields a dialog with only the title and OK button.
        switch (dialogId) {
            case WAIT_FOR_SERVER_RESPONSE:
                builder.setMessage(R.string.sms_already_sent_to_server_please_wait_for_response);
                break;
            case NOT_VALID_KEY:
                builder.setMessage(R.string.key_you_have_entered_is_not_a_valid_license_key_);
                break;
            case NOT_VALID_FOR_PRODUCT:
                builder.setMessage(R.string.key_you_have_entered_is_not_valid_for_this_product_);
                break;

        }
        return builder.create();
    }

    /**
     * Verifies entered info by user
     *
     * @return boolean
     */

    public boolean takeCustomerInfo() {
        EditText etName = (EditText) findViewById(R.id.etName);
        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        EditText etCountry = (EditText) findViewById(R.id.etCountry);
        EditText etConfirmEmail = (EditText) findViewById(R.id.etConfirmEmail);
        EditText etShortCode = (EditText) findViewById(R.id.etShortCode);
        EditText etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        EditText etServer = (EditText) findViewById(R.id.etServer);
        EditText etPort = (EditText) findViewById(R.id.etPort);
        etCompanyId = (EditText) findViewById(R.id.etCompanyId);

        String name = etName.getText().toString().trim();
        String country = etCountry.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String emailSame = etConfirmEmail.getText().toString().trim();
        String mobileNumber;
        String address = etServer.getText().toString().trim();
        String port = etPort.getText().toString().trim();
        String agentId = etCompanyId.getText().toString().trim();

        // Checks run in a fixed order and stop at the first failure, with the error text placed in
        // tvError and focus usually moved to the bad field.
        tvErrorText = (TextView) findViewById(R.id.tvError);

        // Country may be empty but, if given, must hold only letters and spaces: "Sri Lanka"
        // passes, "U.S." fails.
        if (!country.equals("") && !Pattern.matches("[\\p{Alpha} ]+", country)) {
            etCountry.requestFocus();
            tvErrorText.setVisibility(View.VISIBLE);
            tvErrorText.setText(getResources().getText(R.string.no_special_characters_allowed));
            return false;
        }

        if (!email.equals(emailSame)) {
            etConfirmEmail.requestFocus();
            tvErrorText.setVisibility(View.VISIBLE);
            tvErrorText.setText("Email addresses do not match");
            return false;
        }

        // For VNM an empty short code stops validation here.
        if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM) {
            if ((etShortCode.getText().toString().trim()).equals("")) {
                tvErrorText.setVisibility(View.VISIBLE);
                tvErrorText.setText("Please enter short code");
                return false;
            }
        }

        // One editor collects all writes and is committed at the server step, so the mobile
        // number, company id and is_cloud flag are saved even if the port check fails afterwards.
        SharedPreferences.Editor editor = pref.edit();

        mobileNumber = etMobileNumber.getText().toString().trim();
        if (mobileNumber.equals("")) {
            etMobileNumber.requestFocus();
            tvErrorText.setVisibility(View.VISIBLE);
            tvErrorText.setText(R.string.please_enter_mobile_number);
            return false;
        } else
            editor.putString("user_mobile_number", mobileNumber);
        // A non-empty company id sets is_cloud true; an empty one removes the stored id and sets
        // is_cloud false.
        if (agentId.length() > 0) {
            editor.putString("user_company_id", agentId);
            editor.putBoolean("is_cloud", true);
        } else {
            editor.remove("user_company_id");
            editor.putBoolean("is_cloud", false);
        }

        if (address.equals("")) {
            etServer.requestFocus();
            tvErrorText.setVisibility(View.VISIBLE);
            tvErrorText.setText(R.string.please_enter_server_name);
            return false;
        } else {
            // Each comma-separated entry must be an IPv4 address or a host name
            String[] addresstemp = new String[address.split("\\,").length];
            String[] srvaddr = new String[address.split("\\,").length];
            addresstemp = address.split("\\,");
            for (int i = 0; i < addresstemp.length; i++) {
                try {
                    srvaddr[i] = addresstemp[i];
                } catch (Exception ex) {
                    srvaddr[i] = "";
                }
                String IPADDRESS_PATTERN =
                        "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

                Pattern pattern1 = Pattern.compile(IPADDRESS_PATTERN);
                boolean isvalid = pattern1.matcher(srvaddr[i]).matches();
                if (isvalid) {
                    continue;
                } else {

                    // Host names are dot-separated labels that start with a letter and do not end
                    // with a hyphen; a single label such as "server" also passes.
                    String domain_name_pattern = "^(([a-zA-Z]|[a-zA-Z][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*"
                            + "([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$";
                    Pattern dpattern = Pattern.compile(domain_name_pattern);
                    isvalid = dpattern.matcher(srvaddr[i]).matches();
                    if (isvalid) {
                        continue;
                    } else {
                        etServer.requestFocus();
                        tvErrorText.setVisibility(View.VISIBLE);
                        tvErrorText.setText(R.string.please_enter_valid_server_address);
                        return false;
                    }
                }
            }
        }
        // The full comma-separated list is stored as typed, only after every entry passed.
        editor.putString("server_string", address);
        editor.commit();
        // Logs the value read back from preferences after the commit.
        WriteLogToFile.writeServerConnection("IP received during registration: " + "RegistrationActivity:" + pref.getString("server_string", "null"), RegistrationActivity.this);

        if (port.equals("")) {
            etPort.requestFocus();
            tvErrorText.setVisibility(View.VISIBLE);
            tvErrorText.setText(R.string.please_enter_port);
            return false;
        } else {
            // The digit check runs first so parseInt cannot throw here; "0" and "70000" fail the
            // range check while "8080" passes.
            if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
                etPort.requestFocus();
                tvErrorText.setVisibility(View.VISIBLE);
                tvErrorText.setText(R.string.please_enter_valid_port);
                return false;
            } else
                editor.putInt("server_port", Integer.parseInt(port));
        }

        // Email and country are stored as trimmed text.
        editor.putString("user_email", etEmail.getText().toString().trim());
        editor.putString("user_country", etCountry.getText().toString().trim());
        // The short code is stored under "1234" only when nothing is stored there yet, so the
        // first saved code is kept on later runs.
        if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM && pref.getString("1234", "").equals(""))
            editor.putString("1234", etShortCode.getText().toString().trim());
        editor.commit();

        // True means every check passed and all values were committed.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        WriteLogToFile.writeCommunicationLog("in on resume of registration activity", RegistrationActivity.this);
        // A flag set elsewhere makes this screen finish as soon as it resumes; it is cleared first
        // so the next launch is not closed as well.
        if (pref.getBoolean("set_preference_if_server_error_for_alphamart", false)) {
            WriteLogToFile.writeCommunicationLog("BOOLEAN SET_PREFERENCE_IF_SERVER_ERROR_FOR_ALPHAMART is true", RegistrationActivity.this);

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("set_preference_if_server_error_for_alphamart", false);
            editor.commit();
            finish();
        }

        // onResume runs after onCreate and after every return from another activity, so this
        // overrides the visibility set from WILL_COMPANY_ID_SHOW or from a scanned company id.
        if (pref.getBoolean("companyAvailable", false)) {
            etCompanyId.setVisibility(View.VISIBLE);
        } else {
            etCompanyId.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Enables POPUP Menu
     *
     * @param menu - POPUP Menu button
     */
    public void onMenuClick(View menu) {
        // The offsets are in pixels, relative to the menu button's bottom-left corner.
        PopupWindow pw = popupDisplay();
        pw.showAsDropDown(menu, -40, 13);
    }

    /**
     * Creates PopupWindow Menu
     *
     * @return PopupWindow
     */
    public PopupWindow popupDisplay() {

        // A new popup is built on every menu click.
        final PopupWindow popupWindow = new PopupWindow(RegistrationActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popup_button, null);
        Button btn = view.findViewById(R.id.btSendDebugLog);
        btn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
                try
                {
                    // Any exception from sending, whatever its cause, is reported as a missing
                    // debug log.
                    TestTool.debugMail(RegistrationActivity.this, "Share");
                }
                catch (Exception e)
                {
                    Toast.makeText(RegistrationActivity.this, "Debug log does not exist.",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        // Focusable so the popup takes input focus while shown; wrap-content sizes it to the
        // inflated button layout.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);

        return popupWindow;

    }

    /**
     * This handler is used to take or modify user information according to
     * activation key
     */

    View.OnClickListener takeInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View btnLicenseTypeNext) {
            // A button click always counts as manual entry, clearing the QR flag a previous scan
            // may have set.
            IS_ENROLL_FROM_QR = false;
            startEnroll();
        }
    };

    View.OnClickListener afterafterActivationTypeFreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View btnLicenseTypeNext) {
            // Sends registration type 1 with method 1 for Internet or 2 for SMS; with no radio
            // button checked the method extra is left out.
            Intent callConnectToServer = new Intent(RegistrationActivity.this, ConnectToServer.class);
            RadioGroup rgActivationType = (RadioGroup) findViewById(R.id.rg_LicenseType);
            int selectedradioBtnId = rgActivationType.getCheckedRadioButtonId();
            if (selectedradioBtnId == R.id.rbInternet) {
                callConnectToServer.putExtra("method", 1);
            } else if (selectedradioBtnId == R.id.rbSMS) {
                callConnectToServer.putExtra("method", 2);
            }
            callConnectToServer.putExtra("registration type", 1);
            startActivityForResult(callConnectToServer, RC_CONNECTTOSERVER);
        }
    };

    /**
     * This handler is used to take license activation according to selected
     * activation type
     **/
    View.OnClickListener afterLicenseactivationTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View btnLicenseTypeNext) {
            // Internet always starts ConnectToServer with registration type 2; SMS is throttled
            // below, and with neither button checked nothing happens.
            RadioGroup rgActivationType = (RadioGroup) findViewById(R.id.rg_LicenseType);
            int selectedradioBtnId = rgActivationType.getCheckedRadioButtonId();
            if (selectedradioBtnId == R.id.rbInternet) {
                Intent callConnectToServer = new Intent(RegistrationActivity.this, ConnectToServer.class);
                callConnectToServer.putExtra("method", 1);
                callConnectToServer.putExtra("registration type", 2);

                startActivityForResult(callConnectToServer, RC_CONNECTTOSERVER);

            } else if (selectedradioBtnId == R.id.rbSMS) {
                // The window is 2*24*60*60*1000 = 172,800,000 ms, so an SMS sent 30 hours ago
                // shows the wait dialog instead of starting another; a stored 0 means none was
                // sent.
                long timeSMSSent = pref.getLong("lastSMSSent", 0);

                if (timeSMSSent != 0 && (timeSMSSent + (2 * 24 * 60 * 60 * 1000) >= System.currentTimeMillis())) {
                    showDialog(WAIT_FOR_SERVER_RESPONSE);
                } else {
                    Intent callConnectToServer = new Intent(RegistrationActivity.this, ConnectToServer.class);
                    callConnectToServer.putExtra("method", 2);
                    callConnectToServer.putExtra("registration type", 2);
                    startActivityForResult(callConnectToServer, RC_CONNECTTOSERVER);
                }
            }
        }
    };

    /**
     * This handler displays error message if entered key is not valid
     **/

    View.OnClickListener afterLicenseKeyEnterListener = new View.OnClickListener() {
        @Override
        public void onClick(View btnLicenseTypeNext) {
            // The typed key is saved under "kflk" before it is checked, so startEnroll prefills it
            // next time even if it is rejected.
            EditText etKey = (EditText) findViewById(R.id.et_key);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("kflk", etKey.getText().toString().trim());
            editor.commit();
            String productcode;
            String key = String.valueOf(etKey.getText());
            EnDecode decode = new EnDecode();
            // A zero return from tDecode is taken as a decodable key, after which getResult
            // supplies its data.
            if (decode.tDecode(key.toCharArray()) == 0) {
                KeyData keyData = decode.getResult();
                // Product id and product code are joined as strings and must equal one of four
                // accepted values; anything else shows the not-valid-for-product dialog.
                productcode = String.valueOf(keyData.getProductId()) + String.valueOf(keyData.getProductCode());
                if (!(productcode.trim().equals("5CE") || productcode.trim().equals("5IA") || productcode.equals("5IB") || productcode.trim().equals("5CI"))) {
                    showDialog(NOT_VALID_FOR_PRODUCT);
                } else {
                    // On success the middle layout becomes the activation type choice and the
                    // button is rebound to handle that choice.
                    llMiddle.removeAllViews();
                    View.inflate(RegistrationActivity.this, R.layout.license_activation_type, llMiddle);
                    btnActivate.setOnClickListener(afterLicenseactivationTypeListener);
                }
            } else {
                showDialog(NOT_VALID_KEY);
            }
        }
    };

    /**
     * Validates the entered info and continues with key entry or server enrollment
     */
    public void startEnroll() {

        // Validation also saves the form; on failure nothing more happens and the error is already
        // shown.
        checkInfoPresent = takeCustomerInfo();
        if (checkInfoPresent) {
            if (type == 1) {
                // Replaces the form with key entry, so the form fields are no longer in the layout
                // after this.
                llMiddle.removeAllViews();
                View.inflate(RegistrationActivity.this, R.layout.license_key_enter, llMiddle);
                btnActivate.setEnabled(false);
                final EditText etKey = (EditText) findViewById(R.id.et_key);
                String key = pref.getString("kflk", "");
                etKey.setText(key);
                // The button is enabled only when the saved key is 37 characters, which under the
                // grouping below is 30 letters and 7 dashes: seven groups of four letters each
                // followed by a dash (35) plus two letters.
                if (key.trim().length() == 37)
                    btnActivate.setEnabled(true);
                else
                    btnActivate.setEnabled(false);
                // Rejects the whole inserted chunk if any character is neither a letter nor a
                // dash, so pasting "AB1C" inserts nothing; returning null keeps the input
                // unchanged.
                InputFilter filter = new InputFilter() {
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetter(source.charAt(i))
                                    && source.charAt(i) != '-') {
                                return "";
                            }
                        }
                        return null;
                    }
                };
                // The editable is captured once and rewritten in place by the watcher.
                final Editable editableText = etKey.getEditableText();
                // The length filter caps input at 37, the same length that enables the button.
                etKey.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(37)});

                etKey.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int before,
                                                  int start, int count) {

                    }

                    public void onTextChanged(CharSequence s, int before,
                                              int start, int count) {
                        // The watcher detaches itself while rewriting the text and reattaches at
                        // the end, since the delete and append below would otherwise call it again
                        // without end.
                        etKey.removeTextChangedListener(this);
                        int position = etKey.getSelectionStart();
                        String current = s.toString();
                        String temp = current.replaceAll("-", "");
                        // Group the key in blocks of four separated by dashes
                        StringBuilder mask = new StringBuilder(temp);
                        // Dashes go after every fourth letter, and the cursor moves past a dash
                        // inserted right before it; typing "abcde" with the cursor at 5 gives
                        // "abcd-e", the insert at 4 moves the cursor to 6, and the text becomes
                        // "ABCD-E".
                        for (int i = 4; i < mask.length(); i += 5) {
                            mask.insert(i, '-');
                            if (i + 1 == position)
                                position++;
                        }
                        current = mask.toString();

                        editableText.delete(0, s.length());
                        editableText.append(current.toUpperCase());
                        // The cursor is clamped in case the text got shorter, for example after a
                        // deletion.
                        if (position > current.length())
                            position = current.length();
                        etKey.setSelection(position);
                        // Uses the same 37-character length as the prefill check above.
                        if (current.length() >= 37)
                            btnActivate.setEnabled(true);
                        else
                            btnActivate.setEnabled(false);
                        etKey.addTextChangedListener(this);
                    }

                });
                // From here the button checks the key instead of the form.
                btnActivate.setOnClickListener(afterLicenseKeyEnterListener);
            } else if (type == 2) {
                try {
                    WriteLogToFile.writeCommunicationLog("Connect to server popup launched", RegistrationActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                // These flags are committed before ConnectToServer is started.
                editor.putBoolean("fresh_enrollment", true);
                editor.putBoolean("block_state", false);
                editor.commit();
                Intent callConnectToServer = new Intent(RegistrationActivity.this, ConnectToServer.class);
                // Runs validation again on the form, which is still in the layout for this type,
                // saving the same values once more; its result is not checked.
                takeCustomerInfo();
                // Enrollment always uses method 1 with registration type 2, and the result returns
                // to onActivityResult under RC_CONNECTTOSERVER.
                callConnectToServer.putExtra("method", 1);
                callConnectToServer.putExtra("registration type", 2);
                if (CustomizableClass.PRODUCT == CustomizableClass.Products.VNM)
                    callConnectToServer.putExtra("registration type", 2);
                startActivityForResult(callConnectToServer, RC_CONNECTTOSERVER);
            }


        }
    }

}
