package app.reflect

/** Makes a new instance each time it is called. */
interface ObjectConstructor {
    fun construct(): Any
}
