package com.syviNia.antiTheftCloud;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.Data_wipe_preference;
import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.common.Database;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.WriteLogToFile;

import java.io.File;

/**
 * Carries out the anti-theft commands (lock, unlock, wipe, locate, scream, transfer account) on the
 * device. Lock and wipe go through DevicePolicyManager and need this app's device admin.
 */
public class AntiTheftFunctioning {
	private Context context;
	private DevicePolicyManager mDPM;
	private ComponentName mAdminName;
	private SharedPreferences pref;

	public AntiTheftFunctioning(Context context) {
		this.context = context;
		mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAdminName = new ComponentName(context, DeviceAdminEscanReceiver.class);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Locks the screen; with FORCE_DEVICE_BLOCK set the password overlay is shown too. */
	public boolean onBlockMessageUsingDeviceAdmin() {
		if (!mDPM.isAdminActive(mAdminName)) {
			WriteLogToFile.write_general_log("AntiTheftFunctioning - lock: device admin not active", context);
			return false;
		}
		if (pref.getBoolean("FORCE_DEVICE_BLOCK", false)) {
			ContextCompat.startForegroundService(context, new Intent(context, DeviceBlockOverlayService.class));
		}
		mDPM.lockNow();
		return true;
	}

	/** Lifts a block: clears the lock flags and removes the password overlay. */
	public boolean onUnBlockMessageUsingDeviceAdmin() {
		if (!mDPM.isAdminActive(mAdminName)) {
			return false;
		}
		pref.edit().putBoolean("FORCE_DEVICE_BLOCK", false).putBoolean("CUSTOM_SCREENLOCK", false)
				.putBoolean("is_blocked", false).commit();
		context.stopService(new Intent(context, DeviceBlockOverlayService.class));
		return true;
	}

	/**
	 * Wipes what the data wipe settings chose: the folders of folder_table, and with personal data
	 * the whole device through DevicePolicyManager. Nothing is wiped while data wipe is off.
	 */
	public boolean onWipeDataMessage() {
		if (!pref.getBoolean(Data_wipe_preference.KEY_ENABLE_DATA_WIPE, false)) {
			return false;
		}
		boolean wiped = false;
		Database db = new Database(context);
		db.open();
		Cursor cursor = db.getFolderTableCursor();
		while (cursor.moveToNext()) {
			wiped |= deleteRecursive(new File(cursor.getString(cursor.getColumnIndexOrThrow("folder_path"))));
		}
		cursor.close();
		db.close();
		if (pref.getBoolean(Data_wipe_preference.KEY_PERSONAL_DATA, false) && mDPM.isAdminActive(mAdminName)) {
			mDPM.wipeData(0);
			wiped = true;
		}
		return wiped;
	}

	private boolean deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	/** Sounds the siren until the secret code is entered. */
	public void scream(Context context) {
		Intent i = new Intent(context, ScreamActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/** Asks for one location fix; the result goes to the caller's callback with its sync id. */
	public void locate(MyLocation.LocationResult locationResult, int syncId) {
		new MyLocation().getLocation(context, locationResult, syncId);
	}

	/** The device has moved to another anti-theft account: it must log in again. */
	public void transferAccount(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("registered_on_server", false).commit();
	}
}
