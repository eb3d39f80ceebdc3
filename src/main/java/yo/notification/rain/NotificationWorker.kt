/*
 * Runs the rain notification controller's rain check directly inside the future callback, always
 * reports success, and then clears the controller's isRunning flag.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.AppHost
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import app.core2.Config

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    private val controller = AppHost.geti().rainNotificationController

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Logger.info("RainCheckWorker", "startWork")
        if (Config.debugMode) {
            // Shown only in debug mode, as a visible sign that the worker started.
            Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result> ->
            controller.checkForRain()
            // Success is set whatever checkForRain finds, so WorkManager never retries this work.
            completer.set(ListenableWorker.Result.success())
            controller.isRunning = false
            // The resolver's return value only serves as the future's debug tag in
            // CallbackToFutureAdapter.
            this@NotificationWorker
        }
    }

    companion object
}
