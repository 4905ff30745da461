/*
 * Checks where SplashActivity leads: to LoginActivity without a stored token, to MapsActivity with
 * one, and, for an opened login link, to a login screen filled from the link's query. Each next
 * screen must carry the flags that clear the task.
 */
package org.torlalor.coronatracker

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.torlalor.coronatracker.ui.activity.LoginActivity
import org.torlalor.coronatracker.ui.activity.MapsActivity
import org.torlalor.coronatracker.ui.activity.SplashActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun nextScreen(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The looper is run one second ahead, so that a delayed start of the next screen has
        // happened before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        // The next screen replaces the splash, so back does not return to it.
        val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags checks that each of them is set and ignores any other flags.
        assertEquals(clearTask, next.flags and clearTask)
        return next
    }

    @Test
    fun opensLoginWithoutTokenAndMapsWithOne() {
        val launch = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, nextScreen(launch).component?.className)

        App.SHARED_PREFERENCES.edit().putString("TOKEN", "token").apply()
        // The same launch intent now leads to the map, because only the stored token changed.
        assertEquals(MapsActivity::class.java.name, nextScreen(launch).component?.className)
    }

    @Test
    fun openingLinkFillsTheLoginForm() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/login?pn=%2B4915112345678&code=4711"))
        // The intent that the splash produced is handed to LoginActivity, so the link's values
        // must travel in it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, nextScreen(link)).setup().get()

        // The percent-encoded plus sign in pn arrives decoded as a leading +.
        assertEquals("+4915112345678", login.findViewById<EditText>(R.id.phoneNumberEditText).text.toString())
        assertEquals("4711", login.findViewById<EditText>(R.id.passwordEditText).text.toString())
    }
}
