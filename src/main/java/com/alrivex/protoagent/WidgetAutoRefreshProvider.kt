/*
 * A content provider that serves no data. It exists for its onCreate, which the system runs when
 * the app process starts, and which registers a listener on the Flutter preferences file. The
 * listener redraws all widgets whenever either last-run timestamp key changes, as
 * WidgetActionReceiver does when it records a run.
 */
package com.alrivex.protoagent

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import app.widget.WidgetHelper

class WidgetAutoRefreshProvider : ContentProvider() {
    val watchedKeys = setOf(
        "flutter.widget_email_last_time",
        "flutter.widget_news_last_time",
    )

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly. A null key, sent when
     * the file is cleared, is not in watchedKeys and is ignored.
     */
    val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key !in watchedKeys) {
                return@OnSharedPreferenceChangeListener
            }

            WidgetHelper.updateAllWidgets(context ?: return@OnSharedPreferenceChangeListener)
        }

    override fun onCreate(): Boolean {
        val appContext = context ?: return false
        appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(preferenceListener)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
