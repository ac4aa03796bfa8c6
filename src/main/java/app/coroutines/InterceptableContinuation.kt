package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

/** A continuation that its context's interceptor can wrap. */
abstract class InterceptableContinuation : Continuation<Any?> {
    fun intercepted(): Continuation<Any?> = context[ContinuationInterceptor]?.interceptContinuation(this) ?: this
}
