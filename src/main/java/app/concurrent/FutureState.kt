package app.concurrent

import java.util.concurrent.Future

class FutureState<V> {
    companion object {
        /** The value of a done future, waiting through interrupts and restoring the flag after. */
        @JvmStatic
        fun getUninterruptibly(future: Future<*>): Any? {
            var interrupted = false
            try {
                while (true) {
                    try {
                        return future.get()
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }
}
