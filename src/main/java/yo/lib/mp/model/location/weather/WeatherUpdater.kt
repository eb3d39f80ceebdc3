/*
 * Keeps the weather for one location refreshed by running a polling loop on the worker thread.
 * setRequest and setEnabled post work to that thread. Enabling subscribes to timer ticks, network
 * changes, screen-on and internet-lock changes, and each of these calls validate. validate either
 * joins a running load task or asks the weather cache for a record. The record path
 * (OnCacheRecordReady, OnBestWeatherRecordReady, scheduleNextDownload) either starts a download
 * now or arms the timer. A finished download updates the retry state and calls validate again,
 * which closes the loop, and validate also counts rapid repeat calls to spot a runaway loop.
 */
package yo.lib.mp.model.location.weather

import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logInfo
import app.core2.nowMillis
import app.download.FeatureFlags
import app.download.NetworkMonitor
import platform.Platform
import platform.ScreenState
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.time.DateTimeUtil
import app.time.DelayTimer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * dispose must run on the location's thread controller, while every other state change happens on
 * the worker thread, which the methods assert or post to.
 */
class WeatherUpdater(private val location: Location) {
    @JvmField
    var background: kotlin.Boolean = false
    private var debugRequestsCount: kotlin.Long = 0
    /**
     * Start time in milliseconds of the current window in which validate calls are counted.
     */
    private var inifiniteLoopCheckStart: kotlin.Long = 0
    /**
     * Last observed connectivity; it is forced to true when connection detection is not supported.
     */
    private var isConnected: kotlin.Boolean = false
    var isDisposed = false
    private var isEnabled: kotlin.Boolean = false
    var name: kotlin.String? = null
    /**
     * validate returns early until setRequest has assigned this.
     */
    private lateinit var request: WeatherRequest
    /**
     * Selects the entry in the retry interval tables. It is reset on success, when the error
     * source changes, on reconnection and when the request identity changes.
     */
    private var retryCount: kotlin.Int = 0
    /**
     * Non-null while a download is in flight, whether this updater started it or joined it;
     * validate does nothing while it is set.
     */
    private var weatherLoadTask: WeatherLoadTask? = null
    private val threadController: ThreadController = location.threadController
    private val timer: DelayTimer by lazy(WeatherUpdaterTimerFactory)
    /**
     * Counts down from INFINITE_LOOP_CHECK_COUNT for each validate call inside the current window.
     */
    private var infiniteLoopCounter: kotlin.Int = INFINITE_LOOP_CHECK_COUNT
    /**
     * Holds all appendLog output since the last window reset and is attached to the crash report
     * when the counter hits zero.
     */
    private var infiniteLoopLog: kotlin.String = ""
    /**
     * Error source of the previous result, compared so that a change of source restarts the retry
     * sequence.
     */
    private var lastErrorSource: kotlin.Int = ERROR_SOURCE_NO
    /**
     * Replaced through setServerRetryIntervals and read for non-LAN error records.
     */
    private var serverRetryIntervals: IntArray = DEFAULT_SERVER_RETRY_INTERVALS
    private var isConnectionDetectionSupported = true
    private var debugInitTime: Long = nowMillis()

    /**
     * Handles the end of a load task. For example, after a success (ERROR_SOURCE_NO), two UNKNOWN
     * errors in a row leave retryCount at 1 and then 2. A no-connection error does not count as a
     * retry when detection is supported.
     */
    private val onWeatherTaskFinish = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            getWorkerThread().assertThread()
            if (TRACE) {
                appendLog("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + request)
            }

            val loadTask = (value as TaskEvent).task as WeatherLoadTask
            // Detaching the listener and clearing the field lets the next validate proceed past
            // its in-flight check instead of returning.
            loadTask.onFinishSignal.remove(this)
            weatherLoadTask = null
            // A cancelled task is not counted as an error, so the retry state stays as it was.
            if (loadTask.isCancelled) {
                if (TRACE) {
                    appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                }
                validate()
            } else {
                var errorId: String? = null
                val loadError = loadTask.error
                if (loadError != null) {
                    errorId = loadError.id
                    appendLog("errorId=$errorId")
                }
                val error = findErrorSource(errorId)
                if (error == ERROR_SOURCE_NO || (error == ERROR_SOURCE_NO_CONNECTION && isConnectionDetectionSupported)) {
                    retryCount = 0
                } else {
                    if (lastErrorSource != error) {
                        retryCount = 0
                    }
                    retryCount += 1
                }
                lastErrorSource = error
                // After a no-connection error nothing is rescheduled here; the next connectivity
                // change, screen-on or internet-lock event calls validate.
                if (error != ERROR_SOURCE_NO_CONNECTION) {
                    if (TRACE && error != ERROR_SOURCE_NO) {
                        appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=$error")
                    }
                    validate()
                }
            }
        }
    }

    /**
     * Fires when the delay set by scheduleNextDownload or OnBestWeatherRecordReady elapses.
     */
    private val tick = EventListener<Event> {
        if (TRACE) {
            appendLog("WeatherUpdater.tick(), name=$name")
        }

        getWorkerThread().assertThread()
        validate()
    }

    /**
     * validate itself asserts that this runs on the worker thread.
     */
    private val onScreenOn = EventListener<Any> {
        if (TRACE) {
            appendLog("WeatherUpdater, onScreenOn()")
        }

        this.validate()
    }

    /**
     * Without detection support, every network event resets the retries and revalidates. With it,
     * only a real change of state matters, and a reconnect restarts retries from the first
     * interval.
     */
    private val onConnectionChange = EventListener<Any?> {
        if (!this.isConnectionDetectionSupported) {
            this.retryCount = 0
            if (TRACE) {
                this.appendLog("WeatherUpdater.onConnectivityAction(), not supported")
            }
            this.validate()
        } else {
            if (this.isConnected == NetworkMonitor.isConnected()) {
                return@EventListener
            }
            this.isConnected = NetworkMonitor.isConnected()
            if (this.isConnected) {
                this.retryCount = 0
            }
            this.appendLog("WeatherUpdater.onConnectivityAction(), end")
            this.validate()
        }
    }

    private val onInternetAccessLockChange = EventListener<Event> {
        appendLog("WeatherUpdater.onInternetAccessLockChange()")
        validate()
    }

    /**
     * Maps a load error id to a retry category: null gives ERROR_SOURCE_NO (-1), "noConnection"
     * gives 2, and any id not matched gives ERROR_SOURCE_UNKNOWN (0).
     */
    private fun findErrorSource(errorId: String?): Int {
        var result: Int
        if (errorId == null) {
            result = ERROR_SOURCE_NO
        } else if (errorId == "java.net.UnknownHostException") {
            result = ERROR_SOURCE_LAN
        } else if (errorId == "noConnection") {
            result = ERROR_SOURCE_NO_CONNECTION
        } else {
            result = ERROR_SOURCE_UNKNOWN
        }
        return result
    }

    /**
     * The accumulated text grows until validate starts a new window; only its last 1018 characters
     * reach a crash report.
     */
    private fun appendLog(message: String) {
        logInfo(message)
        val time = DateTimeUtil.getTimezoneOffsetHours()
        var log = DateTimeUtil.formatTime(time) + "." + (time % 1000) + " " + message + "\n"
        infiniteLoopLog = infiniteLoopLog + log
    }

    /**
     * Starts a new WeatherLoadTask for the current request and registers onWeatherTaskFinish to
     * receive its result.
     */
    private fun sendRequest() {
        getWorkerThread().assertThread()
        if (TRACE) {
             appendLog("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + request + ", retryCount=" + retryCount)
        }

        ++debugRequestsCount
        // The request object is changed in place, so an ignoreLocalCache flag set by the caller
        // goes into this load.
        val weatherRequest = this.request
        weatherRequest.background = background
        weatherRequest.clientItem = location.clientItem
        val task = WeatherLoadTask(weatherRequest)
        task.name = task.name + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask = task
        // The listener is attached before start so that the task's finish event cannot be
        // dispatched without it.
        task.onFinishSignal.add(this.onWeatherTaskFinish)
        task.start()
    }

    /**
     * Does nothing if the state is unchanged. Enabling subscribes to the four events and then
     * validates; disabling stops the timer and unsubscribes but leaves any running task alone.
     */
    private fun setMainEnabled(enabled: Boolean) {
        getWorkerThread().assertThread()
        if (TRACE) {
             appendLog("WeatherUpdater.validate(), run(), b=" + enabled + ", name=" + name)
        }

        if (this.isEnabled == enabled) {
            return
        }
        isEnabled = enabled
        if (!enabled) {
            this.timer.stop()
            this.timer.changeEvent.remove(tick)
            NetworkMonitor.getNetworkChangedEvent().remove(onConnectionChange)
            ScreenState.getScreenOnEvent().remove(onScreenOn)
            FeatureFlags.getInternetAccessLockChangeEvent()
                .remove(onInternetAccessLockChange)
        } else {
            this.timer.changeEvent.add(this.tick)
            NetworkMonitor.getNetworkChangedEvent().add(this.onConnectionChange)
            ScreenState.getScreenOnEvent().add(this.onScreenOn)
            // Connectivity is read fresh on enable because changes while disabled were not
            // observed.
            isConnected = NetworkMonitor.isConnected()
            if (!isConnectionDetectionSupported) {
                isConnected = true
            }
            FeatureFlags.getInternetAccessLockChangeEvent()
                .add(this.onInternetAccessLockChange)
            this.validate()
        }
    }

    /**
     * Decides whether to wait, join a running task or consult the cache, and first counts calls to
     * detect a runaway loop.
     */
    private fun validate() {
        getWorkerThread().assertThread()
        val currentTime = nowMillis()
        val difference = currentTime - inifiniteLoopCheckStart
        // Too many calls within a short period are reported as an infinite loop
        if ((difference > INFINITE_LOOP_CHECK_SECONDS * 1000L) || (difference < 0)) {
            if (TRACE) {
                appendLog("infiniteLoopCheckStart reset, name=" + name)
            }
            inifiniteLoopCheckStart = currentTime
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        } else {
            infiniteLoopCounter -= 1
            var tmp = "c=" + infiniteLoopCounter + ", inifiniteLoopCheckStart=" + DateTimeUtil.toDisplayString(
                inifiniteLoopCheckStart
            ) + ", ms=" + currentTime
            appendLog(tmp)
            // The check is for equality, so the report is built once per window even if calls
            // continue and the counter goes negative.
            if (infiniteLoopCounter == 0) {
                val report = CrashReporter
                report.setString("name", name)
                report.setString("request", "" + request)
                report.setString(
                    "inifiniteLoopCheckStart", DateTimeUtil.toDisplayString(
                        inifiniteLoopCheckStart
                    )
                )
                report.setLong("ms", currentTime)
                var loopLog = infiniteLoopLog
                // Keeps the tail: a 1500-character log gives cutStart 482 and keeps characters 482
                // to 1499.
                if (loopLog.length > 1018) {
                    val cutStart = 0.coerceAtLeast(loopLog.length - 1018)
                    tmp = loopLog.substring(cutStart, cutStart + 1018)
                    loopLog = "[cut]" + tmp
                }
                report.setString("loopLog", loopLog)
                if (Platform.isInfiniteLoopCheckEnabled() && (Platform.getInfiniteLoopLimit() > 24)) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }
        if (TRACE) {
            appendLog("WeatherUpdater.validate(), name=" + name + ", running=" + isEnabled + ", name=" + name + ", weatherLoadTask=" + weatherLoadTask)
        }

        // Disabled, internet-locked or no request yet: return without touching the timer.
        if (!isEnabled) {
            if (TRACE) {
                appendLog("skip a")
            }
            return
        }
        if (FeatureFlags.isInternetAccessLocked()) {
            return
        }
        if (!this::request.isInitialized) {
            return
        }
        if (TRACE) {
            appendLog("validate(), request...\n" + request)
        }

        if (TRACE) {
            appendLog("skip c")
        }

        val locationId = this.request.locationId
        // The timer is stopped before choosing a path; every path that continues either re-arms it
        // later or sends a request.
        this.timer.stop()

        // A download is already running; its finish callback calls validate again.
        if (this.weatherLoadTask != null) {

            if (TRACE) {
                appendLog("skip d")
            }

            return
        }

        val manager = WeatherManager
        // A matching task started elsewhere for the same location, request and provider is joined
        // instead of being duplicated. It must still be running, or its finish event would never
        // come.
        var weatherTask = manager.findWeatherTask(locationId, this.request.requestId, this.request.providerId)

        if (weatherTask != null) {
            if (weatherTask.isFinished) throw IllegalStateException("Task is already finished")
            weatherTask.onFinishSignal.add(this.onWeatherTaskFinish)
            this.weatherLoadTask = weatherTask

            if (TRACE) {
                appendLog("skip e")
            }

            return
        }

        // The cache answers asynchronously through OnCacheRecordReady.
        var cache = WeatherManager.getCache()
        var callback = OnCacheRecordReady()
        cache.asyncRequestRecord(
            this.request,
            callback
        )
    }

    /**
     * Works out from a cached record when the next download is due and either sends a request now
     * or arms the timer.
     */
    private fun scheduleNextDownload(record: WeatherCacheRecord) {
        val gmtNow = DateTimeUtil.now()
        if (TRACE) {
            appendLog("record.getDownloadTime()=" + record.downloadTime)
        }

        // Reset here and set to true only on the paths below that must bypass the local cache.
        this.request.ignoreLocalCache = false
        // A record without a download time must not carry an error.
        if (record.downloadTime == null) {
            if (record.error != null) {
                CrashReporter.setString("error", record.error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }

        val report = CrashReporter
        report.setString("record.getDownloadTime()", record.downloadTime)
        report.setString("error", "" + record.error)

        // Zero means that no time was derived, which leads to an immediate request.
        var nextDownloadGmt = 0L
        var downloadTimeMillis = 0L

        if (record.downloadTime != null) {
            val nextDownloadIntervalMs = record.nextDownloadIntervalSec * 1000L
            // The cached record comes from another provider or station, so fresh data is fetched
            // while bypassing the cache.
            if (record.providerId != request.resolveProviderId() || record.stationId != request.stationId) {
                if (TRACE) {
                    appendLog("before sendRequest(), cacheProviderId=" + record.providerId + ", request.providerId=" + request.providerId + ", cacheStationId=" + record.stationId + ", request.stationId=" + request.stationId)
                }
                val report = CrashReporter
                report.setString("cacheProviderId", record.providerId)
                report.setString("cacheStationId", record.stationId)
                report.setString("request.providerId", request.providerId)
                report.setString("request.stationId", request.stationId)
                request.ignoreLocalCache = true
                sendRequest()
                return
            }
            downloadTimeMillis = record.downloadTimeAsDate
            // A zero download time is treated as now, so the retry or refresh interval is counted
            // from the present.
            if (downloadTimeMillis == 0L) {
                downloadTimeMillis = DateTimeUtil.now()
            }
            val recordError = record.error
            // Picks the delay from the retry table. With the default server table, retryCount 0 or
            // 1 gives 5 s, 3 gives index 2 (60 s), and 10 is clamped to the last entry (1800 s).
            // For LAN errors, retryCount 3 gives 5 s.
            if (recordError != null) {
                val errorSource = findErrorSource(recordError.id)
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }
                var retryList: IntArray

                retryList = this.serverRetryIntervals
                if (errorSource == ERROR_SOURCE_LAN) {
                    retryList = LAN_RETRY_INTERVALS
                }

                var retryTime: Int
                if (retryCount == 0) {
                    retryTime = retryList[0]
                } else {
                    var i = retryCount - 1
                    if (i > (retryList.size - 1)) {
                        i = retryList.size - 1
                    }
                    retryTime = retryList[i]
                }
                nextDownloadGmt = downloadTimeMillis + retryTime * 1000L
            } else {
                // A download time in the future cannot come from a normal past download, so the
                // data is fetched again, bypassing the cache.
                if (downloadTimeMillis > gmtNow) {
                    request.ignoreLocalCache = true
                    sendRequest()
                    return
                }
                nextDownloadGmt = downloadTimeMillis + nextDownloadIntervalMs
            }
        }
        if (nextDownloadGmt == 0L) {
            if (TRACE) {
                appendLog("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }
            sendRequest()
        } else {
            val delay = nextDownloadGmt - gmtNow
            if (TRACE) {
                appendLog("WeatherUpdater.validate(), name=" + name + ", delay=" + (delay / 1000 / 60) + " min, delay=" + delay + ", nextDownloadGmt=" + DateTimeUtil.toDisplayString(
                    nextDownloadGmt
                ) + ", gmt=" + DateTimeUtil.formatDateTime(DateTimeUtil.now()) + ", downloadTime=" + DateTimeUtil.toDisplayString(
                    downloadTimeMillis
                ) + ", downloadTimeText=" + record.downloadTime + ", httpCacheAgeSec=0")
            }
            // The next download is already overdue, so it is fetched now without reusing the
            // cached copy.
            if (delay <= 0) {
                if (TRACE) {
                    appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay)
                }
                request.ignoreLocalCache = true
                sendRequest()
            } else {
                // When the timer fires, tick calls validate, which reads the cache again.
                this.timer.setDelay(delay)
                this.timer.start()
            }
        }
    }

    /**
     * isDisposed is set at once so that pending setEnabled posts are dropped. The teardown runs
     * later on the worker thread and only detaches from the running task, without cancelling it.
     */
    fun dispose() {
        this.threadController.assertThread()
        this.isDisposed = true
        getWorkerThread().submit {
            this@WeatherUpdater.setMainEnabled(false)
            if (this@WeatherUpdater.weatherLoadTask != null) {
                this@WeatherUpdater.weatherLoadTask!!.onFinishSignal.remove(this@WeatherUpdater.onWeatherTaskFinish)
                this@WeatherUpdater.weatherLoadTask = null
            }
        }
        if (TRACE) {
            this.appendLog("WeatherUpdater.dispose(), name=" + this.name)
        }
    }

    /**
     * Receives the cache lookup started by validate. A null record means a download now.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {
        public override fun run(record: WeatherCacheRecord?) {
            if (TRACE) {
                appendLog("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + record?.providerId + ", request.providerId=" + request.providerId);
            }

            // For the main geo location in background mode, a transient record found by the
            // location manager may stand in for the cached one.
            if (location.isMainGeoLocation && background) {
                val manager = location.locationManager
                val requestId = request.requestId
                if (TRACE) {
                    appendLog("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()");
                }

                manager.findBestTransientWeatherRecord(
                    requestId,
                    OnBestWeatherRecordReady(record)
                )
            } else if (record == null) {
                sendRequest()
            } else {
                scheduleNextDownload(record)
            }
        }
    }

    /**
     * myRecord is this updater's own cache record; it is used when the manager's record is missing
     * or not marked updated.
     */
    private inner class OnBestWeatherRecordReady( val myRecord: WeatherCacheRecord?) :
        WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
            // The updater may have been disabled while the lookup was pending.
            if (!isEnabled) {
                return
            }
            var bestWeatherRecord = myRecord
            if ((record != null) && record.isUpdated) {
                bestWeatherRecord = record
            }

            if (bestWeatherRecord == null) {
                appendLog("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            val gmtNow = DateTimeUtil.now()
            if (TRACE) {
                appendLog("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord)
            }

            val downloadGmt: Long = bestWeatherRecord.downloadTimeAsDate
            var nextDownloadGmt: Long = downloadGmt + bestWeatherRecord.nextDownloadIntervalSec * 1000L
            var updated: Boolean = bestWeatherRecord.isUpdated
            if (TRACE) {
                appendLog("updated=" + updated + ", downloadDelay=" + request.downloadDelay)
            }

            // downloadDelay extends the life of a record that is not updated. For example,
            // downloaded at 10:00 with a 20-minute delay and now 10:15, the next download is at
            // 10:20, so the timer waits 5 minutes; at 10:25 the record goes on to
            // scheduleNextDownload.
            if (!updated && request.downloadDelay != 0L && !DateTimeUtil.isEmpty(downloadGmt)) {
                nextDownloadGmt = downloadGmt + request.downloadDelay
                if (gmtNow < nextDownloadGmt) {
                    appendLog("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
            if (updated) {
                // An updated record must have a download time, or the delay below would be
                // meaningless.
                if (downloadGmt == 0L) throw IllegalStateException("downloadGmt is NaN")
                var delay = nextDownloadGmt - gmtNow
                appendLog("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + (delay / 1000L) + " sec, bestWeatherRecord.locationId=" + bestWeatherRecord.locationId)
                // A negative delay is replaced by 5 minutes, e.g. delay = 300000 ms; with TRACE
                // on it is also reported.
                if (TRACE && delay < 0L) {
                    val report = CrashReporter
                    report.setLong("delay", delay)
                    report.setString("gmtNow", DateTimeUtil.toDisplayString(gmtNow))
                    report.setString("downloadGmt", DateTimeUtil.toDisplayString(downloadGmt))
                    report.setString(
                        "nextDownloadGmt", DateTimeUtil.toDisplayString(
                            nextDownloadGmt
                        )
                    )
                    report.setLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord.expireAgeSec)
                    report.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 5 * 60 * 1000L
                }
                if (delay < 0L) delay = 5 * 60 * 1000L
                this@WeatherUpdater.timer.setDelay(delay)
                this@WeatherUpdater.timer.start()
            } else {
                this@WeatherUpdater.scheduleNextDownload(bestWeatherRecord)
            }
        }

    }

    /**
     * Only changes the stored flags; the new setting takes effect at the next connectivity event
     * or task result.
     */
    fun setConnectionDetectionSupported(isConnectionDetectionSupported: Boolean) {
        getWorkerThread().assertThread()
        if (this.isConnectionDetectionSupported == isConnectionDetectionSupported) {
            return
        }
        this.isConnectionDetectionSupported = isConnectionDetectionSupported
        isConnected =
            if (isConnectionDetectionSupported) NetworkMonitor.isConnected()
            else true
    }

    /**
     * The array is kept as given and index 0 is read, so it must not be empty.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        getWorkerThread().assertThread()
        serverRetryIntervals = intervals
    }

    /**
     * Posted to the worker thread and ignored there if the updater has been disposed by then.
     */
    fun setEnabled(b: Boolean) {
        getWorkerThread().post(f@ {
            if (this.isDisposed) {
                return@f
            }
            this.setMainEnabled(b)
        })
    }

    /**
     * A change of location, provider or station restarts the retry sequence and the loop-check
     * window. Identical identities keep the retry state, but the new request always replaces the
     * old one and is validated.
     */
    fun setRequest(inputRequest: WeatherRequest) {
        getWorkerThread().post(f@ {
            if (this::request.isInitialized && !(this.request.locationId == inputRequest.locationId && this.request.providerId == inputRequest.providerId && this.request.stationId == inputRequest.stationId)) {
                this.retryCount = 0
                this.inifiniteLoopCheckStart = nowMillis()
                this.infiniteLoopCounter = WeatherUpdater.INFINITE_LOOP_CHECK_COUNT
                if (WeatherUpdater.TRACE) {
                    this.appendLog("setRequest(), inifiniteLoopCheckStart=" + DateTimeUtil.toDisplayString(
                        this.inifiniteLoopCheckStart
                    ) + ", infiniteLoopCounter=" + this.infiniteLoopCounter)
                }
            }
            this.request = inputRequest
            if (WeatherUpdater.TRACE) {
                this.appendLog("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.locationId)
            }
            this.validate()
        }
        )
    }

    companion object {
        @JvmField
        var TRACE: Boolean = false
        private const val ERROR_SOURCE_UNKNOWN: Int = 0
        private const val ERROR_SOURCE_LAN: Int = 1
        private const val ERROR_SOURCE_NO_CONNECTION: Int = 2
        /**
         * Means no error, that is, a successful load.
         */
        private const val ERROR_SOURCE_NO: Int = -1
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS: IntArray = intArrayOf(600, 1200, 2400)
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS: IntArray = intArrayOf(300, 600, 900, 1800)
        /**
         * LAN retry delays in seconds, from 1 s up to 5 minutes.
         */
        private val LAN_RETRY_INTERVALS: IntArray = intArrayOf(1, 1, 5, 10, 20, 60, 60 * 5)
        /**
         * Server retry delays in seconds, from 5 s up to 30 minutes.
         */
        private val DEFAULT_SERVER_RETRY_INTERVALS: IntArray = intArrayOf(5, 10, 60, 300, 15 * 60, 30 * 60)
        /**
         * Fifty validate calls within 5 seconds trigger the loop report.
         */
        private const val INFINITE_LOOP_CHECK_COUNT: Int = 50
        private const val INFINITE_LOOP_CHECK_SECONDS: Int = 5
    }

}
