/*
 * Builds a checklist of launchable installed apps and keeps each app's checked state as a boolean
 * under its package name in the "applicationPreference" preferences. onCreate gathers the
 * installed apps, drops home-screen packages and this app itself, and on the first run stores
 * every remaining package as checked. It then keeps only packages that have a launcher activity.
 * Row views read the stored flag, while row taps and the options-menu toggle write it and redraw
 * the list. A first-run flag and an "is_setting_change" flag live in the default shared
 * preferences, reached through the static helpers at the bottom.
 */
package com.syviNia.parental;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.List;

public class ApplicationList extends ListActivity {

	private SharedPreferences pref;
	/**
	 * Starts as every installed app and is narrowed in onCreate; after that it is the same list
	 * the adapter shows, so list positions index into it.
	 */
	List<ApplicationInfo> installedApplications;
	public static final String APPLICATION_PREFERENCE = "applicationPreference";
	private PackageManager pm;
	private SharedPreferences.Editor prefEditor;
	/**
	 * Key in the default shared preferences; when absent it reads as true, which marks the first
	 * run.
	 */
	public static String key_is_first_time_applock = "is_firsttime_applock";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("ApplicationList- create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_list_layout);
		((TextView) findViewById(R.id.tvPickerHead)).setText(R.string.application_list);
		pm = getPackageManager();
		((TextView) findViewById(R.id.tvHead)).setText(getString(R.string.you_can_select_apps_to_which));
		((TextView) findViewById(R.id.tvSubHead)).setText(R.string.allow_only_following_apps);
		((LinearLayout) findViewById(R.id.llIdentificationButton)).setVisibility(android.view.View.VISIBLE);
		// Mode 0 keeps the file private to this app; keys are package names and values are the row
		// checked state.
		pref = getSharedPreferences(APPLICATION_PREFERENCE, 0);
		prefEditor = pref.edit();
		installedApplications = getPackageManager().getInstalledApplications(0);
		// Get home packages and remove them from list
		PackageManager localPackageManager = getPackageManager();
		Intent localIntent = new Intent("android.intent.action.MAIN");
		localIntent.addCategory("android.intent.category.HOME");
		// Each home activity's package is removed; the inner loop stops at the first
		// case-insensitive match, so one list entry is removed per resolved home activity.
		List<ResolveInfo> localList2 = localPackageManager.queryIntentActivities(localIntent, 0);
		if (localList2 != null) {
			for (ResolveInfo app : localList2) {
				String pack = app.activityInfo.packageName;
				int x = 0;
				while (installedApplications.size() > x) {
					String str = installedApplications.get(x).packageName;
					if (str.equalsIgnoreCase(pack)) {
						installedApplications.remove(x);
						break;
					}
					x++;
				}
			}
		}
		String packageName = getPackageName();
		// This app's own package is removed; remove(i--) steps the index back so the loop's
		// increment lands on the element that shifted into the freed slot, e.g. removing at 3
		// leaves i at 3 on the next pass, now holding the former element 4.
		for (int i = 0; installedApplications.size() > i; i++) {
			ApplicationInfo ai = installedApplications.get(i);
			if (ai.packageName.equalsIgnoreCase(packageName)) {
				installedApplications.remove(i--);
				continue;
			}

			// On the first run every package left so far is stored as true, so all rows start
			// checked. The flag is only cleared after the loop, so each iteration still sees it
			// true. This runs before the launcher filter below, so packages without a launcher
			// activity are stored too.
			if (getisFirstTimeAppLockStatus(key_is_first_time_applock, getApplicationContext())) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(ai.packageName, true);
				editor.commit();
			}
		}
		// Clearing the flag means later visits keep whatever the user has set instead of
		// reseeding.
		if (getisFirstTimeAppLockStatus(key_is_first_time_applock, getApplicationContext())) {
			setisFirstTimeAppLockStatus(key_is_first_time_applock, false, getApplicationContext());
		}
		List<AppWidgetProviderInfo> appWidgetInfoList = AppWidgetManager.getInstance(this).getInstalledProviders();
		List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
		List<String> systemPackages = new ArrayList<String>();
		for (int i = 0; i < installedPackages.size(); i++) {
			PackageInfo packageInfo = installedPackages.get(i);
			boolean isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (isSystemApp != true) {
				systemPackages.add(packageInfo.applicationInfo.packageName);
			}
		}
		List<String> widgetsPackages = new ArrayList<String>();
		// add widgets packages
		for (int i = 0; i < systemPackages.size(); i++) {
			String packageName_ = systemPackages.get(i);
			// widgets
			for (AppWidgetProviderInfo widgetInfo : appWidgetInfoList) {
				if (widgetInfo.provider.toString().contains(packageName_)) {
					widgetsPackages.add(packageName_);
					break;
				}
			}
		}
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Only packages with a CATEGORY_LAUNCHER activity stay; the filter walks
		// installedApplications, so the home-package and self removals above still hold.
		List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
		List<String> luch_able_apps = new ArrayList<String>();

		for (ResolveInfo resolveInfo : pkgAppsList) {
			Log.e("Lunch able app ", resolveInfo.activityInfo.packageName);
			luch_able_apps.add(resolveInfo.activityInfo.packageName);
		}

		List<ApplicationInfo> newList = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo apiDetail : installedApplications) {
			if (luch_able_apps.contains(apiDetail.packageName)) {
				newList.add(apiDetail);
			}
		}
		// Reassigned before the adapter and click listener are created, so both use the filtered
		// list.
		installedApplications = newList;

		CustomAdapter ca = new CustomAdapter(this, R.layout.multi_choice_row, R.id.textView1, installedApplications);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(ca);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View row, int position, long arg3) {
				// The preference is written from the state before the flip, so the stored value
				// and the box end up equal: a checked box stores false and then shows unchecked.
				CheckBox chk = (CheckBox) row.findViewById(R.id.cbRow);
				boolean checked = chk.isChecked();
				// A manual toggle also marks the first run as over and records in the default
				// preferences that settings changed.
				setisFirstTimeAppLockStatus(key_is_first_time_applock, false, getApplicationContext());
				prefEditor.putBoolean(installedApplications.get(position).packageName, !checked);
				prefEditor.commit();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationList.this).edit();
				editor.putBoolean("is_setting_change", true);
				editor.commit();
				chk.setChecked(!checked);
			}
		});
	}

	/**
	 * Draws each row from the stored flag rather than from the ListView's own choice state, so
	 * rows follow the preferences after notifyDataSetChanged.
	 */
	private class CustomAdapter extends ArrayAdapter<ApplicationInfo> {
		public CustomAdapter(Context context, int resource, int textViewResourceId, List<ApplicationInfo> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused as they are; every field below is reset so an earlier app's
			// icon, label or checkbox does not show.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.multi_choice_row, null);
			}
			ImageView imgRow = (ImageView) row.findViewById(R.id.imgRow);
			TextView tvRow = (TextView) row.findViewById(R.id.tvRow);
			CheckBox cbRow = (CheckBox) row.findViewById(R.id.cbRow);
			imgRow.setVisibility(View.VISIBLE);
			cbRow.setVisibility(View.VISIBLE);
			ApplicationInfo applicationInfo = getItem(position);
			cbRow.setEnabled(true);
			tvRow.setEnabled(true);
			imgRow.setImageDrawable(applicationInfo.loadIcon(pm));
			tvRow.setText(applicationInfo.loadLabel(pm));
			// Packages never written default to unchecked.
			cbRow.setChecked(pref.getBoolean(applicationInfo.packageName, false));
			return row;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		WriteLogToFile.write_general_log("ApplicationList- option create", this);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_parantel_application, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WriteLogToFile.write_general_log("ApplicationList- option item", this);
		switch (item.getItemId()) {
		case R.id.select:
			// If any app is unchecked, all become checked; only when every app is already checked
			// do all become unchecked. E.g. 5 apps with 4 checked gives blockAll true and all 5
			// stored true. With an empty list nothing is written.
			boolean blockAll = false;
			for (ApplicationInfo enabledApp : installedApplications) {
				if (pref.getBoolean(enabledApp.packageName, false) != true) {
					blockAll = true;
					break;
				}
			}
			for (ApplicationInfo enabledApp : installedApplications) {
				prefEditor.putBoolean(enabledApp.packageName, blockAll);
			}
			prefEditor.commit();
			((CustomAdapter) getListAdapter()).notifyDataSetChanged();
			return true;

		case R.id.icontext:
			Intent helpIntent = new Intent(ApplicationList.this, MainHelp.class);
			helpIntent.putExtra("raw_id", R.raw.blocked_apps_help);
			startActivity(helpIntent);
			return true;
		}
		return true;
	}

	/**
	 * Writes with commit, so the value is on disk before returning.
	 */
	public static void setisFirstTimeAppLockStatus(String key, boolean value, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Absent keys return true.
	 */
	public static boolean getisFirstTimeAppLockStatus(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}
}
