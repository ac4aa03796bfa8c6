/*
 * Runs as a WorkManager job for a scheduled summary. It reads the title, task title, schedule id
 * and notification flag from its input data. It may then post a default-importance notification on
 * its own channel. Last, it writes the pending and last-triggered key pairs to the Flutter
 * preferences file, both with the same schedule id. The job returns success on every path, so
 * WorkManager never retries it.
 */
package com.alrivex.protoagent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class InboxDigestWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val title = inputData.getString("title") ?: "InboxDigest"
        val taskTitle = inputData.getString("task_title") ?: "Scheduled summary"
        // A missing schedule id is stored as the literal "unknown" instead of being skipped, so
        // the preference writes below still happen.
        val scheduleId = inputData.getString("schedule_id") ?: "unknown"
        val showNotification = inputData.getBoolean("show_notification", true)

        if (showNotification) {
            val message = "$taskTitle triggered. Background execution wiring is the next step."
            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel("inboxdigest_scheduler", "Scheduled summaries", NotificationManager.IMPORTANCE_DEFAULT),
                )
            }

            val notification = NotificationCompat.Builder(
                applicationContext,
                "inboxdigest_scheduler",
            )
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .build()

            // Uses the same id scheme as AlarmReceiver: the clock modulo Int.MAX_VALUE always fits
            // in an Int.
            notificationManager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
        }

        // Each timestamp comes from its own currentTimeMillis call, so the pending and
        // last-triggered times can differ by a millisecond. apply updates memory at once and
        // writes to disk in the background.
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SCHEDULER_PENDING_SCHEDULE_ID, scheduleId)
            .putLong(KEY_SCHEDULER_PENDING_TRIGGERED_AT, System.currentTimeMillis())
            .putString(KEY_SCHEDULER_LAST_TRIGGERED_SCHEDULE_ID, scheduleId)
            .putLong(KEY_SCHEDULER_LAST_TRIGGERED_AT, System.currentTimeMillis())
            .apply()

        return Result.success()
    }

    /**
     * The file name and the flutter. key prefix follow the layout the Flutter shared_preferences
     * plugin uses on Android.
     */
    companion object {
        const val PREFS_NAME = "FlutterSharedPreferences"
        const val KEY_SCHEDULER_PENDING_SCHEDULE_ID = "flutter.scheduler_pending_schedule_id"
        const val KEY_SCHEDULER_PENDING_TRIGGERED_AT = "flutter.scheduler_pending_triggered_at"
        const val KEY_SCHEDULER_LAST_TRIGGERED_SCHEDULE_ID =
            "flutter.scheduler_last_triggered_schedule_id"
        const val KEY_SCHEDULER_LAST_TRIGGERED_AT = "flutter.scheduler_last_triggered_at"
    }
}
