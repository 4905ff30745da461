/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), a renderer that needs the Google
 * Play services app. It draws no map: the GoogleMap keeps its markers and camera target so that they
 * can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera goes. */
public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
