package com.syviNia.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.syviNia.additional.ZipFile;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.UploadToServer;

import java.io.File;

/**
 * Uploads the zipped log (eScan/eScan_log.zip; the eScan_log folder is zipped here when the caller
 * has not) to the management server; a zip the server took (HTTP 200) is deleted.
 */
public class LogBackup extends AsyncTask<String, Void, Integer> {

	Context context;

	public LogBackup(Context context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String path = commonGlobalVariables.getDirectoryPath(context) + "/eScan";
		File zip = new File(path + "/eScan_log.zip");
		if (!zip.exists())
			new ZipFile().zipFileAtPath(path + "/eScan_log", zip.toString());
		int responseCode = new UploadToServer(context).uploadFile(zip.toString(), "Backup Log");
		if (responseCode == 200) {
			WriteLogToFile.writeCommunicationLog("Log File Uploaded On Server Successfully", context);
			zip.delete();
		} else {
			WriteLogToFile.writeCommunicationLog("Log File Upload failed " + responseCode, context);
		}
		return responseCode;
	}
}
