package androidx.work.impl.background.systemjob

import android.util.SizeF
import android.widget.RemoteViews

class a_2 {
    companion object {
        /** API 31 views that the host picks from by the widget's current size. */
        @JvmStatic
        fun h(sizedViews: Map<SizeF, RemoteViews>) = RemoteViews(sizedViews)
    }
}
