package app.recycler

import android.graphics.Rect
import android.view.ViewGroup

/** Margin layout params with the item's decoration insets. */
class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val insets = Rect()
}
