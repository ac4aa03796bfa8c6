/*
 * Supplies RandomBase with the Random returned by a ValueProvider built with 6, and keeps one
 * shared instance.
 */
package app.random

import java.util.Random
import providers.ValueProvider

class RandomSource: RandomBase() {
    private val randomPool = ValueProvider(6)

    override fun getRandom(): Random = randomPool.get() as Random

    companion object {
        val shared = RandomSource()
    }

}
