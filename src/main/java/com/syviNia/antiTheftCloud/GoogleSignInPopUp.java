/*
 * Shows the shared popup layout as a dialog-sized activity that prompts the user to configure
 * sync, with the sign-in content inflated into its middle section. The Close button, relabelled as
 * configure, opens the system sync settings, while the Cancel button just closes the popup.
 */
package com.syviNia.antiTheftCloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

/**
 * Each button click is logged and then finishes the activity, so the popup is gone once the
 * settings screen opens.
 */
public class GoogleSignInPopUp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        // Full width with content height makes the activity sit like a dialog over the previous
        // screen.
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Passing linearLayout as the root attaches the inflated sign-in content to it directly.
        View addView = inflater.inflate(R.layout.sign_into_google, linearLayout);
        Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
        Button btnCancle = (Button) findViewById(R.id.btnCancelCommon);
        Button btnOk=(Button)findViewById(R.id.btnOkCommon);
        // Only Close and Cancel are used here, so OK is removed from the layout.
        btnOk.setVisibility(View.GONE);
        btnClose.setText(R.string.configure);
        TextView tvTitle = (TextView) findViewById(R.id.commonTitleId);
        tvTitle.setText(R.string.anti_theft);
        ImageView imageView = (ImageView) findViewById(R.id.titleImageView);
        imageView.setImageResource(R.drawable.escan_logo);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WriteLogToFile.write_general_log("Internet Configure CLick",GoogleSignInPopUp.this);
                Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                startActivity(intent);
                finish();
            }
        });
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WriteLogToFile.write_general_log("Internet Cancel CLick",GoogleSignInPopUp.this);
            finish();
            }
        });

    }
}
