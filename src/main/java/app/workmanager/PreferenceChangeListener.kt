package app.workmanager

import android.content.SharedPreferences

/** Kind 0: runs listener when the stored dispatcher handle changes. */
class PreferenceChangeListener(val kind: Int, val listener: Runnable) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "dev.fluttercommunity.workmanager.CALLBACK_DISPATCHER_HANDLE_KEY") {
            listener.run()
        }
    }
}
