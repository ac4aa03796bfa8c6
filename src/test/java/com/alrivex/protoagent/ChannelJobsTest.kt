/*
 * Drives MainActivity's three Dart method channels under Robolectric and checks what each one
 * leaves on the platform side. The timer channel should leave alarms and notifications, the
 * scheduler channel a stored JSON list plus WorkManager periodic work, and the widget-launch
 * channel a launch target that can be consumed once. Each test opens the activity, takes its
 * engine's binary messenger and sends a channel, method and arguments. It then reads the reply's
 * value, error code or not-implemented flag. WorkManagerRule supplies the context and a
 * synchronous WorkManager, so scheduled work can be looked up and run by unique name. The boot
 * tests skip the channels and hand a prepared store to the boot receiver.
 */
package com.alrivex.protoagent

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /**
     * JUnit only accepts rules on public fields or methods, so the annotation goes on the Kotlin
     * getter. The rule's before() runs ahead of every test, so the context below is valid only
     * inside a test.
     */
    @get:Rule
    val work = WorkManagerRule()

    private val context get() = work.context
    /**
     * A getter rather than a stored value, so each read queries the shadow again and sees
     * notifications posted since the last read.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * The scheduler's own store, which keeps a JSON array of schedule objects under "schedules".
     */
    private val schedulerPrefs get() = context.getSharedPreferences("inboxdigest_scheduler_native", Context.MODE_PRIVATE)
    /**
     * This is the file that Flutter's shared_preferences plugin reads, and it prefixes its keys
     * with "flutter.", so values found here are what Dart would see.
     */
    private val flutterPrefs get() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * setup() drives the activity through its start-up callbacks, so the Flutter engine and its
     * channel handlers exist before any send. A null target leaves the extra absent instead of
     * storing null.
     */
    private fun open(target: String? = null): ActivityController<MainActivity> {
        val intent = Intent(context, MainActivity::class.java)
        if (target != null) intent.putExtra("widget_launch_target", target)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The non-null assertion makes a test fail at once if setup() left no engine attached.
     */
    private val MainActivity.dart: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * Each call opens a new activity. scheduleRules still sees earlier registrations, which shows
     * that schedule state lives in preferences and WorkManager rather than in the activity.
     */
    private fun scheduler(method: String, args: Map<String, Any?>) =
        open().get().dart.send("inboxdigest/scheduler", method, args)

    /**
     * Returns the ids in stored order, which scheduleRules depends on. A missing key falls back to
     * "[]" and gives an empty list.
     */
    private fun storedIds() = JSONArray(schedulerPrefs.getString("schedules", "[]")).let { array ->
        (0 until array.length()).map { array.getJSONObject(it).getString("schedule_id") }
    }

    /**
     * single() fails unless exactly one work entry exists under "inboxdigest_schedule_<id>". For
     * example, a daily schedule has a 86,400,000 ms interval, which gives 1440 minutes.
     */
    private fun repeatMinutes(id: String) =
        TimeUnit.MILLISECONDS.toMinutes(work.infos("inboxdigest_schedule_$id").single().periodicityInfo!!.repeatIntervalMillis)

    @Test
    fun startRegistersTheThreeChannels() {
        // Set equality, so an extra channel or a missing one both fail the test.
        assertEquals(
            setOf("alrivex_agent/timer", "inboxdigest/scheduler", "inboxdigest/widget_launch"),
            open().get().dart.handlers.keys,
        )
    }

    @Test
    fun timerAlarmPostsTheNotification() {
        val reply = open().get().dart.send("alrivex_agent/timer", "set_timer",
            mapOf("duration_seconds" to 90, "title" to "Tea", "message" to "Ready"))
        assertEquals(true, reply.value)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm was requested 90 seconds ahead, so its distance from now can only shrink as
        // time passes. The 85,000 ms lower bound allows up to 5 s between scheduling and this
        // check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 85_000..90_000)

        alarms.fireAlarm(alarm)
        // Firing the alarm only queues its broadcast. Idling the main looper lets the receiver run
        // and post before notifications are read.
        shadowOf(Looper.getMainLooper()).idle()

        val posted = notifications.single()
        assertEquals("alrivex_agent_timers", posted.channelId)
        // "android.title" and "android.text" are the keys behind Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        assertEquals("Tea", posted.extras.getString("android.title"))
        assertEquals("Ready", posted.extras.getString("android.text"))
    }

    @Test
    fun timerRules() {
        val dart = open().get().dart
        // Both a missing duration and a zero duration are rejected with the same code.
        assertEquals("INVALID_DURATION", dart.send("alrivex_agent/timer", "set_timer", mapOf("title" to "x")).errorCode)
        assertEquals("INVALID_DURATION", dart.send("alrivex_agent/timer", "set_timer", mapOf("duration_seconds" to 0)).errorCode)
        assertTrue(dart.send("alrivex_agent/timer", "cancel_timer").notImplemented)
        // None of the rejected or unimplemented calls above may leave an alarm behind.
        assertNull(alarms.peekNextScheduledAlarm())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        dart.send("alrivex_agent/timer", "set_timer", mapOf("duration_seconds" to 5))
        // getNextScheduledAlarm removes the alarm from the shadow's queue, unlike peek, so the
        // second check reads the second alarm. When exact alarms are allowed, the alarm must be
        // allow-while-idle; when they are not, it must not be.
        assertTrue(alarms.getNextScheduledAlarm()!!.allowWhileIdle)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        dart.send("alrivex_agent/timer", "set_timer", mapOf("duration_seconds" to 5))
        assertFalse(alarms.getNextScheduledAlarm()!!.allowWhileIdle)
    }

    @Test
    fun launchTargetIsConsumedOnceAndPushedOnNewIntent() {
        // The target is padded with spaces, and the consume call is expected to return it trimmed.
        val controller = open(" email ")
        val dart = controller.get().dart
        assertEquals("email", dart.send("inboxdigest/widget_launch", "consumeLaunchTarget").value)
        // A second consume returns null, so a target is handed out only once.
        assertNull(dart.send("inboxdigest/widget_launch", "consumeLaunchTarget").value)

        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("widget_launch_target", "settings"))
        // A new intent carrying "settings" is not pushed to Dart, while "news" below is.
        assertTrue(dart.toDart.isEmpty())
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("widget_launch_target", "news"))
        // Each toDart entry pairs a channel name with the method call that was pushed.
        assertEquals("inboxdigest/widget_launch" to "widgetLaunchTarget", dart.toDart.single().let { it.first to it.second.method })
        assertEquals("news", dart.toDart.single().second.arguments)
        // The pushed target also stays stored, so Dart can still consume it.
        assertEquals("news", dart.send("inboxdigest/widget_launch", "consumeLaunchTarget").value)
    }

    @Test
    fun scheduleRunsTheWorkerAndRecordsTheTrigger() {
        val reply = scheduler("register_schedule", mapOf("schedule_id" to "am", "task_title" to "Morning", "frequency_type" to "daily"))
        assertEquals(true, reply.value)
        assertEquals(listOf("am"), storedIds())
        assertEquals(24 * 60L, repeatMinutes("am"))

        // Marks the periodic work's constraints and period delay as met, so the synchronous
        // executor runs the worker now.
        work.run("inboxdigest_schedule_am")

        assertEquals("inboxdigest_scheduler", notifications.single().channelId)
        assertEquals("am", flutterPrefs.getString("flutter.scheduler_last_triggered_schedule_id", null))
        assertEquals("am", flutterPrefs.getString("flutter.scheduler_pending_schedule_id", null))
        // The timestamps are only checked as positive, because the default of 0 would mean the key
        // was never written.
        assertTrue(flutterPrefs.getLong("flutter.scheduler_last_triggered_at", 0) > 0)
        assertTrue(flutterPrefs.getLong("flutter.scheduler_pending_triggered_at", 0) > 0)
    }

    @Test
    fun scheduleRules() {
        scheduler("register_schedule", mapOf("schedule_id" to "a", "frequency_type" to "minutes", "interval_minutes" to 5))
        scheduler("register_schedule", mapOf("schedule_id" to "b", "interval_minutes" to 30))
        scheduler("register_schedule", mapOf("schedule_id" to "c"))
        // A requested interval of 5 minutes comes back as 15, which is WorkManager's minimum
        // periodic interval.
        assertEquals(15L, repeatMinutes("a"))
        assertEquals(30L, repeatMinutes("b"))
        // With no interval and no frequency type, a schedule defaults to 60 minutes.
        assertEquals(60L, repeatMinutes("c"))

        scheduler("register_schedule", mapOf("schedule_id" to "a", "frequency_type" to "daily"))
        // Registering "a" again replaces its entry, moves it to the end of the stored list and
        // switches it to daily.
        assertEquals(listOf("b", "c", "a"), storedIds())
        assertEquals(24 * 60L, repeatMinutes("a"))

        assertEquals("SCHEDULE_REGISTER_FAILED", scheduler("register_schedule", mapOf("schedule_id" to " ")).errorCode)
        assertEquals("INVALID_SCHEDULE_ID", scheduler("cancel_schedule", mapOf("schedule_id" to " ")).errorCode)
        // A blank id is rejected by both methods and leaves the store unchanged.
        assertEquals(listOf("b", "c", "a"), storedIds())

        assertEquals(true, scheduler("cancel_schedule", mapOf("schedule_id" to "b")).value)
        assertEquals(listOf("c", "a"), storedIds())
        // Cancelling keeps the work record, now CANCELLED, while removing the id from the store.
        assertEquals(WorkInfo.State.CANCELLED, work.infos("inboxdigest_schedule_b").single().state)
    }

    @Test
    fun triggerOnceAndSilentSchedules() {
        scheduler("register_schedule", mapOf("schedule_id" to "quiet", "show_notification" to false))
        work.run("inboxdigest_schedule_quiet")
        // With show_notification false, no notification is posted, but the trigger is still
        // recorded below.
        assertTrue(notifications.isEmpty())
        assertEquals("quiet", flutterPrefs.getString("flutter.scheduler_last_triggered_schedule_id", null))

        assertEquals(true, scheduler("trigger_schedule_once", mapOf("schedule_id" to "now")).value)
        // The id "now" was never registered. The synchronous executor has already finished the
        // "_once" work by the time the reply arrives.
        assertEquals(WorkInfo.State.SUCCEEDED, work.infos("inboxdigest_schedule_now_once").single().state)
        assertEquals("inboxdigest_scheduler", notifications.single().channelId)
        assertEquals("now", flutterPrefs.getString("flutter.scheduler_last_triggered_schedule_id", null))
    }

    @Test
    fun bootRestoresStoredSchedules() {
        schedulerPrefs.edit().putString("schedules",
            """[{"schedule_id":"s1","frequency_type":"daily"}, 7, {"schedule_id":"s2","interval_minutes":45}]""").commit()
        // This is a real broadcast, so the main looper is idled to deliver it before any work is
        // checked.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(24 * 60L, repeatMinutes("s1"))
        assertEquals(45L, repeatMinutes("s2"))
    }

    @Test
    fun bootIgnoresOtherActionsAndMalformedStore() {
        schedulerPrefs.edit().putString("schedules", """[{"schedule_id":"s1"}]""").commit()
        // ACTION_TIME_CHANGED is not an action the receiver restores schedules on, so nothing is
        // enqueued.
        ScheduleBootReceiver().onReceive(context, Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(work.infos("inboxdigest_schedule_s1").isEmpty())

        // Truncated JSON. The test passes only if onReceive throws nothing and enqueues nothing.
        schedulerPrefs.edit().putString("schedules", """[{"schedule_id":"s1"""").commit()
        ScheduleBootReceiver().onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(work.infos("inboxdigest_schedule_s1").isEmpty())
    }
}
