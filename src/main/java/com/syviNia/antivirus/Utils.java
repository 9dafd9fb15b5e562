package com.syviNia.antivirus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class Utils
{

	/**
	 * convert Dp to Pixel
	 */
	public static float dp2px(Resources resources, float dp)
	{
		final float scale = resources.getDisplayMetrics().density;
		return dp * scale + 0.5f;
	}

	/**
	 * convert Sp to Pixel
	 */
	public static float sp2px(Resources resources, float sp)
	{
		final float scale = resources.getDisplayMetrics().scaledDensity;
		return sp * scale;
	}

	/**
	 * convert a count of seconds to "00:00:00" format
	 * @param count
	 * @return formatted time
	 */
	static String timeString(int count)
	{
		StringBuilder sb = new StringBuilder();

		int second = count % 60;
		count = count / 60;
		int hour = count / 60;
		int minute = count % 60;

		sb.append(hour > 9 ? String.valueOf(hour) : "0" + String.valueOf(hour));
		sb.append(":");
		sb.append(minute > 9 ? String.valueOf(minute) : "0" + String.valueOf(minute));
		sb.append(":");
		sb.append(second > 9 ? String.valueOf(second) : "0" + String.valueOf(second));

		return sb.toString();
	}

	/**
	 * get application name based on package info
	 * @param context
	 * @param packageName
	 * @return application Name
	 */
	static String getAppName(Context context, String packageName)
	{
		PackageManager mPackageManager = context.getPackageManager();
		try
		{
			ApplicationInfo app = mPackageManager
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			return mPackageManager.getApplicationLabel(app).toString();
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return packageName;

	}
}
