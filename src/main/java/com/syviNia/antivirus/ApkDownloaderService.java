/*
 * Downloads a server-listed set of APK files into local storage and may prompt the user to install
 * each one. onStartCommand starts a download of dirlist.txt from the host in the server_name
 * preference when storage is mounted and a network is up; otherwise it waits for the first
 * connectivity change. Every DownloadFileFromURL task fetches one URL. Its onPostExecute then
 * re-parses dirlist.txt into arrayLinkList and map and queues a task for each entry not yet
 * launched, counted by the shared count1 field. A finished APK is passed through handler to
 * broadcastReceiver, which opens InstallDownloadedAppPopUP with the file name.
 */
package com.syviNia.antivirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.EScanAntivirusMainActivity;
import com.syviNia.mdm.adp.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ApkDownloaderService extends Service {
	/**
	 * Action set on the Intent that handler builds and hands straight to
	 * broadcastReceiver.onReceive, so no receiver registration is involved.
	 */
	public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent";

	/**
	 * Initial value only; downLoadFiles overwrites it with the address built from the server_name
	 * preference before any download starts.
	 */
	private static String file_url = "http://updates.example/mdm/store/dirlist.txt";

	private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Number of dirlist entries already handed to a DownloadFileFromURL task. It is advanced only
	 * in onPostExecute, so a later onPostExecute that re-reads an unchanged list starts nothing
	 * new.
	 */
	public int count1;
	/**
	 * Replaced in onStartCommand by the directory from commonGlobalVariables.getDirectoryPath;
	 * every download, size check and install path is this directory plus the bare file name.
	 */
	public String apk_download_path = Environment.getExternalStorageDirectory()
			+ "/eScan/eScan Download";
	boolean isRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restarting at 0 makes the next parsed list be launched from its first entry.
		count1 = 0;

		commonGlobalVariables.startForegroundWithCommonNotification(this);

		apk_download_path = commonGlobalVariables.getDirectoryPath(this)
				+ "/eScan/eScan Download";
		// When external storage is not mounted nothing is scheduled at all, and the service stays
		// started without downloading.
		boolean isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			isConnected = activeNetwork.isConnected();

		}

		if (isSDPresent) {
			if (isConnected) {
				try {
					downLoadFiles();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				executeOnInternet();
			}

		}

		// With START_NOT_STICKY the system does not restart the service after its process is
		// killed until another explicit start.
		return START_NOT_STICKY;
	}

	/**
	 * Posts an ongoing notification that the user cannot swipe away, under id 1, so each call
	 * replaces the previous one instead of stacking.
	 */
	public void createNotification(Bundle b) {
		Notification noti = new Notification(R.drawable.escan_logo,
				"Wi-Fi is not connector", System.currentTimeMillis());
		NotificationManager mn = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent inten = new Intent(getApplicationContext(),
				InstallDownloadedAppPopUP.class);
		inten.putExtras(b);
		PendingIntent ok = PendingIntent.getActivity(this, 0, new Intent(this,
				InstallDownloadedAppPopUP.class),
				2 | PendingIntent.FLAG_IMMUTABLE);
		noti.flags = Notification.FLAG_ONGOING_EVENT;
		mn.notify(1, noti);

	}

	/**
	 * Registers a connectivity receiver at runtime. The first change that reports a connected
	 * active network schedules downLoadFiles, unregisters the receiver and stops the service, so
	 * later changes schedule nothing.
	 */
	private void executeOnInternet() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
		intentFilter.setPriority(100);
		BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase(
						ANDROID_NET_CONN_CONNECTIVITY_CHANGE)) {
					ConnectivityManager conn = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = conn.getActiveNetworkInfo();
					// This log line is written on every connectivity change, including ones that
					// report no connection.
					Log.v("ac", "internet connection available");
					if (networkInfo != null && networkInfo.isConnected()) {
						// the download starts ten seconds on, without holding up the main thread
						handler.postDelayed(new Runnable() {
							public void run() {
								try {
									downLoadFiles();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 10000);

						// The runnable already posted to handler still runs after unregistering
						// and stopSelf, because stopping the service does not clear the main
						// thread's message queue.
						unregisterReceiver(this);
						stopSelf();
					}
				}
			}
		};

		registerReceiver(mNetworkReceiver, intentFilter);

	}

	public void downLoadFiles() {
		File dir = new File(commonGlobalVariables.getDirectoryPath(this)
				+ "/eScan/eScan Download/");
		// mkdir creates only the last path segment, so nothing is created when the parent
		// directory is missing; an existing directory is left as is.
		dir.mkdir();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this); // passing
													// serverName.
		commonGlobalVariables.CheckServerCoonection(this);
		file_url = "http://" + pref.getString("server_name", "1111")
				+ ":10443/setup/dirlist.txt";
		file_url = file_url.replaceAll(" ", "%20");

		// AsyncTask.execute runs tasks one at a time on a shared background thread, so this list
		// download and every APK task later queued from onPostExecute proceed serially in list
		// order.
		new DownloadFileFromURL().execute(file_url);

	}

	/**
	 * Downloads one URL into apk_download_path unless a local file of the expected size already
	 * exists. The expected size comes from the server for .txt names and from map for all other
	 * names.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		Handler handlernew = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				synchronized (this) {
					try {
						wait(10000);
						Intent mainIntent = new Intent(getApplicationContext(),
								EScanAntivirusMainActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mainIntent);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		};

		/**
		 * Before starting background thread
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			try {
				String filename = f_url[0].substring(
						f_url[0].lastIndexOf('/') + 1, f_url[0].length());
				WriteLogToFile.writeCommunicationLog(" apk download path "
						+ f_url[0], ApkDownloaderService.this);
				long filesize = -1;
				URL url = null;
				// Only the list file is sized by a request to the server. An APK's size must
				// already be in map, filled by TXT_Reading; otherwise unboxing the missing Long
				// throws a NullPointerException that the catch below logs.
				if (filename.endsWith(".txt")) {
					url = new URL(f_url[0]);
					isRunning = true;

					URLConnection connection1 = url
							.openConnection();
					connection1.setRequestProperty("Accept-Encoding",
							"identity");

					Log.v("tag", "tag");
					connection1.connect();
					Log.v("tag", "tag");

					// getContentLength returns -1 when the server sends no length; -1 never equals
					// File.length(), so the list is then downloaded every time.
					filesize = connection1.getContentLength();

				} else {
					filesize = map.get(f_url[0]);
				}
				File file_name = new File(apk_download_path + "/" + filename);

				// Equal sizes mean the file is complete and is not fetched again, e.g. map says
				// 52000 and the local file has 52000 bytes. A missing local file has length 0, so
				// any non-zero expected size triggers a download.
				if (filesize != file_name.length()) {
					WriteLogToFile.writeCommunicationLog(
							" apk download start " + f_url[0],
							ApkDownloaderService.this);

					// For .apk names url is assigned here; for .txt names it was set in the branch
					// above.
					if (filename.endsWith(".apk")) {
						url = new URL(f_url[0]);
						isRunning = true;

						URLConnection connection1 = url
								.openConnection();
						connection1.setRequestProperty("Accept-Encoding",
								"identity");
						connection1.connect();
					}

					InputStream input = new BufferedInputStream(
							url.openStream(), 8192);
					// FileOutputStream without append overwrites any earlier partial file of the
					// same name from its first byte.
					OutputStream output = new FileOutputStream(
							apk_download_path + "/" + filename);

					byte[] data = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

					// A freshly downloaded APK whose name contains emss prompts only when compare
					// reports a version different from this app's; any other freshly downloaded
					// APK always prompts.
					if (filename.endsWith(".apk")) {
						if (filename.contains("emss")) {
							if (compare(filename) != 0) {

								Bundle b = new Bundle();
								b.putString(InstallDownloadedAppPopUP.FILE_NAME,
										filename);
								Message msg = new Message();
								msg.setData(b);
								// handler was created on the main thread, so the popup is started
								// from there rather than from this background thread.
								handler.sendMessage(msg);

							}
						} else {
							Bundle b = new Bundle();
							b.putString(InstallDownloadedAppPopUP.FILE_NAME,
									filename);
							Message msg = new Message();
							msg.setData(b);
							handler.sendMessage(msg);

						}

					}

				} else {
					// An APK already present at the right size prompts again only when it is an
					// emss build whose version differs; other present APKs are left alone.
					if (filename.endsWith(".apk")) {
						if (filename.contains("emss")) {
							if (compare(filename) != 0) {

								Bundle b = new Bundle();
								b.putString(InstallDownloadedAppPopUP.FILE_NAME,
										filename);
								Message msg = new Message();
								msg.setData(b);
								handler.sendMessage(msg);

							}
						}
					}

				}
			} catch (Exception e) {
				// Any failure, such as a bad URL, a missing size or a read error, ends only this
				// task with a log entry; onPostExecute still runs and continues with the list.
				isRunning = false;
				WriteLogToFile.writeCommunicationLog(" Apk download in Exception " + f_url[0] +" -- "+ e.getMessage(),
						ApkDownloaderService.this);
			}

			return null;
		}

		/**
		 * After completing background task, reads the file list and
		 * downloads every listed file
		 * **/
		@Override
		protected void onPostExecute(String file_url) {

			try {
				WriteLogToFile.writeCommunicationLog(
						" apk text file reading start " + "dirlist.txt"  ,
						ApkDownloaderService.this);
				// This runs after every task, not only the list task, so dirlist.txt is parsed
				// again each time; the loop below starts only entries at or beyond count1.
				TXT_Reading(apk_download_path + "/" + "dirlist.txt");
				Log.v("Ta", "t");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Example: a list of three URLs with count1 at 0 queues tasks for indices 0, 1 and 2
			// and leaves count1 at 3, so later tasks that re-read the same list queue nothing.
			while (arrayLinkList.size() > count1) {
				new DownloadFileFromURL().execute(arrayLinkList.get(count1));
				count1++;
			}

			// Every task calls stopSelf when it finishes; tasks already queued keep running on the
			// AsyncTask executor after the service stops.
			stopSelf();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

	}

	/**
	 * URLs from dirlist.txt in file order; indices below count1 have already been queued.
	 */
	ArrayList<String> arrayLinkList = new ArrayList<String>();
	/**
	 * Maps each listed URL to its expected byte size; doInBackground reads it for every non-.txt
	 * name.
	 */
	HashMap<String, Long> map = new HashMap<String, Long>();

	/**
	 * Compares this app's version_number string resource with the archive's description, read as a
	 * dotted version. Returns -1 when the archive's version is higher, 1 when lower, and 0 when
	 * equal on shared parts, when the file is absent, or for dirlist.txt.
	 */
	public int compare(String filename) {
		int newVersion = 0;
		String phat = apk_download_path + "/" + filename;

		File f = new File(phat);
		if (f.exists()) {
			// matches treats its argument as a regular expression, in which the dot matches any
			// character.
			if (filename.matches("dirlist.txt")) {
			} else {
				try {

					final PackageManager pm = getPackageManager();

					PackageInfo packageInfo = pm.getPackageArchiveInfo(phat, 0);
					// Pointing sourceDir and publicSourceDir at the archive lets loadLabel and
					// loadDescription read resources from the uninstalled APK.
					packageInfo.applicationInfo.sourceDir = phat;
					packageInfo.applicationInfo.publicSourceDir = phat;
					String appName = (String) packageInfo.applicationInfo
							.loadLabel(pm);

					String version = (String) packageInfo.applicationInfo
							.loadDescription(pm);

					PackageInfo pInfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);

					newVersion = compareVersionNames(getResources()
							.getString(R.string.version_number), version);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("TAG", "Package name not found", e);
				}
			}
		}
		return newVersion;
	}

	/**
	 * Launches the system installer on the downloaded file through a file Uri with
	 * ACTION_INSTALL_PACKAGE and does nothing when the file is absent. NEW_TASK is needed because
	 * a Service is not an Activity context.
	 */
	public void install(String filename) {
		String phat = apk_download_path + "/" + filename;

		File f = new File(phat);
		if (f.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(apk_download_path + "/" + filename)),
					"application/vnd.android.package-archive")
					.setAction(Intent.ACTION_INSTALL_PACKAGE);
			intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME,
					getApplicationInfo().packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Compares numeric parts left to right and stops at the first difference. Example: "1.2.3" vs
	 * "1.10" gives -1 at the second part (2 < 10). Parts beyond the shorter name are ignored, so
	 * "1.2" vs "1.2.5" gives 0, and a non-numeric part throws NumberFormatException.
	 */
	public int compareVersionNames(String oldVersionName, String newVersionName) {
		int res = 0;

		String[] oldNumbers = oldVersionName.split("\\.");
		String[] newNumbers = newVersionName.split("\\.");

		// To avoid IndexOutOfBounds
		int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

		for (int i = 0; i < maxIndex; i++) {
			int oldVersionPart = Integer.valueOf(oldNumbers[i]);
			int newVersionPart = Integer.valueOf(newNumbers[i]);

			if (oldVersionPart < newVersionPart) {
				res = -1;
				break;
			} else if (oldVersionPart > newVersionPart) {
				res = 1;
				break;
			}
		}

		return res;
	}

	// ------------------------------------------------------------------------------------------------------------------
	public void TXT_Reading(String filename) throws IOException {
		// A missing list leaves arrayLinkList and map as they were, so count1 still indexes the
		// previous list.
		if (!new File(filename).exists()) {
			WriteLogToFile.writeCommunicationLog(" in TXT_Reaqding "+ filename,
					ApkDownloaderService.this);
			return;
		}

		FileInputStream fstream;

		try {
			// Both collections are rebuilt from scratch on each read, so an entry dropped from the
			// file is absent from the next launch loop.
			arrayLinkList.clear();
			map.clear();

			fstream = new FileInputStream(filename);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					fstream));

			String strLine;

			strLine = br.readLine();
			long filesize = -1;

			while (strLine != null) {

				// StringTokenizer splits on whitespace and tokens are consumed in pairs. A line
				// with an odd token count makes nextElement throw NoSuchElementException, and a
				// non-integer size makes parseLong throw NumberFormatException; neither is caught
				// here.
				StringTokenizer tokenlist = new StringTokenizer(strLine);

				// each line holds pairs of "<url> <size>"
				while (tokenlist.hasMoreElements()) {

					String file_location_list = tokenlist.nextElement()
							.toString().replaceAll(" ", "%20");
					filesize = Long.parseLong(tokenlist.nextElement().toString());

					map.put(file_location_list, filesize);
					arrayLinkList.add(file_location_list);
				}

				strLine = br.readLine();

			}

			br.close();
			fstream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * This receiver is never registered; handler calls onReceive directly as a plain callback.
	 * Together, NEW_TASK and MULTIPLE_TASK open each prompt in its own task.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			Intent i = new Intent(context, InstallDownloadedAppPopUP.class);
			i.putExtras(b);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			getApplicationContext().startActivity(i);
		}
	};
	/**
	 * Built when the service is constructed on the main thread, so handleMessage runs there. It
	 * forwards the message's Bundle, which holds the file name, to broadcastReceiver.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			Intent intent = new Intent(BROADCAST_ACTION);
			intent.putExtras(b);
			broadcastReceiver.onReceive(ApkDownloaderService.this, intent);
			super.handleMessage(msg);
		}

	};

	/**
	 * Starts InstallDownloadedAppPopUP in a new task; the explicit class decides the target, and
	 * ACTION_CALL is only the action carried on the Intent.
	 */
	public void callInten(Bundle b) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callIntent.setClass(this, InstallDownloadedAppPopUP.class);
		
		startActivity(callIntent);
	}

}
