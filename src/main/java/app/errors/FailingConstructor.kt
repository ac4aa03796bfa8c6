package app.errors

import app.reflect.ObjectConstructor

/** Stands for a type that can't be made (kind 1) or whose constructor can't be reached (kind 2). */
class FailingConstructor(private val message: String, private val kind: Int) : ObjectConstructor {
    override fun construct(): Any = throw IllegalStateException(message)
}
