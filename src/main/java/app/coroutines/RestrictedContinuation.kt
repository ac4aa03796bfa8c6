package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Passes its result on to completion, under the empty context. */
class RestrictedContinuation(val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) = completion.resumeWith(result)
}
