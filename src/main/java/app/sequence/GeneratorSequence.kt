package app.sequence

import app.function.UnaryFunction

/** Values made by GeneratorIterator: a random start, then the mapper over the previous value. */
class GeneratorSequence(val mapper: UnaryFunction) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = GeneratorIterator(this)
}
