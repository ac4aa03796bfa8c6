/*
 * Configuration screen for a placed widget. It reads the widget id from the launching intent and
 * preselects the mode stored under flutter.widget_mode_<id>. It then hands the radio group, the
 * preferences and this activity to WidgetModeClickListener for the save button.
 */
package com.alrivex.protoagent

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import app.channels.WidgetModeClickListener

class WidgetConfigActivity : Activity() {

    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Result stays canceled until the configuration is saved
        setResult(RESULT_CANCELED)

        // Find Widget ID
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id no preference key can be formed, so the activity closes with the
        // canceled result set above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.activity_widget_config)

        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val radioGroup = findViewById<RadioGroup>(R.id.radio_group_modes)
        val saveButton = findViewById<Button>(R.id.btn_save)

        // Load any existing preference for this specific widget ID
        val existingMode = prefs.getString("flutter.widget_mode_$appWidgetId", null)
        if (existingMode != null) {
            // Any stored value other than "email" or "news" selects the flutter-decides option.
            // When nothing is stored, no option is checked here and the save button keeps its
            // layout label.
            when (existingMode) {
                "email" -> radioGroup.check(R.id.rb_email)
                "news" -> radioGroup.check(R.id.rb_news)
                else -> radioGroup.check(R.id.rb_flutter_decides)
            }
            saveButton.setText(R.string.widget_update_config)
        }

        saveButton.setOnClickListener(
            WidgetModeClickListener(radioGroup, prefs, this),
        )
    }
}
