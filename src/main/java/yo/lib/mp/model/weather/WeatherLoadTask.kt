/*
 * Loads weather for one WeatherRequest on the worker thread by joining an identical load already
 * in progress, accepting the local cache record, or downloading fresh data. doStart first asks
 * WeatherManager for a pending task and, if one is found, mirrors its progress and outcome.
 * Otherwise it registers with WeatherManager and reads the cache record asynchronously;
 * onCacheRecordReady then either finishes at once or checks the network and starts a
 * WeatherDownloadTask. Listeners are built once in init so that doFinish can remove the same
 * instances. An optional timeout fails the task if it is still running when the timer fires.
 */
package yo.lib.mp.model.weather

import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logInfo
import app.download.NetworkMonitor
import app.time.DateTimeUtil
import app.time.DelayTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import i18n.Strings
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

class WeatherLoadTask(val request: WeatherRequest) : Task() {

    /**
     * Zero (DEFAULT_TIMEOUT) means no timeout timer is started. The lazy timer reads this value
     * only when it is first created, so setTimeoutMs must be called before doStart.
     */
    private var timeoutMs: Long = 0

    /**
     * Holds the download only while this task owns one; doFinish clears it.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set

    /**
     * Set when this task waits on an identical running task instead of loading for itself.
     */
    private var pendingTask: WeatherLoadTask? = null

    private val onCacheRecordLoadFinish: Task.OnFinishCallback
    private val onPendingLoadProgress: EventListener<Event>
    private val onPendingLoadFinish: EventListener<Event>
    private val onWeatherDownloadProgress: EventListener<Event>
    private val onWeatherDownloadFinish: EventListener<Event>
    /**
     * Created on first use, with the current timeoutMs and the timeout listener already attached.
     */
    private val timeoutTimer: DelayTimer by lazy {
        DelayTimer(timeoutMs, 1).apply {
            changeEvent.add(onTimeout)
        }
    }
    private val onTimeout: EventListener<Event>


    init {
        threadController = getWorkerThread()
        name = "WeatherLoadTask, request=${request.requestId}"
        label = Strings.translate("Updating weather")
        // A request without clientItem is only reported: the task still runs, and the download URL
        // then has no citem parameter.
        if(request.clientItem == null){
            CrashReporter.setString("request", "$request")
            CrashReporter.logException(IllegalStateException("clientItem missing"))
        }

        onCacheRecordLoadFinish = Task.OnFinishCallback { e ->
            if (isCancelled) return@OnFinishCallback
            val record = (e.task as WeatherCacheRecordLoadTask).record
            onCacheRecordReady(record)
        }

        onPendingLoadProgress = EventListener { e ->
            val te = e as TaskEvent
            progress(te.units, te.totalUnits)
        }

        onPendingLoadFinish = EventListener {
            val pt = checkNotNull(pendingTask)
            // The waited-on task's result becomes this task's result. Cancellation cancels this
            // task if it is still running, an error is passed on unchanged, and success finishes
            // it with done().
            if (pt.isCancelled) {
                if (isRunning) {
                    cancel()
                }
                return@EventListener
            }
            val error = pt.error
            if (error != null) {
                errorFinish(error)
                return@EventListener
            }
            done()
        }

        onWeatherDownloadProgress = EventListener { e: Event? ->
            if (isCancelled) return@EventListener
            val te = e as TaskEvent
            progress(te.units, te.totalUnits)
        }

        onWeatherDownloadFinish = EventListener { e: Event? ->
            val wt = (e as TaskEvent).task as WeatherDownloadTask
            val error = wt.error
            logInfo("onWeatherDownloadFinish: success=${wt.isSuccess}, url=${wt.url}")
            // The error check comes before the cancellation check, so a failed download still sets
            // this task's error.
            if (error != null) {
                errorFinish(error)
                return@EventListener
            }
            if (isCancelled) return@EventListener
            done()
        }

        onTimeout = EventListener {
            log("onTimeout:")
            // A timer that fires after the task has finished is ignored.
            if(!isRunning) return@EventListener
            val error = RsError("error", Strings.translate("Update error"))
            error.internalMessage = "Timeout expired, ms=${timeoutMs}"
            errorFinish(error)
        }

    }

    fun setTimeoutMs(value: Long) {
        log("setTimeoutMs: $value")
        timeoutMs = value
    }

    /**
     * Finds a pending task with the same request and if founds, attaches to it
     * @return true if attached to a running task
     */
    private fun attachToPendingTask(): Boolean {
        /*
        Go through pending pendingRequest list and if there is such request pending, return it immediately
         */
        val t = WeatherManager.findWeatherTask(request.locationId, request.requestId, request.providerId)
        if (t != null) {
            log("doStart: found a pending task $t")
            // A request that bypasses the local cache does not join a pending load that allows the
            // cache. That task is cancelled and false is returned, so this task runs its own load.
            if (request.ignoreLocalCache && !t.request.ignoreLocalCache) {
                // if this task is an fresh data request but pending task is not, cancel the pending task
                t.cancel()
                log("doStart: cancelling a pending task")
            } else {
                // The timeout also covers the time spent waiting on a pending task.
                if (timeoutMs != DEFAULT_TIMEOUT.toLong()) {
                    startTimeoutTimer()
                }
                pendingTask = t
                t.onProgressSignal.add(onPendingLoadProgress)
                t.onFinishSignal.add(onPendingLoadFinish)
                log("doStart: waiting for pending task to finish")
                return true
            }
        }
        return false
    }

    private fun downloadWeather() {
        logInfo("WeatherLoadTask.downloadWeather(), request=$request")
        if (timeoutMs != DEFAULT_TIMEOUT.toLong()) {
            startTimeoutTimer()
        }
        val downloadTask = WeatherDownloadTask(request)
        downloadTask.name = "WeatherDownloadTask from WeatherLoadTask, requestId=${request.requestId}"
        downloadTask.onProgressSignal.add(onWeatherDownloadProgress)
        downloadTask.onFinishSignal.add(onWeatherDownloadFinish)
        this.downloadTask = downloadTask
        downloadTask.start()
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        log("onCacheRecordReady: record=$record")
        /*
        analyze cache record, download is it's obsolete
         */

        /*
        if record is updated set updated flag to true.
         */
        if (record != null) {
            var updated = record.isUpdated(request.localCacheExpiresMs)

            /*
            If there is a downloadTime not empty, than we should check downloadDelay param
             */
            if (!updated && request.downloadDelay != 0.toLong()) {
                // Example: with downloadDelay 60000 and a record downloaded 20000 ms ago, now <
                // downloadTime + 60000 holds. The record therefore counts as updated even though
                // isUpdated returned false.
                val downloadTime = record.downloadTimeAsDate
                if (!DateTimeUtil.isEmpty(downloadTime) && DateTimeUtil.now() < downloadTime + request.downloadDelay) {
                    updated = true
                    log("onCacheRecordReady: updated is true because of downloadDelay")
                }
            }

            /*
            If the manual request comes less than 5 seconds after the download, do not request for more recent update
             */
            if (request.manual) {
                // Example: a manual request 3000 ms after the record was downloaded gives 3000 <
                // 5000. The task then finishes without checking the record's error or
                // ignoreLocalCache.
                val downloadDeltaTime = DateTimeUtil.now() - record.downloadTimeAsDate
                if (downloadDeltaTime < 1000 * 5) {
                    done()
                    return
                }
            }

            /*
            Check if there is a record and record is actual
             */
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // The connection is checked only when a download is needed, so results served from the
        // cache still succeed offline.
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        /*
        As the last thing try to download weather.
         */
        val message = "before downloadWeather(), localCacheExpiresMs=${request.localCacheExpiresMs}"
        log(message + ", record=$record, error=${record?.error}, gmtNow=${DateTimeUtil.now()}")
        downloadWeather()
    }

    override fun doStart() {
        log("doStart: $request")
        getWorkerThread().checkThread()
        /*
        First check if there is a pending weather request for the location
         */
        if (attachToPendingTask()) return

        /*
        Start loading the cache record
         */
        log("doStart: starting cache record load task")
        // Only tasks that load for themselves register here. Attached tasks skip this call and, to
        // match, also skip handleWeatherTaskFinish in doFinish.
        WeatherManager.handleWeatherTaskLaunch(this)
        val cacheRecordLoadTask = WeatherCacheRecordLoadTask(request)
        cacheRecordLoadTask.onFinishCallback = onCacheRecordLoadFinish
        cacheRecordLoadTask.start()
    }

    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) {
            return true
        }
        val record = WeatherManager.getCache().getRecord(request, false)
        // Example: a record for which isUpdated returns true but which carries an error still
        // makes the task needed. With ignoreLocalCache set, the cache is not read at all.
        return record == null || !(record.isUpdated(request.localCacheExpiresMs) && record.error == null)
    }


    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        // Listeners are removed before any cancel, so the cancelled download's finish event never
        // reaches onWeatherDownloadFinish.
        downloadTask?.let {
            it.onProgressSignal.remove(onWeatherDownloadProgress)
            it.onFinishSignal.remove(onWeatherDownloadFinish)
            if (!it.isFinished) {
                // in case doFinish is called during the loading
                it.cancel()
            }
        }

        timeoutTimer.changeEvent.remove(onTimeout)
        timeoutTimer.stop()
        var reportTiming = false
        pendingTask?.let {
            reportTiming = true
            it.onProgressSignal.remove(onPendingLoadProgress)
            it.onFinishSignal.remove(onPendingLoadFinish)
            pendingTask = null
        }

        // The flag is set only when a pending task was attached, so only tasks that loaded for
        // themselves report their finish to WeatherManager.
        if (!reportTiming) {
            WeatherManager.handleWeatherTaskFinish(e)
        }
        downloadTask = null
    }

    private fun startTimeoutTimer() {
        if (timeoutMs == DEFAULT_TIMEOUT.toLong()) {
            throw RuntimeException("myTimeoutMs is 0")
        }
        // Cancelling first restarts the countdown if the timer is already running.
        timeoutTimer.cancel()
        timeoutTimer.start()
    }

    override fun toString(): String {
        return "[WeatherLoadTask] $request, uin=$uin"
    }

    override fun log(message: String) {
    }

    companion object {
        /**
         * A timeoutMs equal to this disables the timeout, and startTimeoutTimer throws if it is
         * called with this value.
         */
        private const val DEFAULT_TIMEOUT: Long = 0
    }
}
