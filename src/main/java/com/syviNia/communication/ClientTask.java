package com.syviNia.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.syviNia.common.WriteLogToFile;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection to the server and reports the outcome as text: "Connected to
 * host:port", or the failure's message ("Network is unreachable", "isConnected failed: ...").
 */
public class ClientTask extends AsyncTask<Void, Void, String> {

	String serverName;
	int serverPort;
	Context context;

	public ClientTask(String serverName, int serverPort, Context context) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(serverName, serverPort), 5000);
			return "Connected to " + serverName + ":" + serverPort;
		} catch (Exception e) {
			String message = String.valueOf(e.getMessage());
			WriteLogToFile.writeCommunicationLog("ClientTask " + serverName + ":" + serverPort + " - " + message, context);
			if (message.contains("Network is unreachable")) {
				return message;
			}
			return "isConnected failed: " + message;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
