/*
 * Lists the APK files in the download folder and lets the user install one. onCreate first maps
 * each installed non-system package to its version name. It then parses every file in the folder
 * as a package archive, and adds a /sameVersion suffix to the row when the same package at the
 * same version is already installed. Tapping an enabled row calls OpenFile, which finds the file
 * in songsList by position. If the package is installed it shows a toast, and otherwise it hands
 * the file to the system installer, whose result recreates the activity so the list is rebuilt.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomizedListView extends Activity {
	public static final String TAG = "CustomizedListView";
	ListView list;
	LazyAdapter adapter;
	ArrayList<HashMap<String, String>> songsList;
	static final String KEY_TITLE = "title";
	/**
	 * Static, so every instance shares it; onCreate overwrites it for each parsed archive, which
	 * leaves the package of the last parsed file when the loop ends.
	 */
	public static String packageName = "";
	/**
	 * Request code matched in onActivityResult to tell the installer's return apart from any other
	 * result.
	 */
	int SetrequestCode = 2013;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contentlibrarymain);
		if (isSDCardPresent()) {
			try {
				songsList = new ArrayList<HashMap<String, String>>();
				/*
				 * Download Folder
				 */
				File directoryDowanload = new File(
						commonGlobalVariables.getDirectoryPath(this)
								+ "/eScan/eScan Download/");
				((TextView) findViewById(R.id.tvcontentPickerHead))
						.setText(R.string.downloaded);
				int pkgFlags;
				PackageInfo packageInfo;
				final PackageManager packageManager = getPackageManager();
				List<PackageInfo> packageInfoList = packageManager
						.getInstalledPackages(0);
				HashMap<String, String> packageNameList = new HashMap<String, String>();
				/*
				 * Collect versions of installed non-system applications
				 */
				for (int k = 0; k < packageInfoList.size(); k++) {
					packageInfo = packageInfoList.get(k);
					pkgFlags = packageInfo.applicationInfo.flags;
					// FLAG_SYSTEM is a single bit of the flags field, so any flags value with bit
					// 0x1 set counts as a system app and is skipped.
					boolean isSystemApp = ((pkgFlags & ApplicationInfo.FLAG_SYSTEM) != 0);
					if (isSystemApp == true) {
					} else {
						packageNameList.put(packageInfo.applicationInfo.packageName,getVersionofInstalledapplication(packageInfo.applicationInfo.packageName));
					}
				}
				/*
				 * Listing download files
				 */
				File[] listFileInDir = directoryDowanload.listFiles();
				// listFiles returns null when the folder is missing or unreadable; an empty array
				// makes the loop below run zero times and fall through to the empty-list toast.
				if (listFileInDir == null) {
					listFileInDir = new File[0];
				}
				for (File file_Name : listFileInDir)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					if (!file_Name.isDirectory())
					{
						String apkPath = commonGlobalVariables.getDirectoryPath(this)+ "/eScan/eScan Download/" + file_Name.getName();
						PackageInfo pi = getPackageManager().getPackageArchiveInfo(apkPath, 0);
						// Files the package manager cannot parse as an archive are left out of the
						// list.
						if (pi == null) {
							continue;
						}
						packageName = pi.packageName;
						if (packageNameList.containsKey(packageName))
						{
							String installedVersion = packageNameList.get(packageName);
							String downloadVersion = pi.versionName;
							// TextUtils.equals also treats two null version names as equal, so an
							// archive and an installed app that both lack a version name still get
							// the sameVersion tag.
							if (TextUtils.equals(downloadVersion, installedVersion))
							{
								map.put(KEY_TITLE, file_Name.getName()+ "/" + "sameVersion");
								songsList.add(map);
							} else {
								map.put(KEY_TITLE, file_Name.getName());
								songsList.add(map);
							}
						} 
						else 
						{
							map.put(KEY_TITLE, file_Name.getName());
							songsList.add(map);
						}
					}
				}
				list = (ListView) findViewById(R.id.list123);
				// finish only schedules the close; the rest of onCreate still runs and binds the
				// empty list to the adapter.
				if (songsList.isEmpty()) {
					Toast.makeText(CustomizedListView.this,R.string.no_downloaded_apps, Toast.LENGTH_SHORT).show();
					finish();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			adapter = new LazyAdapter(this, songsList);
			/*
			 * Binding Data to ListView
			 */
			list.setAdapter(adapter);
			/*
			 * OnClick ListView Item
			 */
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						TextView txtLibraryName = (TextView) view.findViewById(R.id.fileNamelibrary);
						TextView fileNamelibrary = (TextView) view.findViewById(R.id.filestauslibrary);
						// Taps on rows whose status view is disabled are ignored.
						if (fileNamelibrary.isEnabled()) {
							String libraryName = txtLibraryName.getText().toString();
							Toast.makeText(CustomizedListView.this, libraryName,Toast.LENGTH_LONG).show();
							OpenFile(txtLibraryName.getText().toString(),position, packageName);
							Object ITEM = list.getItemAtPosition(position);
							Log.v("ITEM", "ITEM");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Toast.makeText(CustomizedListView.this,R.string.sd_card_is_not_mounted, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (SetrequestCode == requestCode) {
				// recreate reruns onCreate, so after the installer returns, the installed-version
				// lookup and the sameVersion tags are rebuilt.
				recreate();
			}
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Exception on ActivityResult While Recreate - "+ e.getMessage(), this);
		}
	}
	public void installButtonClick(View v) {
	}

	/* get versionname */
	public String getVersionofInstalledapplication(String packagename) {
		PackageInfo localPackageInfo = null;
		try {
			// Flags 0 asks only for basic package data, which includes versionName.
			localPackageInfo = getPackageManager().getPackageInfo(packagename,0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localPackageInfo.versionName;
	}
	public void OpenFile(String video_Name, int position, String packageName) {
		try {
			// Each row map holds one entry, so values().toString() gives the title in brackets,
			// for example [app.apk]; the substring drops the first and last characters to leave
			// app.apk.
			String remedostr = songsList.get(position).values().toString();
			final String demoId = remedostr.substring(1,remedostr.length() - 1);
			String path = commonGlobalVariables.getDirectoryPath(this)
					+ "/eScan/eScan Download/" + demoId;
			PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(path, 0);
			// A file that cannot be parsed counts as not installed and goes to the installer.
			Boolean installTrailApk = archiveInfo != null && isPackageInstalled(archiveInfo.packageName);
			File file = new File(path);
			if (file.exists()) {
				if (installTrailApk == true) {
					try {
						Toast.makeText(CustomizedListView.this,"Application is already install", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
						Log.v(TAG, "" + e.getMessage());
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The file is shared through the FileProvider with this authority rather than
					// as a file URI, and the flag above grants the installer read access to it.
					intent.setDataAndType(FileProvider.getUriForFile(CustomizedListView.this, "com.syviNia.mdm.adp.provider", new File(path)),"application/vnd.android.package-archive");
					startActivityForResult(intent, SetrequestCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
	/* check whether the given package is installed */
	private boolean isPackageInstalled(String packageName) {
		PackageManager packageManager = getPackageManager();
		try {
			// Only existence matters here; an unknown package raises NameNotFoundException, which
			// is what yields false.
			packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
}
