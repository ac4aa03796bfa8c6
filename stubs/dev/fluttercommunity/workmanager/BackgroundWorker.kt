// Stand-in for the Flutter workmanager plugin's BackgroundWorker, which runs a Dart task in a
// Flutter engine; neither is served here. It names the task it was given and succeeds.
package dev.fluttercommunity.workmanager

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class BackgroundWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Log.i("BackgroundWorker", "Dart task " + inputData.getString("dev.fluttercommunity.workmanager.DART_TASK"))
        return Result.success()
    }
}
