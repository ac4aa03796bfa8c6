/*
 * Maps one nullable value to another, as the mapper GeneratorSequence calls.
 */
package app.function

interface UnaryFunction {
    fun invoke(value: Any?): Any?
}
