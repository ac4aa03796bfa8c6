package app.widget

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

object TintHelper {
    /** Tints with the list's color for state, SRC_IN when no mode is given; no list clears the tint. */
    @JvmStatic
    fun applyTint(drawable: Drawable, tint: TintInfo, state: IntArray) {
        val tintList = tint.tintList
        if (tintList == null) {
            drawable.clearColorFilter()
            return
        }
        drawable.colorFilter = PorterDuffColorFilter(
            tintList.getColorForState(state, tintList.defaultColor),
            tint.tintMode ?: PorterDuff.Mode.SRC_IN,
        )
    }
}
