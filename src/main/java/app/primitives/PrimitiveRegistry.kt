package app.primitives

/** Constructors by ConstructorKey and wrappers by primitive class. */
class PrimitiveRegistry(val constructors: Map<Any?, Any?>, val wrappers: Map<Any?, Any?>)
