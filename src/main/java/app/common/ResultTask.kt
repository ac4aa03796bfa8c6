package app.common

import app.lambda.DispatchLambda

/** Kind 1: hands the callback a successful value. */
class ResultTask(private val callback: DispatchLambda, private val kind: Int, private val value: Any?) : Runnable {
    override fun run() = callback.onResult(0, value)
}
