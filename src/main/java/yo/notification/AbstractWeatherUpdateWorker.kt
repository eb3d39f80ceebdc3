/*
 * Loads the current and forecast weather for one location and turns the outcome into a WorkManager
 * result. startWork first calls the subclass hook doOnStartWork, which is expected to supply the
 * location through setLocation, then waits for the app model load before calling checkWeather.
 * checkWeather cancels the future when isWeatherCheckAllowed is false; otherwise it runs a
 * CompositeTask of two WeatherLoadTasks, and FinishObserver sets success or retry through the
 * shared completer. However the future completes, a listener cancels an unfinished task group and
 * then hands the future to onWorkFinished.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.AppHost
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import app.core2.Callback2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import app.util3.Utils
import yo.host.worker.WorkerHost
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask

abstract class AbstractWeatherUpdateWorker(private val myLogTag: String, appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Assigned inside the model-load callback, before checkWeather can run; checkWeather and
     * FinishObserver both read it, so calling them earlier would throw the lateinit access error.
     */
    private lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * Non-null only while a weather load is running or after it ends; the completion listener
     * clears it when it cancels an unfinished group.
     */
    private var taskGroup: CompositeTask? = null
    private var location: Location? = null

    protected open fun isWeatherCheckAllowed(): Boolean = true

    protected abstract fun doOnStartWork()

    protected fun setLocation(location: Location?) {
        this.location = location
    }

    private fun checkWeather() {
        Logger.debug(myLogTag, "checkWeather")
        Utils.failIfNotNull(taskGroup, "Ouch!")
        if (!isWeatherCheckAllowed()) {
            completer.setCancelled()
            return
        }
        Utils.failIfNull(location, "Location null")
        location?: return

        val weather = location!!.weather
        val current = weather.current
        val forecast = weather.forecast

        // Current and forecast weather are loaded one after another
        val taskGroup = CompositeTask()
        var request = current.createRequest()
        request.ignoreLocalCache = false
        taskGroup.add(WeatherLoadTask(request), false, "successive")

        request = forecast.createRequest()
        request.ignoreLocalCache = false
        taskGroup.add(WeatherLoadTask(request), false, "successive")
        this.taskGroup = taskGroup
        // The observer is added before start, so a group that finishes during start still
        // completes the future.
        taskGroup.onFinishSignal.add(FinishObserver(taskGroup, this))
        taskGroup.start()
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        doOnStartWork()
        // Falls back to "Unknown" when the input data has no "reason" entry; this value is only
        // logged.
        val reason = if (inputData.getString("reason") != null) inputData.getString("reason") else "Unknown"
        Logger.infoFormat(myLogTag, "startWork: reason=%s", reason)
        val future = CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result> ->
            AppHost.geti().startModelLoad(object : Callback2 {
                override fun run() {
                    this@AbstractWeatherUpdateWorker.completer = completer
                    // Location.select only posts the selection: a location still being selected
                    // is checked once it is.
                    val location = location
                    if (location != null && location.id == null) location.onChange.addOnceFunction { checkWeather() }
                    else checkWeather()
                }
            })
        }

        future.addListener({
            val taskGroup = this@AbstractWeatherUpdateWorker.taskGroup
            // The listeners are removed before cancel, so cancelling cannot fire FinishObserver
            // and set a result on a future that is already done.
            if (taskGroup != null && !taskGroup.isFinished()) {
                taskGroup.onFinishSignal.removeAll()
                taskGroup.cancel()
                this@AbstractWeatherUpdateWorker.taskGroup = null
            }
            // Runs for every completion path: success, retry, cancellation by
            // isWeatherCheckAllowed, or cancellation from outside.
            onWorkFinished(future)
        }, WorkerHost.getExecutor())
        return future
    }

    protected abstract fun onWorkFinished(future: ListenableFuture<ListenableWorker.Result>)

    /**
     * Any unsuccessful group, whether failed or cancelled, becomes retry, so this observer never
     * reports failure.
     */
    private class FinishObserver(private val group: CompositeTask, private val worker: AbstractWeatherUpdateWorker) : EventListener<Event> {
        override fun onEvent(event: Event) {
            var result = ListenableWorker.Result.success()
            if (!group.isSuccess) {
                result = ListenableWorker.Result.retry()
            }
            worker.completer.set(result)
        }

    }

    companion object
}
