/*
 * Hosts the Flutter UI and registers three method channels when the engine is configured. A launch
 * target from the starting intent is parsed into pendingLaunchTarget during setup. Later intents
 * that reach the running activity update that value and are pushed to Dart over the widget-launch
 * channel.
 */
package com.alrivex.protoagent

import android.content.Intent
import app.channels.AlarmChannelHandler
import app.channels.InboxDigestScheduler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    val timerChannelName = "alrivex_agent/timer"
    val schedulerChannelName = "inboxdigest/scheduler"
    val widgetLaunchChannelName = "inboxdigest/widget_launch"
    /**
     * This is null until configureFlutterEngine runs, so onNewIntent skips the push to Dart before
     * then.
     */
    var launchChannel: MethodChannel? = null
    var pendingLaunchTarget: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        pendingLaunchTarget = parseLaunchTarget(intent)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, timerChannelName)
            .setMethodCallHandler(AlarmChannelHandler(this, 0))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, schedulerChannelName)
            .setMethodCallHandler(InboxDigestScheduler(this))
        launchChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            widgetLaunchChannelName,
        )
        launchChannel?.setMethodCallHandler(AlarmChannelHandler(this, 1))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent)
        // An intent without a valid target leaves the earlier pendingLaunchTarget unchanged.
        parseLaunchTarget(intent)?.let { target ->
            pendingLaunchTarget = target
            launchChannel?.invokeMethod("widgetLaunchTarget", target)
        }
    }

    companion object {
        /**
         * Only "email" and "news" are accepted, after trimming. " news " gives "news". A missing
         * extra becomes "" and, like "sports", yields null.
         */
        fun parseLaunchTarget(intent: Intent?): String? {
            val raw = intent?.getStringExtra("widget_launch_target")?.trim().orEmpty()
            return when (raw) {
                "email",
                "news" -> raw
                else -> null
            }
        }
    }
}
