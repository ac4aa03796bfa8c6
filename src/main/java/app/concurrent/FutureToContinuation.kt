/*
 * Resumes a suspended coroutine from a finished ListenableFuture. A cancelled future cancels the
 * coroutine, a value resumes it, and a failure resumes it with the ExecutionException's cause, or
 * with the exception itself when there is no cause.
 */
package app.concurrent

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Kind 8: once the future is done, resumes the waiting coroutine with its value, cause or cancellation. */
class FutureToContinuation(val future: ListenableFuture<*>, val kind: Int, val cont: CancellableContinuation<Any?>) : Runnable {
    override fun run() {
        if (future.isCancelled) {
            cont.cancel(CancellationException("future was cancelled"))
            return
        }
        try {
            cont.resume(FutureState.getUninterruptibly(future))
        } catch (e: ExecutionException) {
            cont.resumeWithException(e.cause ?: e)
        }
    }
}
