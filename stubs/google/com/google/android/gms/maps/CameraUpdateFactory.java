/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), a renderer that needs the Google
 * Play services app. It draws no map: the GoogleMap keeps its markers and camera target so that they
 * can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }

    /** No map is drawn, so the zoom changes nothing that can be seen. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng);
    }
}
