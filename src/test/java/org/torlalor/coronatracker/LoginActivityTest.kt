/*
 * Tests LoginActivity against the stub server, with fine location already granted. A registered
 * phone and code store a token and open MapsActivity. A wrong code shows the failure toast and
 * stores nothing. An emptied phone field is flagged and disables the button. Register opens a web
 * page, and back leads to the home screen.
 */
package org.torlalor.coronatracker

import android.Manifest
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.torlalor.coronatracker.ui.activity.LoginActivity
import org.torlalor.coronatracker.ui.activity.MapsActivity

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        // Referencing the stub before building the activity ensures it is running when the first
        // login request goes out.
        StubServer.server
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun logIn(phone: String, code: String) {
        activity.findViewById<EditText>(R.id.phoneNumberEditText).setText(phone)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(code)
        // The click sends the login request, and the answer comes later, so each test waits before
        // checking.
        activity.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun registeredPersonSignsInAndGetsTheMap() {
        logIn(StubServer.PHONE, StubServer.CODE)
        // A stored token marks a finished login, after which the next started activity must be the
        // map.
        waitUntil { App.SHARED_PREFERENCES.getString("TOKEN", null) != null }

        assertEquals(MapsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun wrongCodeShowsTheFailureAndStays() {
        // A code the stub does not accept, so the login must fail.
        logIn(StubServer.PHONE, "0000")
        waitUntil { ShadowToast.getLatestToast() != null }

        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        assertNull(App.SHARED_PREFERENCES.getString("TOKEN", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyPhoneIsAnErrorAndTurnsTheButtonOff() {
        val phone = activity.findViewById<EditText>(R.id.phoneNumberEditText)
        // The field is filled and then emptied, so that a change to empty text reaches the
        // activity's checks.
        phone.setText("1")
        phone.setText("")

        assertEquals(activity.getString(R.string.invalid_username), phone.error)
        assertFalse(activity.findViewById<Button>(R.id.loginButton).isEnabled)
    }

    @Test
    fun registerOpensTheRegistrationPageAndBackGoesHome() {
        activity.findViewById<Button>(R.id.btn_register).performClick()
        assertEquals("https://tracker.example/registration", shadowOf(activity).nextStartedActivity.dataString)

        // Back does not return to an earlier screen; it starts the home screen, recognised by its
        // single category.
        activity.onBackPressed()
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).nextStartedActivity.categories.single())
    }
}
