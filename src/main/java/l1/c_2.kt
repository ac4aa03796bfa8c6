package l1

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Passes its result on to completion, under the given context. */
class c_2(val completion: Continuation<Any?>, override val context: CoroutineContext) : Continuation<Any?> {
    override fun resumeWith(result: Result<Any?>) = completion.resumeWith(result)
}
