/*
 * Decides where the app starts: with a stored TOKEN it opens the map screen, otherwise the login
 * screen, in both cases after a one-second delay. Without a token it first asks Firebase Dynamic
 * Links for a pending link and copies the link's pn and code query values into phoneNumber and
 * password, which go to LoginActivity as extras. Every outcome of that lookup (success with or
 * without a link, failure, cancellation) schedules the same Runnable, and onDestroy removes it.
 */
package org.torlalor.coronatracker.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.R

class SplashActivity : AppCompatActivity() {
    private lateinit var mRunnable: Runnable
    private lateinit var mHandler: Handler
    private var phoneNumber: String? = null
    private var password: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Get user id
        val userId = App.SHARED_PREFERENCES.getString("TOKEN", null)
        // Initialize a new Handler
        mHandler = Handler()
        // Initialize the Runnable
        mRunnable = Runnable {
            // userId is captured when the Runnable is built, so the choice follows the token read
            // at creation.
            if (userId.isNullOrEmpty()) {
                startLoginActivity()
            } else {
                startMapsActivity()
            }

        }

        if (userId.isNullOrEmpty()) {
            fetchReferrerIfPresent()
        } else {
            startRunnable()
        }


    }

    private fun fetchReferrerIfPresent() {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                if (pendingDynamicLinkData != null) {
                    val deepLink = pendingDynamicLinkData.link
                    deepLink?.let {
                        // getBooleanQueryParameter is false when a parameter is absent or equals
                        // false or 0, so both values are copied only when both are present and
                        // neither is one of those.
                        if (it.getBooleanQueryParameter("pn", false) && it.getBooleanQueryParameter(
                                "code",
                                false
                            )
                        ) {
                            phoneNumber = it.getQueryParameter("pn")
                            password = it.getQueryParameter("code")
                        }
                    }
                    startRunnable()
                } else {
                    startRunnable()
                }
            }.addOnFailureListener {
                startRunnable()
            }.addOnCanceledListener {
                startRunnable()
            }
    }

    private fun startRunnable() {
        // Navigate on after a one-second delay
        mHandler.postDelayed(mRunnable, 1000)
    }

    /**
     * Removing the pending Runnable stops navigation from firing after this activity is gone.
     */
    override fun onDestroy() {
        mHandler.removeCallbacks(mRunnable)
        super.onDestroy()
    }


    /**
     * The extras may be null when no link supplied them; LoginActivity fills in its fields only
     * when both are non-empty.
     */
    private fun startLoginActivity() {
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.putExtra("PHONE_NUMBER", phoneNumber)
        loginIntent.putExtra("PASSWORD", password)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivity(loginIntent)
    }

    private fun startMapsActivity() {
        val mapsIntent = Intent(this, MapsActivity::class.java)
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivity(mapsIntent)
    }
}
