/*
 * Waits for the app model load, then has the widget updater run performValreFenCheck and reports
 * success. The completer is kept in a field so that finishWork, which the load callback calls, can
 * complete the future.
 */
package yo.notification.valrefen

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.AppHost
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import app.core2.Callback2
import app.core2.Config
import yo.host.worker.WorkerHost

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    private lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Logger.info("valrefen.NotificationWorker", "startWork")
        val future = CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result> ->
            AppHost.geti().startModelLoad(object : Callback2 {
                override fun run() {
                    this@NotificationWorker.completer = completer
                    if (Config.debugToasts) {
                        // The toast appears only when Config.debugToasts is set.
                        Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
                    }
                    finishWork()
                }
            })
        }

        future.addListener({ }, WorkerHost.getExecutor())
        return future
    }

    private fun finishWork() {
        val widgetUpdater = AppHost.geti().widgetUpdater
        widgetUpdater.performValreFenCheck()
        // Success is reported whatever the check does, so this work is never retried.
        completer.set(ListenableWorker.Result.success())
    }
}
