package com.syviNia.communication;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syviNia.mdm.adp.R;

import java.util.Date;
import java.util.List;

/**
 * Software facts sent to the server: one software event per installed, non-system app.
 */
public class SoftwareInformation {

	Context context;

	public SoftwareInformation(Context context) {
		this.context = context;
	}

	/** Sends eventSoftwareInformation("label|package", version, installed, updated, "0") per app. */
	public void getSoftwareInfo() {
		PackageManager pm = context.getPackageManager();
		Events events = new Events(context);
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo info : packages) {
			if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			String version = info.packageName.equals(context.getPackageName())
					? context.getString(R.string.version_number) : info.versionName;
			String label = info.applicationInfo != null ? String.valueOf(pm.getApplicationLabel(info.applicationInfo)) : info.packageName;
			events.eventSoftwareInformation(label + "|" + info.packageName, version,
					getInstallTime(pm, info.packageName), apkUpdateTime(pm, info.packageName), "0");
		}
	}

	/** When packageName was first installed, or null if it is not installed. */
	public static Date getInstallTime(PackageManager packageManager, String packageName) {
		try {
			return new Date(packageManager.getPackageInfo(packageName, 0).firstInstallTime);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** When packageName was last updated, or null if it is not installed. */
	public static Date apkUpdateTime(PackageManager packageManager, String packageName) {
		try {
			return new Date(packageManager.getPackageInfo(packageName, 0).lastUpdateTime);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
