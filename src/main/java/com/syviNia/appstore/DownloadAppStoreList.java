/*
 * Fetches the app store list and its app icons from the configured server onto external storage,
 * then opens the store list screen. onCreate shows a blocking dialog and starts one DownloadFiles
 * task for appstore.dat. That task saves the list as appStoreList.txt and calls
 * readAppStoreListFile, which adds each line to arraylist and queues one more task for each app
 * whose icon is new or changed. count tracks the queued icon tasks and checkCount tracks finished
 * tasks; the completion that makes them equal hands arraylist to CustomizedListViewAppStore. A
 * failure reported through handlerMessage instead toasts its message and finishes the activity.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadAppStoreList extends Activity {

	private static final String TAG = "DownloadAppStoreList";
	/**
	 * Non-cancelable progress dialog shown while downloads run; it is dismissed by the completion
	 * that opens the list, or in onDestroy.
	 */
	AlertDialog alertDialog;
	/**
	 * count is the number of icon tasks queued plus one per handlerMessage call, while checkCount
	 * starts at -1 so that the list task's own completion brings it to 0. The screen opens only
	 * when checkCount equals count: a list of 3 new apps sets count to 3, and the fourth
	 * completion (-1, 0, 1, 2, 3) matches.
	 */
	int count = 0, checkCount = -1;
	/**
	 * Raw lines of the downloaded list, one per app, passed to the list screen under
	 * KEY_ARRAY_LIST.
	 */
	ArrayList<String> arraylist = new ArrayList<String>();
	public static final String KEY_ARRAY_LIST = "key_array_list";
	public static final String KEY_MESSAGE_SERVER = "key_message_server";
	String serverName;
	/**
	 * Created while the activity is constructed, so it is bound to that thread and lets background
	 * tasks show a toast and finish the activity. Messages with arg1 == 1 carry the text under
	 * KEY_MESSAGE_SERVER.
	 */
	Handler handler;
	{
		handler = new Handler() {
			public void handleMessage(Message msg) {
				String message = msg.getData().getString(
						DownloadAppStoreList.KEY_MESSAGE_SERVER);
				if (msg.arg1 == 1) {
					Toast.makeText(DownloadAppStoreList.this, message,
							Toast.LENGTH_LONG).show();

					finish();
				}
			}
		};
	}

	/**
	 * Probes a URL with a HEAD request and a 10 second connect timeout, returning true only for a
	 * 200 response. Because redirects are off, a 3xx reply counts as absent, and any exception
	 * yields false. setFollowRedirects is static, so the setting also applies to HttpURLConnection
	 * instances opened elsewhere afterwards.
	 */
	public static boolean exists(String URLName) {
		boolean flag = false;
		HttpURLConnection con = null;
		try {
			HttpURLConnection.setFollowRedirects(false);

			con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setConnectTimeout(10 * 1000);
			con.setRequestMethod("HEAD");

			flag = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
			con.disconnect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			con.disconnect();
		}
		return flag;

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			if (isSDCardPresent()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.fetching_list);
				builder.setMessage(R.string.please_wait_);
				builder.setCancelable(false);
				alertDialog = builder.create();
				alertDialog.show();
				SharedPreferences appStoreHostPreference = PreferenceManager
						.getDefaultSharedPreferences(this);
				commonGlobalVariables.CheckServerCoonection(DownloadAppStoreList.this);
				// Host of the app store server. Both list URLs use port 10443, with a
				// company-specific path when running on the cloud.
				serverName = appStoreHostPreference.getString("server_name",
						"1111");
				if (commonGlobalVariables.isCloud(this)) {
					new DownloadFiles()
							.execute("http://"
									+ serverName
									+ ":10443/pub/"
									+ GeneralFunctions
											.getCompanyId(DownloadAppStoreList.this)
									+ "/eScan/App/appstore.dat");
				} else {
					new DownloadFiles().execute("http://" + serverName
							+ ":10443/app/appstore.dat");
				}
			} else {

				Toast.makeText(this, R.string.sd_card_is_not_mounted,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		catch (Resources.NotFoundException e) {
			e.printStackTrace();
			WriteLogToFile.writeCommunicationLog("exception - "
					+ e.getMessage(), DownloadAppStoreList.this);
		} catch (Exception e) {
			e.printStackTrace();
			WriteLogToFile.writeCommunicationLog("exception - "
					+ e.getMessage(), DownloadAppStoreList.this);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (alertDialog != null) {
				if (alertDialog.isShowing())
					alertDialog.dismiss();
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();

	}

	/**
	 * Downloads one file per execution: the list when the URL's last segment contains .dat, or an
	 * icon when it contains .png. Every execution, even one that returns early or fails, ends in
	 * onPostExecute and counts toward checkCount.
	 */
	class DownloadFiles extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... f_url) {
			try {
				if (isSDCardPresent()) {
					String imgUrl = f_url[0];
					String fileName = imgUrl.substring(
							imgUrl.lastIndexOf('/') + 1, imgUrl.length());
					if (fileName.contains(".png")
							|| fileName.contains(".PNG")) {
						if (commonGlobalVariables
								.isCloud(DownloadAppStoreList.this)) {
							imgUrl = "http://"
									+ serverName
									+ ":10443/pub/"
									+ GeneralFunctions
											.getCompanyId(DownloadAppStoreList.this)
									+ "/eScan/App/Images/" + fileName;

						} else {
							imgUrl = "http://" + serverName
									+ ":10443/app/Images/" + fileName;
						}

					} else if (fileName.contains(".dat")
							|| fileName.contains(".DAT")) {
						// the list file is fetched from the given url as is
					} else {
						// Other names are not downloaded, but the task still reaches onPostExecute
						// and is counted.
						return null;
					}
					URL url = new URL(imgUrl);
					if (IsNetworkConnected()) {
						HttpURLConnection urlConnection = (HttpURLConnection) url
								.openConnection();
						InputStream inputStream = null;
						FileOutputStream fileOutput = null;
						try {
						urlConnection.setConnectTimeout(10 * 1000);
						urlConnection.setRequestProperty("Accept-Encoding",
								"identity");
						urlConnection.connect();
						WriteLogToFile.writeCommunicationLog(
								"URL - " + imgUrl, DownloadAppStoreList.this);
						// A separate HEAD probe decides between saving the body and reporting a
						// missing file; urlConnection has already connected by this point.
						if (DownloadAppStoreList.exists(imgUrl)) {
							inputStream = urlConnection
									.getInputStream();
							if (imgUrl.contains(".png")
									|| fileName.contains(".PNG")) {

								fileOutput = new FileOutputStream(new File(
										commonGlobalVariables
												.getDirectoryPath(DownloadAppStoreList.this)
												+ "/eScan/eScan AppStore/"
												+ fileName));
							} else {
								// Anything other than a .png is the list, saved under the fixed
								// name that readAppStoreListFile parses.
								fileOutput = new FileOutputStream(new File(
										commonGlobalVariables
												.getDirectoryPath(DownloadAppStoreList.this)
												+ "/eScan/eScan AppStore/appStoreList.txt"));
							}

							byte[] buffer = new byte[4096];
							int bufferLength = 0;
							while ((bufferLength = inputStream.read(buffer)) > 0) {
								fileOutput.write(buffer, 0, bufferLength);
							}
							fileOutput.close();
							inputStream.close();
							// Parsing runs on this background thread and queues the icon tasks.
							// All of them are therefore counted in count before this task's own
							// onPostExecute runs.
							if (imgUrl.contains("appstore.dat")) {
								readAppStoreListFile(
										commonGlobalVariables
												.getDirectoryPath(DownloadAppStoreList.this)
												+ "/eScan/eScan AppStore/appStoreList.txt",
										"appStoreList.txt");
							}
						} else if (imgUrl.contains("appstore.dat")) {
							// A missing list goes through handlerMessage, whose count increment
							// keeps onPostExecute from opening the list screen.
							handlerMessage(getString(R.string.no_apps_in_appstore));

						} else {
							WriteLogToFile.writeCommunicationLog(
									"Icon not found - " + imgUrl, DownloadAppStoreList.this);
						}
						} finally {
							commonGlobalVariables.closeQuietly(fileOutput);
							commonGlobalVariables.closeQuietly(inputStream);
							urlConnection.disconnect();
						}
					} else {
						handlerMessage(getString(R.string.no_network_connection));

					}
				} else {
					handlerMessage(getString(R.string.sd_card_found));
				}

			}

			catch (SocketTimeoutException e) {
				WriteLogToFile.writeCommunicationLog("exception - "
						+ e.getMessage(), DownloadAppStoreList.this);
				e.printStackTrace();
				handlerMessage(getString(R.string.connection_timeout));

			} catch (Exception e) {
				WriteLogToFile.writeCommunicationLog("exception - "
						+ e.getMessage(), DownloadAppStoreList.this);
				handlerMessage(e.toString());
				e.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(String fileName) {

			WriteLogToFile.writeCommunicationLog("On ProgressUpdate",
					DownloadAppStoreList.this);
			try {
				boolean done;
				// The check is locked on the activity, the same monitor handlerMessage holds when
				// it raises count.
				synchronized (DownloadAppStoreList.this) {
					checkCount++;
					done = (checkCount == count);
				}
				// Only the completion that brings checkCount up to count opens the list. If
				// handlerMessage has raised count, no completion matches, and the handler's finish
				// ends the screen instead.
				if (done) {
					alertDialog.dismiss();
					Intent i = new Intent(DownloadAppStoreList.this,
							CustomizedListViewAppStore.class);
					i.putExtra(KEY_ARRAY_LIST, arraylist);
					startActivity(i);
					finish();
				}

			} catch (Exception e) {
				e.printStackTrace();
				WriteLogToFile.writeCommunicationLog(
						"Exception -" + e.getMessage(),
						DownloadAppStoreList.this);

			}
		}
	}

	/**
	 * Parses the downloaded list at path, adds every line to arraylist and queues an icon download
	 * for each app that needs one. It then renames the file to appStoreListOld.txt so the next run
	 * compares against it. Lines are '|'-separated, with the package name in field 0, the icon URL
	 * in field 7 and field 8 compared between lists, so each line needs at least nine fields.
	 * Returns fname, or "UNKNOWN" after finishing the activity when storage is not mounted.
	 */
	public String readAppStoreListFile(String path, String fname)
			throws IOException {
		FileInputStream fs = null;
		FileInputStream fs00 = null;
		String strLine = "";
		String strLineOld = "";
		if (isSDCardPresent()) {
			File appStoreListOldFile = new File(
					commonGlobalVariables.getDirectoryPath(this)
							+ "/eScan/eScan AppStore/appStoreListOld.txt");
			try {
			// With a previous list present, an app gets an icon task only if it is absent from the
			// old list or its field 8 differs, e.g. the same package with field 8 changed from 2
			// to 3.
			if (appStoreListOldFile.exists()) {
				fs = new FileInputStream(path);
				BufferedReader br = new BufferedReader(new InputStreamReader(fs));
                strLine = br.readLine();
				while (strLine != null) {
					arraylist.add(strLine);
					String[] latestSpltString = new String[strLine.split("\\|").length];
					latestSpltString = strLine.split("\\|");
					String checkPackageName = latestSpltString[0];
					// icons are fetched only for new apps or apps with a changed version
					fs00 = new FileInputStream(commonGlobalVariables.getDirectoryPath(this)
							+ "/eScan/eScan AppStore/appStoreListOld.txt");
					// The old list is reopened and scanned in full for every new line, and package
					// names match case-insensitively.
					BufferedReader br1 = new BufferedReader(
							new InputStreamReader(fs00));
					strLineOld = br1.readLine();
					boolean flag = false;
					while (strLineOld != null) {
						String[] oldSpltString = new String[strLineOld
								.split("\\|").length];
						oldSpltString = strLineOld.split("\\|");
						if (checkPackageName
								.equalsIgnoreCase(oldSpltString[0])) {
							if (!latestSpltString[8]
									.equals(oldSpltString[8])) {
								count++;
								new DownloadFiles().execute(latestSpltString[7]);
							}
							// Set on any match, even when field 8 is equal, so the app is not
							// treated as new.
							flag = true;
						}
						strLineOld = br1.readLine();
						// Blank lines between entries are skipped, but a blank first line is not.
						if (strLineOld != null) {
							while (strLineOld.equals("")) {
								strLineOld = br1.readLine();
								if (strLineOld == null) {
									break;
								}
							}
						}

					}
					br1.close();
					if (flag == false) {
						count++;
						new DownloadFiles().execute(latestSpltString[7]);

					}
					strLine = br.readLine();
					if (strLine != null) {
						while (strLine.equals("")) {
							strLine = br.readLine();
							if (strLine == null) {
								break;
							}
						}
					}
				}

			} else {
				// Without a previous list every app is new, so each line queues its icon.
				fs = new FileInputStream(path);
				BufferedReader br = new BufferedReader(new InputStreamReader(fs));
				strLine = br.readLine();
				while (strLine != null) {
					arraylist.add(strLine);
					String[] latestSpltString = new String[strLine.split("\\|").length];
					latestSpltString = strLine.split("\\|");
					count++;
					new DownloadFiles().execute(latestSpltString[7]);
					strLine = br.readLine();
					if (strLine != null) {
						while (strLine.equals("")) {
							strLine = br.readLine();
							if (strLine == null) {
								break;
							}
						}
					}
				}
			}
			} finally {
				commonGlobalVariables.closeQuietly(fs);
				commonGlobalVariables.closeQuietly(fs00);
			}
			File newFIleName = new File(path);
			File appStoreOldFile = new File(
					commonGlobalVariables.getDirectoryPath(this)
							+ "/eScan/eScan AppStore/appStoreListOld.txt");
			// The old list is replaced even if some icon downloads later fail, so those apps count
			// as unchanged on the next comparison.
			newFIleName.renameTo(appStoreOldFile);
			return fname;

		} else {

			Toast.makeText(this, R.string.sd_card_is_not_mounted,
					Toast.LENGTH_SHORT).show();
			finish();
			return "UNKNOWN";

		}

	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean IsNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isConnected();
		}
		return false;

	}

	/**
	 * Requires external storage mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as absent.
	 */
	public boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reports an error from any thread. It raises count under the activity lock so the pending
	 * completions never reach it, then posts the text to handler, which toasts it and finishes the
	 * activity.
	 */
	public void handlerMessage(String msg) {
		Log.v(TAG, "handlerMesg -" + msg);
		synchronized (this) {
			count++;
		}
		Message messageSync;
		Bundle b;
		messageSync = new Message();
		b = new Bundle();
		b.putString(DownloadAppStoreList.KEY_MESSAGE_SERVER, msg);
		messageSync.setData(b);
		messageSync.arg1 = 1;
		handler.sendMessage(messageSync);
		WriteLogToFile.writeCommunicationLog("Exception in downloading - "+msg, DownloadAppStoreList.this);
	}
}
