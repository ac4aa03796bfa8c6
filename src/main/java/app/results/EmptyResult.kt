/*
 * One shared instance, since the private constructor blocks any other.
 */
package app.results

class EmptyResult private constructor() {
    companion object {
        @JvmField
        val instance = EmptyResult()
    }
}
