/*
 * Receives device-administrator lifecycle callbacks for this app. onDisableRequested supplies the
 * warning text shown before deactivation. onDisabled returns early when group_property is 4.
 * Otherwise, if deactivation happens without the uninstall_admin flag while IS_PASSWORD_SET is
 * true, it sets three block flags in default preferences and starts DeviceBlockOverlayService as a
 * foreground service. The other callbacks do nothing.
 */
package com.syviNia.common;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.mdm.adp.R;

public class DeviceAdminEscanReceiver extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context context, Intent intent) {

	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The system shows this text in the confirmation dialog before removing admin rights.
		return context
				.getString(R.string.deactivating_the_device_admin_will_stop_uninstall_protection_do_you_still_want_to_disable_it_);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {

		Log.v("AdminReceivedr", "GOT IT");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// A missing key defaults to 1, so only an explicit 4 skips the block.
		if (prefs.getInt("group_property", 1) == 4) {
			return;
		}

		// Block the device when admin is removed without an authorised uninstall
		if (!prefs.getBoolean("uninstall_admin", false)
				&& prefs.getBoolean("IS_PASSWORD_SET", false)) {
			// Each apply writes asynchronously to the same preferences file, and the flags are set
			// before the overlay service starts.
			editor.putBoolean("FROM_UNINSTALLATION_POPUP", true).apply();
			editor.putBoolean("FORCE_DEVICE_BLOCK",
					true).apply();
			editor.putBoolean("CUSTOM_SCREENLOCK",
					true).apply();
			// ContextCompat picks startForegroundService on API 26 and later and plain
			// startService below it.
			ContextCompat.startForegroundService(context, new Intent(context, DeviceBlockOverlayService.class));
		}

	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {

	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {

	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {

	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {

	}

	void showToast(Context context, String msg) {
	}
}
