package providers

import java.util.Random

/** One value per thread; kind 6 gives each thread its own Random. */
class ValueProvider(private val kind: Int) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = when (kind) {
        6 -> Random()
        else -> null
    }
}
