// Stand-in for Flutter's messenger, which no registry serves: calls pass as MethodCall objects,
// not encoded bytes. send plays Dart calling a channel; toDart keeps what the app sends to Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val toDart = ArrayList<Pair<String, MethodCall>>()

    /** Hands the call to the handler registered for the channel and returns its answer. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            value = errorMessage
        }

        override fun notImplemented() {
            notImplemented = true
        }

        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $value"
            else -> "success $value"
        }
    }
}
