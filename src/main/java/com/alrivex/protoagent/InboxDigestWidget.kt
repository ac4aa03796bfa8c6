/*
 * Keeps the home-screen widget instances in step with stored state. The system's update and resize
 * callbacks each pass a single widget id to WidgetHelper.updateWidget. Deleting a widget removes
 * its stored mode from the Flutter preferences file.
 */
package com.alrivex.protoagent

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import app.widget.WidgetHelper

class InboxDigestWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Loop through each instance of the widget placed on the home screen
        for (appWidgetId in appWidgetIds) {
            WidgetHelper.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Runs when the host changes the widget's size options. newOptions is not read; the widget is
     * simply redrawn by id.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        WidgetHelper.updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up shared preferences when widget is deleted
        val prefs: SharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // One editor collects every removal, so all ids are dropped in a single asynchronous
        // apply. The keys match the flutter.widget_mode_<id> entries that WidgetConfigActivity
        // reads.
        val editor = prefs.edit()
        for (id in appWidgetIds) {
            editor.remove("flutter.widget_mode_$id")
        }
        editor.apply()
    }
}
