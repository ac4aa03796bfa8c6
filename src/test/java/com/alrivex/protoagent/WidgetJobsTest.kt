/*
 * Checks the home-screen widget under Robolectric. It covers how WidgetHelper.bindWidgetViews
 * turns the Flutter-shared preferences into row text, visibility and a preview, and what the title
 * and buttons launch. It also covers how WidgetActionReceiver queues one-off Dart work and how
 * WidgetConfigActivity stores a per-widget mode. Tests seed "flutter."-prefixed keys, then either
 * place a widget through the shadow AppWidgetManager and read its drawn view, or bind a
 * RemoteViews directly through bound(). WorkManagerRule provides the synchronous WorkManager whose
 * unique work names the tests inspect and run.
 */
package com.alrivex.protoagent

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import app.widget.WidgetHelper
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

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    @get:Rule
    val work = WorkManagerRule()

    private val context get() = work.context
    private val prefs get() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * Creating the widget makes InboxDigestWidget draw it. The returned id is what getViewFor and
     * the per-widget mode keys use.
     */
    private fun placeWidget() = widgets.createWidget(InboxDigestWidget::class.java, R.layout.widget_inbox_digest_small)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Click effects that travel through pending intents and preference listeners only land after
     * the main looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What bindWidgetViews draws for the stored preferences, on a small layout. */
    private fun bound(mode: String = "both"): View {
        // A new RemoteViews on each call, so earlier binds leave nothing behind. The 6 is the
        // preview line limit, which modeShowsItsRowsAndPreviewPicksTheNewer reads back as
        // maxLines.
        val views = RemoteViews(context.packageName, R.layout.widget_inbox_digest_small)
        WidgetHelper.bindWidgetViews(context, prefs, mode, views, 6)
        // Inflating into a throwaway FrameLayout gives a real view tree that findViewById can
        // search.
        return views.apply(context, FrameLayout(context))
    }

    @Test
    fun widgetRendersAndItsTitleOpensTheApp() {
        prefs.edit().putString("flutter.widget_active_task_id", "task-1").putLong("flutter.widget_news_last_time", 1).commit()
        val view = widgets.getViewFor(placeWidget())

        assertEquals(context.getString(R.string.widget_quick_summary_value), view.text(R.id.widgetEmailSummary))
        // The news row still says "Setup required" even though a last run time is stored, because
        // no news task is stored.
        assertEquals("News Digest: Setup required", view.text(R.id.widgetNewsSummary))
        assertTrue(view.shown(R.id.emailRefresh) && view.shown(R.id.newsRefresh))
        // The preview stays hidden because widget_show_preview was never set.
        assertFalse(view.shown(R.id.widgetPreview))

        view.findViewById<View>(R.id.widgetTitle).performClick()
        // nextStartedActivity takes the first started intent from the shadow's queue.
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("news", opened.getStringExtra("widget_launch_target"))
    }

    @Test
    fun deletingAWidgetDropsItsMode() {
        prefs.edit().putString("flutter.widget_mode_7", "news").putString("flutter.widget_mode_8", "email").commit()
        // The deletion broadcast for id 7 must remove only that widget's mode key, leaving widget
        // 8's mode in place.
        InboxDigestWidget().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        assertNull(prefs.getString("flutter.widget_mode_7", null))
        assertEquals("email", prefs.getString("flutter.widget_mode_8", null))
    }

    @Test
    fun rowTextPrecedence() {
        // Each step below adds one key, and the highest-precedence key present decides the row
        // text. With nothing stored, the row says "Setup required".
        assertEquals("Quick Summary: Setup required", bound().text(R.id.widgetEmailSummary))
        prefs.edit().putString("flutter.widget_news_last_status", "Done").putString("flutter.widget_stored_news_task", "n").commit()
        // A status and a stored task but no last time fall back to the plain digest label, without
        // the status.
        assertEquals(context.getString(R.string.widget_news_digest_value), bound().text(R.id.widgetNewsSummary))
        prefs.edit().putLong("flutter.widget_news_last_time", System.currentTimeMillis() - 3 * 3_600_000).commit()
        // For example, a last time three hours old shows "Done • 3h ago".
        assertEquals("News Digest: Done • 3h ago", bound().text(R.id.widgetNewsSummary))
        prefs.edit().putBoolean("flutter.widget_news_running", true).commit()
        // The running flag overrides both the status and the time.
        assertEquals("News Digest: Running...", bound().text(R.id.widgetNewsSummary))
    }

    @Test
    fun modeShowsItsRowsAndPreviewPicksTheNewer() {
        val emailOnly = bound("email")
        assertTrue(emailOnly.shown(R.id.widgetEmailSummary) && emailOnly.shown(R.id.emailRefresh))
        assertFalse(emailOnly.shown(R.id.widgetNewsSummary) || emailOnly.shown(R.id.newsRefresh))
        // "email" mode shows only the email row and its button; "news" mode hides the email row.
        assertFalse(bound("news").shown(R.id.widgetEmailSummary))

        prefs.edit().putBoolean("flutter.widget_show_preview", true)
            .putString("flutter.widget_email_content_preview", "mail").putString("flutter.widget_news_content_preview", "paper")
            .putLong("flutter.widget_email_last_time", 5).putLong("flutter.widget_news_last_time", 5).commit()
        // With equal times of 5, the email preview wins the tie.
        assertEquals("📧 mail", bound().text(R.id.widgetPreview))
        assertEquals(6, bound().findViewById<TextView>(R.id.widgetPreview).maxLines)
        prefs.edit().putLong("flutter.widget_news_last_time", 6).commit()
        // Once news is newer (6 against 5), its preview is shown instead.
        assertEquals("📰 paper", bound().text(R.id.widgetPreview))
        // In "email" mode the email preview is shown even when news is newer.
        assertEquals("📧 mail", bound("email").text(R.id.widgetPreview))
    }

    @Test
    fun relativeTimeSteps() {
        val now = System.currentTimeMillis()
        // A time in the future counts as "just now".
        assertEquals("just now", WidgetHelper.formatRelativeTime(now + 60_000))
        // For example, 59 minutes 30 seconds rounds down to "59m ago", and 90 minutes rounds down
        // to "1h ago".
        assertEquals("59m ago", WidgetHelper.formatRelativeTime(now - 59 * 60_000 - 500))
        assertEquals("1h ago", WidgetHelper.formatRelativeTime(now - 90 * 60_000))
        // 3000 minutes is 50 hours, which rounds down to 2 days.
        assertEquals("2d ago", WidgetHelper.formatRelativeTime(now - 3000 * 60_000L))
    }

    @Test
    fun runButtonQueuesTheDartTaskOnce() {
        // The stored task id is padded with spaces, and the queued payload is expected trimmed to
        // "task-1".
        prefs.edit().putString("flutter.widget_active_task_id", " task-1 ").commit()
        val id = placeWidget()
        widgets.getViewFor(id).findViewById<View>(R.id.emailRefresh).performClick()
        idle()

        assertTrue(prefs.getBoolean("flutter.widget_email_running", false))
        // The view is read again after the click, which shows the widget was redrawn with the
        // running state.
        assertEquals("Quick Summary: Running...", widgets.getViewFor(id).text(R.id.widgetEmailSummary))
        val queued = work.infos("inboxdigest_widget_run_once").single()
        // The work stays ENQUEUED after the click, and work.run below is what lets it run.
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        // WorkInfo does not carry the request's input data, so it is read from the stored WorkSpec
        // through WorkManager's internal database.
        val input = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(queued.id.toString())!!.input
        // The Dart task name travels under the Flutter workmanager plugin's input key.
        assertEquals("inboxdigest.email_summary", input.getString("dev.fluttercommunity.workmanager.DART_TASK"))
        assertEquals("task-1", input.getString("payload_stored_task_id"))

        work.run("inboxdigest_widget_run_once")
        assertEquals(WorkInfo.State.SUCCEEDED, work.infos("inboxdigest_widget_run_once").single().state)
        WidgetActionReceiver().onReceive(context, Intent("com.alrivex.protoagent.ACTION_RUN_SUMMARY"))
        // After a second run broadcast, single() still finds only the one finished entry, so no
        // new work was queued.
        assertEquals(WorkInfo.State.SUCCEEDED, work.infos("inboxdigest_widget_run_once").single().state)
    }

    @Test
    fun newsButtonWithoutTaskOpensTheApp() {
        widgets.getViewFor(placeWidget()).findViewById<View>(R.id.newsRefresh).performClick()
        idle()
        // With no stored news task, the news button opens MainActivity instead of queuing work.
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        assertTrue(work.infos("inboxdigest_widget_news_once").isEmpty())

        prefs.edit().putString("flutter.widget_stored_news_task", "n").commit()
        WidgetActionReceiver().onReceive(context, Intent("com.alrivex.protoagent.ACTION_RUN_NEWS"))
        assertTrue(prefs.getBoolean("flutter.widget_news_running", false))
        // Once a news task is stored, the broadcast sets the running flag and queues exactly one
        // work entry.
        assertEquals(1, work.infos("inboxdigest_widget_news_once").size)
    }

    @Test
    fun autoRefreshRedrawsOnLastTimeOnly() {
        // Robolectric does not create the manifest's providers, so the auto-refresh provider is
        // registered by hand.
        Robolectric.setupContentProvider(WidgetAutoRefreshProvider::class.java, "com.alrivex.protoagent.widgetautorefresh")
        val id = placeWidget()
        // apply() writes asynchronously, so idle() runs before the view is read. A status change
        // alone does not redraw the widget.
        prefs.edit().putString("flutter.widget_email_last_status", "Done").apply()
        idle()
        assertEquals("Quick Summary: Setup required", widgets.getViewFor(id).text(R.id.widgetEmailSummary))

        // Changing the last time does trigger a redraw, now showing both the status and the
        // relative time.
        prefs.edit().putLong("flutter.widget_email_last_time", System.currentTimeMillis()).apply()
        idle()
        assertEquals("Quick Summary: Done • just now", widgets.getViewFor(id).text(R.id.widgetEmailSummary))
    }

    @Test
    fun configScreenSavesTheMode() {
        val id = placeWidget()
        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        activity.findViewById<RadioGroup>(R.id.radio_group_modes).check(R.id.rb_news)
        activity.findViewById<Button>(R.id.btn_save).performClick()

        assertEquals("news", prefs.getString("flutter.widget_mode_$id", null))
        assertFalse(widgets.getViewFor(id).shown(R.id.widgetEmailSummary))
        // The result must be RESULT_OK and carry the widget id, as Android expects from a widget
        // configuration screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun configScreenReconfiguresOrCancels() {
        prefs.edit().putString("flutter.widget_mode_5", "both").commit()
        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // A stored "both" mode preselects rb_flutter_decides and relabels the save button for
        // updating.
        assertEquals(R.id.rb_flutter_decides, activity.findViewById<RadioGroup>(R.id.radio_group_modes).checkedRadioButtonId)
        assertEquals(context.getString(R.string.widget_update_config), activity.findViewById<Button>(R.id.btn_save).text.toString())

        // Started without a widget id, the screen finishes at once with RESULT_CANCELED.
        val unbound = Robolectric.buildActivity(WidgetConfigActivity::class.java).setup().get()
        assertTrue(unbound.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unbound).resultCode)
    }
}
