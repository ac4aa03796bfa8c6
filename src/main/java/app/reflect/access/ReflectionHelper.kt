package app.reflect.access

import java.lang.reflect.Constructor

object ReflectionHelper {
    /** A constructor as readable text, e.g. "app.Foo#Foo(String, int)". */
    @JvmStatic
    fun describe(constructor: Constructor<*>): String {
        val owner = constructor.declaringClass
        return owner.name + "#" + owner.simpleName +
            constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
    }
}
