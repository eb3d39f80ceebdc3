/*
 * enqueueDownload packs the location id, request id and client item into input data. It schedules
 * unique periodic work every 30 minutes, tagged TAG, that runs only with a network connection.
 * Each run enters at startWork, which returns a future and keeps its completer. It then waits for
 * the host's model load and posts startDownload to the worker thread. startDownload builds a
 * background weather request, runs a WeatherLoadTask and turns the task's finish into the work's
 * result. onStopped cancels a running task on that same thread.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.AppHost
import app.core2.Callback2
import app.core2.getWorkerThread
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import log.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherLoadTask

/**
 * Downloads the current weather or the forecast of one location in the background, again and
 * again, for the clients that show it (widget, notification, wallpaper) while the app is closed.
 * WeatherDownloadScheduler enqueues one unique periodic work for each location and request.
 */
class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    companion object {
        const val TAG = "weather_download"

        private const val PERIOD_MINUTES = 30L

        @JvmStatic
        fun getUniqueWorkName(locationId: String, requestId: String): String {
            // For example, locationId "L" and requestId "current" give
            // "weather_download/L/current", so each pair has its own schedule.
            return "weather_download/$locationId/$requestId"
        }

        @JvmStatic
        fun enqueueDownload(locationId: String, requestId: String, clientItem: String) {
            Logger.log("WeatherDownloadWorker.enqueueDownload(), $locationId/$requestId, clientItem=$clientItem")
            val data = Data.Builder()
                .putString("locationId", locationId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val work = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, PERIOD_MINUTES, TimeUnit.MINUTES)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag(TAG)
                .build()
            WorkManager.getInstance(AppHost.getInstance().context).enqueueUniquePeriodicWork(
                getUniqueWorkName(locationId, requestId),
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
        }
    }

    private var task: WeatherLoadTask? = null
    private lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.log("WeatherDownloadWorker.startWork()")
            // The finish listener completes the future later, from another call, so the completer
            // has to be kept in a field.
            this.completer = completer
            // The model's location manager is needed to build the request, so the download starts
            // only after the load callback.
            AppHost.getInstance().startModelLoad(Callback2 { getWorkerThread().post { startDownload() } })
        }
    }

    private fun startDownload() {
        val input = params.inputData
        // A missing locationId or requestId throws IllegalStateException here.
        val locationId = checkNotNull(input.getString("locationId"))
        val requestId = checkNotNull(input.getString("requestId"))
        val clientItem = input.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val request = YoModel.locationManager.createWeatherRequest(locationId, requestId)
        request.background = true
        // The "_w" suffix marks requests that come from this worker.
        request.clientItem = clientItem + "_w"
        val task = WeatherLoadTask(request)
        this.task = task
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                // The listener removes itself, so a task finishes the future only once.
                task.onFinishSignal.removeListener(this)
                this@WeatherDownloadWorker.task = null
                when {
                    // Cancellation is checked first, so a cancelled task reports cancelled even if
                    // it also has an error.
                    task.isCancelled -> completer.setCancelled()
                    task.error != null -> {
                        Logger.log("WeatherDownloadWorker, error=" + task.error)
                        // Retry asks the work manager to run the work again under its backoff
                        // rules, instead of waiting for the next period.
                        completer.set(Result.retry())
                    }
                    else -> completer.set(Result.success())
                }
            }
        })
        task.start()
    }

    override fun onStopped() {
        Logger.log("WeatherDownloadWorker.onStopped()")
        // The task field is used only on the worker thread, so the stop is posted there too
        // instead of touching the field from the caller's thread.
        getWorkerThread().post {
            task?.let {
                if (it.isRunning) it.cancel()
            }
            task = null
        }
    }
}
