/*
 * Schedules InboxDigestWorker runs from Flutter calls and keeps a JSON list of registered
 * schedules in private shared preferences. Registering stores or replaces the entry for a schedule
 * id and enqueues unique periodic work named after that id. Cancelling removes that work name and
 * the entry, and triggering enqueues a separate one-time run. The stored list and the work names
 * are both keyed by the trimmed schedule id, so every call must pass the same id to act on one
 * schedule.
 */
package app.channels

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.alrivex.protoagent.InboxDigestWorker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class InboxDigestScheduler(
    private val context: Context,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "register_schedule" -> {
                try {
                    // Any exception, including the require failure for an empty id, is returned as
                    // SCHEDULE_REGISTER_FAILED instead of reaching the channel.
                    registerSchedule(call)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SCHEDULE_REGISTER_FAILED", e.message, null)
                }
            }

            "cancel_schedule" -> {
                val scheduleId = (call.argument<String>("schedule_id") ?: "").trim()
                if (scheduleId.isEmpty()) {
                    result.error("INVALID_SCHEDULE_ID", "schedule_id is required", null)
                    return
                }
                // This name matches the one registerSchedule enqueues under.
                WorkManager.getInstance(context).cancelUniqueWork(
                    "inboxdigest_schedule_$scheduleId",
                )
                val prefs = context.getSharedPreferences(
                    "inboxdigest_scheduler_native",
                    Context.MODE_PRIVATE,
                )
                // Every stored entry with this id is dropped and the rest is rewritten; an unknown
                // id leaves the list unchanged.
                val filtered = loadSchedules().filterNot {
                    it.optString("schedule_id") == scheduleId
                }
                prefs.edit()
                    .putString(
                        "schedules",
                        JSONArray(filtered).toString(),
                    )
                    .apply()
                result.success(true)
            }

            "trigger_schedule_once" -> {
                try {
                    enqueueOnce(call)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SCHEDULE_TRIGGER_FAILED", e.message, null)
                }
            }

            else -> result.notImplemented()
        }
    }

    fun enqueueOnce(call: MethodCall) {
        val scheduleId = (call.argument<String>("schedule_id") ?: "").trim()
        val taskTitle = (call.argument<String>("task_title") ?: "").trim()
        // An empty task title gets the same default as in registerSchedule; show_notification is
        // not put in this data.
        val data = workDataOf(
            "schedule_id" to scheduleId,
            "task_title" to
                if (taskTitle.isEmpty()) "Scheduled summary" else taskTitle,
            "title" to "InboxDigest",
        )
        val request = OneTimeWorkRequestBuilder<InboxDigestWorker>()
            .setInputData(data)
            .build()
        // The _once suffix keeps this run apart from the periodic work for the same id, and
        // REPLACE lets a repeated trigger supersede a one-time run that is still pending.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "inboxdigest_schedule_${scheduleId}_once",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun registerSchedule(call: MethodCall) {
        val scheduleId = (call.argument<String>("schedule_id") ?: "").trim()
        val taskTitle = (call.argument<String>("task_title") ?: "").trim().ifEmpty {
            "Scheduled summary"
        }
        val frequencyType = (call.argument<String>("frequency_type") ?: "").trim()
        val intervalMinutes = call.argument<Int>("interval_minutes") ?: 60
        val showNotification = call.argument<Boolean>("show_notification") ?: true

        require(scheduleId.isNotEmpty()) { "schedule_id is required" }

        // Both the daily and the interval requests wait for a connected network before they run.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val inputData = workDataOf(
            "schedule_id" to scheduleId,
            "task_title" to taskTitle,
            "title" to "InboxDigest",
            "show_notification" to showNotification,
        )

        val prefs = context.getSharedPreferences(
            "inboxdigest_scheduler_native",
            Context.MODE_PRIVATE,
        )
        // Dropping any entry with the same id before appending keeps ids unique; a re-registered
        // schedule moves to the end of the list.
        val existing = loadSchedules().filterNot { it.optString("schedule_id") == scheduleId }
        val updated = existing + JSONObject().apply {
            put("schedule_id", scheduleId)
            put("task_title", taskTitle)
            put("frequency_type", frequencyType)
            put("interval_minutes", intervalMinutes)
            put("show_notification", showNotification)
        }
        // The raw interval is stored, so an entry saved with 5 minutes still reads 5 even though
        // the work below runs every 15.
        prefs.edit()
            .putString("schedules", JSONArray(updated).toString())
            .apply()

        val workManager = WorkManager.getInstance(context)
        // Only the exact value daily selects a 24-hour period; any other frequency type, including
        // an empty one, uses the minute interval.
        if (frequencyType == "daily") {
            val dailyWork = PeriodicWorkRequestBuilder<InboxDigestWorker>(
                24,
                TimeUnit.HOURS,
            )
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()
            // UPDATE changes the request of existing work with this name in place instead of
            // cancelling and re-enqueueing it.
            workManager.enqueueUniquePeriodicWork(
                "inboxdigest_schedule_$scheduleId",
                ExistingPeriodicWorkPolicy.UPDATE,
                dailyWork,
            )
            return
        }

        // WorkManager allows no periodic interval under 15 minutes, so smaller values are raised:
        // 5 becomes 15, while 60 stays 60.
        val minutes = if (intervalMinutes < 15) 15 else intervalMinutes
        val everyNMinutes = PeriodicWorkRequestBuilder<InboxDigestWorker>(
            minutes.toLong(),
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()
        workManager.enqueueUniquePeriodicWork(
            "inboxdigest_schedule_$scheduleId",
            ExistingPeriodicWorkPolicy.UPDATE,
            everyNMinutes,
        )
    }

    fun loadSchedules(): List<JSONObject> {
        val prefs = context.getSharedPreferences(
            "inboxdigest_scheduler_native",
            Context.MODE_PRIVATE,
        )
        val raw = prefs.getString("schedules", "") ?: ""
        // An empty or missing value means no schedule has been stored yet.
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array entries that are not JSON objects are skipped.
                    val item = arr.optJSONObject(i) ?: continue
                    add(item)
                }
            }
        } catch (_: Exception) {
            // Unparseable stored text yields an empty list, so the next register or cancel
            // overwrites it with a list built from nothing.
            emptyList()
        }
    }
}
