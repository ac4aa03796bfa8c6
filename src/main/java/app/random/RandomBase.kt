/*
 * Draws ints from whichever Random the subclass's getRandom returns on each call.
 */
package app.random

import java.util.Random

abstract class RandomBase {
    abstract fun getRandom(): Random

    fun nextInt(): Int = getRandom().nextInt()
}
