/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), a renderer that needs the Google
 * Play services app. It draws no map: the GoogleMap keeps its markers and camera target so that they
 * can be read back.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
