package app.typeinfo

import app.reflect.TypeUtils
import java.lang.reflect.Type

/** A type to make instances of, with its raw class. */
class TypeKey(val type: Type) {
    val rawType: Class<*> = TypeUtils.rawType(type)
}
