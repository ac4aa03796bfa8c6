/*
 * Handles the two widget buttons. For each action it reads a stored task id from the Flutter
 * preferences file and opens the app when none is stored. Otherwise it sets a running flag and a
 * timestamp, redraws every widget and enqueues a one-time BackgroundWorker job. While the running
 * flag is set, further taps of the same button do nothing, and this receiver never clears the
 * flag.
 */
package com.alrivex.protoagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.fluttercommunity.workmanager.BackgroundWorker
import app.widget.WidgetHelper

class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == "com.alrivex.protoagent.ACTION_RUN_SUMMARY") {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // trim().orEmpty() turns a missing or whitespace-only value into "", which counts as
            // no task.
            val taskId = prefs.getString("flutter.widget_active_task_id", null)?.trim().orEmpty()

            if (taskId.isEmpty()) {
                // Cannot run without a valid task ID, open the app
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver's context.
                    // CLEAR_TOP closes anything stacked above an existing MainActivity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(launchIntent)
                return
            }

            if (!prefs.getBoolean("flutter.widget_email_running", false)) {
                // The flag is written before the job is enqueued, so a quick second tap sees it in
                // memory. Changing the last_time key also fires the listener in
                // WidgetAutoRefreshProvider.
                prefs.edit()
                    .putBoolean("flutter.widget_email_running", true)
                    .putLong("flutter.widget_email_last_time", System.currentTimeMillis())
                    .apply()
                WidgetHelper.updateAllWidgets(context)

                // The Dart task name goes under the DART_TASK key. The email run passes the stored
                // task id, while the news run below passes a task type instead.
                val data = Data.Builder()
                    .putString("dev.fluttercommunity.workmanager.DART_TASK", "inboxdigest.email_summary")
                    .putString("payload_stored_task_id", taskId)
                    .putString("payload_trigger_source", "widget")
                    .build()

                enqueueOneTimeTask(context, "inboxdigest_widget_run_once", data)
            }
        } else if (intent?.action == "com.alrivex.protoagent.ACTION_RUN_NEWS") {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val taskId = prefs.getString("flutter.widget_stored_news_task", null)?.trim().orEmpty()

            if (taskId.isEmpty()) {
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                context.startActivity(launchIntent)
                return
            }

            if (!prefs.getBoolean("flutter.widget_news_running", false)) {
                prefs.edit()
                    .putBoolean("flutter.widget_news_running", true)
                    .putLong("flutter.widget_news_last_time", System.currentTimeMillis())
                    .apply()
                WidgetHelper.updateAllWidgets(context)

                val data = Data.Builder()
                    .putString("dev.fluttercommunity.workmanager.DART_TASK", "inboxdigest.email_summary")
                    .putString("payload_task_type", "news")
                    .putString("payload_trigger_source", "widget")
                    .build()

                enqueueOneTimeTask(context, "inboxdigest_widget_news_once", data)
            }
        }
    }

    /**
     * Every request waits for a connected network. REPLACE cancels any unfinished job with the
     * same unique name before enqueueing this one. Email and news use different names, so they
     * never replace each other.
     */
    fun enqueueOneTimeTask(context: Context, uniqueName: String, data: Data) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val requestBuilder = OneTimeWorkRequest.Builder(BackgroundWorker::class.java)
        requestBuilder.setConstraints(constraints)
        requestBuilder.setInputData(data)

        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.REPLACE,
            requestBuilder.build()
        )
    }
}
