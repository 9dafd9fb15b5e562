package com.syviNia.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.UploadToServer;
import com.syviNia.mdm.adp.R;
import com.syviNia.newBackup.BackupOnGoogleDrive;
import com.syviNia.newBackup.RestoreOnGoogleDrive;

import java.io.File;

/**
 * Popup for backing up or restoring SMS, locally or on Drive. The "type" extra "1" means backup;
 * any other value means restore. BackupSMSThread and RestoreSMSThread do the work and report
 * through the handler. is_called_from_gcm_for_backup_restore starts a local backup at once;
 * is_call_for_sms_restore restores the server's file named by gcmfile, fetching it first when it
 * is not in the backup folder.
 */
public class SMSbackupDBActivity extends Activity {

	/** Read by RestoreSMSThread: restore gcmfile instead of the last local backup. */
	public static boolean is_called_for_sms_restore = false;

	private static final int REQUEST_CLOUD_RESTORE = 1;

	private String type;
	private String gcmfile;
	private boolean is_cloud = false;
	ProgressBar progress;
	RadioGroup radioGroup;
	RadioButton radiosdcard, radioclaud;
	TextView tvtext, tvTitle;
	Button Ok, Cancle, Close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WriteLogToFile.write_general_log("SMSbackupDBActivity - create", this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.backup_popup, mainLayout);
		tvTitle = (TextView) findViewById(R.id.commonTitleId);
		progress = (ProgressBar) findViewById(R.id.backupProgess);
		radioGroup = (RadioGroup) findViewById(R.id.rgtypeBackup);
		radiosdcard = (RadioButton) findViewById(R.id.rdsdcard);
		radioclaud = (RadioButton) findViewById(R.id.rdClaud);
		tvtext = (TextView) findViewById(R.id.tvtext);
		Ok = (Button) findViewById(R.id.btnOkCommon);
		Close = (Button) findViewById(R.id.btnCloseCommon);
		Cancle = (Button) findViewById(R.id.btnCancelCommon);
		Close.setVisibility(View.GONE);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		gcmfile = intent.getStringExtra("gcmfile");
		is_called_for_sms_restore = intent.getBooleanExtra("is_call_for_sms_restore", false);

		if ("1".equals(type)) {
			tvTitle.setText(R.string.backup_sms);
			tvtext.setText(getString(R.string.backup_to) + ":");
		} else {
			tvTitle.setText(R.string.restore_sms);
			tvtext.setText(getString(R.string.restore_from) + ":");
		}

		Ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start(radioGroup.getCheckedRadioButtonId() == R.id.rdClaud);
			}
		});
		Cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Jobs sent by the server or the backup schedule run without asking.
		if (intent.getBooleanExtra("is_called_from_gcm_for_backup_restore", false)
				|| is_called_for_sms_restore) {
			start(false);
		}
	}

	private void start(boolean cloud) {
		is_cloud = cloud;
		radiosdcard.setEnabled(false);
		radioclaud.setEnabled(false);
		Ok.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		if ("1".equals(type)) {
			new BackupSMSThread(this, handler).execute();
		} else if (is_called_for_sms_restore) {
			new ServerFileTask().execute(gcmfile);
		} else if (cloud) {
			// RestoreOnGoogleDrive saves the picked file as SMSFileNameCloud; a copy left from an
			// earlier restore must not be taken for it.
			new File(commonGlobalVariables.getDirectoryPath(this), RestoreOnGoogleDrive.SMSFileNameCloud).delete();
			startActivityForResult(new Intent(this, RestoreOnGoogleDrive.class).putExtra("type", "sms"),
					REQUEST_CLOUD_RESTORE);
		} else {
			new RestoreSMSThread(this, handler, null).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CLOUD_RESTORE) {
			if (new File(commonGlobalVariables.getDirectoryPath(this), RestoreOnGoogleDrive.SMSFileNameCloud).exists()) {
				is_called_for_sms_restore = true;
				new RestoreSMSThread(this, handler, RestoreOnGoogleDrive.SMSFileNameCloud).execute();
			} else {
				finish();
			}
		}
	}

	/** Fetches the server's SMS backup into the backup folder unless it is there, then restores it. */
	private class ServerFileTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... names) {
			String name = names[0];
			if (name == null)
				return false;
			if (new File(commonGlobalVariables.getDirectoryPath(SMSbackupDBActivity.this), name).exists())
				return true;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SMSbackupDBActivity.this);
			commonGlobalVariables.CheckServerCoonection(SMSbackupDBActivity.this);
			return new UploadToServer(SMSbackupDBActivity.this).downloadFile(name,
					"http://" + pref.getString("server_name", "null") + ":" + pref.getInt("server_port", 12345)
							+ "/mdm_backup/" + pref.getString("user_mobile_number", "null") + "/sms/" + name) == 0;
		}

		@Override
		protected void onPostExecute(Boolean fetched) {
			if (fetched) {
				new RestoreSMSThread(SMSbackupDBActivity.this, handler, gcmfile).execute();
			} else {
				Toast.makeText(SMSbackupDBActivity.this, R.string.backup_file_not_found, Toast.LENGTH_LONG).show();
				log(getString(R.string.backup_file_not_found) + " " + gcmfile);
				finish();
			}
		}
	}

	private void log(String text) {
		Database db = new Database(this);
		db.open();
		db.insertlogmessage(RestoreContactServiceForGCM.getDateTime(), text);
		db.close();
	}

	/** Codes of BackupSMSThread (0, 1, 2, 4, 5, 8) and RestoreSMSThread (2, 3, 4, 6, 7). */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 3:
				progress.setMax(msg.arg1);
				break;
			case 2:
				progress.setProgress(msg.arg1);
				break;
			case 1:
				String backupFile = commonGlobalVariables.getDirectoryPath(SMSbackupDBActivity.this)
						+ File.separator + SMSBackupHelper.DATABASE_NAME;
				PreferenceManager.getDefaultSharedPreferences(SMSbackupDBActivity.this).edit()
						.putString("last_sms_backup", backupFile).apply();
				log(getString(R.string.sms_backup_done, msg.arg1));
				Toast.makeText(SMSbackupDBActivity.this, getString(R.string.sms_backup_done, msg.arg1),
						Toast.LENGTH_LONG).show();
				if (is_cloud) {
					startActivity(new Intent(SMSbackupDBActivity.this, BackupOnGoogleDrive.class)
							.putExtra("FileName", SMSBackupHelper.DATABASE_NAME));
				}
				finish();
				break;
			case 5:
				Toast.makeText(SMSbackupDBActivity.this, R.string.no_sms_for_backup, Toast.LENGTH_LONG).show();
				finish();
				break;
			case 8:
				Toast.makeText(SMSbackupDBActivity.this, R.string.no_sdcard_found, Toast.LENGTH_LONG).show();
				finish();
				break;
			case 6:
				Toast.makeText(SMSbackupDBActivity.this, R.string.no_file_to_restore_please_take_backup_first_,
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 7:
				log(getString(R.string.sms_restore_done, msg.arg1));
				Toast.makeText(SMSbackupDBActivity.this, getString(R.string.sms_restore_done, msg.arg1),
						Toast.LENGTH_LONG).show();
				finish();
				break;
			}
		}
	};
}
