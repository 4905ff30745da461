/*
 * Runs at process start: publishes the application context, package name and default preferences
 * through companion fields, initializes Firebase, and records the first-launch time once. Unless a
 * preference flag says the first notification was shown, it also builds a notification and sets an
 * alarm that hands it to ActionReceiver three hours later. The companion fields must be assigned
 * before scheduling, because scheduleNotificationIfNeeded reads both CONTEXT and
 * SHARED_PREFERENCES.
 */
package org.torlalor.coronatracker

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import androidx.preference.PreferenceManager
import java.lang.ref.WeakReference
import org.torlalor.coronatracker.services.ActionReceiver
import org.torlalor.coronatracker.services.FirebaseHelper

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // These lateinit fields throw UninitializedPropertyAccessException if read before this
        // point, so they are assigned first.
        CONTEXT = WeakReference(applicationContext)
        PACKAGE_NAME = packageName
        SHARED_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(this)

        // Setup firebase
        FirebaseHelper.setup()

        // Setup notifications
        scheduleNotificationIfNeeded()

        // First start
        if (!SHARED_PREFERENCES.contains("TIME_SINCE_START")) {
            // The key is only written when it is absent, so later starts keep the first launch's
            // wall-clock milliseconds.
            SHARED_PREFERENCES.edit().putLong("TIME_SINCE_START", System.currentTimeMillis()).apply()
        }
    }

    private fun scheduleNotificationIfNeeded() {
        // A missing flag reads as false, so scheduling happens on every start until the flag is
        // stored as true.
        if (SHARED_PREFERENCES.getBoolean("INITIAL_NOTIFICATION_SHOWN", false)) return

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as
                NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Main Channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("MAIN_NOTIFICATION_CHANNEL", name, importance)
            notificationManager.createNotificationChannel(mChannel)
        }

        // The channel-ID constructor exists only on API 26+, and the ID must match the channel
        // created above.
        val mBuilder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(CONTEXT.get(), "MAIN_NOTIFICATION_CHANNEL")
        } else {
            Notification.Builder(CONTEXT.get())
        }

        mBuilder.setAutoCancel(true)
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_launcher))
        mBuilder.setContentText(getString(R.string.notification_text))

        val notification = mBuilder.build()

        val intent = Intent(CONTEXT.get(), ActionReceiver::class.java).apply {
            // Set action
            putExtra(ActionReceiver.INTENT_TYPE, ActionReceiver.ACTION_SHOW_NOTIFICATION)
            // Set notification
            putExtra(ActionReceiver.NOTIFICATION_ID, 1)
            // The built Notification is Parcelable, so it rides along as an extra for the receiver
            // to post under ID 1.
            putExtra(ActionReceiver.NOTIFICATION, notification)
        }

        val uniqueNotificationId = 1
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 1, so
        // this run's extras replace the old ones.
        val broadcastIntent = PendingIntent.getBroadcast(
            CONTEXT.get(),
            uniqueNotificationId,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // 3 * 60 * 60 * 1000 = 10,800,000 ms fits in an Int and widens to Long when added;
        // elapsedRealtime ignores wall-clock changes.
        val time =
            SystemClock.elapsedRealtime() +
                    3 * 60 * 60 * 1000
        // Wait for 3 hours before showing the notification

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Kotlin's indexed-set operator calls set(type, time, intent); ELAPSED_REALTIME_WAKEUP
        // wakes the device when the alarm fires.
        alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, time] = broadcastIntent
    }

    companion object {
        lateinit var CONTEXT: WeakReference<Context>
        lateinit var PACKAGE_NAME: String
        lateinit var SHARED_PREFERENCES: SharedPreferences
    }
}
