package com.bd.android.shared.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bd.android.shared.R;
import com.bd.android.shared.notifications.NotificationsUtils;

/**
 * Base service that can promote itself to a foreground service on Android O and newer,
 * and keeps a count of the live instances.
 */
public class ForegroundService extends Service {

	/**
	 * Counts live instances across every subclass; onCreate and onDestroy adjust it on the main
	 * thread, so it is not synchronized.
	 */
	private static int mCountForegroundServices = 0;
	private final ServiceBinder<ForegroundService> mServiceBinder = new ServiceBinder<>();

	@Override
	public void onCreate() {
		super.onCreate();
		mCountForegroundServices++;
	}

	/**
	 * If the api is >= O the service will be forced to run as foreground,
	 * using the default foreground services notification
	 * @param intent the intent used to start the service
	 */
	public void forceForeground(Intent intent) {
		// Below O nothing happens, so the caller's normal start stays a background start.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			ContextCompat.startForegroundService(this, intent);
			// Uses notification id 9999 as both overloads do, so a second call replaces the same
			// notification rather than adding one.
			startForeground(9999, NotificationsUtils.getForegroundServicesNotification(this, R.color.notification_icon_color).build());
		}
	}

	/**
	 * If the api is >= O the service will be forced to run as foreground
	 * @param intent the intent used to start the service
	 * @param builderNotification builder of the notification shown while in foreground
	 */
	public void forceForeground(Intent intent, NotificationCompat.Builder builderNotification) {
		// From O on, the service must be started as foreground and show its notification
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			ContextCompat.startForegroundService(this, intent);
			startForeground(9999, builderNotification.build());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Decremented only here, so the count falls back to zero once every instance has been
		// destroyed.
		mCountForegroundServices--;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder is told which service it serves on each bind; it is the same binder object
		// for the service's whole life.
		mServiceBinder.onBind(this);
		return mServiceBinder;
	}

	public static int getCountInstances(){
		return mCountForegroundServices;
	}

}
