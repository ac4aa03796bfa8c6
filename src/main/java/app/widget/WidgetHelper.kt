/*
 * Builds and refreshes the home-screen widget from values stored in the "FlutterSharedPreferences"
 * file, and also holds permission, coroutine and font helpers. For the widget, updateAllWidgets
 * runs updateWidget for each widget id. updateWidget reads that widget's mode, chooses one or two
 * layouts and fills each one through bindWidgetViews. bindWidgetViews uses formatRelativeTime for
 * its status lines. The permission helpers treat POST_NOTIFICATIONS specially below API 33.
 * awaitFuture suspends a coroutine until a ListenableFuture finishes. The instance side leaves
 * compare-and-set and font hooks to subclasses, and gives concrete methods that load fonts through
 * temporary files and pick the closest font by weight.
 */
package app.widget

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.concurrent.futures.DirectExecutor
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat
import com.alrivex.protoagent.InboxDigestWidget
import com.alrivex.protoagent.MainActivity
import com.alrivex.protoagent.R
import com.alrivex.protoagent.WidgetActionReceiver
import app.concurrent.CancelFutureHandler
import app.concurrent.FutureListener
import app.concurrent.FutureState
import app.concurrent.FutureToContinuation
import app.concurrent.FutureWaiter
import app.coroutines.ContextContinuation
import app.coroutines.InterceptableContinuation
import app.coroutines.RestrictedContinuation
import app.enums.EnumEntryList
import com.google.common.util.concurrent.ListenableFuture
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.HashSet
import java.util.concurrent.ExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Static helpers live in the companion object. Subclasses must supply the FutureState primitives,
 * the font-creation hooks and newChildDefinition.
 */
abstract class WidgetHelper {
    companion object {
        /**
         * Returns at once if the future is already done, without suspending. Otherwise it suspends
         * until a listener resumes the coroutine with the future's outcome.
         */
        @JvmStatic
        suspend fun awaitFuture(future: ListenableFuture<*>): Any? {
            try {
                if (future.isDone()) {
                    return FutureState.getUninterruptibly(future)
                }
            } catch (e: ExecutionException) {
                // Only ExecutionException is unwrapped, and its cause is rethrown so the caller
                // sees the original failure. Any other exception from reading the future passes
                // through unchanged.
                var cause = e.cause
                if (cause == null) {
                    throw KotlinNullPointerException()
                }
                throw cause
            }
            return suspendCancellableCoroutine<Any?> { cont ->
                future.addListener(FutureToContinuation(future, 8, cont), DirectExecutor.INSTANCE)
                // Cancelling the coroutine runs CancelFutureHandler with the future, so the
                // cancellation reaches the future's side.
                cont.invokeOnCancellation(CancelFutureHandler(2, future))
            }
        }

        /**
         * The mode "both" shows both sections, while "email" or "news" shows one. Any other mode
         * hides both sections but still makes the title clickable. maxLines only limits the
         * preview text.
         */
        @JvmStatic
        fun bindWidgetViews(context: Context, prefs: SharedPreferences, mode: String, views: RemoteViews, maxLines: Int) {
            var emailLastStatus: String? = prefs.getString("flutter.widget_email_last_status", null)
            var emailLastTime: Long = prefs.getLong("flutter.widget_email_last_time", 0)
            var isEmailRunning: Boolean = prefs.getBoolean("flutter.widget_email_running", false)
            
            var newsLastStatus: String? = prefs.getString("flutter.widget_news_last_status", null)
            var newsLastTime: Long = prefs.getLong("flutter.widget_news_last_time", 0)
            var isNewsRunning: Boolean = prefs.getBoolean("flutter.widget_news_running", false)
            
            var activeTaskId: String? = prefs.getString("flutter.widget_active_task_id", null)
            // A null, empty or all-whitespace id counts as missing, so the status falls back to
            // "Setup required".
            var hasActiveTaskId: Boolean = !(activeTaskId ?: "").trim().isEmpty()
            
            var storedNewsTaskId: String? = prefs.getString("flutter.widget_stored_news_task", null)
            var hasStoredNewsTaskId: Boolean = !(storedNewsTaskId ?: "").trim().isEmpty()
            
            var isBoth: Boolean = mode == "both"
            var showEmail: Boolean = isBoth || mode == "email"
            var showNews: Boolean = isBoth || mode == "news"
            
            var emailText: String
            // Priority is: running, then the last result with a time, then setup required, then
            // the default string. Example: status "Done" with a time 5 minutes ago gives "Quick
            // Summary: Done • 5m ago". A status whose time is 0 falls through to the later
            // branches.
            if (isEmailRunning) {
                emailText = "Quick Summary: Running..."
            } else if (emailLastStatus != null && emailLastTime > 0) {
                emailText = "Quick Summary: ${emailLastStatus} • ${formatRelativeTime(emailLastTime)}"
            } else if (!hasActiveTaskId) {
                emailText = "Quick Summary: Setup required"
            } else {
                emailText = context.getString(R.string.widget_quick_summary_value)
            }
            
            var newsText: String
            if (isNewsRunning) {
                newsText = "News Digest: Running..."
            } else if (newsLastStatus != null && newsLastTime > 0) {
                newsText = "News Digest: ${newsLastStatus} • ${formatRelativeTime(newsLastTime)}"
            } else if (!hasStoredNewsTaskId) {
                newsText = "News Digest: Setup required"
            } else {
                newsText = context.getString(R.string.widget_news_digest_value)
            }
            
            // The text and its refresh button are hidden together with GONE, so they take no
            // space. Text is only written for a visible section.
            views.setViewVisibility(R.id.widgetEmailSummary, if (showEmail) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.emailRefresh, if (showEmail) View.VISIBLE else View.GONE)
            if (showEmail) {
                views.setTextViewText(R.id.widgetEmailSummary, emailText)
            }
            views.setViewVisibility(R.id.widgetNewsSummary, if (showNews) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.newsRefresh, if (showNews) View.VISIBLE else View.GONE)
            if (showNews) {
                views.setTextViewText(R.id.widgetNewsSummary, newsText)
            }
            
            var showPreview: Boolean = prefs.getBoolean("flutter.widget_show_preview", false)
            // Previews are read only for sections that are shown. When both exist, the one with
            // the newer last time wins and a tie goes to email. Example: email time 1000 and news
            // time 2000 show the news preview.
            if (showPreview) {
                var emailPreview: String? = if (showEmail) prefs.getString("flutter.widget_email_content_preview", null) else null
                var newsPreview: String? = if (showNews) prefs.getString("flutter.widget_news_content_preview", null) else null
                
                var previewText: String? = if (emailPreview != null && newsPreview != null) {
                    if (emailLastTime >= newsLastTime) "📧 $emailPreview" else "📰 $newsPreview"
                } else {
                    if (emailPreview != null) "📧 $emailPreview" else (if (newsPreview != null) "📰 $newsPreview" else null)
                }
                
                if (previewText != null) {
                    views.setTextViewText(R.id.widgetPreview, previewText)
                    views.setViewVisibility(R.id.widgetPreview, View.VISIBLE)
                    // This calls TextView.setMaxLines on the hosted view. updateWidget passes 6
                    // for the small layout and 12 for the large one.
                    views.setInt(R.id.widgetPreview, "setMaxLines", maxLines)
                } else {
                    views.setViewVisibility(R.id.widgetPreview, View.GONE)
                }
            } else {
                views.setViewVisibility(R.id.widgetPreview, View.GONE)
            }
            
            // A single-section mode always targets its own section. "both", and any other mode,
            // targets the newer run, with ties going to email. It gives null when neither has run,
            // and then no extra is added.
            var targetDestination: String? = when (mode) {
                "email" -> "email"
                "news" -> "news"
                else -> {
                    if (emailLastTime > 0 || newsLastTime > 0) {
                        if (emailLastTime >= newsLastTime) "email" else "news"
                    } else {
                        null
                    }
                }
            }
            
            // NEW_TASK is needed because the launch comes from outside an activity.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // each bind refreshes the launch target.
            var launchAppPendingIntent = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    if (targetDestination != null) {
                        putExtra("widget_launch_target", targetDestination)
                    }
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widgetTitle, launchAppPendingIntent)
            
            if (showEmail) {
                // Request codes 1 and 2, together with the different actions, keep the two refresh
                // broadcasts from replacing each other.
                var emailPendingIntent = PendingIntent.getBroadcast(
                    context, 1, Intent(context, WidgetActionReceiver::class.java).apply {
                        action = "com.alrivex.protoagent.ACTION_RUN_SUMMARY"
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.emailRefresh, emailPendingIntent)
            }
            
            if (showNews) {
                var newsPendingIntent = PendingIntent.getBroadcast(
                    context, 2, Intent(context, WidgetActionReceiver::class.java).apply {
                        action = "com.alrivex.protoagent.ACTION_RUN_NEWS"
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.newsRefresh, newsPendingIntent)
            }
        }

        @JvmStatic
        fun checkPermissionCompat(context: Context, permission: String?): Int {
            if (permission == null) {
                throw NullPointerException("permission must be non-null")
            }
            // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the
            // notifications-enabled state is reported instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || !TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
                // This checks the permission against this process's own pid and uid.
                return context.checkPermission(permission, Process.myPid(), Process.myUid())
            } else {
                return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    PackageManager.PERMISSION_GRANTED
                } else {
                    PackageManager.PERMISSION_DENIED
                }
            }
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (suppressed: Throwable) {
                    cause.addSuppressed(suppressed)
                }
            }
        }

        @JvmStatic
        fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntryList<E> {
            return EnumEntryList(entries)
        }

        @JvmStatic
        fun formatRelativeTime(timestamp: Long): String {
            var diff: Long = (System.currentTimeMillis() - timestamp) / 60000
            
            if (diff < 1L) {
                return "just now"
            }
            if (diff < 60L) {
                return "${diff}m ago"
            }
            
            var hours: Long = diff / 60
            if (hours < 24L) {
                return "${hours}h ago"
            }
            
            var days: Long = hours / 24
            return "${days}d ago"
        }

        @JvmStatic
        fun formatWithValue(prefix: String?, value: Any): String {
            // A null prefix is printed as the text "null".
            return "$prefix value: $value"
        }

        @JvmStatic
        fun invokeUninterceptedSuspend(block: Function2<Any?, Any?, Any?>, receiver: Any?, completion: Continuation<Any?>): Any? {
            var wrapped: Any
            var context: CoroutineContext = completion.context
            
            if (context == EmptyCoroutineContext) {
                wrapped = RestrictedContinuation(completion)
                if (completion.context != EmptyCoroutineContext) {
                    throw IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext")
                }
            } else {
                wrapped = ContextContinuation(completion, context)
            }
            
            return block.invoke(receiver, wrapped)
        }

        @JvmStatic
        fun interceptedOrSelf(completion: Continuation<Any?>): Continuation<Any?> {
            var maybeContinuationImpl: InterceptableContinuation? = completion as? InterceptableContinuation
            // If completion is not an InterceptableContinuation or yields no intercepted
            // continuation, completion itself is returned.
            var intercepted: Continuation<Any?>? = maybeContinuationImpl?.intercepted()
            return intercepted ?: completion
        }

        @JvmStatic
        fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) {
            var notifyPermissionIndices = HashSet<Int>()
            
            for (i in permissions.indices) {
                if (TextUtils.isEmpty(permissions[i])) {
                    throw IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values")
                }
                
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
                    notifyPermissionIndices.add(i)
                }
            }
            
            // Example on API 31 with [CAMERA, POST_NOTIFICATIONS]: the count is 1, so a new array
            // of size 1 receives CAMERA. Duplicate notification entries are each counted, because
            // indices are stored, not names.
            val notifyCount = notifyPermissionIndices.size
            @Suppress("UNCHECKED_CAST")
            var nonNotifyPermissions: Array<String?> = if (notifyCount > 0) {
                arrayOfNulls(permissions.size - notifyCount)
            } else {
                // When nothing is filtered, the caller's array is passed on as it is.
                permissions as Array<String?>
            }
            
            if (notifyCount > 0) {
                // When every entry is a notification permission, no request is made, so no result
                // callback follows from this call.
                if (notifyCount == permissions.size) {
                    return
                }
                var index = 0
                for (i in permissions.indices) {
                    if (!notifyPermissionIndices.contains(i)) {
                        nonNotifyPermissions[index] = permissions[i]
                        index++
                    }
                }
            }
            
            // The request code is validated only when the activity implements the validator
            // interface, and always before the request is made.
            if (activity is ActivityCompat.RequestPermissionsRequestCodeValidator) {
                activity.validateRequestPermissionsRequestCode(requestCode)
            }
            
            activity.requestPermissions(nonNotifyPermissions, requestCode)
        }

        @JvmStatic
        fun resolveAttrOr(context: Context, attrRes: Int, fallbackRes: Int): Int {
            var value: TypedValue = TypedValue()
            context.getTheme().resolveAttribute(attrRes, value, true)
            if (value.resourceId == 0) {
                return fallbackRes
            }
            return attrRes
        }

        @JvmStatic
        fun shouldShowRationale(activity: Activity, permission: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
                return false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                return activity.shouldShowRequestPermissionRationale(permission)
            }
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.S) {
                return activity.shouldShowRequestPermissionRationale(permission)
            }
            
            return try {
                var packageManager: PackageManager = activity.getApplication().getPackageManager()
                var method = PackageManager::class.java.getMethod("shouldShowRequestPermissionRationale", String::class.java)
                
                method.invoke(packageManager, permission) as Boolean
            } catch (e: NoSuchMethodException) {
                activity.shouldShowRequestPermissionRationale(permission)
            } catch (e: InvocationTargetException) {
                activity.shouldShowRequestPermissionRationale(permission)
            } catch (e: IllegalAccessException) {
                activity.shouldShowRequestPermissionRationale(permission)
            }
        }

        @JvmStatic
        fun updateAllWidgets(context: Context) {
            var appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
            var widgetIds: IntArray = appWidgetManager.getAppWidgetIds(ComponentName(context, InboxDigestWidget::class.java))
            
            for (widgetId in widgetIds) {
                updateWidget(context, appWidgetManager, widgetId)
            }
        }

        @JvmStatic
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
            var prefs: SharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            var mode: String = prefs.getString("flutter.widget_mode_${widgetId}", "both") ?: "both"
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                var smallSize = SizeF(180.0f, 132.0f)
                var smallViews = RemoteViews(context.getPackageName(), R.layout.widget_inbox_digest_small)
                bindWidgetViews(context, prefs, mode, smallViews, 6)
                var largeSize = SizeF(180.0f, 260.0f)
                var largeViews = RemoteViews(context.getPackageName(), R.layout.widget_inbox_digest)
                bindWidgetViews(context, prefs, mode, largeViews, 12)
                
                // The small 180×132 entry uses 6 preview lines, and the large 180×260 entry uses
                // 12.
                var sizedViews = mapOf(smallSize to smallViews, largeSize to largeViews)
                appWidgetManager.updateAppWidget(widgetId, RemoteViews(sizedViews))
                return
            }
            
            var widgetOptions: Bundle = appWidgetManager.getAppWidgetOptions(widgetId)
            // Older hosts only get one layout, so it is chosen by the reported minimum height. A
            // missing option is taken as 132, which gives the small layout. A height of 250 is
            // over 220, so it gives the large 12-line layout.
            var minHeight: Int = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 132)
            var isAt12: Boolean = minHeight > 220
            
            var remoteViews: RemoteViews
            if (isAt12) {
                remoteViews = RemoteViews(context.getPackageName(), R.layout.widget_inbox_digest)
                bindWidgetViews(context, prefs, mode, remoteViews, 12)
            } else {
                remoteViews = RemoteViews(context.getPackageName(), R.layout.widget_inbox_digest_small)
                bindWidgetViews(context, prefs, mode, remoteViews, 6)
            }
            
            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }
    }

    constructor()

    constructor(variant: Int)

    /**
     * These hooks work on FutureState's listener, value and waiter slots and on waiter links. None
     * has a body here, so how atomic they are depends on the subclass.
     */
    abstract fun compareAndSetLock(lock: FutureState<*>, expectedValue: FutureListener, newValue: FutureListener): Boolean
    abstract fun compareAndSetValue(lock: FutureState<*>, expectedValue: Any?, newValue: Any?): Boolean
    abstract fun compareAndSetWaiter(lock: FutureState<*>, expectedValue: FutureWaiter, newValue: FutureWaiter): Boolean
    abstract fun newLock(): Any
    /**
     * Font-creation hooks for font-family resources and provider fonts. Each returns a Typeface or
     * null.
     */
    abstract fun createFromResourceInternal(context: Context, fontFamilyResourceV14: FontResourcesParserCompat.FontFamilyFilesResourceEntry, resources: Resources, resId: Int): Typeface?
    abstract fun createFromFontInfo(context: Context, info: Array<FontsContractCompat.FontInfo>, style: Int): Typeface?
    abstract fun setNextWaiter(waiter: FutureWaiter, newNext: FutureWaiter)
    abstract fun setWaiterThread(waiter: FutureWaiter, newThread: Thread?)
    abstract fun newChildDefinition(tagName: String, definition: Definition): WidgetHelper

    /**
     * By default this always throws, so only a subclass that overrides it can serve fallback
     * requests.
     */
    open fun createFontFallback(context: Context, fonts: MutableList<Any>, style: Int): Typeface? {
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Copies the stream into a temporary file, because the Typeface is built from a file path. The
     * file is deleted on every exit after it is obtained. It returns null when no temp file is
     * available, the copy fails or a RuntimeException occurs. Any other Throwable is rethrown
     * after the file is deleted.
     */
    open fun createFromStream(context: Context, stream: InputStream): Typeface? {
        var tmpFile: File? = TypefaceCompatUtil.getTempFile(context)
        if (tmpFile == null) {
            return null
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(tmpFile, stream)) {
                tmpFile.delete()
                return null
            }
            var instance = Typeface.createFromFile(tmpFile.getPath())
            tmpFile.delete()
            return instance
        } catch (e: RuntimeException) {
            tmpFile.delete()
            return null
        } catch (th: Throwable) {
            tmpFile.delete()
            throw th
        }
    }

    /**
     * Works the same way as createFromStream, except that the bytes come from the raw resource
     * resId. The temp-file handling and the null and rethrow rules are the same.
     */
    open fun createFromResource(context: Context, resources: Resources, resId: Int, str: String?, style: Int): Typeface? {
        var tmpFile: File? = TypefaceCompatUtil.getTempFile(context)
        if (tmpFile == null) {
            return null
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(tmpFile, resources, resId)) {
                tmpFile.delete()
                return null
            }
            var instance = Typeface.createFromFile(tmpFile.getPath())
            tmpFile.delete()
            return instance
        } catch (e: RuntimeException) {
            tmpFile.delete()
            return null
        } catch (th: Throwable) {
            tmpFile.delete()
            throw th
        }
    }

    /**
     * The score is twice the weight distance from 400, or from 700 for bold, plus 1 for an italic
     * mismatch. Since any weight gap adds at least 2, italic only decides between fonts at equal
     * distance. The lower score wins, ties keep the earlier font, and an empty array returns null.
     * Example: for bold italic, (700, upright) scores 1 and beats (600, italic) at 200.
     */
    open fun findBestFont(fontInfo: Array<FontsContractCompat.FontInfo>, style: Int): FontsContractCompat.FontInfo? {
        var targetWeight = if ((style and Typeface.BOLD) == 0) 400 else 700
        var isItalic = (style and Typeface.ITALIC) != 0
        var bestFont: FontsContractCompat.FontInfo? = null
        var bestScore: Int = Integer.MAX_VALUE
        
        for (font in fontInfo) {
            var score = Math.abs(font.weight - targetWeight) * 2 + (if (font.isItalic == isItalic) 0 else 1)
            if (bestFont == null || bestScore > score) {
                bestFont = font
                bestScore = score
            }
        }
        return bestFont
    }
}
