/*
 * Posts one high-importance notification each time the broadcast arrives. Its title and text come
 * from the intent extras, with fixed wording used when either extra is missing. The timer channel
 * is created before the notification is built, and the notification uses that same channel id.
 */
package com.alrivex.protoagent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "Timer complete"
        val message = intent.getStringExtra("message") ?: "Your timer has finished."

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel("alrivex_agent_timers", "Timers", NotificationManager.IMPORTANCE_HIGH),
            )
        }

        val notification = NotificationCompat.Builder(
            context,
            "alrivex_agent_timers",
        )
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()

        // The modulo keeps the millisecond clock below Int.MAX_VALUE, so toInt cannot overflow.
        // For example, a clock of 2147483650 gives id 3, and different milliseconds normally give
        // different ids.
        notificationManager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
