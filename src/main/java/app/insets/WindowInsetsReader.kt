/*
 * Reads the insets of the context's current window metrics, which exist from API 30, and wraps
 * them as WindowInsetsCompat without an attached view.
 */
package app.insets

import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsReader {
    fun getCurrentInsets(context: Context): WindowInsetsCompat {
        // Get the windowInsets of the current windowMetrics.
        val windowInsets = context.getSystemService(WindowManager::class.java)
            .currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null)
    }
}
