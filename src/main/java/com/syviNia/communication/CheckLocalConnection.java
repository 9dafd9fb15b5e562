package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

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

	/** "server_name:server_port", server_name filled from server_string first. */
	public static String getServerNamePortName(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		commonGlobalVariables.CheckServerCoonection(context);
		return prefs.getString("server_name", "1111") + ":" + prefs.getInt("server_port", 1111);
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("http://" + getServerNamePortName(context)
					+ "/isinmanage").openConnection();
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
