package compat

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat

class WindowInsetsWrapper(val insets: WindowInsetsCompat) {
    companion object {
        @JvmStatic
        fun wrap(view: View?, insets: WindowInsets) =
            WindowInsetsWrapper(WindowInsetsCompat.toWindowInsetsCompat(insets, view))
    }
}
