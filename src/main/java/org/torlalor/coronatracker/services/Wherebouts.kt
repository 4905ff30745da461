/*
 * Wraps the fused location provider as a process-wide singleton that hands each location fix to
 * one registered Workable as a GPSPoint. The constructor sets high-accuracy priority and a
 * 30-second interval, builds the callback and gets the client. After that, setLocationRequest may
 * change the interval, onChange sets the receiver, and requestLocationUpdate starts delivery. The
 * callback and later update requests both read the request object and the receiver as shared
 * mutable state.
 */
package org.torlalor.coronatracker.services

import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import org.torlalor.coronatracker.data.model.Workable
import org.torlalor.coronatracker.data.model.location.GPSPoint

class Wherebouts(context: Context) {

    private var locationRequest: LocationRequest = LocationRequest()
    private var workable: Workable<GPSPoint>? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback

    companion object {
        private const val UPDATE_INTERVAL_IN_MILLISECONDS = 1000L
        private const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS
        private val TAG = Wherebouts::class.java.simpleName


        /**
         * Volatile so that the unlocked first read in getInstance sees an instance published by
         * another thread; the second read inside synchronized stops two threads from both
         * constructing one.
         */
        @Volatile
        var wherebouts: Wherebouts? = null

        fun getInstance(context: Context) =
            wherebouts ?: synchronized(this) {
                wherebouts
                    ?: Wherebouts(context).also { wherebouts = it }
            }
    }

    init {
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        setLocationRequest(context, useHighFrequency = false)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                // The coordinates stay null when the result or its last location is null, and that
                // point is still logged and passed on.
                val gpsPoint = GPSPoint(
                    locationResult?.lastLocation?.latitude,
                    locationResult?.lastLocation?.longitude
                )

                Log.i(TAG, "Location Callback results: $gpsPoint")
                if (workable != null) {
                    workable?.work(gpsPoint)
                }
            }
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }


    /**
     * High frequency asks for a fix every 5000 ms (1000 × 5), otherwise every 30000 ms (1000 ×
     * 30); in both cases the fastest interval equals the interval.
     */
    fun setLocationRequest(context: Context, useHighFrequency: Boolean) {
        if (useHighFrequency) {
            locationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS * 5
            locationRequest.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS * 5
        } else {

            locationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS * 30
            locationRequest.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS * 30
        }
    }

    /**
     * Results arrive on the looper of the calling thread, so this must be called from a thread
     * that has one, such as the main thread.
     */
    fun requestLocationUpdate() {
        mFusedLocationClient
            ?.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
            )
    }

    fun onChange(workable: Workable<GPSPoint>) {
        this.workable = workable
    }


}
