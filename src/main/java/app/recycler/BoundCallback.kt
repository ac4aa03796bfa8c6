package app.recycler

import android.view.View
import android.view.ViewGroup

/** The laid-out children of a list: kind 0 measures them horizontally, any other kind vertically. */
class BoundCallback(val kind: Int, group: ViewGroup) {
    val layout = Layout(group)

    class Layout(private val group: ViewGroup) {
        val width: Int get() = group.width
        val height: Int get() = group.height

        fun paddingLeft() = group.paddingLeft
        fun paddingTop() = group.paddingTop
        fun paddingRight() = group.paddingRight
        fun paddingBottom() = group.paddingBottom
        fun childAt(index: Int): View = group.getChildAt(index)
    }
}
