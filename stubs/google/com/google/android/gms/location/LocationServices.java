/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which on a phone
 * hands its calls to the Google Play services app. Here the device is Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

public final class LocationServices {
    /** The API handed to GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
