/*
 * A dialog-styled screen that shows a running scan's phase, current package, progress and elapsed
 * time. It binds to ScanService in onStart while progress is below 100. Once connected it either
 * attaches its Handler to the running scan or closes if no scan runs. The Handler applies each
 * bundle from ScanResult to the views. Hide unbinds and closes while the scan continues, Cancel
 * stops the scan through the service, and reaching progress 100 triggers Hide.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class ScanTimeActivity extends Activity {

    private Button btnScanTimePause;

    private Button btnScanTimeCancel;

    private TextView tvScanTime;

    protected TextView tvCount;

    protected TextView tvScanningFile;

    private TextView tvInitializing;

    private LinearLayout llScanInfo;

    protected ProgressBar pbTotal;

    /**
     * Holds the last progress received. Once it reaches 100, onStart no longer binds.
     */
    private int progress;

    /**
     * Used only to pick the title. Installation and unlisted types keep the layout's title.
     */
    private int scanType;

    private ScanService mService;

    public ScanTimeActivity() {
        progress = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comon_pupup);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.scan_time_dialog, linearLayout);
        ((TextView) findViewById(R.id.tvFileScannedText)).setText("Action Type : ");
        ((TextView) findViewById(R.id.tv_scan_time)).setText(getString(R.string.scan_Time)+" : ");
        ((ImageView) findViewById(R.id.titleImageView)).setImageResource(R.drawable.scan_left);
        Button btnHide = (Button) findViewById(R.id.btnCloseCommon);
        btnHide.setEnabled(true);
        btnHide.setText(R.string.hide);
        btnHide.setOnClickListener(hideClick);
        TextView tvTitleText = (TextView) findViewById(R.id.commonTitleId);

        scanType = getIntent().getIntExtra(ScanService.SCAN_TYPE,ScanService.FULL_SCAN);

        switch (scanType) {
            case ScanService.MEMORY_SCAN:
                tvTitleText.setText(getString(R.string.memory_scan)+" : "+getString(R.string.running));
                break;
            case ScanService.FULL_SCAN:
                tvTitleText.setText(getString(R.string.full_scan)+" : "+getString(R.string.running));
                break;
            case ScanService.FOLDER_SCAN:
                tvTitleText.setText(getString(R.string.folder_scan)+" : "+getString(R.string.running));
                break;
            case ScanService.SCHEDULE_SCAN:
                tvTitleText.setText(getString(R.string.schedule_scan)+" : "+getString(R.string.running));
                break;
            default:
                break;
        }
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvScanningFile = (TextView) findViewById(R.id.tvScanPath);
        pbTotal = (ProgressBar) findViewById(R.id.pbScanDialog);
        pbTotal.setMax(100);
        tvScanTime = (TextView) findViewById(R.id.tvScanTimer);
        btnScanTimeCancel = (Button) findViewById(R.id.btnCancelCommon);
        btnScanTimePause = (Button) findViewById(R.id.btnOkCommon);
        tvInitializing = (TextView) findViewById(R.id.tvInitializing);
        llScanInfo = (LinearLayout) findViewById(R.id.llScanInfo);

        btnScanTimeCancel.setOnClickListener(cancelListener);
        llScanInfo.setVisibility(View.VISIBLE);
        btnScanTimeCancel.setEnabled(true);
        btnScanTimePause.setVisibility(View.GONE);
        tvInitializing.setVisibility(View.GONE);

        // The determinate 0-to-100 range matches the progress values ScanResult sends.
        pbTotal.setIndeterminate(false);
        pbTotal.setMax(100);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A screen restarted after the scan reached 100 skips binding.
        if (progress < 100) {
            try {
                doBindService();
            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.write_general_default_log(e.getMessage(), this, 1);
            }
        }
    }

    void doBindService() {
        bindService(new Intent(this, ScanService.class), mConnection, Context.BIND_AUTO_CREATE);
        WriteLogToFile.write_general_log("ScanTimeAct - Bind", this);
    }

    /**
     * Unbinds on every stop. If Hide already unbound, the second unbind throws and the exception
     * is caught here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scan is stopped only once the service has connected. mService is null until onServiceConnected runs.
     */
    public View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mService != null) {
                mService.stopScan();
            }
            finish();
        }
    };

    /**
     * Only unbinds and closes; the scan keeps running and its notification stays.
     */
    View.OnClickListener hideClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder cast works because this binds to ScanService in the same process, where
        // onBind returns a ScanServiceBinder.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ScanService.ScanServiceBinder binder = (ScanService.ScanServiceBinder) service;
            mService = binder.getService();
            // When the scan has already finished there is nothing to show, so the screen closes
            // instead of attaching.
            if (mService.getScanRunning()) {
                mService.setHandler(handler);
            } else {
                finish();
            }
        }

        // If the service goes away while the screen is still open, the screen closes too.
        public void onServiceDisconnected(ComponentName className) {
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * Each key is checked on its own, since one bundle can carry several. Timer bundles carry only
     * SCAN_TIME, while progress bundles carry the phase, progress and package.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundleObject = msg.getData();
            if (bundleObject == null)
                return;
            if (bundleObject.containsKey(ScanService.ACTION_TYPE)) {
                 tvCount.setText(bundleObject.getString(ScanService.ACTION_TYPE));
            }
            if (bundleObject.containsKey(ScanService.SCAN_PROGRESS)) {
                progress = bundleObject.getInt(ScanService.SCAN_PROGRESS);
                pbTotal.setProgress(progress);
                if(progress == 100){
                    findViewById(R.id.btnCloseCommon).performClick(); // scan finished: hide and close the dialog
                }
            }
            if (bundleObject.containsKey(ScanService.PACKAGE_ANALYZED)) {
                tvScanningFile.setText(bundleObject
                        .getString(ScanService.PACKAGE_ANALYZED));
            }
            if (bundleObject.containsKey(ScanService.SCAN_TIME)) {
                tvScanTime
                        .setText(bundleObject.getString(ScanService.SCAN_TIME));
            }
        }
    };
}
