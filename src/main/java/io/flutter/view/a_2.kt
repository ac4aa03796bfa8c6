package io.flutter.view

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The notification channels the app posts to: timers (AlarmReceiver) and scheduled runs
 * (InboxDigestWorker). Creating a channel that exists again changes nothing.
 */
class a_2 {
    companion object {
        @JvmStatic
        fun e() {
        }

        @JvmStatic
        fun b() = NotificationChannel("alrivex_agent_timers", "Timers", NotificationManager.IMPORTANCE_HIGH)

        @JvmStatic
        fun p() = NotificationChannel("inboxdigest_scheduler", "Scheduled summaries", NotificationManager.IMPORTANCE_DEFAULT)
    }
}
