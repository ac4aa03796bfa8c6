package app.lambda

import app.reflect.ObjectConstructor
import app.reflect.access.ReflectionHelper
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * Kind 8 makes instances through the no-arg Constructor it holds, kind 7 allocates the Class it
 * holds without calling any constructor. As a result callback, target is called with the status
 * and value.
 */
class DispatchLambda(val kind: Int, val target: Any?) : ObjectConstructor {
    override fun construct(): Any = when (kind) {
        8 -> {
            val constructor = target as Constructor<*>
            try {
                constructor.newInstance()
            } catch (e: InvocationTargetException) {
                throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", e.cause)
            } catch (e: ReflectiveOperationException) {
                throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", e)
            }
        }
        else -> {
            val type = target as Class<*>
            try {
                val unsafeClass = Class.forName("sun.misc.Unsafe")
                val field = unsafeClass.getDeclaredField("theUnsafe")
                field.isAccessible = true
                unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(field.get(null), type)
            } catch (e: Exception) {
                throw RuntimeException("Unable to create instance of " + type.name, e)
            }
        }
    }

    /** Status 0 carries a value; any other status is a failure without one. */
    @Suppress("UNCHECKED_CAST")
    fun onResult(status: Int, value: Any?) {
        (target as (Int, Any?) -> Unit).invoke(status, value)
    }
}
