package app.reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumMap
import java.util.EnumSet

/** Kind 0: an empty EnumSet of the set's element enum; kind 1: an EnumMap of the map's key enum. */
class EnumConstructor(private val type: Type, private val kind: Int) : ObjectConstructor {
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any {
        val argument = (type as? ParameterizedType)?.actualTypeArguments?.get(0)
        if (argument !is Class<*> || !argument.isEnum) {
            throw IllegalStateException((if (kind == 0) "Invalid EnumSet type: " else "Invalid EnumMap type: ") + type)
        }
        val enumClass = argument as Class<MyEnum>
        return if (kind == 0) EnumSet.noneOf(enumClass) else EnumMap<MyEnum, Any?>(enumClass)
    }

    private enum class MyEnum
}
