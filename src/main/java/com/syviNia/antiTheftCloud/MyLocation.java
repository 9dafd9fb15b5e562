/*
 * Obtains one location fix for an anti-theft request and delivers it, with the request's sync id,
 * to a LocationResult callback. getLocation registers GPS and network listeners for whichever
 * providers are enabled and starts a one-minute Timer. The first listener update cancels the timer
 * and reports its fix. If the timer fires first, GetLastLocation stops the listeners and reports
 * the newer last-known fix, or null. finish is the shared guard: only the caller holding the
 * current timer1 gets through, so at most one result is delivered per timer.
 */
package com.syviNia.antiTheftCloud;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.syviNia.communication.Events;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    Timer timer1;
    LocationManager lm;
    LocationResult locationResult;
    public int syncId;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    public static boolean checkCallFromHistory=false;
    private static final String TAG="MyLocation";
    /**
     * Returns false when neither provider is enabled (after logging an unsuccessful-location
     * event) or when registering for updates throws. It returns true only after the timeout is
     * scheduled, so true means a result will come later through the callback.
     */
    public boolean getLocation(Context context, LocationResult result, int sync_id_a_t) {
        //I use LocationResult callback class to pass location value from MyLocation to user code.
        finish(timer1);
        // Because the previous timer was cancelled just above, a result still pending from an
        // earlier call is dropped rather than reported with this call's sync id.
        locationResult = result;
        syncId = sync_id_a_t;
                // The manager is created once and reused on later calls.
                if (lm == null) {
                    lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Log.v(TAG,"creating location manager");
                }


        //exceptions will be thrown if provider is not permitted.
        try {
            // If this check throws, gps_enabled keeps its value from the previous call, which is
            // false on first use; the same holds for network_enabled below.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.v(TAG,"exception while checking gps enabled");
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.v(TAG,"exception while checking network enabled");
        }

        if (!gps_enabled && !network_enabled) {
            Log.v(TAG,"both disabled");
            Events events=new Events(context);
            events.eventAntiTheftLocationUnsuccessful();
            return false;
        }
        try {
            if (gps_enabled) {
                // Requests updates with no minimum time and a one-metre minimum distance,
                // delivered on the calling thread's looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, locationListenerGps);
                Log.v(TAG,"gps enabled -  checking for location through GPS");
            }
            if (network_enabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1, locationListenerNetwork);
                Log.v(TAG,"network enabled - checking for location through network");
            }
            // fall back to the last known location after one minute
            timer1 = new Timer();
            // An update arriving before timer1 is set is ignored by finish(); the timeout then
            // reports the last known location.
            timer1.schedule(new GetLastLocation(), 1 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Synchronized because the listeners and the Timer thread race for the same timer1. A timer
     * that is null or no longer current returns false, so a stale timeout or a second update
     * cannot report.
     */
    private synchronized boolean finish(Timer timer) {
        if (timer == null || timer != timer1) return false;
        timer.cancel();
        timer1 = null;
        return true;
    }

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The first update after scheduling wins, and every later update finds timer1 null and
            // returns. The winner then removes both providers' updates.
            if (!finish(timer1)) return;
            locationResult.gotLocation(location,syncId);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (!finish(timer1)) return;
            locationResult.gotLocation(location,syncId);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    class GetLastLocation extends TimerTask {
        /**
         * Captured when the task is built, which happens after timer1 is assigned, so finish can
         * tell whether this task belongs to the latest getLocation call.
         */
        private final Timer timer = timer1;



        @Override
        public void run() {
            // Runs on the Timer's background thread, so on this path gotLocation is called from
            // that thread.
            if (!finish(timer)) return;
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
            Location net_loc = null, gps_loc = null;
            if (gps_enabled) {
                Log.v(TAG,"getLastLocation() - gps enabled - getting last known location");
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (network_enabled) {
                Log.v(TAG,"getLastLocation() - network enabled - getting last known location ");
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                Log.v(TAG,"Got both locations");
                // The newer fix wins by timestamp, and equal times choose the network fix. For
                // example, GPS at 1000 ms and network at 1500 ms reports the network fix.
                if (gps_loc.getTime() > net_loc.getTime()) {
                    Log.v(TAG,"getLastLocation() - gps location more accurate");
                    locationResult.gotLocation(gps_loc,syncId);
                } else {
                    Log.v(TAG,"getLastLocation() - network location more accurate ");
                    locationResult.gotLocation(net_loc,syncId);
                }
                return;
            }
            if (gps_loc != null) {
                Log.v(TAG,"getLastLocation() - only gps location found");
                locationResult.gotLocation(gps_loc,syncId);
                return;
            }
            if (net_loc != null) {
                Log.v(TAG,"getLastLocation() - only network location found");
                locationResult.gotLocation(net_loc,syncId);
                return;
            }
                Log.v(TAG,"getLastLocation() - no location found");
            // With no last-known fix on either provider the callback still fires, with a null
            // location.
            locationResult.gotLocation(null,syncId);
        }
    }

    /**
     * Callers subclass this to receive the fix; syncId echoes the value passed to getLocation.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location, int syncId);
    }
}
