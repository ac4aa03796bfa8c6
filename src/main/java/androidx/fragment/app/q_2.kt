package androidx.fragment.app

import java.util.concurrent.Future

/** Cancellation handler: kind 2 cancels the future the cancelled coroutine waited on. */
class q_2(val kind: Int, val target: Any?) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        (target as Future<*>).cancel(false)
    }
}
