/*
 * Runs as a foreground service that turns each location fix from Wherebouts into three effects: an
 * in-app broadcast that moves the map, a one-point track report to the server through
 * LocationRepository, and an updated LOCATION_STATE preference. onCreate registers the callback
 * and starts updates, so fixes flow only once the service is created. Binding returns a binder
 * through which a client reaches the service instance itself. The state comes from the location
 * switch and from the distance to the confirmed place in preferences, and LOCATION_STATE_CHANGE is
 * broadcast only when the stored value changes.
 */
package org.torlalor.coronatracker.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.R
import org.torlalor.coronatracker.data.model.Workable
import org.torlalor.coronatracker.data.model.location.GPSPoint
import org.torlalor.coronatracker.data.model.location.TrackUserRequest
import org.torlalor.coronatracker.location.LocationDataSource
import org.torlalor.coronatracker.location.LocationRepository
import org.torlalor.coronatracker.util.GPS_LAT
import org.torlalor.coronatracker.util.GPS_LON
import org.torlalor.coronatracker.util.LOCATION_STATE
import org.torlalor.coronatracker.util.LOCATION_STATE_CHANGE
import org.torlalor.coronatracker.util.LocationState
import org.torlalor.coronatracker.util.MAIN_NOTIFICATION_CHANNEL
import org.torlalor.coronatracker.util.NOTIFICATION_ID
import org.torlalor.coronatracker.util.UPDATE_LOCATION
import org.torlalor.coronatracker.util.isLocationEnabled

/**
 * Takes each fix from Wherebouts, shows it on the map, reports it to the server and keeps
 * LOCATION_STATE.
 */
class BackgroundLocationService : Service() {

    private val binder = LocationServiceBinder()
    private val locationRepository = LocationRepository(LocationDataSource())

    inner class LocationServiceBinder : Binder() {
        val service: BackgroundLocationService
            get() = this@BackgroundLocationService
    }

    override fun onCreate() {
        super.onCreate()
        // startForeground comes before any location work, so the service holds its notification
        // for as long as it tracks.
        startForeground(NOTIFICATION_ID, buildNotification())
        val wherebouts = Wherebouts.getInstance(applicationContext)
        wherebouts.onChange(Workable { onLocation(it) })
        wherebouts.requestLocationUpdate()
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, and onCreate then
     * registers for updates again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent): IBinder = binder

    private fun onLocation(gpsPoint: GPSPoint) {
        val latitude = gpsPoint.latitude
        val longitude = gpsPoint.longitude
        // A fix without coordinates skips the map and the server but still reaches the state
        // check, where it counts as LOCATION_DISABLED.
        if (latitude != null && longitude != null) {
            // MapFragment's receiver is not exported, so the broadcast stays in this app.
            sendBroadcast(
                Intent(UPDATE_LOCATION).setPackage(packageName)
                    .putExtra(GPS_LAT, latitude)
                    .putExtra(GPS_LON, longitude)
            )
            // Each fix is reported on its own, stamped with the device clock in milliseconds.
            locationRepository.trackUser(
                arrayListOf(TrackUserRequest(latitude, longitude, System.currentTimeMillis())), null
            )
        }
        val state = locationStateOf(latitude, longitude)
        // Because the stored value defaults to NORMAL, a first NORMAL fix writes nothing and sends
        // no broadcast.
        if (App.SHARED_PREFERENCES.getInt(LOCATION_STATE, LocationState.NORMAL) != state) {
            App.SHARED_PREFERENCES.edit().putInt(LOCATION_STATE, state).apply()
            sendBroadcast(Intent(LOCATION_STATE_CHANGE).setPackage(packageName))
        }
    }

    /**
     * Out of range is measured from the location that MapFragment.confirmLocationApi stored.
     */
    private fun locationStateOf(latitude: Double?, longitude: Double?): Int {
        // Either condition outranks the distance check, so with the switch off even a fix that has
        // coordinates is LOCATION_DISABLED.
        if (!isLocationEnabled(this) || latitude == null || longitude == null) {
            return LocationState.LOCATION_DISABLED
        }
        val preferences = App.SHARED_PREFERENCES
        // Without both keys there is no confirmed place, so any position counts as NORMAL.
        if (preferences.contains("Latitude") && preferences.contains("Longitude")) {
            val distance = FloatArray(1)
            // The confirmed place is stored as floats, so it loses some precision before the
            // distance is measured, and distanceBetween writes the metres into distance[0].
            Location.distanceBetween(
                preferences.getFloat("Latitude", 0f).toDouble(),
                preferences.getFloat("Longitude", 0f).toDouble(),
                latitude, longitude, distance
            )
            // Example: from a confirmed 52.52, 13.405, a fix at 52.53, 13.405 is about 1.1 km away
            // and gives PROXIMITY_BREACH, while one at 52.5201 is about 11 m away and stays
            // NORMAL.
            if (distance[0] > MAX_DISTANCE_IN_METERS) {
                return LocationState.PROXIMITY_BREACH
            }
        }
        return LocationState.NORMAL
    }

    private fun buildNotification(): Notification {
        // Notification channels exist only from API 26, where the builder must name one. Earlier
        // versions use the builder without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    MAIN_NOTIFICATION_CHANNEL, "Main Channel", NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            Notification.Builder(this, MAIN_NOTIFICATION_CHANNEL)
        } else {
            Notification.Builder(this)
        }
        return builder.setSmallIcon(R.drawable.ic_launcher)
            .setContentText(getString(R.string.tracking_text))
            .build()
    }

    companion object {
        /**
         * Farther than this from the confirmed location is out of range.
         */
        const val MAX_DISTANCE_IN_METERS = 100f
    }
}
