/*
 * Saves the mode chosen on a widget configuration screen under a key built from the widget id,
 * refreshes all widgets, then closes the screen and reports success for that widget.
 */
package app.channels

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.RadioGroup
import com.alrivex.protoagent.R
import com.alrivex.protoagent.WidgetConfigActivity
import app.widget.WidgetHelper

class WidgetModeClickListener(
    val modeRadioGroup: RadioGroup,
    val prefs: SharedPreferences,
    val widgetConfigActivity: WidgetConfigActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any selection other than the email or news button, including no selection, counts as
        // both.
        val selectedMode = when (modeRadioGroup.checkedRadioButtonId) {
            R.id.rb_email -> "email"
            R.id.rb_news -> "news"
            else -> "both"
        }

        val selectedModeKey =
            "flutter.widget_mode_" + widgetConfigActivity.appWidgetId
        // This is written before the refresh; apply updates the in-memory preferences at once, so
        // the widgets read the new mode.
        prefs.edit().putString(selectedModeKey, selectedMode).apply()

        WidgetHelper.updateAllWidgets(widgetConfigActivity)

        // Return success
        val resultValue = Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfigActivity.appWidgetId
        )
        // The widget host keeps a newly configured widget only if its configuration activity
        // returns RESULT_OK with the widget id.
        widgetConfigActivity.setResult(Activity.RESULT_OK, resultValue)
        widgetConfigActivity.finish()
    }
}
