package com.syviNia.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

/**
 * Popup that reuses the common popup frame to show a fixed "restricted by eScan" message; only the
 * close button stays visible.
 */
public class EscanPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, otherwise the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        // Full width but only as tall as the content, so it shows as a dialog-sized strip.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layout = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater inflate = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The internet_connection layout is inflated into the middle container, so its
        // tvUpdateAntivirus text view can be found by the activity lookup afterwards.
        inflate.inflate(R.layout.internet_connection, layout);
        Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
        Button btnOk = (Button) findViewById(R.id.btnOkCommon);
        Button btnCancel = (Button) findViewById(R.id.btnCancelCommon);
        // Ok and cancel are hidden because closing is the only action offered.
        btnOk.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.commonTitleId)).setText(R.string.escan_manage_space);
        ((TextView) findViewById(R.id.tvUpdateAntivirus)).setText(R.string.this_feature_is_restricted_by_escan);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

}
