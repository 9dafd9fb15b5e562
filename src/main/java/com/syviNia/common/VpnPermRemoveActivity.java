/*
 * Shows a popup that explains removing the VPN permission. OK stops SinkholeService and opens the
 * system VPN settings screen. Cancel only closes the popup. The shared popup layout supplies the
 * title, logo and buttons, and the page content is inflated into its middle container. Back
 * presses are swallowed, so only the two buttons close the screen.
 */
package com.syviNia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.firewall.SinkholeService;
import com.syviNia.mdm.adp.R;

public class VpnPermRemoveActivity extends Activity {
    public static final int REQUEST_VPN = 1010;
    public SharedPreferences getPref;
    private final String TAG = VpnPermRemoveActivity.class.getSimpleName();
    /**
     * Closes the popup without touching the VPN service or settings.
     */
    View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops the firewall VPN service before sending the user to the settings screen.
            SinkholeService.stop("prepared", VpnPermRemoveActivity.this);
            Intent intent = new Intent("android.net.vpn.SETTINGS");
            // NEW_TASK opens the settings screen in its own task, separate from this popup, which
            // finishes right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Left empty so the back key does nothing and the user must pick a button.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        // Widens the dialog window to full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView imgeView =(ImageView)findViewById(R.id.titleImageView);
        imgeView.setImageResource(R.drawable.escan_logo_shadow);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A non-null root makes inflate attach the content layout straight into the container.
        layoutInflater.inflate(R.layout.activity_vpn_permission_remove, containerLayout);

        TextView titleTxt = (TextView) findViewById(R.id.commonTitleId);
        titleTxt.setText(R.string.vpn);

        Button btn_cancel = (Button)findViewById(R.id.btnCancelCommon);
        // Hides the third button; the close button is relabelled Cancel and the OK button
        // confirms.
        btn_cancel.setVisibility(View.GONE);

        Button btn_skip = (Button)findViewById(R.id.btnCloseCommon);
        btn_skip.setText(R.string.cancel);
        btn_skip.setOnClickListener(skipListener);

        Button btnok = (Button)findViewById(R.id.btnOkCommon);
        btnok.setText(R.string.ok);
        btnok.setOnClickListener(clickListener);



    }

    /**
     * Only calls super; this screen starts no activity for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }
}
