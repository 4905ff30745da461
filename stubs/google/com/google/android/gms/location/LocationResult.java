/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which on a phone
 * hands its calls to the Google Play services app. Here the device is Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

/** One delivery of fixes; this stand-in delivers one fix at a time. */
public final class LocationResult {
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
