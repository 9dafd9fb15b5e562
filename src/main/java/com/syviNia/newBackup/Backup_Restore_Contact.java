/*
 * Popup activity that backs up or restores contacts, with a choice between device storage and
 * Google Drive. A "type" extra of "1" means backup, and any other value means restore. Backup
 * starts ProgressThread with the vCard name and the handler, and the handler reads "status",
 * "totalCount" and "count" from its messages. On "over" it either opens BackupOnGoogleDrive with
 * the file name or shows a success toast. Restore from storage opens the vCard through
 * putContacts, and restore from Drive starts RestoreOnGoogleDrive with type "contact".
 */
package com.syviNia.newBackup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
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

import androidx.core.content.FileProvider;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;

public class Backup_Restore_Contact  extends Activity {
	private final String TAG = Backup_Restore_Contact.class.getSimpleName();

	// Progress Dialog Box Identifier
	private static final int DIALOG_PROGRESS = 2;
	public  Button  Ok ;
	public  Button  Cancle ;
	public  Button  Close ;
	public  Dialog d;
	ProgressBar progress;
	TextView error;
	RadioGroup radioGroup;
	RadioButton radiosdcard,radioclaud;
	TextView checkOverride,tvtext,tvTitle;
	private ProgressThread progThread;
	private static final int DIALOG_NOT_ENOUGH_MEMORY = 7;

	public static final String  TYPE = "type";
	private String type;
	/**
	 * One fixed file name serves backup, local restore and the FileName extra sent to
	 * BackupOnGoogleDrive.
	 */
	private String vfile= "eScan_contacts_backup.vcf";
	/**
	 * Set by the OK click before the thread starts, and read by the handler on "over" to choose
	 * between a Drive upload and a local success toast.
	 */
	public  boolean is_cloud = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		LinearLayout mainLayout =(LinearLayout)findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.backup_popup, mainLayout);
		tvTitle =(TextView)findViewById(R.id.commonTitleId);
		tvTitle.setText("Backup/Restore Progress");
		progress = (ProgressBar)findViewById(R.id.backupProgess);
		error = (TextView)findViewById(R.id.errormsg);
		radioGroup= (RadioGroup)findViewById(R.id.rgtypeBackup);
		radiosdcard= (RadioButton)findViewById(R.id.rdsdcard);
		radioclaud= (RadioButton)findViewById(R.id.rdClaud);
		checkOverride = (TextView)findViewById(R.id.checkoveride);
		tvtext = (TextView)findViewById(R.id.tvtext);

		Ok =(Button) findViewById(R.id.btnOkCommon);
		Close =(Button) findViewById(R.id.btnCloseCommon);
		Cancle =(Button) findViewById(R.id.btnCancelCommon);
		Close.setVisibility(View.GONE);


		WriteLogToFile.write_general_log("SMSbackupDBActivity - create",this);

		type = getIntent().getStringExtra(TYPE);
		// The launching intent must include TYPE; only "1" selects backup, and any other value
		// selects restore.
		if(type.equals("1")){
			tvtext.setText(getString(R.string.backup_to)+":");
			tvTitle.setText(getString(R.string.backup_contacts));
		}else {
			tvtext.setText(getString(R.string.restore_from)+":");
			tvTitle.setText(getString(R.string.restore_contacts));
			// In restore mode the storage option is labelled "Internal Storage".
			radiosdcard.setText("Internal Storage");
		}


		Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(type.equals("1")){
					// Disabling the radios and OK stops a second run from starting while one is in
					// progress.
					radiosdcard.setEnabled(false);
					radioclaud.setEnabled(false);
					progress.setVisibility(View.VISIBLE);
					Ok.setEnabled(false);
					// Both branches start the same thread; only is_cloud differs, and it decides
					// in the handler whether the file goes on to Drive.
					if(radioGroup.getCheckedRadioButtonId()==R.id.rdsdcard){
						is_cloud = false;
						String strMessage = vfile;
						progThread = new ProgressThread(handle,Backup_Restore_Contact.this,strMessage);
						progThread.start();

					}else {

						is_cloud = true;
						String strMessage = vfile;
						progThread = new ProgressThread(handle,Backup_Restore_Contact.this,strMessage);
						progThread.start();
					}
				}else{
					radiosdcard.setEnabled(false);
					radioclaud.setEnabled(false);
					progress.setVisibility(View.VISIBLE);
					Ok.setEnabled(false);
					if(radioGroup.getCheckedRadioButtonId()==R.id.rdsdcard){
						is_cloud = false;
						// putContacts hands the file to the contacts app, so the activity finishes
						// at once; a missing file only shows a toast.
						putContacts();
						finish();
					}else {
						is_cloud = true;
						Context mContext=getBaseContext();
						Intent i1 =new Intent(mContext,RestoreOnGoogleDrive.class);
						i1.putExtra("type", "contact");

						startActivity(i1);
						finish();
					}

				}
			}
		});
		Cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}


	/**
	 * The no-argument constructor binds the handler to the Looper of the thread that creates this
	 * activity, so handleMessage can touch the views.
	 */
	final Handler handle = new Handler() {
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			if (bundle != null) {
				if (bundle.containsKey("status")) {
					// The status checks are separate ifs; "noContacts" and "noSDCard" each show a
					// toast and finish the activity, and only "over" returns early, which skips
					// the count handling.
					if (bundle.getString("status").equals("noContacts")) {
						Toast.makeText(Backup_Restore_Contact.this, "No contacts for backup", Toast.LENGTH_LONG).show();
						finish();

					}
					if (bundle.getString("status").equals("noSDCard")) {
						Toast.makeText(Backup_Restore_Contact.this, "No Sdcard found", Toast.LENGTH_LONG).show();
						finish();
					}
					if (bundle.getString("status").equals("start")) {
					}
					if (bundle.getString("status").equals("over")) {
						progThread = null;


						// For a cloud backup the local file is written first and then uploaded
						// under the same name by BackupOnGoogleDrive.
						if(is_cloud){
							Context mContext=getBaseContext();
							Intent i1 =new Intent(mContext,BackupOnGoogleDrive.class);
							i1.putExtra("FileName", vfile);

							startActivity(i1);
						}else {

							Toast.makeText(Backup_Restore_Contact.this, "Operation Completed Successfully", Toast.LENGTH_LONG).show();

						}
						finish();
						return;

					}
					if (bundle.getString("status").equals("notEnoughMemory")) {
					}
				}
				if (bundle.containsKey("totalCount")) {
					// totalCount sets the bar maximum and count later sets its position; for
					// example, a maximum of 40 and a count of 10 fill a quarter of the bar.
					progress.setMax(bundle.getInt("totalCount"));
					int max = bundle.getInt("totalCount");
				}

				if (bundle.containsKey("message")) {
				}

				if (bundle.containsKey("count")) {
					int value = bundle.getInt("count");
					progress.setProgress(value);
				}
			}
		}
	};

	public void putContacts(){
		File sdcard = new File(commonGlobalVariables.getDirectoryPath(Backup_Restore_Contact.this));   
		String path = sdcard.toString()+File.separator + vfile;   
		File file = new File(path);
		if(!file.exists()){
			Toast.makeText(getBaseContext(), getString(R.string.backup_file_not_found), Toast.LENGTH_LONG).show();

			return;
		}
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - put contacts",this);

		Uri myUri;

		// From API 24 a file URI cannot be shared with another app (FileUriExposedException), so a
		// FileProvider content URI is used; older releases use a plain file URI.
		if (Build.VERSION.SDK_INT >= 24) {
			myUri = FileProvider.getUriForFile(this, "com.syviNia.mdm.adp.provider", new File(path));
		} else {

			myUri = Uri.fromFile(new File(path));
		}

		// Find the contacts app so the vCard is opened by it
		Intent mImportIntent = new Intent(Intent.ACTION_INSERT);
		mImportIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		// resolveActivity returns null when no app can insert contacts, which leads to the
		// not-found toast.
		ComponentName mImportCN = mImportIntent.resolveActivity(getPackageManager());

		if (mImportCN != null) {

			String pkg_name = mImportCN.getPackageName();
			Intent mIntent = new Intent("android.intent.action.VIEW");
			mIntent.setDataAndType(myUri, "text/x-vcard");
			// Limiting the intent to that package sends the vCard straight to the contacts app
			// instead of a chooser.
			mIntent.setPackage(pkg_name);
			// setFlags replaces every other flag with the read grant.
			mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				// Launch errors are only printed, so the user sees no message.
				startActivity(mIntent);

			} catch (Exception e) {
				e.printStackTrace();

			}

		} else {
			Toast.makeText(this, getString(R.string.backup_activity_not_found), Toast.LENGTH_SHORT).show();
		}

		int sdkVersion = android.os.Build.VERSION.SDK_INT;

	}

}
