// Starts the app in Robolectric, its host here (mvn test -Dtest=AppStart): the host steps that
// Robolectric leaves out, MainActivity opened as the launcher opens it, then Dart's part played
// through the stand-in messenger. Not a test: it prints what the handlers answer.
package com.alrivex.protoagent

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Android creates the manifest's providers when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.alrivex.protoagent.androidx-startup")
        Robolectric.setupContentProvider(WidgetAutoRefreshProvider::class.java, "com.alrivex.protoagent.widgetautorefresh")

        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

        println("set_timer -> " + dart.send("alrivex_agent/timer", "set_timer",
            mapOf("duration_seconds" to 90, "title" to "Tea", "message" to "The tea is ready.")))
        println("register_schedule -> " + dart.send("inboxdigest/scheduler", "register_schedule",
            mapOf("schedule_id" to "morning", "task_title" to "Morning summary", "frequency_type" to "daily")))
        println("consumeLaunchTarget -> " + dart.send("inboxdigest/widget_launch", "consumeLaunchTarget"))
    }
}
