/*
 * Shows a popup asking the user to install a downloaded APK named by the FILE_NAME extra,
 * displaying the archive's icon and label read from the download directory. Only the OK button is
 * visible and Back is ignored, leaving OK as the only control. OK opens the system installer
 * through a FileProvider content Uri and closes the popup. The file name's key is removed from the
 * dnldPref preferences on OK and again in onDestroy.
 */
package com.syviNia.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;

public class InstallDownloadedAppPopUP extends Activity {
	ImageView titalImageView;
	/**
	 * Replaced in onCreate by the directory from commonGlobalVariables.getDirectoryPath plus the
	 * download folder, the same location the download service writes into.
	 */
	public String apk_download_path = Environment
			.getExternalStorageDirectory() + "/eScan/eScan Download";
	SharedPreferences pref;
	public static final String FILE_NAME = "file_name";
	/**
	 * File name from the Intent, used both to find the archive and as the key removed from
	 * dnldPref; setIcon's local of the same name holds the display label instead.
	 */
	String appName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apk_download_path = commonGlobalVariables.getDirectoryPath(this)
				+ "/eScan/eScan Download";
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comon_pupup);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pref = this.getSharedPreferences("dnldPref", MODE_PRIVATE);
		LinearLayout commonlayout = (LinearLayout) this
				.findViewById(R.id.middelCommonLayout);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.install_downloaded_app_popup, commonlayout);
		Button cancleBtn = (Button) this.findViewById(R.id.btnCancelCommon);
		// With Cancel hidden, cancleClickListener is attached but cannot be tapped.
		cancleBtn.setVisibility(View.GONE);
	
		cancleBtn.setOnClickListener(cancleClickListener);

		Button closeBtn = (Button) this.findViewById(R.id.btnCloseCommon);
		closeBtn.setVisibility(View.GONE);

		Button okBtn = (Button) this.findViewById(R.id.btnOkCommon);

		okBtn.setOnClickListener(okListener);
		titalImageView = (ImageView) this.findViewById(R.id.titleImageView);
		
		TextView commonTitleTextView = (TextView) this
				.findViewById(R.id.commonTitleId);
		commonTitleTextView.setText(R.string.install_following_app);
		Bundle bundle = getIntent().getExtras();
		// The Intent must carry extras holding FILE_NAME; with no extras getExtras returns null
		// and this line throws.
		appName=bundle.getString(FILE_NAME);
		setIcon(appName);
		
		
	}

	/**
	 * Left empty so Back does not dismiss the prompt.
	 */
	@Override
	public void onBackPressed() {
	}

	public OnClickListener okListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// install does nothing for a missing file, yet the key is still removed and the
				// popup still closes.
				install(appName);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(appName);
				editor.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	};

	public void install(String filename) {
		String phat = apk_download_path + "/" + filename;

		File f = new File(phat);
		if (f.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// getUriForFile needs this authority to match a provider declared in the manifest with
			// a path covering the download directory, or it throws IllegalArgumentException.
			intent.setDataAndType(
					FileProvider.getUriForFile(this, "com.syviNia.mdm.adp.provider", f),
					"application/vnd.android.package-archive");
			// The read grant lets the installer open the content Uri, which it could not read
			// otherwise.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
	}

	public void setIcon(String filename) {
		String phat = apk_download_path + "/" + filename;
		final PackageManager pm = this.getPackageManager();
		// getPackageArchiveInfo returns null for a missing or unparsable file; the popup then
		// keeps its default image and message.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(phat, 0);
		if (packageInfo == null) {
			return;
		}
		// Pointing both source paths at the archive lets loadIcon and loadLabel read resources
		// from an uninstalled APK.
		packageInfo.applicationInfo.sourceDir = phat;
		packageInfo.applicationInfo.publicSourceDir = phat;

		titalImageView.setImageDrawable(packageInfo.applicationInfo
				.loadIcon(pm));
		String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
		TextView messgaeTextView = (TextView) this
				.findViewById(R.id.tvMessageDownloaded);
		messgaeTextView.setText(getResources().getString(
				R.string.your_administrator_requested_you_to_install_the_following_app_)
				+ "\n" + appName);
	}

	public OnClickListener cancleClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				SharedPreferences.Editor editor = pref.edit();
				editor.remove(appName);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removing the key here also covers exits that bypass the buttons; removing a key already
		// gone is a no-op.
		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(appName);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
