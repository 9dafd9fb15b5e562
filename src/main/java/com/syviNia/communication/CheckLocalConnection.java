package com.syviNia.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.syviNia.common.WriteLogToFile;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the management server answers on server_name:server_port. The result is the
 * server's HTTP status line, or null when it cannot be reached.
 */
public class CheckLocalConnection extends AsyncTask<Void, Void, String> {

	Context context;

	public CheckLocalConnection(Context context) {
		this.context = context;
	}

	public static String getServerNamePortName(Context context) {
		return GeneralFunctions.getServerNamePortName(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("http://" + getServerNamePortName(context)
					+ GeneralFunctions.INSTALLATION_CHECK_LINK).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() + " " + connection.getResponseMessage();
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("Local connection check failed - " + e.getMessage(), context);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
