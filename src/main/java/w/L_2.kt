package w

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class L_2(context: Context) {
    val b: NotificationManagerCompat = NotificationManagerCompat.from(context)
}
