/*
 * Tests MapsActivity and provides helpers that BackgroundLocationServiceTest shares.
 * hostLocationService creates the location service as the system would and registers its binder,
 * so the activity's bind finds it. startMaps sets the preferences and permission that skip the
 * welcome and request screens, and signs in at the stub server. map and isShown read the state of
 * the screen. The tests cover the welcome texts, asking for location, confirming the location, the
 * secret code and the menu.
 */
package org.torlalor.coronatracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.torlalor.coronatracker.services.BackgroundLocationService
import org.torlalor.coronatracker.services.Wherebouts
import org.torlalor.coronatracker.ui.activity.MapsActivity
import org.torlalor.coronatracker.util.GPS_LAT
import org.torlalor.coronatracker.util.GPS_LON
import org.torlalor.coronatracker.util.UPDATE_LOCATION

/**
 * Does the host's part for BackgroundLocationService: creates it, as a phone does on startService,
 * and hands its binder to those who bind it.
 */
fun hostLocationService(): BackgroundLocationService {
    StubServer.server
    // Clearing the shared Wherebouts reference before the service is created keeps an earlier
    // test's instance from being reused.
    Wherebouts.wherebouts = null
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, BackgroundLocationService::class.java)
    // create() runs onCreate, which goes to the foreground and registers for location updates, but
    // onStartCommand is not called.
    val service = Robolectric.buildService(BackgroundLocationService::class.java, intent).create().get()
    // Robolectric binds to no service by itself, so this names the binder to hand out for this
    // component: the service's own LocationServiceBinder.
    shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    return service
}

/** Starts MapsActivity as a signed-in person who has seen the welcome texts and allowed location. */
fun startMaps(): MapsActivity {
    // WELCOME_DIALOG set to true stands for welcome texts already seen, the same flag that
    // pressing done sets in welcomeTextsShowUntilOkIsPressed.
    App.SHARED_PREFERENCES.edit().putBoolean("WELCOME_DIALOG", true).apply()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    StubServer.signIn()
    return Robolectric.buildActivity(MapsActivity::class.java).setup().get()
}

/** The map that MapFragment shows. */
fun MapsActivity.map(): GoogleMap {
    var map: GoogleMap? = null
    // getMapAsync delivers the map through the main looper, so the looper is idled first, and a
    // map that never arrives fails on the !! below.
    findViewById<MapView>(R.id.mMap).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/**
 * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
 */
fun MapsActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts with the service hosted, so MapsActivity can bind to it.
        hostLocationService()
    }

    @Test
    fun welcomeTextsShowUntilOkIsPressed() {
        // This is built directly, not through startMaps, so the welcome flag is unset and the
        // dialog shows.
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        val welcome = activity.findViewById<View>(R.id.welcome_dialog)
        assertTrue(activity.isShown(R.id.welcome_dialog))
        assertEquals("Stay at home", welcome.findViewById<TextView>(R.id.tv_title1).text.toString())
        assertTrue(welcome.findViewById<TextView>(R.id.tv_text3).text.startsWith("Open the menu"))

        welcome.findViewById<View>(R.id.btn_done).performClick()
        assertFalse(activity.isShown(R.id.welcome_dialog))
        // A second activity that also hides the dialog proves that pressing done is stored, not
        // only applied to the first screen's view.
        val again = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        assertFalse(again.isShown(R.id.welcome_dialog))
    }

    @Test
    fun locationAccessIsAskedForOrLedToSettings() {
        // Only the welcome is marked as seen; the permission stays ungranted, so the request
        // layout shows.
        App.SHARED_PREFERENCES.edit().putBoolean("WELCOME_DIALOG", true).apply()
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        assertTrue(activity.isShown(R.id.requestLocationLayout))
        val requestNow = activity.findViewById<View>(R.id.requestLocationLayout).findViewById<View>(R.id.btn_request)

        // Location on: the permission is asked for; a permanent refusal leads to the app's settings.
        requestNow.performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Robolectric shows no permission dialog, so the denial is delivered by hand under the
        // activity's request code.
        activity.onRequestPermissionsResult(
            MapsActivity.PERMISSION_ACCESS_LOCATION_REQ_CODE,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Location off: it is to be turned on first.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        requestNow.performClick()
        // The looper runs so that the switch check can lead to the location settings screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun confirmSendsTheMapsLatestPosition() {
        val activity = startMaps()
        assertTrue(activity.isShown(R.id.confirmLocationLayout))
        val confirm = activity.findViewById<View>(R.id.confirmLocation)

        // No position yet: nothing is sent and the layout stays.
        confirm.performClick()
        assertFalse(App.SHARED_PREFERENCES.getBoolean("LOCATION_CONFIRMED", false))
        assertTrue(activity.isShown(R.id.confirmLocationLayout))

        // This broadcast takes the place of the service's UPDATE_LOCATION and is sent to this
        // package only, like the service's own.
        app.sendBroadcast(Intent(UPDATE_LOCATION).setPackage(app.packageName).putExtra(GPS_LAT, 52.52).putExtra(GPS_LON, 13.405))
        shadowOf(Looper.getMainLooper()).idle()
        val marker = activity.map().markers.single().position
        assertEquals(52.52, marker.latitude, 0.0)
        assertEquals(13.405, activity.map().cameraTarget.longitude, 0.0)

        // Confirming sends the marker's position as Lat and Lng, stores it in the Latitude and
        // Longitude float keys, hides the layout and starts BackgroundLocationService.
        confirm.performClick()
        waitUntil { App.SHARED_PREFERENCES.getBoolean("LOCATION_CONFIRMED", false) }
        assertEquals(mapOf("Lat" to 52.52, "Lng" to 13.405), StubServer.person().quarantineLocation)
        // The stored value is a float, so it is compared with 52.52f.
        assertEquals(52.52f, App.SHARED_PREFERENCES.getFloat("Latitude", 0f))
        assertFalse(activity.isShown(R.id.confirmLocationLayout))
        assertEquals(BackgroundLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun secretCodeIsShownAndSentUntilDone() {
        val activity = startMaps()
        // A code that the server refuses is not shown, and loading ends.
        StubServer.answering(500, "Internal Server Error") {
            activity.findViewById<View>(R.id.secretCode).performClick()
            waitUntil { !activity.isShown(R.id.loading) }
            assertFalse(activity.isShown(R.id.otpLayout))
        }
        // After the refusal, the sign-in is done again and the menu is opened before the code is
        // asked for a second time.
        StubServer.signIn()
        activity.findViewById<ImageView>(R.id.menuImageView).performClick()
        activity.findViewById<View>(R.id.secretCode).performClick()
        val code = activity.findViewById<TextView>(R.id.otpCode)
        waitUntil { activity.isShown(R.id.otpLayout) }
        // Six digits, as getRandomNumberString produces, and the stub must hold the same code.
        assertTrue(code.text.matches(Regex("\\d{6}")))
        assertEquals(code.text.toString(), StubServer.person().secretCode)

        // The clock is advanced 30 seconds while the code is shown, and the stub must still end up
        // holding the code on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { StubServer.person().secretCode == code.text.toString() }
        activity.findViewById<View>(R.id.doneButton).performClick()
        assertFalse(activity.isShown(R.id.otpLayout))
    }

    @Test
    fun menuOpensThePrivacyPolicyAndChangesLocation() {
        val activity = startMaps()
        activity.findViewById<View>(R.id.bt_privacy_policy).performClick()
        assertEquals("https://docs.example/privacy_policy.pdf", shadowOf(activity).nextStartedActivity.dataString)

        // With a location already confirmed, change location reopens the confirm layout and cancel
        // closes it again.
        App.SHARED_PREFERENCES.edit().putBoolean("LOCATION_CONFIRMED", true).apply()
        activity.findViewById<View>(R.id.bt_change_location).performClick()
        assertTrue(activity.isShown(R.id.confirmLocationLayout))
        activity.findViewById<View>(R.id.bt_cancel).performClick()
        assertFalse(activity.isShown(R.id.confirmLocationLayout))
    }
}
