/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which on a phone
 * hands its calls to the Google Play services app. Here the device is Android's own LocationManager.
 */
package com.google.android.gms.location;

/** Receives the fixes that a FusedLocationProviderClient request gives. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
