/*
 * Stand-in for Google Play services' LocationListener (com.google.android.gms.location), not the
 * real library: the callback that FusedLocationProviderApi hands each fix to.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
