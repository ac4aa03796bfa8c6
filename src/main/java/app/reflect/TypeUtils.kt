package app.reflect

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

object TypeUtils {
    /** The access filters must all be given; a null entry is a caller's mistake. */
    @JvmStatic
    fun checkFilters(filters: List<*>) {
        for (filter in filters) {
            requireNotNull(filter) { "filters must not hold null" }
        }
    }

    /** JDK reflection types already compare by value, so they are their own canonical form. */
    @JvmStatic
    fun canonicalize(type: Type): Type = type

    @JvmStatic
    fun rawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(rawType(type.genericComponentType), 0).javaClass
        is TypeVariable<*> -> Any::class.java
        is WildcardType -> rawType(type.upperBounds[0])
        else -> throw IllegalArgumentException("Expected a Class, ParameterizedType, or GenericArrayType, but <$type> is of type ${type.javaClass.name}")
    }
}
