package app.workmanager

/** The workmanager plugin's state: the Dart callback dispatcher handle, -1 until one is stored. */
class WorkManagerPlugin {
    val config = Config()

    class Config {
        var dispatcherHandle: Long = -1L
    }
}
