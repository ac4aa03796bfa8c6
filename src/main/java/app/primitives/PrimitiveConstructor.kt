package app.primitives

/** Makes primitives for keys of keyClass. */
open class PrimitiveConstructor(val keyClass: Class<*>)
