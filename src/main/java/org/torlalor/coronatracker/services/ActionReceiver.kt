/*
 * Posts a notification that arrives already built, as a Parcelable extra of the broadcast intent,
 * and records that the first one was shown. Intents whose INTENT_TYPE is anything else are
 * ignored.
 */
package org.torlalor.coronatracker.services

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.util.INITIAL_NOTIFICATION_SHOWN

/**
 * Receives App's alarm and posts the notification that travels in its intent.
 */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(INTENT_TYPE) == ACTION_SHOW_NOTIFICATION) {
            // An intent without the notification extra returns here, so nothing is posted and
            // nothing is stored.
            val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A missing NOTIFICATION_ID falls back to id 0, and posting again under the same id
            // replaces the earlier notification.
            notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification)
            // App schedules the reminder only until this is stored.
            App.SHARED_PREFERENCES.edit().putBoolean(INITIAL_NOTIFICATION_SHOWN, true).apply()
        }
    }

    companion object {
        const val INTENT_TYPE = "INTENT_TYPE"
        const val ACTION_SHOW_NOTIFICATION = "ACTION_SHOW_NOTIFICATION"
        const val NOTIFICATION_ID = "NOTIFICATION_ID"
        const val NOTIFICATION = "NOTIFICATION"
    }
}
