/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location),
 * not the real library. There is no fused provider here: it hands on the fixes of the platform
 * LocationManager's GPS and network providers, whichever are enabled.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** One request per listener, as with the real provider: a repeat call replaces it. */
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    /** The newest last-known fix of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (lm.isProviderEnabled(provider)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
        }
        return newest;
    }

    /** Updates last while the client stays connected, as with the real provider. */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager lm = locationManager(client);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    lm.removeUpdates(this);
                    return;
                }
                listener.onLocationChanged(location);
            }
        };
        android.location.LocationListener previous = requests.put(listener, platformListener);
        if (previous != null) lm.removeUpdates(previous);
        for (String provider : PROVIDERS) {
            if (lm.isProviderEnabled(provider)) {
                lm.requestLocationUpdates(provider, request.getFastestInterval(), 0, platformListener, Looper.getMainLooper());
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
