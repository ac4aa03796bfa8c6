package app.reflect

import java.lang.reflect.Type

/** Builds instances of a type that has been registered with a creator. */
fun interface InstanceCreator {
    fun createInstance(type: Type): Any
}
