/*
 * Shows the app store entries received in the key_array_list extra, then downloads or installs the
 * one the user taps. Each entry is a pipe-separated string whose field 0 is the displayed name,
 * field 3 the version and field 6 the APK path. onCreate moves entries whose file is already
 * downloaded at that version to the end of the list and adds an /alreadyDownloaded suffix. A tap
 * goes through OpenFile, which installs an existing file, resumes a paused download or starts
 * DownloadApkFiles. The task and the UI thread coordinate through the volatile downloadStatus and
 * the static apk_size, pathForDelete, checkFile and flagForDownload, which outlive the activity
 * instance.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomizedListViewAppStore extends Activity {
	public static final String TAG = "CuctomizedListViewAppStore";
	ListView list;
	ArrayList<HashMap<String, String>> songsList;
	ArrayList<String> arraylist = new ArrayList();
	AppListAdapter adapter;
	public static String checkFile;
	Context ctx;
	/**
	 * Points at the file being written by the running download, so it can be deleted on a pause
	 * with no network, on a size mismatch or in onDestroy.
	 */
	public static File pathForDelete;
	/**
	 * onDestroy and the offline-resume path delete pathForDelete only while this is set.
	 */
	public static boolean flagForDownload = false;
	static final String KEY_TITLE = "title";
	private ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final String KEY_MESSAGE_SERVER = "key_message_server";
	/**
	 * Content length in bytes of the last download, kept static so InstallSelectedApplication can
	 * compare it with the file on disk; 0 means no download has set it yet.
	 */
	private static int apk_size = 0;
	private static String last_download_file;
	private static int last_download_index;
	private ProgressDialog warningProgressDialog;

	/**
	 * Returns 0 when the two names match ignoring case and -1 otherwise, with no greater-than
	 * result; for example 1.2 against 1.10 gives -1, just as 1.10 against 1.2 does.
	 */
	public int compareVersionNames(String oldVersionName, String newVersionName,
			Context ctx) {
		int res = 0;
		WriteLogToFile.writeCommunicationLog(
				"Old version - " + oldVersionName + " New Version - "
						+ newVersionName, ctx);
		if (oldVersionName.equalsIgnoreCase(newVersionName)) {
			res = 0;
		} else {
			res = -1;
		}
		return res;
	}

	int SetrequestCode = 2014;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contentlibrarymain);
		arraylist = this.getIntent().getStringArrayListExtra("key_array_list");
		ctx = this;
		try {
			String VersionName;
			File directoryDowanload = new File(
					commonGlobalVariables.getDirectoryPath(this)
							+ "/eScan/eScan Download/");
			/*
			 * Entries already downloaded with the same version are moved to the
			 * end of the list, so only as many entries as the list holds are checked
			 */
			for (int i = 0, checked = 0; checked < arraylist.size(); i++, checked++) {
				String currentItem = arraylist.get(i);
				String[] path = currentItem.split("\\|");
				String apk = path[6];
				// listFiles is called on the download folder for every entry; a missing folder
				// gives null, and the catch below then ends the whole scan.
				for (File file : directoryDowanload.listFiles()) {
					if (file.getName().equals(apk)) {

						VersionName = path[3];
						
						String apkPath = commonGlobalVariables.getDirectoryPath(this)+ "/eScan/eScan Download/" + file.getName();
						PackageManager pm = getPackageManager();
						PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
						
						String downloadVersion = info.versionName;
						int result = compareVersionNames(downloadVersion,VersionName, ctx);
						// An entry whose version does not match stays where it is, unmarked.
						if (result != -1) {
							String temp = arraylist.get(i);
							arraylist.remove(i);
							i--;
							arraylist.add(temp + "/" + "alreadyDownloaded");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			WriteLogToFile
					.writeCommunicationLog("" + e.getMessage(), ctx);
		}
		songsList = new ArrayList<HashMap<String, String>>();
		/* Build list rows from the application entries */
		for (int un = 0; un < arraylist.size(); un++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(KEY_TITLE, arraylist.get(un));
			songsList.add(map);
		}
		list = (ListView) findViewById(R.id.list123);
		adapter = new AppListAdapter(this, songsList);
		/*
		 * Binding Data to ListView
		 */
		list.setAdapter(adapter);
		/*
		 * On Click ListView Item
		 */
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView txtLibraryName = (TextView) view
						.findViewById(R.id.fileNamelibrary);
				TextView fileNamelibrary = (TextView) view
						.findViewById(R.id.filestauslibrary);
				if (fileNamelibrary.isEnabled()) {
					// While a download is paused the remembered row is kept, so the warning dialog
					// can later resume that same download.
					if (downloadStatus != "isPause") {
						last_download_file = txtLibraryName.getText()
								.toString();
						last_download_index = position;
					}
					OpenFile(txtLibraryName.getText().toString(), position);
				}
			}
		});
	}
	/*
	 * OnClick ListView Item Click
	 */
	public void OpenFile(String video_Name, int position) {
		String[] Lastelement = null;
		try {
			for (int i = 0; i < arraylist.size(); i++) {
				String newit = arraylist.get(i);
				Lastelement = newit.split("\\|");
				// The last entry whose field 0 equals the tapped name wins; if none match,
				// downloadApkPath keeps its earlier value.
				if (Lastelement[0].equals(video_Name)) {
					downloadApkPath = Lastelement[6];
				}
			}
			String temp = downloadApkPath;
			// Only the part after the last slash names the local file, so a field of apps/tool.apk
			// gives tool.apk.
			String apknamef = temp.substring(temp.lastIndexOf('/') + 1,
					temp.length());
			File file = new File(commonGlobalVariables
					.getDirectoryPath(CustomizedListViewAppStore.this)
					+ "/eScan/eScan Download/" + apknamef);
			if (file.exists()) {
				// The partial file of a paused download also exists, so this branch resumes it
				// instead of installing when the state is isPause.
				if (downloadStatus == "isPause") {
					if (IsNetworkConnected()) {
						downloadStatus = "isResume";
						showProgressDialog();
					} else {
						// Without network the resume is dropped: the partial file is deleted if a
						// download is flagged as running, and the state is cleared.
						if (pathForDelete != null && pathForDelete.exists()
								&& flagForDownload == true) {
							pathForDelete.delete();
						}
						downloadStatus = "";
						handlerMessage(getString(R.string.no_network_connection));
					}
				} else {
					Log.v(TAG, "InstallSelectedApplication3");
					InstallSelectedApplication(apknamef);
				}
			} else {
				if (downloadStatus != "isPause") {
					Events e = new Events(CustomizedListViewAppStore.this);
					e.eventApkDownloadStart(downloadApkPath);
					new DownloadApkFiles().execute(downloadApkPath);
				} else {
					// Another entry was tapped while a different download is paused, so no second
					// download starts.
					showWarningDialog();
				}
			}
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Exception in openFile - "
					+ e.getMessage(), this);
		}
	}
	/* install application */
	public void InstallSelectedApplication(String apk_Name) {
		try {
			String path = commonGlobalVariables
					.getDirectoryPath(CustomizedListViewAppStore.this)
					+ "/eScan/eScan Download/" + apk_Name;
			File mydownloadFile = new File(path);
			if (mydownloadFile.exists()) {
				long fileSize = (mydownloadFile.length() / 1024);
				// Sizes are compared in whole kilobytes. An apk_size of 2500000 gives 2441, and a
				// complete file of the same length also gives 2441; a file cut off at 1000000
				// bytes gives 976 and takes the delete branch instead.
				if (apk_size == 0 || fileSize == (apk_size / 1024)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(FileProvider.getUriForFile(CustomizedListViewAppStore.this, "com.syviNia.mdm.adp.provider", new File(path)),
							"application/vnd.android.package-archive");
					startActivityForResult(intent, SetrequestCode);
				} else {
					if (pathForDelete != null && pathForDelete.exists()) {
						pathForDelete.delete();
					}
					if (!IsNetworkConnected()) {
						handlerMessage(getString(R.string.download_cancle_network_connection));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			WriteLogToFile
					.writeCommunicationLog(
							"Exception in InstallSelectedApplication - "
									+ e.getMessage(), this);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (SetrequestCode == requestCode) {
				// recreate reruns onCreate, so the list is rebuilt from the intent extra after the
				// installer returns.
				recreate();
			}
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Exception on ActivityResult While Recreate - "+ e.getMessage(), this);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.downloading_file);
		dialog.setMessage(R.string.please_wait_);
		dialog.setCancelable(false);
		return dialog.create();
	}
	private void showWarningDialog() {
		warningProgressDialog = new ProgressDialog(this);
		warningProgressDialog.setTitle("WARNING");
		warningProgressDialog
				.setMessage("Downloading of another APK is in paused state. Tap 'OK' to resume and complete previous process.");
		warningProgressDialog.setCancelable(false);
		warningProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK resumes the remembered download through OpenFile only if it is still
						// paused, then closes the warning.
						if (downloadStatus == "isPause") {
							OpenFile(last_download_file, last_download_index);
						}
						warningProgressDialog.dismiss();
					}
				});
		warningProgressDialog.show();
	}
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(CustomizedListViewAppStore.this);
		mProgressDialog.setMessage("Downloading..");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		// Pause only sets the shared flag that the download loop polls. The dialog's button also
		// closes it, and tapping the row again shows a new one.
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Pause",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadStatus = "isPause";
					}
				});
		mProgressDialog.show();
	}
	class DownloadApkFiles extends AsyncTask<String, String, String> {
		String fileName;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}
		@Override
		protected String doInBackground(String... path) {
			int count;
			try {
				// Set first, so that onDestroy and the offline-resume path treat the download as
				// in progress.
				flagForDownload = true;
				String str = path[0];
				String temp = str;
				fileName = temp.substring(temp.lastIndexOf('/') + 1,
						temp.length());
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(CustomizedListViewAppStore.this);
				commonGlobalVariables
						.CheckServerCoonection(CustomizedListViewAppStore.this);
				String serverName = sp.getString("server_name", "1111");
				String str_url = null;
				if (commonGlobalVariables
						.isCloud(CustomizedListViewAppStore.this)) {
					// Cloud setups fetch from a per-company path and others from the server's app
					// folder, both over plain HTTP on port 10443.
					str_url = "http://" + serverName + ":10443/pub/"
							+ GeneralFunctions.getCompanyId(CustomizedListViewAppStore.this) + "/eScan/App/" + fileName;
				} else {
					str_url = "http://" + serverName + ":10443/app/"
							+ fileName;
				}
				// Only spaces are escaped, so My App.apk becomes My%20App.apk; other special
				// characters pass through unchanged.
				str_url = str_url.replaceAll(" ", "%20");
				URL url = new URL(str_url);
				if (IsNetworkConnected()) {
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					// Identity encoding keeps the body uncompressed, so getContentLength matches
					// the bytes actually read for the percentage below.
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();
					if (DownloadAppStoreList.exists(str_url)) {
						int lenghtOfFile = conn.getContentLength();
						apk_size = lenghtOfFile;
						InputStream input = conn.getInputStream();
						FileOutputStream output = null;
						try {
						output = new FileOutputStream(new File(commonGlobalVariables.getDirectoryPath(CustomizedListViewAppStore.this)+ "/eScan/eScan Download/"+ fileName));
						pathForDelete = new File(
								commonGlobalVariables
										.getDirectoryPath(CustomizedListViewAppStore.this)
										+ "/eScan/eScan Download/" + fileName);
						checkFile = fileName;
						byte data[] = new byte[4096];
						long total = 0;
						while ((count = input.read(data)) > 0) {
							// A paused download keeps the connection and file open and checks
							// every 500 ms until downloadStatus changes.
							while (downloadStatus == "isPause") {
								sleep(500);
							}
							total += count;
							// total is a long so the product does not overflow; for example 4096
							// of 8192 bytes reports 50.
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
							output.write(data, 0, count);
						}
						} finally {
							if (output != null) {
								output.close();
							}
							input.close();
							conn.disconnect();
						}
					} else {
						WriteLogToFile
								.writeCommunicationLog(
										"File not found on server - "
												+ str_url,
										CustomizedListViewAppStore.this);
					}
				} else {
					handlerMessage(getString(R.string.no_network_connection));
				}
			} catch (SocketTimeoutException e) {
				handlerMessage(getString(R.string.connection_timeout));
			} catch (Exception e) {
				WriteLogToFile.writeCommunicationLog("Exception in downloading - " + e.getMessage(), CustomizedListViewAppStore.this);
			}
			// Always returns null; onPostExecute uses the fileName field instead.
			return null;
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		@Override
		protected void onPostExecute(String file_url) {
			// Clears the flag and tries to install whether the download finished, failed or never
			// started; InstallSelectedApplication does nothing when the file is absent.
			flagForDownload = false;
			mProgressDialog.dismiss();
			try {
				Events e = new Events(CustomizedListViewAppStore.this);
				e.eventApkDownloadComplete(fileName);
				InstallSelectedApplication(fileName);
			} catch (Exception e) {
				e.printStackTrace();
				WriteLogToFile.writeCommunicationLog("exception " + e.getMessage(), CustomizedListViewAppStore.this);
			}
		}
	}
	public void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	String downloadApkPath = null;
	public boolean IsNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null)
			return activeNetwork.isConnected();
		else
			return false;
	}
	public volatile String downloadStatus;
	public void handlerMessage(String message) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_MESSAGE_SERVER, message);
		msg.setData(bundle);
		msg.arg1 = 1;
		// The handler was created on the main thread, so toasts requested from doInBackground are
		// shown there.
		handler.sendMessage(msg);
		WriteLogToFile.writeCommunicationLog("Exception in downloading - "+ message, CustomizedListViewAppStore.this);
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String messageserver = null;
			Bundle bundle = msg.getData();
			messageserver = bundle.getString(KEY_MESSAGE_SERVER);
			if (msg.arg1 == 1) {
				Toast.makeText(CustomizedListViewAppStore.this, messageserver,Toast.LENGTH_LONG).show();
			}
		}
	};
	public static long pause_value = 0;
	public static boolean isPuase = false;
	@Override
	protected void onDestroy() {
		WriteLogToFile
				.write_general_log("MessageHistory- destroy", CustomizedListViewAppStore.this);
		try {
			pathForDelete = new File(
					commonGlobalVariables
							.getDirectoryPath(CustomizedListViewAppStore.this)
							+ "/eScan/eScan Download/" + checkFile);
			// checkFile names the file of the last download started; that file is removed only
			// while a download is still flagged as running.
			if (pathForDelete != null && pathForDelete.exists()
					&& flagForDownload == true) {
				pathForDelete.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	public void installButtonClick(View v) {
	}
}
