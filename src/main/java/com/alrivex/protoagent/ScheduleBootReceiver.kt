/*
 * After a reboot or an app update, replays stored schedules. It reads a JSON array from a separate
 * preferences file, turns each object into a "register_schedule" MethodCall, and passes each call
 * to InboxDigestScheduler.registerSchedule. Any other action, a blank value or unparsable JSON
 * makes the receiver return without doing anything.
 */
package com.alrivex.protoagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.channels.InboxDigestScheduler
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray

class ScheduleBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }

        val prefs = context.getSharedPreferences("inboxdigest_scheduler_native", Context.MODE_PRIVATE)
        val raw = prefs.getString("schedules", null).orEmpty()
        if (raw.isBlank()) {
            return
        }

        val schedules = try {
            JSONArray(raw)
        } catch (_: Exception) {
            return
        }

        val scheduler = InboxDigestScheduler(context)
        for (index in 0 until schedules.length()) {
            // Entries that are not JSON objects are skipped. Missing fields become "" for strings,
            // 60 for interval_minutes and true for show_notification.
            val item = schedules.optJSONObject(index) ?: continue
            val call = MethodCall(
                "register_schedule",
                hashMapOf(
                    "schedule_id" to item.optString("schedule_id"),
                    "task_title" to item.optString("task_title"),
                    "frequency_type" to item.optString("frequency_type"),
                    "interval_minutes" to item.optInt("interval_minutes", 60),
                    "show_notification" to item.optBoolean("show_notification", true),
                ),
            )
            scheduler.registerSchedule(call)
        }
    }
}
