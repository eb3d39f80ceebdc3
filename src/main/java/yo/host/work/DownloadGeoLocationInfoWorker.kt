/*
 * Schedules a single network-constrained background job that carries coordinates, accuracy and a
 * clientItem. When the job runs, it waits for the app model to load and then downloads location
 * info for those coordinates. On success, it hands that info to the geo location monitor and adds
 * weather lookups for "current" and/or "forecast" to the same composite task. The worker's result
 * is resolved only after the host reports its work finished: cancelled if the composite was
 * cancelled, retry on error, and success otherwise. startWork must store the completer before
 * onHostReady runs, and onStopped cancels the shared compositeTask on the worker thread.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.AppHost
import app.core2.CrashReporter
import app.core2.logInfo
import app.core2.workerThread
import app.core2.Callback2 as ViewItem
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Downloads location info for the given coordinates, then requests weather.
 * See also DownloadLocationInfoWorker.
 */
class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters)
    : ListenableWorker(appContext, params) {
    /**
     * cancel, isScheduled and schedule all address the same unique work name, so they act on the
     * same queued job.
     */
    companion object Scheduler {
        private const val WORK_NAME = "download-geo-location-info"

        fun cancel() {
            val workManager = WorkManager.getInstance(AppHost.app.context)
            workManager.cancelUniqueWork(WORK_NAME)
        }

        /**
         * Blocks the calling thread on the WorkInfo future and looks only at the first entry. It
         * returns false when the list is empty, when the state is neither ENQUEUED nor RUNNING, or
         * after reporting a failed or interrupted lookup.
         */
        fun isScheduled(): Boolean {
            val workManager = WorkManager.getInstance(AppHost.app.context)
            val futureInfo: Future<List<WorkInfo>> = workManager.getWorkInfosForUniqueWork(WORK_NAME)
            try {
                val info: List<WorkInfo> = futureInfo.get()
                if (info.size == 0) return false
                val state = info[0].state
                return (state === WorkInfo.State.ENQUEUED || state === WorkInfo.State.RUNNING)
            } catch (e: ExecutionException) {
                CrashReporter.report(e)
            } catch (e: InterruptedException) {
                CrashReporter.report(e)
            }
            return false
        }

        /**
         * Stores the values in the work's input Data, under the keys that onHostReady reads back.
         * A null clientItem is stored as-is and only reported later, in onHostReady.
         */
        fun schedule(latitude: Double, longitude: Double, altitude: Double, accuracy:Float, clientItem: String?) {
            logInfo("BackgroundLocationInfoDownloader.download(), scheduling...")
            val workManager = WorkManager.getInstance(AppHost.app.context)
            val geoLocationData = Data.Builder()
                    .putDouble("latitude", latitude)
                    .putDouble("longitude", longitude)
                    .putDouble("altitude", altitude)
                    .putFloat("accuracy", accuracy)
                    .putString("clientItem", clientItem)
                    .build()

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            // When the worker returns retry, WorkManager waits with exponential backoff starting
            // at 5000 ms: roughly 5 s, then 10 s, then 20 s.
            val workA = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                    .setInputData(geoLocationData)
                    .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            5000,
                            TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            // REPLACE means a newer schedule call cancels any pending or running job under this
            // name, so only the latest coordinates are processed.
            workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, workA)
        }
    }

    /**
     * Kept so onStopped can cancel the running work. It is null until onHostReady builds the
     * composite, and it is cleared again after a stop.
     */
    var compositeTask: CompositeTask? = null
    /**
     * Assigned inside startWork's future block, before the model load is requested, so
     * onTaskFinished can resolve the worker's future.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    /**
     * The returned future stays pending until the completer is set. The work begins only once
     * startModelLoad calls back into onHostReady.
     */
    override fun startWork(): ListenableFuture<Result> {
        val worker = this
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.log("DownloadGeoLocationInfoWorker.startWork()")
            worker.completer = completer
            AppHost.app.startModelLoad(object : ViewItem {
                override fun run() {
                    worker.onHostReady()
                }
            })
        }
    }

    /**
     * Defers the result until the host's work is done. Cancellation is checked before error, so a
     * cancelled task that also has an error resolves as cancelled rather than retry.
     */
    private fun onTaskFinished(task: Task2) {
        Logger.log("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        AppHost.app.runWhenWorkFinished {
            Logger.log("DownloadGeoLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@runWhenWorkFinished
            }
            val exception = task.error
            if (exception != null) {
                completer.set(Result.retry())
                return@runWhenWorkFinished
            }
            Logger.log("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    fun onHostReady() {
        // If the worker was stopped while the model was loading, nothing is started and the
        // completer is left unset here.
        if (isStopped) {
            logInfo("onHostReady(), worker already stopped, skipped")
            return
        }

        val geoLocationInput = params.inputData
        // NaN serves as the marker for a missing key. Altitude and accuracy are not checked, so
        // they may stay NaN and be passed on to the monitor as-is.
        val latitude = geoLocationInput.getDouble("latitude", Double.NaN)
        val longitude = geoLocationInput.getDouble("longitude", Double.NaN)
        val altitude = geoLocationInput.getDouble("altitude", Double.NaN)
        val accuracy = geoLocationInput.getFloat("accuracy", Float.NaN)
        val clientItem = geoLocationInput.getString("clientItem")

        if (latitude.isNaN() || longitude.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=${latitude}, lon=$longitude")
        }

        val locationManager = AppHost.app.model.locationManager
        // The request takes the coordinates narrowed to Float, while the monitor call below
        // receives the original Double values.
        val request = ServerLocationInfoRequest(latitude.toFloat(), longitude.toFloat())
        request.isBackground = AppHost.app.startupTasks.isBackground
        request.clientItem = clientItem
        // A missing clientItem is only reported. The request is still sent, with a null
        // clientItem.
        if (clientItem == null) {
            CrashReporter.report(IllegalStateException("clientItem missing"))
        }
        val task = LocationInfoDownloadTask(request)
        val compositeTask = CompositeTask()
        this.compositeTask = compositeTask
        // The composite's finish, not the download task's finish, drives the worker result. The
        // weather subtask is added into this same composite.
        compositeTask.onFinishCallbackFun = { onTaskFinished(compositeTask) }
        compositeTask.add(task)
        task.name = task.name + ", from DownloadGeoLocationInfoWorker"
        // A cancelled download adds nothing. A successful one records the info and then queues the
        // weather lookups. A failed one only logs its error here.
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                Logger.log("DownloadGeoLocationInfoWorker.onFinish(), request=" + task.request + ", isSuccess=" + task.isSuccess)
                val error = task.error
                if (error != null) {
                    Logger.log("error=" + task.error)
                }
                if (task.isCancelled) {
                    return
                }
                if (task.isSuccess) {
                    // On success the info is expected to be present; checkNotNull throws if it is
                    // not.
                    val info = checkNotNull(task.info)
                    locationManager.geoLocationMonitor.locationInfoKnown(latitude, longitude, altitude, accuracy, info)

                    // If the session store needs neither current nor forecast weather, this
                    // composite is added with no children.
                    val weatherTask = CompositeTask()
                    weatherTask.name = "geojob.compositeTask.weather"
                    val scheduler = AppHost.app.sessionStore
                    Logger.log("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=" + scheduler.isCurrentNeeded)
                    if (scheduler.isCurrentNeeded) {
                        weatherTask.add(searchWeatherRecord("current"))
                    }
                    if (scheduler.isForecastNeeded) {
                        weatherTask.add(searchWeatherRecord("forecast"))
                    }
                    compositeTask.add(weatherTask)
                }
            }
        }
        Logger.log("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    override fun onStopped() {
        Logger.log("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancelling and clearing happen on workerThread rather than on the caller's thread. The
        // task is cancelled only if it is still running, but the field is cleared either way.
        workerThread.post {
            compositeTask?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                compositeTask = null
            }
        }
    }

    // The returned task is done once a fresh cached record is found or the weather load has finished.
    private fun searchWeatherRecord(searchQuery: String): ActionTask {
        // Started immediately, so the task counts as running while the cache search is in
        // progress, until the callback calls done.
        val task = ActionTask()
        task.start()
        val locationManager = AppHost.app.model.locationManager
        val locationId = "#home"
        val callback = WeatherCacheRecord.Callback { record ->
            if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                Logger.log("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=$searchQuery, record: ${if (record != null) "updated=${record.isUpdated}, location=${record.locationId}" else "null"}")
            }
            // An updated cached record satisfies the lookup without any download. The task is not
            // marked done if it has already been cancelled.
            if (record != null && record.isUpdated) {
                if (!task.isCancelled) {
                    task.done()
                }
                return@Callback
            }
            Logger.log("request=$searchQuery, good weather record not found, instantly update weather")
            // Weather is always requested for the fixed "#home" location id, using this call's
            // query ("current" or "forecast").
            val request = locationManager.createWeatherRequest(locationId, searchQuery)
            request.background = true
            request.clientItem = "geoJob_s"
            // If a load for the same location, query and provider is already running, this task
            // finishes at once instead of waiting for that load.
            if (WeatherManager.isLoading(locationId, searchQuery, request.providerId)) {
                task.done()
            } else {
                val weatherTask = WeatherLoadTask(request)
                weatherTask.name = weatherTask.name + ", from DownloadGeoLocationInfoWorker"
                weatherTask.onFinishSignal.addListener(object : EventListener<Event> {
                    override fun onEvent(event: Event) {
                        Logger.log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherTask.request)
                        val weatherError = weatherTask.error
                        if (weatherError != null) {
                            Logger.log("error=$weatherError")
                        }
                        // The listener removes itself, so it reacts to only one finish event.
                        weatherTask.onFinishSignal.removeListener(this)
                        // The task is marked done even when the weather load failed, so weather
                        // errors are logged but never make the worker retry.
                        if (!task.isFinished) {
                            task.done()
                        }
                    }
                })
                weatherTask.start()
            }
        }
        locationManager.findBestTransientWeatherRecord(searchQuery, callback)
        return task
    }
}
