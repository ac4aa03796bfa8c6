package app.reflect

/** Makes a new instance each time it is called. */
fun interface ObjectConstructor {
    fun construct(): Any
}
