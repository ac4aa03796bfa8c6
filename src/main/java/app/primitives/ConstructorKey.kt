/*
 * Pairs a key class with a primitive class, printed as "String with primitive CharSequence".
 */
package app.primitives

data class ConstructorKey(val keyClass: Class<*>, val primitiveClass: Class<*>) {
    override fun toString() = keyClass.simpleName + " with primitive " + primitiveClass.simpleName
}
