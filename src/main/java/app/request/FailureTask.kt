package app.request

import app.lambda.DispatchLambda

/** Hands the callback a failure status. */
class FailureTask(private val callback: DispatchLambda, private val status: Int) : Runnable {
    override fun run() = callback.onResult(status, null)
}
