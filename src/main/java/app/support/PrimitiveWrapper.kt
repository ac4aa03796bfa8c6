/*
 * Reports the primitive class by which a wrapper is registered.
 */
package app.support

interface PrimitiveWrapper {
    fun primitiveClass(): Class<*>
}
