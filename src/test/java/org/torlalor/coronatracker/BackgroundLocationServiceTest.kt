/*
 * Drives BackgroundLocationService with simulated GPS fixes and checks what each fix leads to: the
 * map marker, the point that reaches the stub server, and the stored LOCATION_STATE together with
 * the out-of-range layout. hostLocationService creates the service with Wherebouts cleared first.
 * Each fix first lets the looper run past the update interval.
 */
package org.torlalor.coronatracker

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.torlalor.coronatracker.util.LocationState

@RunWith(RobolectricTestRunner::class)
class BackgroundLocationServiceTest {
    private val locationManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** A fix from the device's GPS, after the longest interval that Wherebouts asks for. */
    private fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(locationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun state() = App.SHARED_PREFERENCES.getInt("LOCATION_STATE", LocationState.NORMAL)

    @Test
    fun eachFixMovesTheMapReachesTheServerAndKeepsTheState() {
        hostLocationService()
        val activity = startMaps()
        // The confirmed place is written straight into the float keys that locationStateOf reads,
        // instead of going through the confirm button.
        App.SHARED_PREFERENCES.edit().putFloat("Latitude", 52.52f).putFloat("Longitude", 13.405f).apply()

        fix(52.5201, 13.405)
        assertEquals(52.5201, activity.map().markers.single().position.latitude, 0.0)
        // The track report travels asynchronously, so the test polls the stub's recorded points
        // rather than asserting at once.
        waitUntil { (StubServer.person().trackedPoints.lastOrNull() as Map<*, *>?)?.get("Lat") == 52.5201 }
        // This fix lies about 11 m from the confirmed place, inside the 100 m limit.
        assertEquals(LocationState.NORMAL, state())

        // About 1 km away.
        fix(52.53, 13.405)
        assertEquals(LocationState.PROXIMITY_BREACH, state())
        assertTrue(activity.isShown(R.id.outOfRangeLayout))

        // Coming back to the confirmed place restores NORMAL and hides the layout, so the state
        // follows each fix and does not stay out of range once breached.
        fix(52.52, 13.405)
        assertEquals(LocationState.NORMAL, state())
        assertFalse(activity.isShown(R.id.outOfRangeLayout))
    }

    @Test
    fun stateFollowsTheLocationSwitchAndTheConfirmedPlace() {
        hostLocationService()
        // Nothing confirmed yet: no place to be out of range of.
        fix(10.0, 10.0)
        assertEquals(LocationState.NORMAL, state())

        // With the switch off, the same coordinates give LOCATION_DISABLED, because
        // locationStateOf checks the switch before the distance.
        shadowOf(locationManager).setLocationEnabled(false)
        fix(10.0, 10.0)
        assertEquals(LocationState.LOCATION_DISABLED, state())
    }
}
