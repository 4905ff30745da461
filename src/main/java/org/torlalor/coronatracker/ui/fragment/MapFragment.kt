/*
 * Shows a Google map that follows location fixes broadcast inside the app, and lets a caller
 * confirm the latest fix to the server. A receiver is registered in onResume and unregistered in
 * onPause. Each UPDATE_LOCATION intent carrying both GPS_LAT and GPS_LON is stored as gpsPoint and
 * redrawn on googleMap once onMapReady has supplied it. confirmLocationApi sends the stored point
 * through LocationViewModel, then saves it to shared preferences and starts
 * BackgroundLocationService before reporting the status. Until a broadcast arrives, confirmation
 * reports false, and until the map is ready, updates are stored but not drawn.
 */
package org.torlalor.coronatracker.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.R
import org.torlalor.coronatracker.data.model.location.GPSPoint
import org.torlalor.coronatracker.location.LocationViewModel
import org.torlalor.coronatracker.location.LocationViewModelFactory
import org.torlalor.coronatracker.services.BackgroundLocationService
import org.torlalor.coronatracker.util.GPS_LAT
import org.torlalor.coronatracker.util.GPS_LON
import org.torlalor.coronatracker.util.UPDATE_LOCATION

class MapFragment : Fragment(), OnMapReadyCallback {

    /**
     * The map's lifecycle is forwarded by hand: onCreate and onResume in onViewCreated, onPause
     * and onDestroy in onDestroyView.
     */
    private var mapView: MapView? = null
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Stays null until onMapReady runs; the safe calls in trackLocation skip drawing until then.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Latest fix from the broadcast receiver; confirmLocationApi reads it.
     */
    private var gpsPoint: GPSPoint? = null
    private var locationViewModel: LocationViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapView = view.findViewById<MapView>(R.id.mMap)
        mapView?.onCreate(savedInstanceState)
        // The map draws only after its onCreate and onResume have been forwarded, so both are
        // called here as soon as the view exists, and undone in onDestroyView.
        mapView?.onResume()
        mapView?.getMapAsync(this)
        context?.let {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(it)

            locationViewModel = ViewModelProviders.of(
                this,
                LocationViewModelFactory()
            )
                .get(LocationViewModel::class.java)

        }
    }

    fun confirmLocationApi(mCallback: ((status: Boolean) -> Unit)?) {
        // A fix with either coordinate exactly 0.0 counts as no fix, so the callback gets false
        // without any request being sent.
        if (gpsPoint != null && gpsPoint?.latitude != 0.0 && gpsPoint?.longitude != 0.0) {
            gpsPoint?.let {

                // Same owner and class as in onViewCreated, so the provider returns the instance
                // already held for this fragment.
                val locationViewModel: LocationViewModel = ViewModelProviders.of(
                    this,
                    LocationViewModelFactory()
                )
                    .get(LocationViewModel::class.java)

                locationViewModel.sendLocation(
                    it.latitude,
                    it.longitude
                ) { status ->
                    App.SHARED_PREFERENCES.edit().putFloat("Latitude", it.latitude.toFloat()).apply()
                    // Coordinates are saved as Float, keeping about seven significant digits, so
                    // 12.3456789 is stored as roughly 12.345679.
                    App.SHARED_PREFERENCES.edit().putFloat("Longitude", it.longitude.toFloat()).apply()
                    // If the fragment has lost its context by the time the reply arrives, the
                    // service is not started, but the callback still runs.
                    context?.startService(Intent(context, BackgroundLocationService::class.java))
                    mCallback?.invoke(status)
                }
            }
        }
        else {
            mCallback?.invoke(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map, null, false)
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(
                it,
                locationChangedBroadCast,
                IntentFilter(UPDATE_LOCATION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that was never registered throws IllegalArgumentException, for
        // example when activity was null in onResume; only that case is swallowed.
        try {
            activity?.unregisterReceiver(locationChangedBroadCast)
        } catch (e: IllegalArgumentException) {
            if (e.message!!.contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
                Log.w("MapFragment", "Tried to unregister the reciver when it's not registered")
            } else {
                // unexpected, re-throw
                throw e
            }
        }

    }

    override fun onDestroyView() {
        // The map is paused before it is destroyed, mirroring the resume and create calls made in
        // onViewCreated.
        mapView?.onPause()
        mapView?.onDestroy()
        super.onDestroyView()
    }

    override fun onMapReady(mGoogleMap: GoogleMap) {
        googleMap = mGoogleMap
    }

    /**
     * Kept as a single property so the same instance is passed to both register and unregister,
     * which must match.
     */
    private val locationChangedBroadCast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Both extras are required; the 0.0 defaults matter only if an extra exists with a
            // non-double type.
            if (intent != null && intent.hasExtra(GPS_LAT) && intent.hasExtra(GPS_LON)) {
                gpsPoint = GPSPoint(
                    intent.getDoubleExtra(GPS_LAT, 0.0),
                    intent.getDoubleExtra(GPS_LON, 0.0)
                )
                trackLocation(gpsPoint)
            }
        }
    }

    private fun trackLocation(gpsPoint: GPSPoint?) {
        if (gpsPoint != null) {

            // Clearing first removes the previous marker, so only the current position is shown.
            googleMap?.clear()

            val latLng = LatLng(gpsPoint.latitude, gpsPoint.longitude)
            val markerOptions = MarkerOptions().position(latLng)

            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            // Centres on the point at zoom level 17.
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))
            googleMap?.addMarker(markerOptions)
        }
    }
}
