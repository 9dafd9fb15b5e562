/*
 * Downloads one or more URLs into the content library folder in the background, with a progress
 * dialog that cannot be cancelled and a partial wake lock held from onPreExecute until
 * onPostExecute. doInBackground makes two passes over the URLs. The first connects to each URL
 * only to add up the Content-Length values. The second streams each file to disk, publishes the
 * percentage of that total written so far, and marks the file "Open" in the Database. When exactly
 * one URL was given, the downloaded file is then opened. The background thread sets
 * IsDownlodComplete, and onPostExecute reads it to choose a success or failure toast.
 */
package com.syviNia.contentLibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * <code>FileDownloader</code> class is used to Download file
 * 
 */
class FileDownloader extends AsyncTask<String, Integer, String> {

	ProgressDialog mProgressDialog;
	Context mcontext;
	String DownloadFileName;
	public static final String IS_DOWNLOAD_COMPLETE = "is_download_complete";
	public int count1;
	@SuppressWarnings("deprecation")
	PowerManager.WakeLock mWakeLock;
	int myProgress;
	/**
	 * The constructor replaces this external-storage default with a path under
	 * commonGlobalVariables.getDirectoryPath. Files are written here, and OpenFile rebuilds the
	 * same folder path.
	 */
	public String apk_download_path = Environment
			.getExternalStorageDirectory()
			+ "/eScan/eScan Download/ContentLibrary/";
	boolean isRunning = false;
	/**
	 * Set after any single file is fully written and never cleared inside the loop, so one success
	 * among several URLs is enough for the success toast.
	 */
	boolean IsDownlodComplete = false;

	/**
	 * Constructor method of <code>FileDownloader</code>
	 * 
	 * @param context
	 *            - Context of <code>FileDownloader</code>
	 * @param fileName
	 *            - name of the file to download
	 */
	public FileDownloader(Context context, String fileName) {
		this.mcontext = context;
		this.DownloadFileName = fileName;

		// Starts indeterminate; onProgressUpdate turns it into a 0–100 bar when the first
		// percentage arrives.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		apk_download_path = commonGlobalVariables.getDirectoryPath(context)
				+ "/eScan/eScan Download/ContentLibrary/";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		IsDownlodComplete = false;
		myProgress = 0;
		PowerManager pm = (PowerManager) mcontext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Acquired without a timeout, so it relies on the release in onPostExecute.
		mWakeLock.acquire();
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(final String... aurl) {
		WriteLogToFile.writeCommunicationLog("in file download", mcontext);
		boolean isWriteStorage = false;

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			isWriteStorage = true;
		}
		ConnectivityManager manager = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network and counts as disconnected.
		boolean connected = info != null ? info.isConnected() : false;

		// If storage is not mounted, nothing is downloaded and null is returned. onPostExecute
		// ignores the returned string, so this case and "no Connection" both end in the failure
		// toast.
		if (isWriteStorage) {
			if (!connected) {
				return "no Connection";
			}

			WriteLogToFile.writeCommunicationLog("start to file download "
					+ (aurl[0]), mcontext);
			PreferenceManager.getDefaultSharedPreferences(mcontext)
					.getString("server_name", "123456789");

			new File(commonGlobalVariables.getDirectoryPath(mcontext)
					+ "/eScan/eScan Download/ContentLibrary/").mkdirs();
			Log.e("File is ", " " + aurl[0]);

			// sum up the sizes of all files to report overall progress
			long lenghtOfFile = 0;
			// Spaces are encoded as %20 and written back into aurl, so the second pass uses the
			// same strings. Asking for identity encoding keeps the reported length equal to the
			// bytes actually read.
			for (int i = 0; i < aurl.length; i++) {

				aurl[i] = aurl[i].replaceAll(" ", "%20");
				try {
					Log.e("Download Link ", aurl[i]);
					URL url1 = new URL(aurl[i]);
					URLConnection connection = url1.openConnection();
					connection.setConnectTimeout(10000);
					connection.setRequestProperty(
							"Accept-Encoding", "identity");
					connection.connect();
					lenghtOfFile += connection.getContentLength();

				} catch (Exception e) {
					// retry over https when the plain http url is not found
					if ((e instanceof FileNotFoundException)) {
						if (!e.getMessage().contains("https")) {
							if (e.getMessage().contains("http")) {
								doInBackground(new String[] { e.getMessage().replace("http", "https") });
								WriteLogToFile.write_general_log("Create Secure Url " + e.getMessage().replace("http", "https"), mcontext);
							}
						}
					}
					WriteLogToFile.writeCommunicationLog(
							e.getMessage(),
							mcontext);
					e.printStackTrace();
				}
			}
			WriteLogToFile.writeCommunicationLog(
					"total download size-"
							+ String.valueOf(lenghtOfFile),
					mcontext);
			// total counts bytes across all files, so the progress bar shows overall progress
			// rather than progress per file.
			int count = 0;
			long total = 0;
			for (int i = 0; i < aurl.length; i++) {
				try {
					// insert space and replace it by %20
					aurl[i] = aurl[i].replaceAll(" ", "%20");
					// The name is everything after the last '/'. For example, "…/docs/a b.pdf" has
					// become "…/docs/a%20b.pdf" and gives "a%20b.pdf", which is used both on disk
					// and as the database key.
					String fileName = aurl[i]
							.substring(aurl[i].lastIndexOf('/') + 1, aurl[i]
									.length());

					URL url = new URL(aurl[i]);
					URLConnection conection = url.openConnection();
					conection.setConnectTimeout(10000);
					conection.setRequestProperty(
							"Accept-Encoding", "identity");
					conection.connect();

					WriteLogToFile
							.writeCommunicationLog(
									"file for download-"
											+ fileName,
									mcontext);
					File dn_file = new File(
							apk_download_path + "/" + fileName);
					Log.e("File directory ", dn_file.getAbsolutePath());
					dn_file.length();

					// The data is read through a separate stream opened by url.openStream(),
					// buffered with 8192 bytes.
					InputStream input = new BufferedInputStream(
							url.openStream(), 8192);
					OutputStream output = null;
					try {
						output = new FileOutputStream(
								apk_download_path + "/" + fileName);

						byte data[] = new byte[1024];

						while ((count = input.read(data)) != -1) {
							// publishing the progress....
							if (lenghtOfFile > 0) {
								// Worked in long so the multiplication stays wide, and computed
								// before count is added. For example, 51200 of 204800 bytes gives
								// 5120000/204800 = 25. No progress is published when the summed
								// length is 0 or less.
								long temp = total * 100;
								myProgress = (int) (temp / lenghtOfFile);
								publishProgress(myProgress);
							}
							total += count;

							output.write(data, 0, count);
						}

						output.flush();
					} finally {
						// The nested finally closes input even if closing output throws.
						try {
							if (output != null) {
								output.close();
							}
						} finally {
							input.close();
						}
					}
					IsDownlodComplete = true;

					// Marks the library row for this file name with status "Open", which the list
					// adapter shows as the file's status.
					Database db = new Database(mcontext);
					db.open();
					db.updateStatusContentLibrary(fileName, "Open");
					db.close();

					// Only a single-URL download opens its file automatically, and it does so from
					// the background thread.
					if (aurl.length == 1) {
						OpenFile(fileName);
					}
				} catch (Exception e) {
					Log.e("Exception Occurred 2", e.getMessage() + " \n " + aurl);
					// In this pass, a retry over https also requires the exception message to be a
					// valid URL.
					if (e instanceof FileNotFoundException) {
						if (URLUtil.isValidUrl(e.getMessage())) {
							if (!e.getMessage().contains("https")) {
								doInBackground(new String[] {e.getMessage().replace("http", "https")});
							}
						}
					}
					WriteLogToFile
							.writeCommunicationLog(
									"Download Exception"
											+ e.getMessage(),
									mcontext);
					e.printStackTrace();

				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(progress[0]);

	}

	@Override
	protected void onPostExecute(String str) {
		// Releases the lock taken in onPreExecute, then chooses the toast from IsDownlodComplete
		// rather than from str.
		mWakeLock.release();
		mProgressDialog.dismiss();

		if (IsDownlodComplete) {

			Toast.makeText(mcontext, R.string.file_downloaded,
					Toast.LENGTH_SHORT).show();
		} else {

			Toast.makeText(mcontext, R.string.downloading_fail,
					Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Builds the file path from getDirectoryPath plus the content library folder, the same place
	 * doInBackground writes to. It then asks the system for a viewer by MIME type.
	 */
	public void OpenFile(final String name) {
		try {
			WriteLogToFile.writeCommunicationLog("Open file after download-"
					+ name, mcontext);

			Intent intent = null;
			/*
			 * Finding the Extension of the the file Downloaded
			 */
			String extension = null;

			int lastIndexOf = name.lastIndexOf('.');
			// Requiring an index above 0 means a name with no dot, or whose only dot comes first
			// (such as ".pdf"), gets a null extension and so a null MIME type. "report.PDF" gives
			// "pdf".
			if (lastIndexOf > 0) {

				extension = name.substring(lastIndexOf + 1);
			}

			File file = new File(
					commonGlobalVariables.getDirectoryPath(mcontext)
							+ "/eScan/eScan Download/ContentLibrary/" + name);

			/*
			 * Open the downloaded file with a viewer matching its MIME type
			 */
			intent = new Intent(Intent.ACTION_VIEW);

			String strExt = extension == null ? null : extension.toLowerCase();
			// The authority must match a FileProvider declared for the app. The read grant lets
			// the chosen viewer open the content URI.
			intent.setDataAndType(FileProvider.getUriForFile(mcontext, "com.syviNia.mdm.adp.provider", file),
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mcontext.startActivity(intent);

		} catch (Exception e) {
			Log.e("Open FIle Exception ", e.getMessage());
			Toast.makeText(mcontext, R.string.no_activity_found_to_handle_file, Toast.LENGTH_LONG).show();
			WriteLogToFile.writeCommunicationLog("Exception Open file after download-"
					+ name + " " + e, mcontext);
			e.printStackTrace();

		}
	}

}
