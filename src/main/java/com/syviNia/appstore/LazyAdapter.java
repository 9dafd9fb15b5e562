/*
 * Renders each entry of data as a row describing a downloaded APK. The entry's "title" names a
 * file in the eScan Download directory, and getView reads that archive through PackageManager for
 * its label, version and icon, and shows its size. A title containing "/sameVersion" selects a
 * second row layout whose views are disabled and whose version text is grey rather than green.
 * getItemViewType reports the same split so that recycled rows keep the matching layout.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so it is shared by all adapters and replaced by each new adapter's constructor.
	 */
	private static LayoutInflater inflater = null;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		try {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the entry's map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 1 for titles containing /sameVersion and 0 otherwise; a null title gets type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		String title = data.get(position).get("title");
		return (title != null && title.contains("/sameVersion")) ? 1 : 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		HashMap<String, String> song = new HashMap<String, String>();
		String text;
		boolean flag = false;
		try {
			song = data.get(position);
			text = song.get("title");
			// The marker is cut at the last '/', e.g. "app.apk/sameVersion" becomes "app.apk".
			if (text.contains("/sameVersion")) {
				text = text.substring(0, text.lastIndexOf('/'));
				flag = true;
			}

			if (convertView == null) {
				if (flag) {
					vi = inflater.inflate(R.layout.contentlistitem_hide, null);
				} else {
					vi = inflater.inflate(R.layout.contentlistitem, null);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return vi;
		}

		try {
			TextView fileNamelibrary = (TextView) vi
					.findViewById(R.id.fileNamelibrary);
			TextView fileDateLibrary = (TextView) vi
					.findViewById(R.id.fileDateLibrary);
			TextView fileSizeLibrary = (TextView) vi
					.findViewById(R.id.fileSizeLibrary);
			ImageView fileImageLibrary = (ImageView) vi
					.findViewById(R.id.fileImageLibrary);
			TextView filestatus = (TextView) vi
					.findViewById(R.id.filestauslibrary);
			String path = commonGlobalVariables
					.getDirectoryPath(activity)
					+ "/eScan/eScan Download/"
					+ text;
			final PackageManager pm = activity.getPackageManager();
			// sourceDir and publicSourceDir must point to the archive for loadLabel and loadIcon
			// to read an uninstalled APK's resources. If the file cannot be parsed, the resulting
			// exception is caught and the row keeps whatever it showed before.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
			packageInfo.applicationInfo.sourceDir = path;
			packageInfo.applicationInfo.publicSourceDir = path;
			String apkName = packageInfo.applicationInfo.loadLabel(pm)
					.toString();
			File file = new File(
					commonGlobalVariables
							.getDirectoryPath(activity)
							+ "/eScan/eScan Download/"
							+ text);
			fileNamelibrary.setText(apkName);
			fileSizeLibrary.setText(sizeOfApk(file));
			// Every row shows Install; on sameVersion rows it is disabled and cannot take focus.
			filestatus.setText("Install");
			if (flag) {
				filestatus.setEnabled(false);
				fileNamelibrary.setEnabled(false);
				fileDateLibrary.setEnabled(false);
				fileSizeLibrary.setEnabled(false);
				fileImageLibrary.setEnabled(false);
				filestatus.setFocusable(false);
				String text1 = "<font color=\"#736F6E\">"
						+ activity.getString(R.string.version_) + "</font>";
				fileDateLibrary.setText(Html.fromHtml(text1
						+ packageInfo.versionName));

			} else {
				filestatus.setEnabled(true);
				fileNamelibrary.setEnabled(true);
				fileDateLibrary.setEnabled(true);
				fileSizeLibrary.setEnabled(true);
				fileImageLibrary.setEnabled(true);

				String text1 = "<font color=\"#00FF00\">"
						+ activity.getString(R.string.version_) + "</font>";
				fileDateLibrary.setText(Html.fromHtml(text1
						+ packageInfo.versionName));
			}
			Drawable packageIcon = packageInfo.applicationInfo.loadIcon(pm);
			fileImageLibrary.setImageDrawable(packageIcon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}

	/**
	 * Whole kilobytes by integer division, e.g. 2,560,000 bytes gives "2500Kb", and a missing file
	 * gives "0Kb".
	 */
	public String sizeOfApk(File apk) {
		String size;
		long fileSize = apk.length();
		size = Long.toString(fileSize / 1024) + "Kb";
		return size.toString();
	}

}
