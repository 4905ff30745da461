package org.torlalor.coronatracker.services

import org.json.JSONObject
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.R

/**
 * Holds the welcome texts, which ship with the app as the raw resource welcome.json.
 */
object FirebaseHelper {
    private var welcomeObject = JSONObject()

    /**
     * Reads App.CONTEXT, so App.onCreate calls it after setting that.
     */
    fun setup() {
        val context = App.CONTEXT.get() ?: return
        welcomeObject = context.resources.openRawResource(R.raw.welcome).bufferedReader().use {
            JSONObject(it.readText())
        }
    }

    fun getWelcomeObject(): JSONObject = welcomeObject
}
