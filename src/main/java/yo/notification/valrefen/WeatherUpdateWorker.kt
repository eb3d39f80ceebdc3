/*
 * Specializes the shared weather worker for the widget updater's home location, with loading gated
 * by isLeapCheckAllowed. After completion, the next check is scheduled unless the result was retry
 * or success.
 */
package yo.notification.valrefen

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.AppHost
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import notify.NotifyHelper
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker(logTag, appContext, workerParams) {
    private val controller = AppHost.geti().widgetUpdater
    override fun onWorkFinished(future: ListenableFuture<ListenableWorker.Result>) {
        val cancelled = future.isCancelled()
        var result = if (cancelled) null else NotifyHelper.getResult(future)
        Logger.info(logTag, "onFinished: cancelled=" + cancelled + ", result=" + result)
        if (result == ListenableWorker.Result.retry()) {
            return
        }
        if (result == ListenableWorker.Result.success()) {
            return
        }
        // Reached when the work was cancelled (result null) or ended with any result other than
        // retry or success, so a skipped check still queues the next one.
        controller.scheduleNextCheck()
    }

    override fun doOnStartWork() {
        Logger.debug(logTag, "doOnStartWork")
        setLocation(controller.getHomeLocation())
    }

    override fun isWeatherCheckAllowed(): Boolean = controller.isLeapCheckAllowed()


    companion object {
        private val logTag = "ValreFenCheckWeatherUpdateWorker"
    }
}
