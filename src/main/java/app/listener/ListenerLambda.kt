package app.listener

import android.content.Context
import app.serial.TypeRegistry
import app.workmanager.WorkManagerPlugin

/** Kind 2: copies the stored dispatcher handle into the plugin config of a kind 6 TypeRegistry. */
class ListenerLambda(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        val registry = target as TypeRegistry
        val handle = (registry.first as Context).getSharedPreferences("flutter_workmanager_plugin", Context.MODE_PRIVATE)
            .getLong("dev.fluttercommunity.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY", -1L)
        if (handle != -1L) {
            (registry.second as WorkManagerPlugin).config.dispatcherHandle = handle
        }
    }
}
