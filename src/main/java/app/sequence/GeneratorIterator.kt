/*
 * Produces values lazily. The first value is a random int plus a fixed offset, and each later
 * value is the sequence's mapper applied to the one before. A null ends iteration. hasNext and
 * next share state, so at most one value is computed ahead.
 */
package app.sequence

import app.random.RandomSource

class GeneratorIterator(private val sequence: GeneratorSequence) : Iterator<Any> {

    private var nextValue: Any? = null

    // -2: nothing computed yet, -1: the last value was handed out, 0: no more values, 1: a value is ready
    private var state = -2

    private fun computeNext() {
        nextValue = when (state) {
            -2 -> RandomSource.shared.nextInt() + 65536
            else -> sequence.mapper.invoke(nextValue!!)
        }

        state = if (nextValue !== null) {
            1
        } else {
            0
        }
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) {
            computeNext()
        }

        if (state == 0) {
            throw NoSuchElementException()
        } else {
            val result = nextValue!!
            state = -1
            return result
        }
    }
}
