/*
 * Checks App's start-up reminder. The application, created before the test runs, must have stored
 * TIME_SINCE_START and set an alarm. Firing that alarm must post notification 1 through
 * ActionReceiver and record INITIAL_NOTIFICATION_SHOWN, and a later start must then schedule
 * nothing.
 */
package org.torlalor.coronatracker

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Test
    fun startSchedulesTheReminderUntilItIsShown() {
        assertTrue(App.SHARED_PREFERENCES.contains("TIME_SINCE_START"))
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Three hours after the current elapsed time: 3 × 60 × 60 × 1000 = 10,800,000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 3 * 60 * 60 * 1000, alarm.triggerAtTime)

        alarm.operation!!.send()
        // Sending the PendingIntent only queues the broadcast, and idling the main looper delivers
        // it to ActionReceiver before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(notificationManager).getNotification(1))
        assertTrue(App.SHARED_PREFERENCES.getBoolean("INITIAL_NOTIFICATION_SHOWN", false))

        // Once shown, a later start schedules no reminder.
        alarmManager.cancel(alarm.operation)
        // The earlier alarm was cancelled just above, so a null next alarm can only mean that this
        // second onCreate scheduled none.
        app.onCreate()
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)
    }
}
