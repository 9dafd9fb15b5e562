package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Moves files between the device and the management server: uploadFile posts a file to the
 * server's backup link (/mdm/backup), downloadFile saves a file from the
 * server into the app's directory.
 */
public class UploadToServer {

	Context context;
	SharedPreferences prefs;
	static final String BOUNDARY = "mwdataseparator";

	public UploadToServer(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Posts the file at sourceFileUri as multipart/form-data. type names the kind of upload, for
	 * example "Backup Log". Returns the server's response code, or 0 when nothing was sent.
	 */
	public int uploadFile(String sourceFileUri, String type) {
		File sourceFile = new File(sourceFileUri);
		if (!sourceFile.isFile()) {
			WriteLogToFile.writeCommunicationLog("Upload: source file not found " + sourceFileUri, context);
			return 0;
		}
		HttpURLConnection conn = null;
		try {
			String url = "http://" + CheckLocalConnection.getServerNamePortName(context) + "/mdm/backup"
					+ "?FileName=" + Uri.encode(sourceFile.getName())
					+ "&CompName=" + Uri.encode(prefs.getString("user_mobile_number", "UNKNOWN"))
					+ "&Type=" + Uri.encode(type);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + sourceFile.getName() + "\"\r\n\r\n");
			FileInputStream in = new FileInputStream(sourceFile);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				dos.write(buffer, 0, count);
			}
			in.close();
			dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			dos.flush();
			dos.close();
			int responseCode = conn.getResponseCode();
			WriteLogToFile.writeCommunicationLog("Upload " + type + " " + sourceFile.getName() + " response " + responseCode, context);
			return responseCode;
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Upload failed " + e.getMessage(), context);
			return 0;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Saves fileUrl as fileName in commonGlobalVariables.getDirectoryPath. Returns 0 on success,
	 * 1 on failure.
	 */
	public int downloadFile(String fileName, String fileUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fileUrl.replaceAll(" ", "%20")).openConnection();
			conn.setConnectTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				WriteLogToFile.writeCommunicationLog("Download " + fileUrl + " response " + conn.getResponseCode(), context);
				return 1;
			}
			File target = new File(commonGlobalVariables.getDirectoryPath(context) + File.separator + fileName);
			target.getParentFile().mkdirs();
			InputStream input = new BufferedInputStream(conn.getInputStream(), 8192);
			OutputStream output = new FileOutputStream(target);
			byte[] data = new byte[8192];
			int count;
			while ((count = input.read(data)) > 0) {
				output.write(data, 0, count);
			}
			output.close();
			input.close();
			return 0;
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Download failed " + e.getMessage(), context);
			return 1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
