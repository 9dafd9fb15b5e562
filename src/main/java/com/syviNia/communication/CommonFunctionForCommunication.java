package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.common.commonGlobalVariables;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server address and reply helpers shared by the communication classes.
 */
public class CommonFunctionForCommunication {

	Context context;
	SharedPreferences prefs;

	public CommonFunctionForCommunication(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The host in use (server_name), filled from server_string first. */
	public String getServerName() {
		commonGlobalVariables.CheckServerCoonection(context);
		return prefs.getString("server_name", "1111");
	}

	/** The management server's HTTP port (server_port). */
	public int getServerPort() {
		return prefs.getInt("server_port", 1111);
	}

	/**
	 * Splits a reply such as "OK|notenrolled" or "LICENSED|30{0{..." at its first '|':
	 * [0] the status, [1] the rest ("" when nothing follows the '|').
	 */
	public static String[] saperateIsinmanageResponse(String response) {
		String[] parts = response.split("\\|", 2);
		if (parts.length < 2) {
			return new String[]{parts[0], ""};
		}
		return parts;
	}

	/** Today's date, yyyyMMdd (as GeneralFunctions.getDate). */
	public static String getDate() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
