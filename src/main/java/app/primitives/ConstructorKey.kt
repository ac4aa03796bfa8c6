package app.primitives

data class ConstructorKey(val keyClass: Class<*>, val parametersClass: Class<*>) {
    override fun toString() = keyClass.simpleName + " with parameters " + parametersClass.simpleName
}
