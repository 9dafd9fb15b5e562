/*
 * Fills a list of app store entries, each a map whose "title" value is a pipe-separated record.
 * getView picks one of two row layouts based on whether the title contains "/alreadyDownloaded"
 * and greys out downloaded rows. It also loads each row's icon from a local AppStore folder, using
 * the file name taken from field 7. Any exception while filling a row is caught, and the view is
 * returned as it stands.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AppListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so every adapter shares one inflater, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	Context ctx;

	@SuppressWarnings("static-access")
	public AppListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		try {
			activity = a;
			ctx = a;
			data = d;
			inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the map at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			HashMap<String, String> song = new HashMap<String, String>();
			String appNameData = data.get(position).get("title");
			boolean fileApkDownloaded = true;
			// The downloaded flag is the text after the last '/'. For example,
			// "A|…|img/a.png/alreadyDownloaded" becomes "A|…|img/a.png".
			if (appNameData.contains("/alreadyDownloaded")) {
				appNameData = appNameData.substring(0, appNameData.lastIndexOf('/'));
				fileApkDownloaded = true;
			} else {
				fileApkDownloaded = false;
			}
			// A recycled view is reused only when it was inflated for the same downloaded state;
			// only enabled state and text are reset below.
			if (convertView == null || !Boolean.valueOf(fileApkDownloaded).equals(convertView.getTag())) {

				if (fileApkDownloaded) {
					convertView = inflater.inflate(R.layout.contentlistitem_hide, null);
				} else {
					convertView = inflater.inflate(R.layout.contentlistitem, null);
				}
				convertView.setTag(Boolean.valueOf(fileApkDownloaded));

			}

			TextView tv_fileName = (TextView) convertView.findViewById(R.id.fileNamelibrary);
			TextView tv_fileDate = (TextView) convertView.findViewById(R.id.fileDateLibrary);
			TextView tv_fileSize = (TextView) convertView.findViewById(R.id.fileSizeLibrary);
			TextView tv_filenStatus = (TextView) convertView.findViewById(R.id.filestauslibrary);
			ImageView img_fileImage = (ImageView) convertView.findViewById(R.id.fileImageLibrary);

			// Split is given a regex, so the pipe is escaped. Field 0 is the name, field 3 the
			// version, field 4 the size in KB and field 7 the image path. A record with fewer than
			// eight fields throws, and the catch below leaves the row partly filled.
			String[] appNameDataDetail = appNameData.split("\\|");

			tv_fileName.setText(appNameDataDetail[0]);
			final String ifNewVersionAvailable = appNameDataDetail[5];
			tv_fileSize.setText(appNameDataDetail[4] + activity.getString(R.string.kb));
			tv_filenStatus.setText(R.string.download_install);

			String version = activity.getString(R.string.version_);

			if (fileApkDownloaded) {

				// Downloaded rows are disabled and made non-clickable.
				tv_filenStatus.setEnabled(false);
				tv_fileName.setEnabled(false);
				tv_fileDate.setEnabled(false);
				tv_fileSize.setEnabled(false);
				img_fileImage.setEnabled(false);
				tv_filenStatus.setFocusable(false);
				tv_filenStatus.setClickable(false);
				tv_fileDate
						.setText(Html.fromHtml("<font color=\"#736F6E\">" + version + "</font>" + appNameDataDetail[3]));

			} else {
				// Rows inflated for the other state are never reused here, so only these settings
				// need setting again on a recycled view.
				tv_filenStatus.setEnabled(true);
				tv_filenStatus.setTextAppearance(activity, R.style.TextView);

				tv_fileName.setEnabled(true);
				tv_fileDate.setEnabled(true);
				tv_fileSize.setEnabled(true);
				tv_fileSize.setTextColor(Color.GREEN);
				img_fileImage.setEnabled(true);
				convertView.setEnabled(true);
				tv_fileDate.setText(Html.fromHtml("<font color=\"#00FF00\">" + version + "</font>" + appNameDataDetail[3]));
			}
			String img_names = appNameDataDetail[7];
			// Keeps the text after the last '/', so "icons/app.png" gives "app.png". With no '/',
			// lastIndexOf returns -1 and the whole string is kept.
			String img_name = img_names.substring(img_names.lastIndexOf('/') + 1, img_names.length());

			// decodeFile returns null when the file is missing or unreadable, and a null bitmap
			// leaves the image view empty.
			Bitmap bitmap = BitmapFactory
					.decodeFile(commonGlobalVariables.getDirectoryPath(ctx) + "/eScan/eScan AppStore/" + img_name);
			img_fileImage.setImageBitmap(bitmap);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// When an exception occurs before inflation on a null convertView, null is returned.
		return convertView;
	}
}
