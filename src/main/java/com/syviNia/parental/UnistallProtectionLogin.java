/*
 * Shows a numeric secret-code screen in front of an app. The code is entered through on-screen
 * digit buttons that send key events into a field with no soft keyboard, and Enter compares it
 * with the decoded value stored under "cn_dsa" in default preferences. A match sets chkClick and
 * finishes the screen; a mismatch shows an error, clears the field and scrolls. Leaving by Back,
 * or any pause without a match, calls closeApplication. That method finishes at once when the
 * intent carries data, and otherwise sends the user to the home screen and restarts the package
 * named in the "packageName" extra.
 */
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

public class UnistallProtectionLogin extends Activity{
    private FrameLayout flHeader;
    private ScrollView svLogin;
    private EditText etPassword;
    private Button btnEnter;
    private String packageName;
    protected static final int WEBSITE=1;
    protected static final int CATEGORY=2;
    public  final static int UNINSTALL = 1;
    public final static int APPLICATION= 2;
    public final static String TYPE = "type";
    public final static String BLOCK_TYPE = "block_type";
    protected final static String URL = "url";
    private TextView tvError;
    private LinearLayout layoutClear;
    private boolean chkClick=false;


    /**
     * Each digit button's label must parse as an integer. Adding 7 maps it to a key code, since
     * KeyEvent.KEYCODE_0 is 7; for example, label "4" gives 11, which is KEYCODE_4. A non-numeric
     * label throws NumberFormatException.
     */
    public void btnClicks(View view)
        {
            WriteLogToFile.write_general_log("ParentalLoginActivity- click", this);
            String text = ((TextView) view).getText().toString().trim();
            int keyCode=Integer.parseInt(text);
            etPassword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keyCode+7));

            tvError.setVisibility(View.GONE);

        }

    @Override
    protected void onResume() {
        super.onResume();

    }



        public void btnMenuClick(View view)
        {
            WriteLogToFile.write_general_log("ParentalLoginActivity- menu", this);
            openOptionsMenu();
        }
        public void clearClick(View view)
        {
            WriteLogToFile.write_general_log("ParentalLoginActivity- clear", this);
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            etPassword.dispatchKeyEvent(keyEvent);
        }

    private void closeApplication()
        {
            WriteLogToFile.write_general_log("ParentalLoginActivity- closeapp", this);
            Intent i = getIntent();
            // An intent that carries data only finishes this screen; without data, the user is
            // sent to the home screen and the named package, if any, is restarted.
            if(i.getData()!= null){
                finish();
            }else{
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                if(packageName != null){
                    ActivityManager am=(ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(packageName);
                }
                finish();
            }
        }


    @Override
    public void onBackPressed()
        {
            closeApplication();

        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WriteLogToFile.write_general_log("ParentalLoginActivity- create", this);
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.login_page);
        flHeader = (FrameLayout)findViewById(R.id.FrameLayout1);
        svLogin = (ScrollView)findViewById(R.id.svLogin);
        tvError = (TextView)findViewById(R.id.tvSecretCodeError);
        packageName = getIntent().getStringExtra("packageName");
        etPassword=(EditText)findViewById(R.id.etPassword);
        // TYPE_NULL keeps the soft keyboard away, so input comes only from the digit and clear
        // buttons.
        etPassword.setInputType(InputType.TYPE_NULL);
        ImageView ivHelp=(ImageView)findViewById(R.id.ivHelp);
        ivHelp.setVisibility(View.GONE);
        //Password
        btnEnter=(Button)findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String password = etPassword.getText().toString().trim();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UnistallProtectionLogin.this);
                // A fixed encoded default is used when no code is stored; both values pass through
                // the same decoder.
                String savePassword = pref.getString("cn_dsa", "CJXRXH");


                //decode the stored secret code
                savePassword = EscanEncoder.androidDecode(savePassword);
                // The match is exact and case-sensitive against the trimmed entry.
                if (savePassword.equals(password)) {
                    // Set before finish so that onPause, which runs next, does not call
                    // closeApplication.
                    chkClick=true;
                    finish();

                } else {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(R.string.secret_Code_incorrect);
                    etPassword.setText("");
                    scroll();
                }
            }
        });


    }
    public void onHelpClick(View view)	{
        WriteLogToFile.write_general_log("ParentalLoginActivity- help", this);
        Intent helpIntent = new Intent(this, MainHelp.class);
        helpIntent.putExtra("raw_id", R.raw.block_app_website_login_help);
        startActivity(helpIntent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Any pause without a correct code, such as switching apps or turning the screen off,
        // closes the screen and the blocked app.
        if(chkClick==false){
            closeApplication();
        }
    }

    private void scroll()
    {
        svLogin.post(new Runnable()
        {
            public void run()
            {
                // Posted so it runs after layout, when the header height is known, and scrolls by
                // that height so the field and the error are in view.
                svLogin.scrollTo(0,flHeader.getHeight());
            }
        });
    }

    }
