package app.concurrent

import java.util.concurrent.Future

/** Cancellation handler: kind 2 cancels the future the cancelled coroutine waited on. */
class CancelFutureHandler(val kind: Int, val target: Any?) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        (target as Future<*>).cancel(false)
    }
}
