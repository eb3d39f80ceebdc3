/*
 * Keeps a location's current-moment weather in step with the shared weather cache and publishes it
 * on the location's own thread. A change of provider, of location, of global provider settings or
 * of cache contents starts a CacheRecordTask on the worker thread. That task reads the cached
 * record, trying a transient record first for geo-locations, and posts a clone back to the
 * location's thread controller. There cacheRecordReady copies it into weather and recomputes
 * expiry, and an expiration timer later flips isExpired; both steps dispatch onChange.
 * WeatherManager listeners are added on the worker thread at construction and removed there by
 * dispose.
 */
package yo.lib.mp.model.location.weather

import app.core2.Callback2
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.time.DateTimeUtil
import app.time.DelayTimer
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.Task2
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.thread.ThreadController
import i18n.Strings
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

class CurrentWeather(location: Location) {
    @JvmField
    val onChange: EventSignal<Event> = EventSignal()
    @JvmField
    val onNewTask: EventSignal<Event> = EventSignal()

    @JvmField
    var weather: MomentWeather = MomentWeather()
    private val location: Location = location
    /**
     * Thread that owns weather, isExpired and onChange dispatch; the getters and setters below
     * check that they run on it.
     */
    private val threadController: ThreadController = location.threadController
    /**
     * Must be set on the worker thread. A different value immediately rereads the cache with a new
     * request and hands the same request to autoUpdater; an equal value does nothing.
     */
    var mainProviderId: String? = null
        set(value) {
            getWorkerThread().checkThread()
            if (field == value) {
                return
            }
            field = value
            val request = createRequest()
            updateWeather(request)
            autoUpdater.setRequest(request)
        }
    var lastResponseProviderId: String? = null
        private set
    var isDisposed: Boolean = false
    var weatherLink: WeatherLink = WeatherLink()
        private set
    /**
     * Copied into every request built by createRequest.
     */
    private var downloadDelay = 0L

    /**
     * When set, CacheRecordTask replaces whatever record the cache returns with one parsed from
     * this JSON.
     */
    private var debugJson: JsonObject? = null

    /**
     * Latest cache read, kept so its successor can cancel it and so dispose can cancel it.
     */
    private var weatherUpdateTask: CacheRecordTask? = null
    /**
     * Delay and repeat limit are reset by updateExpired before each start; when the timer fires,
     * tickExpired marks the weather expired.
     */
    private val expirationTimer = DelayTimer(1000, 1)

    private val tickExpired = rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> {
        this.isExpired = true
    }
    val autoUpdater: WeatherUpdater
    /**
     * Must be set on threadController's thread; a change only enables or disables autoUpdater.
     */
    var isAutoUpdate: Boolean = false
        set(value) {
            threadController.checkThread()
            if (field == value) {
                return
            }
            field = value
            autoUpdater.setEnabled(value)
        }
    private val onWeatherLoadTaskLaunch = rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> {
        weatherLoadTaskLaunch(it)
    }
    private val onWeatherChange = rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> {
        weatherChange(it)
    }
    private val onWeatherManagerChange = rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> {
        globalProviderChange()
    }
    /**
     * Time when server returned the current result.
     */
    @JvmField
    var downloadGmt: Long = 0L
    /**
     * Reads and writes both require threadController's thread; only a real change dispatches
     * onChange.
     */
    var isExpired: Boolean = false
        get() {
            threadController.checkThread()
            return field
        }
        set(value) {
            threadController.checkThread()
            if (field == value) {
                return
            }
            field = value
            val event = DeltaEvent(Event.create(), Any())
            onChange.dispatch(event)
        }
    val updateTime: Long
        get() = this.weather.updateTime.value

    @JvmField
    var presentationSafeExpirationAge = false

    /**
     * Runs on the worker thread. The field is cleared only if the finishing task is still the
     * current one, so an older task finishing late does not drop its replacement. Unsuccessful
     * tasks publish nothing; a successful one hands its record to the location's thread, and the
     * hand-off is dropped if the host was disposed meanwhile.
     */
    private val onWeatherUpdateFinish: Task2.OnFinishCallback = Task2.OnFinishCallback { e ->
        getWorkerThread().checkThread()
        if (weatherUpdateTask === e.task) weatherUpdateTask = null
        val task = e.task as CacheRecordTask
        if (!task.isSuccess) return@OnFinishCallback

        threadController.post( object: Callback2 {
            override fun run() {
                if (isDisposed) return
                cacheRecordReady(task.currentRecord)
            }
        } )
    }

    init {
        expirationTimer.changeEvent.addListener(tickExpired)
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "current/" + location.name

        // The handlers check for the worker thread, so registration is queued there as well.
        getWorkerThread().execute {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onWeatherManagerChange)
        }
    }

    /**
     * A null record only clears weather: weatherLink, downloadGmt and the expiry state keep their
     * old values. Otherwise the error is set after the content and before apply(). Both paths
     * dispatch onChange.
     */
    internal fun cacheRecordReady(record: CurrentWeatherRecord?) {
        threadController.checkThread()
        if (record == null) {
            this.weather.clear()
        } else {
            val weather = record.weather
            lastResponseProviderId = weather.providerId
            this.weather.setContent(weather)
            val error = record.error
            if (error != null) {
                this.weather.setError(error)
            }
            this.weather.apply()

            weatherLink = record.weather.link
            downloadGmt = record.downloadTimeAsDate
            updateExpired()
        }
        val event = DeltaEvent(Event.create(), Any())
        onChange.dispatch(event)
    }

    private fun globalProviderChange() {
        getWorkerThread().checkThread()
        // Without a main id createRequest would throw.
        if (location.mainId == null) {
            return
        }
        val request = createRequest()
        updateWeather(request)
        // Also starts a non-manual download, passing -1 as localCacheExpiresMs, so the new
        // provider gets fetched.
        loadWeather(false, -1, false)
        autoUpdater.setRequest(request)
    }

    /**
     * Example: an update time two hours old gives an age of 7200 s. Against the default 10800 s
     * limit, the delay is (10800 - 7200) * 1000 = 3,600,000 ms, so the timer runs for 3,601,000
     * ms. An empty or future update time leaves the weather not expired with the timer stopped.
     */
    private fun updateExpired() {
        threadController.checkThread()
        // Reset first so a fresh record clears a stale expired flag.
        isExpired = false
        expirationTimer.stop()
        val tMillis = weather.updateTime.value
        if (DateTimeUtil.isEmpty(tMillis)) {
            return
        }

        val ageSeconds = ((DateTimeUtil.now() - tMillis) / 1000f).toLong()
        // something is wrong - date from future
        if (ageSeconds < 0) return

        var expirationAgeSeconds = DEFAULT_EXPIRATION_AGE_SEC
        if (presentationSafeExpirationAge) expirationAgeSeconds = PRESENTATION_SAFE_EXPIRATION_AGE_SEC

        val info = location.info
        // Checked after the presentation-safe option, so the PWS limit wins when both apply.
        if (info?.stationInfo?.isPws == true) expirationAgeSeconds = PWS_EXPIRATION_AGE_SEC

        val delayMillis = (expirationAgeSeconds - ageSeconds) * 1000

        // already expired
        if (delayMillis < 0) {
            isExpired = true
            return
        }
        // The extra second makes the age exceed the limit by the time the timer fires.
        expirationTimer.setDelay(delayMillis + 1000)
        expirationTimer.setRepeatLimit(1)
        expirationTimer.start()
    }

    /**
     * The old task is cancelled only after the new one signals its start, so the old one keeps
     * running until its replacement begins.
     */
    private fun updateWeather(request: WeatherRequest) {
        getWorkerThread().checkThread()

        val oldTask = weatherUpdateTask
        val task = CacheRecordTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnceListener( rs.lib.mp.event.EventListener {
            getWorkerThread().checkThread()
            location.weather.weatherUpdateStart(task)
            if (oldTask?.isRunning == true) {
                oldTask?.cancel()
            }
        } )

        weatherUpdateTask = task

        task.start()
    }

    /**
     * Reacts only to cache changes for this location's main id and the "current" request.
     */
    private fun weatherChange(e: rs.lib.mp.event.Event) {
        getWorkerThread().checkThread()
        if (isDisposed) return
        if (location.mainId == null) return

        val event = e as WeatherCache.WeatherChangeEvent
        val locationId = event.locationId
        val requestId = event.requestId
        if (locationId == location.mainInfo?.id && requestId == "current") updateWeather(createRequest())
    }

    /**
     * Forwards a newly launched WeatherLoadTask on onNewTask only when it targets this location's
     * main id, the "current" request and the provider the location manager reports as selected.
     */
    private fun weatherLoadTaskLaunch(e: rs.lib.mp.event.Event) {
        getWorkerThread().checkThread()
        if (isDisposed) return
        if (location.mainId == null) return

        val event = e as NewTaskEvent
        val task = event.task as WeatherLoadTask
        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        if (locationId == location.mainInfo?.id
            && requestId == "current"
            && providerId == location.locationManager.findSelectedProviderId(location.mainInfo?.id, "current")
        ) {
            onNewTask.dispatch(NewTaskEvent(task))
        }
    }

    /**
     * Throws IllegalStateException when the location has no main id, which is why the event
     * handlers check mainId before calling it.
     */
    fun createRequest(): WeatherRequest {
        getWorkerThread().checkThread()
        val id = location.mainId
        if (id == null) throw IllegalStateException("locationId is null")
        val request = location.locationManager.createWeatherRequest(id, "current", mainProviderId)
        request.downloadDelay = downloadDelay
        request.clientItem = this.location.clientItem
        return request
    }

    /**
     * Does nothing when the value is unchanged or there is no main id; in the second case the
     * value is not stored. Only autoUpdater gets the new request, and no cache read is started.
     */
    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) {
            return
        }
        if (this.location.mainId == null) return
        downloadDelay = value
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    fun getDebugJson(): JsonObject? {
        return debugJson
    }

    fun setDebugJson(value: JsonObject?) {
        debugJson = value
        // Marks every part of the location as changed so the debug weather is picked up.
        this.location.delta.all = true
    }

    /**
     * Must run on threadController's thread. isDisposed is set first, so pending posted results
     * and event handlers stop acting, while the cancellation and listener removal are queued to
     * the worker thread.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        expirationTimer.stop()
        autoUpdater.dispose()
        getWorkerThread().execute {
            weatherUpdateTask?.cancel()
            weatherUpdateTask = null
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onWeatherManagerChange)
        }
    }

    /**
     * Loads the current weather for the location.
     *
     * @return the already running matching task, or a newly started one
     */
    fun loadWeather(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        // If WeatherManager already runs a task for the same location, "current" and provider,
        // that task is returned, and the manual, cache-expiry and ignore-server-cache flags passed
        // here are not applied to it.
        getWorkerThread().checkThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        val runningTask = WeatherManager.findWeatherTask(request.locationId, "current", request.providerId)
        if (runningTask != null) {
            return runningTask
        }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    fun locationChange() {
        getWorkerThread().checkThread()
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    override fun toString(): String {
        return "provider=" + lastResponseProviderId + "\n" +
            "expired=" + isExpired + "\n" +
            weather.toString()
    }

    fun have(): Boolean {
        return weather.have
    }

    /**
     * Captures the main id, client item and geo-location flag on the worker thread at
     * construction; it throws NullPointerException if the location has no mainInfo.
     */
    internal class CacheRecordTask(host: CurrentWeather, request: WeatherRequest) : Task2() {
        val request: WeatherRequest
        private val host: CurrentWeather
        private val locationManager: LocationManager
        var currentRecord: CurrentWeatherRecord? = null
        private var debugJson: JsonObject? = null
        private val resolvedId: String
        private val clientItem: String
        private val isGeoLocation: Boolean

        init {
            getWorkerThread().checkThread()
            this.host = host
            this.request = request
            val location = host.location
            locationManager = location.locationManager
            this.resolvedId = location.mainInfo?.id ?: throw NullPointerException("location.mainInfo is null")
            this.clientItem = location.clientItem
            this.isGeoLocation = location.isMainGeoLocation
        }

        override fun doStart() {
            getWorkerThread().checkThread()
            debugJson = host.getDebugJson()
            val cache = WeatherManager.cache
            // A geo-location first asks for the best transient record and falls back to the
            // regular cache request when there is none.
            if (isGeoLocation) {
                locationManager.findBestTransientWeatherRecord("current", object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        if (record == null) {
                            cache.asyncRequestRecord(request, OnRecordReady())
                            return
                        }
                        mainRecordReady(record)
                    }
                })

                return
            }
            cache.asyncRequestRecord(request, OnRecordReady())
        }

        /**
         * Returns without finishing when the task is cancelled or the host is disposed. It fails
         * with an error if the location is disposed. A record of an unexpected type is reported to
         * CrashReporter, and the task finishes with currentRecord left null, as it does for a null
         * record; cacheRecordReady then clears the weather. A valid record is cloned, so the host
         * never holds the cache's own object.
         */
        fun mainRecordReady(_record: WeatherCacheRecord?) {
            var record: WeatherCacheRecord? = _record
            getWorkerThread().checkThread()
            if (this.debugJson != null) {
                record = CurrentWeatherRecord(this.resolvedId, "current", "metar")
                (record as CurrentWeatherRecord).readWeatherJson(debugJson!!)
            }

            if (isCancelled) {
                return
            }
            if (host.isDisposed) {
                return
            }
            if (this.host.location.isDisposed) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            }
            if (record != null) {
                if (record !is CurrentWeatherRecord) {
                    CrashReporter.setString("record", record.toString())
                    CrashReporter.recordException(IllegalStateException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
                val currentRecord = record
                this.currentRecord = currentRecord.clone() as CurrentWeatherRecord?
            }
            done()
        }

        private inner class OnRecordReady : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                getWorkerThread().checkThread()
                mainRecordReady(record)
            }
        }
    }

    companion object {
        /**
         * Expiry limits in seconds: 3 hours by default, 8 hours when presentationSafeExpirationAge
         * is set, and 80 minutes for PWS.
         */
        private val DEFAULT_EXPIRATION_AGE_SEC = 10800L // 3 hours
        private val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 28800L // 8 hours
        private val PWS_EXPIRATION_AGE_SEC = 4800L // 80 min.
    }
}
