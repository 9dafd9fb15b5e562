/*
 * Serves as the app store settings screen: when external storage is mounted it makes sure the
 * AppStore and Download folders exist under the directory from
 * commonGlobalVariables.getDirectoryPath, and it wires two preferences to open either the
 * downloaded-APK list or the store list. Each click checks storage again before starting the next
 * activity, so storage removed after the screen opens is still caught.
 */
package com.syviNia.appstore;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;

/*
 * This Class is used for:-
 * 1.Create eScan AppStore and eScan Download folders if they are not available
 * 2.Check SD card is present or not
 * 3.Open the downloaded applications list or the AppStore list
 */

public class AppStoreSetting extends PreferenceActivity

{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences keyed download and app_store must be defined in this XML, because the
		// results of findPreference below are used directly.
		addPreferencesFromResource(R.xml.app_store_preference);
		/*
		 * Create eScanAppStore Directory
		 */
		if (isSDCardPresent())
		{
			File pathAppStore = new File(commonGlobalVariables.getDirectoryPath(AppStoreSetting.this),
					"/eScan/eScan AppStore");
			File pathDowanload = new File(
					commonGlobalVariables.getDirectoryPath(AppStoreSetting.this),
					"/eScan/eScan Download");
			// mkdir makes only the last folder of each path, so these calls rely on the eScan
			// parent folder already being there.
			if (!pathAppStore.exists())
				pathAppStore.mkdir();
			if (!pathDowanload.exists())
				pathDowanload.mkdir();
		}
		else
		{
			Toast.makeText(AppStoreSetting.this, R.string.sd_card_is_not_present_or_not_mounted,
					Toast.LENGTH_SHORT).show();
		}
		/*
		 * Downloaded applications button action
		 */
		findPreference("download").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							if (isSDCardPresent()) {
								Intent intent = new Intent(AppStoreSetting.this,
										CustomizedListView.class);
								startActivity(intent);
							} else {
								Toast.makeText(
										AppStoreSetting.this,
										R.string.sd_card_is_not_present_on_device_please_insert_the_card_and_try_again,
										Toast.LENGTH_LONG).show();
							}
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
						// Returning false reports the click to the preference framework as not
						// handled; the activity has already been started by then.
						return false;
					}
				});
		/*
		 * AppStore list button action
		 */
		findPreference("app_store").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							if (isSDCardPresent()) {
								Intent i = new Intent(AppStoreSetting.this,
										DownloadAppStoreList.class);
								startActivity(i);
							} else {
								Toast.makeText(
										AppStoreSetting.this,
										R.string.sd_card_is_not_present_on_device_please_insert_the_card_and_try_again,
										Toast.LENGTH_LONG).show();
							}
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
						return false;
					}
				});
	}
	/* checking sd card is present or not */
	public boolean isSDCardPresent() {
		// True only for MEDIA_MOUNTED, so read-only, removed or shared storage all count as
		// absent.
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
}
