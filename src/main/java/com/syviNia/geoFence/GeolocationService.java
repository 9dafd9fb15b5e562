/*
 * Runs a foreground service that asks the fused location provider for high-accuracy fixes about
 * every ten minutes, logs each fix, and, when the geofence policy is on, decides whether the
 * device lies within any configured fence. onStart loads the default preferences, builds a Google
 * API client and connects; onConnected then requests updates with this service as listener, so
 * onLocationChanged runs only after the preferences it reads are set. Each decision is committed
 * to the "gfk" preference, reported through Events and shown in an ongoing notification that
 * onDestroy cancels along with the client connection.
 */
package com.syviNia.geoFence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.Events;
import com.syviNia.mdm.adp.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * This service is used to track the location of the user in some specific period of time 
 * and to check whether the user is inside the company area or outside.
 *
 * After every 10 minutes interval a location request is 
 * generated and the obtained location is saved to the log file.
 */

public class GeolocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	private static final String TAG = "GeolocationService";
	private Location mLocation;
	private LocationManager mLocationManager;
	private LocationRequest mLocationRequest;
	private LocationListener listener;
	/**
	 * Holds the fence centre being tested; a new Location is created for every fence checked.
	 */
	Location companyLocation;
	private LocationManager locationManager;
	private PendingIntent mPendingIntent;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	float distance;

	/**
	 * 600000 ms, the ten-minute gap requested between updates; FASTEST_INTERVAL, 540000 ms, lets
	 * updates arrive up to one minute sooner.
	 */
	private static final int INTERVAL = 1000 * 60 * 10;
	private static final int FASTEST_INTERVAL = 1000 * 60 * 9;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * The foreground notification comes first, then the preferences and editor that
	 * onLocationChanged needs; a new client is built on every start before connecting.
	 */
	@Override
	public void onStart(Intent intent, final int startId)
	{
		commonGlobalVariables.startForegroundWithNotification(GeolocationService.this, (getString(R.string.locate_service_notification_message)), 10);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		if (mGoogleApiClient != null)
		{
			mGoogleApiClient.disconnect();
		}
		buildGoogleApiClient();
		if (!mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Disconnecting ends the location updates carried by the client, and the geofence status
	 * notification is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}

		removeNotification();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	/**
	 * Updates are requested with this service as the LocationListener; the last known location is
	 * stored in mLocation but never tested against the fences.
	 */
	@Override
	public void onConnected(Bundle dataBundle)
	{
		startLocationUpdates();

		mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLocation == null)
		{
			startLocationUpdates();
		}

	}

	@Override
	public void onConnectionSuspended(int i)
	{
		Log.i(TAG, "Connection Suspended");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Log.i(TAG, "Connection failed. Error: " + connectionResult.getErrorCode());
	}

	/**
	 * Builds the request once and reuses it on later calls; it needs a connected client, so it is
	 * only called from onConnected.
	 */
	protected void startLocationUpdates()
	{
		if (mLocationRequest == null)
		{
			// Create the location request to start receiving updates
			mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(INTERVAL).setFastestInterval(FASTEST_INTERVAL);

		}


		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}


	/**
	 * Every fix is logged first; the fence test runs only when "geo_fence" is true and
	 * "geofence_area" is present. That string holds entries separated by ';', each split on ','
	 * with latitude at index 1, longitude at 2 and an integer radius in metres at 3; field 0 is
	 * not read.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		Events events = new Events(GeolocationService.this);
		WriteLogToFile.write_general_default_log("Updated Location: " +Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()),GeolocationService.this, 1);
		if(!pref.getBoolean("geo_fence",false))
		{
			return;
		}
		try 
		{
			String geofenceArea = pref.getString("geofence_area", "UNKNOWN");
			if(geofenceArea.equals("UNKNOWN"))
			{
				return;
			}
							
			// With several entries the first fence that contains the fix wins and the method
			// returns; the outside state is written only when no fence matches.
			if (geofenceArea.contains(";"))
			{
				// several fence areas separated by ';'
				String [] geoAreas;
				String [] groupFence;
				int loopCount = geofenceArea.split("\\;").length;
				geoAreas =  new String [loopCount];
				String lat_group,long_group,rad_group;

				groupFence = geofenceArea.split("\\;");
				for (int index = 0; index < loopCount; index++)
				{
					companyLocation = new Location("");
					// Fewer than four fields or a non-numeric one throws into the catch below,
					// leaving "gfk" unchanged and sending no event.
					String [] itemValues = groupFence[index].split("\\,");
					lat_group = itemValues[1];
					long_group = itemValues[2];
					rad_group = itemValues[3];	
					companyLocation.setLatitude(Double.parseDouble(lat_group));
					companyLocation.setLongitude(Double.parseDouble(long_group));
					distance=location.distanceTo(companyLocation);
					WriteLogToFile.write_general_default_log("lat="+lat_group+"** Long="+long_group+"** Rad="+rad_group+"** Dist="+distance, GeolocationService.this, 1);

					// Inside means radius strictly greater than the rounded distance: with radius
					// 500, 499.6 m rounds to 500 and counts as outside, while 499.4 m rounds to
					// 499 and counts as inside.
					if(Integer.parseInt(rad_group)>Math.round(distance))
					{
						editor.putBoolean("gfk", true);
						editor.commit();
						addNotification("Inside the geoFence");
						events.eventGeoInside();
						WriteLogToFile.write_general_default_log("Inside the geoFence", GeolocationService.this, 1);
						return;
					}
				}
				editor.putBoolean("gfk", false);
				editor.commit();
				WriteLogToFile.write_general_default_log("Outside the GeoFence", GeolocationService.this, 1);
				addNotification("Outside the GeoFence");
				events.eventGeoOutside();
			}
			else
			{
				companyLocation = new Location("");

				String lat = geofenceArea.split("\\,")[1];
				String lon = geofenceArea.split("\\,")[2];
				String rad = geofenceArea.split("\\,")[3];

				companyLocation.setLatitude(Double.parseDouble(lat));
				companyLocation.setLongitude(Double.parseDouble(lon));

				distance=location.distanceTo(companyLocation);
				if(Integer.parseInt(rad)>Math.round(distance))
				{
					editor.putBoolean("gfk", true);
					editor.commit();
					WriteLogToFile.write_general_default_log("Inside the geoFence", GeolocationService.this, 1);
					addNotification("Inside the geoFence");
					events.eventGeoInside();
				}
				else
				{
					editor.putBoolean("gfk", false);
					editor.commit();
					WriteLogToFile.write_general_default_log("Outside the GeoFence", GeolocationService.this, 1);
					addNotification("Outside the GeoFence");
					events.eventGeoOutside();
				}
			}
		}
		catch(Exception e)
		{
			// Any parse failure is only logged, so the previous "gfk" value and notification stay
			// as they were.
			WriteLogToFile.write_general_default_log("GeoFence Policy Exception : "+e, GeolocationService.this, 1);
			e.printStackTrace();
		}

	}
	/**
	 * Every status is posted under id 11, so each one replaces the last instead of stacking;
	 * removeNotification cancels that same id.
	 */
	public void addNotification(String content)
	{

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, getString(R.string.escan_notification_channel))
		.setSmallIcon(R.drawable.escan_logo) //set icon for notification
		.setContentTitle("GeoFence Notification")
		.setContentText(content)
		.setOngoing(true);



		NotificationManager notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(11, notificationBuilder.build());

	}

	protected synchronized void buildGoogleApiClient()
	{

		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(LocationServices.API)
		.build();
	}


	private void removeNotification()
	{

		NotificationManager notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(11);
	}



}
