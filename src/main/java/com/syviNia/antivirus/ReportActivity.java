/*
 * Shows a summary popup for a completed or aborted scan. The counts, elapsed time, scan type and
 * finished flag all come from intent extras. The scan type and finished flag choose the title
 * text, and the counts and time fill value fields in the report layout inflated into the common
 * popup. Pausing the report stops ScanService.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

public class ReportActivity extends Activity {

	/**
	 * Extra keys the caller must use; the scan type is read from the literal "scan_type" key
	 * instead of a constant.
	 */
	public static final String TOTAL_SCANNED = "totalScanned";
	public static final String TOTAL_INFECTED = "totalInfected";
	public static final String TOTAL_DELETED = "totalDeleted";
	public static final String IS_FINISHED = "isFinished";
	public static final String TOTAL_SKIPPED = "totalSkipped";
	public static final String TIMER_COUNT = "timerCount";

	private String timerCount;
	private int totalScanned;
	private int totalInfected;
	private int totalDeleted;
	private int totalSkipped;
	private boolean isFinished;
	private int scanType;

	public OnClickListener CloseClick = new OnClickListener() {

		public void onClick(View arg0) {
			ReportActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		WriteLogToFile.write_general_log("Scan Report Create", this);

		LinearLayout mainContent = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.report_dialog, mainContent);

		// This label is kept in a local because the folder scan case below changes its text to
		// count APK files.
		TextView tvFilesScannedName = (TextView) findViewById(R.id.textView1);
		tvFilesScannedName.setText(getString(R.string.files_scanned) + " : ");

		// Total Threat
		((TextView) findViewById(R.id.textView3))
				.setText(getString(R.string.threats_detected) + " : ");

		// Threat Deleted
		((TextView) findViewById(R.id.textView5))
				.setText(getString(R.string.threats_deleted) + " : ");

		// Threat Skipped
		((TextView) findViewById(R.id.textView7))
				.setText(getString(R.string.skipped) + " : ");

		// Time Taken
		((TextView) findViewById(R.id.textView9))
				.setText(getString(R.string.scan_Time) + " : ");

		// Only the close button stays visible, and it just finishes this activity.
		findViewById(R.id.btnCancelCommon).setVisibility(View.GONE);
		findViewById(R.id.btnOkCommon).setVisibility(View.GONE);
		findViewById(R.id.btnCloseCommon).setOnClickListener(CloseClick);

		((ImageView) findViewById(R.id.titleImageView))
				.setImageResource(R.drawable.escan_dialog_logo);
		// Bundle getInt and getBoolean return 0 and false for missing keys, so absent counts show
		// as 0 and the scan shows as aborted; a missing TIMER_COUNT leaves the time field empty.
		Bundle extras = getIntent().getExtras();

		timerCount = extras.getString(TIMER_COUNT);
		totalInfected = extras.getInt(TOTAL_INFECTED);
		totalDeleted = extras.getInt(TOTAL_DELETED);
		totalSkipped = extras.getInt(TOTAL_SKIPPED);
		totalScanned = extras.getInt(TOTAL_SCANNED);
		isFinished = extras.getBoolean(IS_FINISHED);
		scanType = extras.getInt("scan_type");

		TextView tvTitleName = (TextView) findViewById(R.id.commonTitleId);
		// Types 0, 2, 3 and 5 set a title of the form "scan name : finished/aborted". For example,
		// scan_type 3 with isFinished false gives the folder scan name plus the aborted text, and
		// it also relabels the first row as APK files scanned. Type 1 and any unlisted value leave
		// the title as the layout defines it.
		switch (scanType) {
			case 0:
				if (isFinished)
					tvTitleName.setText(getString(R.string.full_scan) + " : "
							+ getString(R.string.finished));
				else
					tvTitleName.setText(getString(R.string.full_scan) + " : "
							+ getString(R.string.aborted));
				break;
			case 1:
				break;
			case 2:
				if (isFinished)
					tvTitleName.setText(getString(R.string.memory_scan) + " : "
							+ getString(R.string.finished));
				else
					tvTitleName.setText(getString(R.string.memory_scan) + " : "
							+ getString(R.string.aborted));
				break;
			case 3:
				tvFilesScannedName.setText(getString(R.string.apk_files_scanned)
						+ " : ");
				if (isFinished)
					tvTitleName.setText(getString(R.string.folder_scan) + " : "
							+ getString(R.string.finished));
				else
					tvTitleName.setText(getString(R.string.folder_scan) + " : "
							+ getString(R.string.aborted));
				break;
			case 5:
				if (isFinished)
					tvTitleName.setText(getString(R.string.schedule_scan)
							+ " : " + getString(R.string.finished));
				else
					tvTitleName.setText(getString(R.string.schedule_scan)
							+ " : " + getString(R.string.aborted));
				break;
			default:
				break;
		}

		((TextView) findViewById(R.id.tvFilesScanned))
				.setText(String.valueOf(totalScanned));

		((TextView) findViewById(R.id.tvTotalThreat))
				.setText(String.valueOf(totalInfected));

		((TextView) findViewById(R.id.tvThreatDeleted))
				.setText(String.valueOf(totalDeleted));

		((TextView) findViewById(R.id.tvSkipped))
				.setText(String.valueOf(totalSkipped));

		((TextView) findViewById(R.id.tvScanTime)).setText(timerCount);

	}

	/**
	 * onPause runs whenever the report leaves the foreground, not only when it closes, so any such
	 * pause stops the scan service.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Intent intent = new Intent(getApplicationContext(), ScanService.class);
		stopService(intent);
	}
}
