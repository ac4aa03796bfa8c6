/*
 * Handles Flutter method calls in one of two roles, chosen by the channel value given at
 * construction. For timers it checks the arguments, wraps the title and message in a broadcast to
 * AlarmReceiver, and sets a wake-up alarm for now plus the duration. For the launch target it
 * hands the activity's pending value to Dart once and then clears it.
 */
package app.channels

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.alrivex.protoagent.AlarmReceiver
import com.alrivex.protoagent.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AlarmChannelHandler(
    val activity: MainActivity,
    val channel: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Channel 0 serves the timer calls, any other value the launch target calls.
        if (channel == 0) {
            when (call.method) {
                "set_timer" -> {
                    // A missing duration defaults to 0, which the check below rejects, so callers
                    // must send a positive value.
                    val durationSeconds = call.argument<Int>("duration_seconds") ?: 0
                    val title = call.argument<String>("title") ?: "Timer complete"
                    val message = call.argument<String>("message") ?: "Your timer has finished."

                    if (durationSeconds <= 0) {
                        result.error("INVALID_DURATION", "duration_seconds must be > 0", null)
                        return
                    }

                    val intent = Intent(activity, AlarmReceiver::class.java).apply {
                        putExtra("title", title)
                        putExtra("message", message)
                    }

                    // The request code comes from the clock, so timers set in different
                    // milliseconds get distinct PendingIntents. With the same code and intent,
                    // FLAG_UPDATE_CURRENT would reuse the earlier PendingIntent and only refresh
                    // its extras.
                    val pendingIntent = PendingIntent.getBroadcast(
                        activity,
                        (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )

                    // The Long literal keeps the product from overflowing Int; 90 seconds gives a
                    // trigger time 90000 ms after now.
                    val triggerAt = System.currentTimeMillis() + durationSeconds * 1000L
                    val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From Android 12 the app may be refused exact alarms; in that case it
                        // falls back to set, which the system may deliver late.
                        if (alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                triggerAt,
                                pendingIntent,
                            )
                        } else {
                            alarmManager.set(
                                AlarmManager.RTC_WAKEUP,
                                triggerAt,
                                pendingIntent,
                            )
                        }
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAt,
                            pendingIntent,
                        )
                    }

                    result.success(true)
                }

                else -> result.notImplemented()
            }
        } else {
            when (call.method) {
                "consumeLaunchTarget" -> {
                    // The reply is sent before the field is cleared, so only the first call after
                    // a launch receives the target and later calls get null.
                    result.success(activity.pendingLaunchTarget)
                    activity.pendingLaunchTarget = null
                }

                else -> result.notImplemented()
            }
        }
    }
}
