/*
 * Shows a popup-styled screen that asks the user to enable accessibility access. It is built from
 * the shared comon_pupup frame, with a page-specific body inflated into its middle area. Next
 * opens the system accessibility settings with request code REQUEST_ENABLE, and on return the
 * activity reports RESULT_OK to its caller whatever the user changed there. Skip finishes with
 * result code 2000 instead. Back is ignored, so the caller always receives one of these two
 * results.
 */
package com.syviNia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

public class AccessibilityPermisionActivity extends Activity {

    /**
     * Request code matched in onActivityResult to recognise the return from the accessibility
     * settings screen.
     */
    public static final int REQUEST_ENABLE = 1003;
    public SharedPreferences getPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        // Stretches the dialog-style window to full width while keeping its height to its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        ImageView titleImageView = (ImageView) findViewById(R.id.titleImageView);
        titleImageView.setImageResource(R.drawable.escan_logo_shadow);
        LinearLayout ll = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the accessibility body into middelCommonLayout as a child of that layout.
        inflater.inflate(
                R.layout.activity_accessibility_permission, ll);

        TextView commonTitleId = (TextView) findViewById(R.id.commonTitleId);
        commonTitleId
                .setText(R.string.title_activity_accessibility_parental_permission);
        Button btnCancelCommon = (Button) findViewById(R.id.btnCancelCommon);
        // Only Skip and Next stay visible on this screen.
        btnCancelCommon.setVisibility(View.GONE);
        Button btnCloseCommon = (Button) findViewById(R.id.btnCloseCommon);
        btnCloseCommon.setText(R.string.skip);
        btnCloseCommon.setOnClickListener(skipListener);
        Button btnOkCommon = (Button) findViewById(R.id.btnOkCommon);
        btnOkCommon.setText(R.string.next);
        btnOkCommon.setOnClickListener(clickListener);

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("Request code", requestCode + ":" + resultCode + ":" + data);

        // The settings screen gives no meaningful result code, so any return with this request
        // code counts as completion.
        if (requestCode == REQUEST_ENABLE) {
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    View.OnClickListener skipListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(2000);
            finish();

        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE);

        }
    };

}
