package app.primitives

/** Makes primitives of primitiveClass for keys of keyClass. */
open class PrimitiveConstructor(val keyClass: Class<*>, val primitiveClass: Class<*>)
