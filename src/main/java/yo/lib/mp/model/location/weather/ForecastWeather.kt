/*
 * Keeps a location's forecast as one ordered list of weather intervals and answers time-based
 * lookups against it. Work is split across two threads: WeatherManager listeners, cache reads and
 * download tasks run on the worker thread, while the interval list, ranges, hour grid and expiry
 * state are only touched on the location's threadController. A CacheRecordsTask collects a
 * longterm and an optional nowcasting cache record, then hands off to the location thread. There,
 * cacheRecordsReady resets and rebuilds all derived state, merging 15-minute nowcasting intervals
 * in front of the trimmed longterm ones, and signals onChange. Lookups try the nowcasting range
 * first and fall back to an hour-by-hour index grid over the longterm part.
 */
package yo.lib.mp.model.location.weather

import app.core2.Config
import app.core2.CrashReporter
import log.Logger
import app.core2.Threads
import i18n.Strings
import java.util.ArrayList
import java.util.Objects
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.time.DateTimeUtil
import app.time.DelayTimer
import time.TimeSpan
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.util.findForecastIntervalsFor
import yo.lib.mp.model.yodata.YoNumber

class ForecastWeather(
    private val location: Location,
) {
    /**
     * Owner thread for every getter and derived field below; most public methods assert it with
     * checkThread.
     */
    private val threadController: ThreadController = location.threadController
    private val autoUpdater = WeatherUpdater(location)
    /**
     * Set by updateExpired and the expiration timer; each change dispatches onChange through
     * setExpired.
     */
    private var expired = false
    internal var lastResponseLongtermProviderId: String? = null
    internal var lastResponseNowcastingProviderId: String? = null
    /**
     * GMT time of the longterm weather download.
     */
    @JvmField
    var downloadLongtermGmt: Long = 0L
    /**
     * Merged result rebuilt by cacheRecordsReady: nowcasting intervals, when present, come first
     * and longterm intervals follow.
     */
    internal var forecastIntervals: List<WeatherInterval> = ArrayList()
    /**
     * Entry h holds the index into forecastIntervals of the interval covering hour h, counted from
     * the floored hour of longTermGmtRange.start; null until buildHourGrid runs.
     */
    private var hourGrid: List<Long>? = null

    /**
     * Forecast intervals after nowcasting are trimmed to start at the end of this range.
     */
    private var nowcastingGmtRange: TimeSpan? = null
    /**
     * Index of the last nowcasting interval in forecastIntervals, or -1 when there is none;
     * buildHourGrid starts just after it.
     */
    private var nowcastingEndIndex = 0
    var longTermGmtRange: TimeSpan? = null
        private set
    /**
     * Whole span covered by forecastIntervals; set from the longterm record, or from nowcasting
     * when there is no longterm data.
     */
    private var gmtRange: TimeSpan? = null
    /**
     * Started by updateExpired with a single repeat; its tick calls setExpired(true).
     */
    private val expirationTimer = DelayTimer(1000L, 1)
    /**
     * Finish time taken from the longterm record; 0 means unknown, and findForecastDayCount then
     * uses gmtRange.end.
     */
    private var finishTime: Long = 0
    @JvmField
    var error: RsError? = null
    private var isAutoUpdate: Boolean = false

    /**
     * Debug weather data.
     */
    var debugJson: JsonObject? = null
        set(value) {
            field = value
            location.delta.all = true
        }
    internal var longtermUpdateTime = 0L

    @JvmField
    var onChange = EventSignal<Event>()
    @JvmField
    var onNewTask = EventSignal<Event>()

    /**
     * Latest cache-read task; replaced on each updateWeather and cleared in onWeatherUpdateFinish
     * or dispose.
     */
    private var weatherUpdateTask: CacheRecordsTask? = null
    private var downloadDelay: Long = 0L
    internal var isDisposed = false

    private var mainProviderId: String? = null

    /**
     * Scratch number reused by findTemperatureForGmt, so no object is allocated per lookup.
     */
    private val tempYoNumber = YoNumber()

    private val tickExpired = EventListener<Event> {
        setExpired(true)
    }

    private val onWeatherLoadTaskLaunch = EventListener<Event> { e ->
        weatherLoadTaskLaunch(e)
    }

    private val onWeatherChange = EventListener<Event> { e ->
        weatherChange(e)
    }

    private val onGlobalProviderChange = EventListener<Event> {
        globalProviderChange()
    }

    var weatherLink: WeatherLink = WeatherLink()
        private set

    /**
     * WeatherManager listeners are attached on the worker thread, where their events are delivered
     * and their handlers assert checkThread; dispose removes them on the same thread.
     */
    init {
        getAutoUpdater().name = "forecast/${location.name}"
        expirationTimer.changeEvent.addListener(tickExpired)
        Threads.workerThread.launch {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onGlobalProviderChange)
        }
    }

    /**
     * Runs on the worker thread. It clears weatherUpdateTask, drops failed or cancelled reads, and
     * moves the successful task's records to the location thread.
     */
    private val onWeatherUpdateFinish = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            Threads.workerThread.checkThread()
            weatherUpdateTask = null
            val task = event.task as CacheRecordsTask
            if (!task.isSuccess()) return
            threadController.launch(ForecastWeatherCacheRecordsReadyAction(this@ForecastWeather, task))
        }
    }

    /**
     * A provider switch re-reads the cache at once, starts a non-manual download, and gives the
     * auto-updater the new request on the location thread.
     */
    private fun globalProviderChange() {
        Threads.workerThread.checkThread()
        if (this.location.mainId == null) return
        val request: WeatherRequest = this.createRequest()

        updateWeather(request)
        loadWeather(false, -1, false)

        threadController.launch {
            getAutoUpdater().setRequest(request)
        }
    }

    /**
     * Maps each hour of the longterm part to the interval covering it. Example: after 8 nowcasting
     * intervals (indices 0-7), interval 8 runs 12:00-14:00 and interval 9 runs 14:00-15:00, giving
     * grid [8, 8, 9]. Inconsistencies are reported to CrashReporter rather than corrected.
     */
    private fun buildHourGrid() {
        threadController.checkThread();
        val count = getForecastIntervals().size
        // Skips the nowcasting intervals, which are looked up by arithmetic in
        // findFpIndexInNowcasting instead.
        var i: Int = (if (this.nowcastingEndIndex != -1) nowcastingEndIndex + 1 else 0)
        if (getForecastIntervals().isEmpty()) return
        if (i >= getForecastIntervals().size) return

        val list = ArrayList<Long>()
        this.hourGrid = list
        val startH = DateTimeUtil.toHours(getForecastIntervals()[i].start)
        // Throws when there are more than 500 intervals, which bounds the grid size.
        check(count in 0..500) { "forecastPointCount is too big, value=$count" }
        while (i < count) {
            val first = getForecastIntervals()[i]
            val from = first.start
            val to = first.end
            if (from <= to) {

                val fromH = DateTimeUtil.toHours(from)
                val toH = DateTimeUtil.toHours(to)
                val hourCount = toH - fromH
                val expectedHourIndex = fromH - startH
                // Each interval should start exactly where the grid currently ends. A gap or
                // overlap is only reported, and the interval is still appended.
                if (expectedHourIndex != list.size.toLong()) {
                    CrashReporter.setLong("expectedHourIndex", expectedHourIndex)
                    CrashReporter.setInt("grid.length", list.size)
                    CrashReporter.recordException(
                        IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched")
                    )
                }
                // An interval longer than 100 hours throws when crash reporting is enabled.
                // Otherwise it is only recorded, adds no grid entries, and shifts every later hour
                // onto the wrong slot.
                if (hourCount <= 100L) {
                    pushPointIndexToGrid(list, hourCount, i.toLong())
                }
                else {
                    CrashReporter.setLong("nhours", hourCount)
                    CrashReporter.setString("from", DateTimeUtil.formatDateTime(from))
                    CrashReporter.setString("to", DateTimeUtil.formatDateTime(to))
                    CrashReporter.setString("location", this.location.id)
                    CrashReporter.setString("name", this.location.info?.getName())
                    val ise = IllegalStateException("nhours is too big")
                    if (Config.crashReportingEnabled) {
                        throw ise
                    }
                    CrashReporter.recordException(ise)
                }
                i++
                continue
            }
            // An interval ending before it starts stops grid building, so later hours are missing
            // and their lookups return -1.
            CrashReporter.setString("from", DateTimeUtil.toDisplayString(from))
            CrashReporter.setString("to", DateTimeUtil.toDisplayString(to))
            CrashReporter.recordException(IllegalStateException("forecast interval, from > to"))
            break
        }
    }

    /**
     * Everything derived from the previous records is cleared first, so a read with no records
     * leaves the forecast empty and still notifies listeners.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        threadController.checkThread()
        gmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        hourGrid = null
        error = null
        finishTime =  0L
        forecastIntervals = ArrayList()
        nowcastingEndIndex = -1
        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            onChange.dispatch(DeltaEvent(Event.create(), Any()))
            return
        }
        // Longterm must be read before nowcasting: readNowcasting checks longTermGmtRange to
        // choose between merging and nowcasting-only.
        if (task.longtermRecord != null) {
            readLongterm(task.longtermRecord!!)
        }
        // With debug JSON set, only the debug longterm record is shown and nowcasting is ignored.
        if (this.debugJson == null) {
            if (task.nowcastingRecord != null) {
                readNowcasting(task.nowcastingRecord!!)
            }
        }
        // The grid is built after the merge, because it indexes into the merged list. With
        // nowcasting only, there is no grid and lookups rely on the nowcasting range.
        if (task.longtermRecord != null) {
            buildHourGrid()
        }
        onChange.dispatch(DeltaEvent(Event.create(), Any()))
    }

    /**
     * Returns the current local date-time at the location's offset. Outside debug mode, when now
     * is more than 5 days after the forecast start, the forecast start's local time is returned
     * instead and the mismatch is recorded.
     */
    fun createTodayDate(): Long {
        threadController.checkThread()
        val info = location.info
        Objects.requireNonNull(info, "location.info is null")
        val timeZone = info!!.getTimeZone()
        var result = DateTimeUtil.nowAtOffset(timeZone)
        val gmtRange = this.getGmtRange() ?: return result
        if (!Config.debugMode) {
            val weatherDate = DateTimeUtil.toLocal(gmtRange.start, timeZone)
            val difference = DateTimeUtil.daysBetween(weatherDate, result)
            if (difference > 5) {
                val e = IllegalStateException("Date is setWrong on computer probably")
                result = weatherDate
                CrashReporter.recordException(e)
            }
        }
        return result
    }

    /**
     * Marks this object as disposed before anything else, so worker-thread handlers already queued
     * return early. The running cache task is cancelled and listeners are removed on the worker
     * thread, the thread that added them.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        expirationTimer.changeEvent.removeListener(tickExpired)
        expirationTimer.stop()
        getAutoUpdater().dispose()
        Threads.workerThread.launch {
            weatherUpdateTask?.let {
                it.cancel()
                weatherUpdateTask = null
            }
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onGlobalProviderChange)
        }
    }

    /**
     * Counts calendar days from today to the forecast's last day. If the last forecast time falls
     * at or before 15:00 local, it is moved back 24 hours so a barely started final day is not
     * counted. Returns the day difference plus one, clamped to 0, or 0 when there is no forecast.
     */
    fun findForecastDayCount(): Int {
        threadController.checkThread()
        val gmtRange = this.getGmtRange() ?: return 0
        var finishTimeGmt = this.getFinishTime()
        if (finishTimeGmt == 0L) {
            finishTimeGmt = gmtRange.end
        }
        val info = location.info
        val timeZone = info?.getTimeZone() ?: throw IllegalStateException("location.info is null")
        var finishTimeLocal = DateTimeUtil.toLocal(finishTimeGmt, timeZone)
        val isEvening = DateTimeUtil.getHourOfDay(finishTimeLocal) > 15
        val todayDate = this.createTodayDate()
        if (!isEvening) {
            finishTimeLocal -= 86400000L
        }
        val result = DateTimeUtil.daysBetween(finishTimeLocal, todayDate).toInt() + 1
        return if (result > 0) result else 0
    }

    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        threadController.checkThread()
        val index = findForecastPointIndexForGmt(gmt)
        if (index == -1) return null
        return getForecastIntervals()[index]
    }

    fun findForecastIntervals(startGmt: Long, endGmt: Long): List<WeatherInterval> {
        threadController.checkThread()
        return findForecastIntervalsFor(getForecastIntervals(), startGmt, endGmt)
    }

    /**
     * Returns -1 for gmt 0 or for times outside both ranges. A nowcasting index past the end of
     * the list is recorded and then falls through to the hour grid.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        threadController.checkThread()
        if (gmt == 0L) {
            return -1
        }
        if (nowcastingGmtRange !== null) {
            val nowcastingIndex = findFpIndexInNowcasting(gmt)
            if (nowcastingIndex > getForecastIntervals().size - 1) {
                CrashReporter.setString("gmt", DateTimeUtil.formatDateTime(gmt))
                CrashReporter.setInt("result", nowcastingIndex)
                CrashReporter.setInt("forecastIntervals.size()", getForecastIntervals().size)
                CrashReporter.setString("forecastIntervals[0]", getForecastIntervals()[0].toString())
                CrashReporter.setString("forecastIntervals[size - 1]", getForecastIntervals()[getForecastIntervals().size - 1].toString())
                CrashReporter.setString("nowcastingGmtRange", nowcastingGmtRange?.toString())
                CrashReporter.recordException(IllegalStateException("Nowcasting index out of range"))
            } else if (nowcastingIndex != -1) {
                return nowcastingIndex;
            }
        }
        return findFpIndexInHourGrid(gmt)
    }

    /**
     * Uses the covering interval's temperature and, when a next interval exists, interpolates
     * toward the next temperature by the elapsed fraction. Example: for interval 12:00-13:00 and
     * gmt 12:15, the fraction is 0.25. Returns NaN when no interval covers gmt.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        threadController.checkThread()
        val interval = findForecastIntervalForGmt(gmt) ?: return Float.NaN
        val weather = interval.weather
        tempYoNumber.value = weather.temperature.value
        val next = interval.next
        if (next != null) {

            val fraction = (gmt - interval.start).toFloat() / (interval.end - interval.start).toFloat()
            tempYoNumber.interpolate(next.weather.temperature, fraction)
        }
        return tempYoNumber.value
    }

    /**
     * Returns forecast weather for the given time.
     * @param gmtLong GMT time
     * @return weather if any or null if not
     */
    fun findWeatherForGmt(gmtLong: Long): MomentWeather? {
        threadController.checkThread()
        val interval = findForecastIntervalForGmt(gmtLong) ?: return null
        return interval.weather
    }

    fun getAutoUpdater(): WeatherUpdater {
        threadController.checkThread()
        return autoUpdater
    }

    fun getForecastIntervals(): List<WeatherInterval> {
        threadController.checkThread()
        return forecastIntervals
    }

    fun setForecastIntervals(forecastIntervals: List<WeatherInterval>) {
        this.forecastIntervals = forecastIntervals
    }

    fun getGmtRange(): TimeSpan? {
        threadController.checkThread()
        return gmtRange
    }

    fun getLastResponseLongtermProviderId(): String? {
        threadController.checkThread()
        return this.lastResponseLongtermProviderId
    }

    fun setLastResponseLongtermProviderId(lastResponseLongtermProviderId: String?) {
        this.lastResponseLongtermProviderId = lastResponseLongtermProviderId
    }

    fun getLastResponseNowcastingProviderId(): String? {
        threadController.checkThread()
        return this.lastResponseNowcastingProviderId
    }

    fun setLastResponseNowcastingProviderId(lastResponseNowcastingProviderId: String?) {
        this.lastResponseNowcastingProviderId = lastResponseNowcastingProviderId
    }

    fun getLongtermUpdateTime(): Long {
        threadController.checkThread()
        return longtermUpdateTime
    }

    private fun getFinishTime(): Long {
        threadController.checkThread()
        return finishTime
    }

    fun have(): Boolean {
        threadController.checkThread()
        return this.getForecastIntervals().isNotEmpty()
    }

    fun isExpired(): Boolean {
        threadController.checkThread()
        return expired
    }

    /**
     *@param localCacheExpiresMs - time for cache records to expire locally
     */
    fun loadWeather(isManual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        Threads.workerThread.checkThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = isManual
        val existedTask = WeatherManager.findWeatherTask(request.locationId, "forecast", request.providerId)
        if (existedTask != null) {
            if (isManual) Logger.log("manual weather update skipped because the task is already running, request=$request")
            return existedTask
        }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Re-reads the cache for the new main location and re-targets the auto-updater; unlike
     * globalProviderChange, no download is started.
     */
    fun locationChange() {
        Threads.workerThread.checkThread()
        val request: WeatherRequest = this.createRequest()

        updateWeather(request)

        threadController.launch {
            getAutoUpdater().setRequest(request)
        }
    }

    fun resolveProviderId(): String? = location.locationManager.resolveProviderId(this.location.mainId, "forecast")

    /**
     * Changes are ignored when the flag is unchanged, so the updater is enabled or disabled only
     * once per change.
     */
    fun setAutoUpdate(isAutoUpdate: Boolean) {
        threadController.checkThread()
        if (this.isAutoUpdate == isAutoUpdate) return
        this.isAutoUpdate = isAutoUpdate
        getAutoUpdater().setEnabled(isAutoUpdate)
    }

    /**
     * Stored on every change; the updater gets a fresh request carrying the new delay only when
     * the location has a main id.
     */
    fun setDownloadDelay(downloadDelay: Long) {
        if (this.downloadDelay == downloadDelay) return
        this.downloadDelay = downloadDelay
        if (location.mainId == null) return
        val request = createRequest()
        getAutoUpdater().setRequest(request)
    }

    /**
     * onChange fires only on an actual change of value.
     */
    fun setExpired(expired: Boolean) {
        threadController.checkThread()
        if (this.expired == expired) {
            return
        }
        this.expired = expired
        onChange.dispatch(DeltaEvent(Event.create(), Any()))
    }

    /**
     * The provider id is read by createRequest and CacheRecordsTask, so a change marks the whole
     * location delta for listeners.
     */
    fun setMainProviderId(providerId: String?) {
        Threads.workerThread.checkThread()
        if (mainProviderId == providerId) return
        mainProviderId = providerId
        location.delta.all = true
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("provider=${getLastResponseLongtermProviderId()}\nexpired=${isExpired()}\n")
        for (i in 0 until getForecastIntervals().size) {
            val forecast = getForecastIntervals()[i]
            sb.append("${i}  ${forecast.toStringShallow()}\n\n")
        }
        return sb.toString()
    }

    fun toStringFirstPoint(): String {
        threadController.checkThread()
        if (!have()) {
            return "no"
        }
        var s = "provider=${getLastResponseLongtermProviderId()}\nexpired=${isExpired()}"
        if (getForecastIntervals().isNotEmpty()) {
            s += "\nfirst point\n${getForecastIntervals()[0]}"
        }
        return s
    }

    /**
     * Every request built here carries the current download delay and the location's client item,
     * whether it is used for cache reads, downloads or the auto-updater.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        Threads.workerThread.checkThread()
        require(locationId != null) { "locationId is null" }
        val request = location.locationManager.createWeatherRequest(locationId, "forecast", this.mainProviderId)
        request.downloadDelay = downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    /**
     * Creates request for [location.mainId]
     */
    fun createRequest(): WeatherRequest {
        Threads.workerThread.checkThread()
        val mainId = location.mainId
        require(mainId != null) { "location.mainId is null"}
        return createRequest(mainId)
    }

    /**
     * Starts a new cache read without waiting for the previous one. The old task is cancelled only
     * once the new one has started, so a read is always in flight or has completed.
     */
    private fun updateWeather(request: WeatherRequest) {
        Threads.workerThread.checkThread()
        val myOldTask = weatherUpdateTask
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnceListener({ e ->
            val startedTask = (e as TaskEvent).task
            location.weather.weatherUpdateStart(startedTask)
            if (myOldTask != null && myOldTask.isRunning) {
                myOldTask.cancel()
            }
        })
        task.start()
        weatherUpdateTask = task
    }

    /**
     * Reacts only to cache changes for this location's main id and the "forecast" request, by
     * re-reading the cache.
     */
    private fun weatherChange(event: Event?) {
        Threads.workerThread.checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val e = event as WeatherCache.WeatherChangeEvent
        if (e.locationId != location.mainInfo?.id) return
        if (e.requestId != "forecast") return
        val request: WeatherRequest = this.createRequest()

        updateWeather(request);
    }

    /**
     * Forwards WeatherManager task launches through onNewTask, but only for forecast tasks of this
     * location's main id.
     */
    private fun weatherLoadTaskLaunch(event: Event?) {
        Threads.workerThread.checkThread()
        if (isDisposed) return
        if (location.mainId == null) return
        val task = (event as NewTaskEvent).task as WeatherLoadTask
        val request = task.request
        if (location.mainInfo?.id != request.locationId) return
        if (request.requestId != "forecast") return;
        onNewTask.dispatch(NewTaskEvent(task))
    }

    /**
     * Reads the cache records for one request on the worker thread. Location data is captured in
     * init, when the task is created, so later location changes do not affect a read that is in
     * progress. Throws if the location has no main info.
     */
    internal class CacheRecordsTask(private val host: ForecastWeather, val request: WeatherRequest) : Task() {
        var longtermRecord: WeatherCacheRecord? = null

        private val locationManager: LocationManager
        private val resolvedId: String
        private val clientItem: String?
        private val isGeoLocation: Boolean
        private val providerId: String?
        var nowcastingRecord: WeatherCacheRecord? = null
        private val currentProviderId: String?
        private val forecastProviderId: String?
        private var debugJson: JsonObject? = null

        init {
            val location = host.location
            locationManager = location.locationManager
            val id = location.mainInfo?.id ?: throw NullPointerException("mainInfo is null")
            resolvedId = id
            clientItem = location.clientItem
            isGeoLocation = location.isMainGeoLocation
            providerId = host.mainProviderId
            currentProviderId = location.locationManager.resolveProviderId(location.mainId, "current")
            forecastProviderId = location.locationManager.resolveProviderId(location.mainId, "forecast")
        }

        /**
         * Debug JSON is taken at start, not at creation. Geo-locations take the best transient
         * record from the location manager; other locations request their own cache record.
         */
        override fun doStart() {
            Threads.workerThread.checkThread()
            debugJson = host.debugJson
            val cache = WeatherManager.cache
            if (this.isGeoLocation) {
                locationManager.findBestTransientWeatherRecord("forecast", ForecastWeatherTransientRecordCallback(cache, this))
                return
            }
            cache.asyncRequestRecord(this.request, object: WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    this@CacheRecordsTask.onLongtermRecordReady(record)
                }
            })
        }

        /**
         * A cancelled task returns without finishing. A disposed location ends the task with an
         * error, which onWeatherUpdateFinish then drops.
         */
        fun mainRecordsReady() {
            Threads.workerThread.checkThread()
            if (isCancelled()) return
            if (host.location.isDisposed) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            }
            done()
        }

        /**
         * Debug JSON replaces the cached record entirely. The record is cloned so the cache's copy
         * is never modified by the merge. Nowcasting uses the record's own location id, which for
         * a geo-location may differ from resolvedId.
         */
        fun onLongtermRecordReady(record: WeatherCacheRecord?) {
            var r = record
            Threads.workerThread.checkThread()
            val debugJson = this.debugJson
            if (debugJson != null) {
                r = ForecastWeatherRecord(this.resolvedId, "forecast", "yrno")
                r.readWeatherJson(debugJson)
            }
            longtermRecord = null
            var locationId: String = this.resolvedId
            if (r != null) {
                longtermRecord = WeatherCacheRecord.clone(r)
                locationId = r.locationId
            }
            // Nowcasting is fetched only when the current provider is "foreca-nowcasting" or the
            // forecast provider is "foreca"; otherwise the task finishes with the longterm record
            // alone.
            if (currentProviderId != "foreca-nowcasting" && forecastProviderId != "foreca") {
                mainRecordsReady()
                return
            }
            requestNowcastingRecord(locationId)
        }

        private fun requestNowcastingRecord(locationId: String) {
            Threads.workerThread.checkThread();
            // Uses the provider id captured when the task was created, not the host's current one.
            val request: WeatherRequest = locationManager.createWeatherRequest(locationId, "nowcasting", providerId)
            request.clientItem = this.clientItem
            val task = WeatherCacheRecordLoadTask(request);
            task.onFinishCallback = ForecastWeatherNowcastingRecordCallback(task, this)
            task.start();
        }
    }

    /**
     * Fills forecast from longterm record.
     */
    private fun readLongterm(record: WeatherCacheRecord) {
        threadController.checkThread()
        if (record.error != null) {
            error = record.error
        }
        val longtermRecord = record as ForecastWeatherRecord
        if (!longtermRecord.isWeatherLoaded) return

        val longerTermResponseSourceProviderId = longtermRecord.sourceProviderId
        lastResponseLongtermProviderId = longerTermResponseSourceProviderId
        weatherLink = longtermRecord.link ?: WeatherLink()
        downloadLongtermGmt = record.downloadTimeAsDate
        forecastIntervals = longtermRecord.intervals

        val forecastPointCount = getForecastIntervals().size
        if (forecastPointCount == 0) {
            Logger.logInfo("forecastIntervals are empty, skipped")
            return
        }
        // Ranges, update time and expiry are set only when the interval list is non-empty and has
        // real start and end times; otherwise the intervals stay but the ranges remain null.
        finishTime = longtermRecord.finish
        val start = getForecastIntervals()[0].start
        val end = getForecastIntervals()[forecastPointCount - 1].end
        if (start == 0L || end == 0L) {
            CrashReporter.recordException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        longTermGmtRange = TimeSpan(start, end)
        gmtRange = TimeSpan(start, end)
        longtermUpdateTime = longtermRecord.getUpdateTime()
        updateExpired()
    }

    /**
     * Fills nowcasting data in current forecastIntervals.
     */
    private fun readNowcasting(record: WeatherCacheRecord) {
        threadController.checkThread()
        val nowcastingRecord = record as ForecastWeatherRecord
        val nowcastingIntervals = nowcastingRecord.intervals
        if (nowcastingIntervals.isEmpty()) return
        val start = nowcastingIntervals[0].start
        val end = nowcastingIntervals[nowcastingIntervals.size - 1].end
        if (DateTimeUtil.isEmpty(start) || DateTimeUtil.isEmpty(end)) {
            CrashReporter.recordException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        lastResponseNowcastingProviderId = nowcastingRecord.sourceProviderId

        val currentWeather = this.location.weather.current
        val currentVisibility = currentWeather.weather.visibility
        var lastNowcastingInterval: WeatherInterval? = null
        for (interval in nowcastingIntervals) {
            val length = interval.end - interval.start
            if (length != (INTERVAL_MINUTE_COUNT * 60 * 1000L)) {
                CrashReporter.setString("start", DateTimeUtil.formatDateTime(interval.start))
                CrashReporter.setString("end", DateTimeUtil.formatDateTime(interval.end))
                CrashReporter.setLong("lengthMs", length)
                CrashReporter.recordException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }
            if (interval.start >= interval.end) {
                CrashReporter.setString("nowcasting.start", DateTimeUtil.toDisplayString(interval.start))
                CrashReporter.setString("nowcasting.end", DateTimeUtil.toDisplayString(interval.end))
                CrashReporter.recordException(IllegalStateException("nowcastingInterval, start > end"))
            }
            if (lastNowcastingInterval != null && interval.start != lastNowcastingInterval.end) {
                CrashReporter.setString("start", DateTimeUtil.formatDateTime(interval.start))
                CrashReporter.setString("end", DateTimeUtil.formatDateTime(interval.end))
                CrashReporter.setLong("lengthMs", length)
                CrashReporter.recordException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }
            val actualInterval = interval
            val currentVisibility2 = actualInterval.weather.visibility
            if (currentVisibility.isProvided && !currentVisibility2.raw.isProvided) {
                // current visibility is copied to intervals starting within an hour of the current weather update
                val intervalStartTooFar = (interval.start - currentWeather.updateTime) > 60 * 60 * 1000L;
                if (!intervalStartTooFar) {
                    currentVisibility2.set(currentVisibility)
                }
            }
            lastNowcastingInterval = actualInterval
        }
        nowcastingGmtRange = TimeSpan(start, end)
        this.nowcastingEndIndex = nowcastingIntervals.size - 1

        val longtermStart = longTermGmtRange
        if (longtermStart == null) {
            // nowcasting only
            gmtRange = nowcastingGmtRange
            forecastIntervals = nowcastingIntervals
        } else {
            // merge longterm and nowcasting
            val mergedIntervals = ArrayList(nowcastingIntervals)
            for (forecastInterval in getForecastIntervals()) {
                if (forecastInterval.end < end) {
                    continue 
                } else if (forecastInterval.start < end) {
                    val trimmedInterval = WeatherInterval(forecastInterval)
                    trimmedInterval.requestId = "forecast"
                    trimmedInterval.updateTime = this.getLongtermUpdateTime()
                    trimmedInterval.start = end
                    // Moves the hour grid's origin to the nowcasting end, matching the first
                    // interval that buildHourGrid indexes.
                    longTermGmtRange?.start = end
                    if (trimmedInterval.start > trimmedInterval.end) {
                        CrashReporter.setString("trimmed.start", DateTimeUtil.toDisplayString(trimmedInterval.start))
                        CrashReporter.setString("trimmed.end", DateTimeUtil.toDisplayString(trimmedInterval.end))
                        CrashReporter.recordException(IllegalStateException("trimmedInterval, start > end"))
                    } else if (trimmedInterval.start == trimmedInterval.end) {
                        continue
                    }
                    mergedIntervals.add(trimmedInterval)
                } else {
                    mergedIntervals.add(forecastInterval)
                }
            }
            forecastIntervals = mergedIntervals
        }
    }

    /**
     * Clears expiry, then schedules it for 14 hours (EXPIRATION_AGE_SEC) after the longterm update
     * time. Example: 10 hours after the update, the age is 36000 s and the timer fires after 4
     * hours plus 1 s. An unknown update time (0) or one in the future leaves the forecast
     * unexpired with no timer.
     */
    private fun updateExpired() {
        threadController.checkThread()
        setExpired(false)
        expirationTimer.stop()
        if (getLongtermUpdateTime() == 0L) return
        val ageSec = ((DateTimeUtil.now() - getLongtermUpdateTime()) / 1000.0f).toLong()
        if (ageSec < 0) return
        val toExpireMs = (EXPIRATION_AGE_SEC - ageSec) * 1000
        if (toExpireMs < 0) {
            setExpired(true)
            return
        }
        expirationTimer.setDelay(toExpireMs + 1000)
        expirationTimer.setRepeatLimit(1)
        expirationTimer.start()
    }

    /**
     * Nowcasting intervals are contiguous 15-minute slots starting at index 0, so the index is
     * plain division. Example: with a range starting at 10:00, gmt 10:40 gives 40 / 15 = 2. The
     * end is exclusive.
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        val range = nowcastingGmtRange
        Objects.requireNonNull(range, "range is null")
        val start = range!!.start
        if (gmt < start || gmt >= range.end) return -1
        return ((gmt - start) / (900 * 1000L)).toInt()
    }

    /**
     * The offset from the floored start hour is converted to fractional hours and floored to a
     * grid slot. Example: with a start of 12:00, gmt 13:30 gives 1.5, slot 1. Returns -1 before
     * the start, past the grid, or when there is no longterm data.
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        val longTermGmtRange = this.longTermGmtRange ?: return -1
        val grid = this.hourGrid ?: return -1
        val roundStart = (longTermGmtRange.start / (3600 * 1000L)) * (3600 * 1000L)
        val index: Double = (gmt - roundStart).toFloat() / 1000.0f / 60.0f / 60.0
        val hourIndex = floor(index).toInt()
        if (hourIndex < 0 || hourIndex > grid.size - 1) return -1
        return grid[hourIndex].toInt()
    }

    /**
     * Appends pointIndex once for each hour the interval covers; a count of zero or less adds
     * nothing.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, hourCount: Long, pointIndex: Long) {
        threadController.checkThread()
        for (i in 0 until hourCount) {
            grid.add(pointIndex)
        }
    }

    companion object {
        /**
         * Must match the 900 * 1000 ms step used in findFpIndexInNowcasting.
         */
        private const val INTERVAL_MINUTE_COUNT = 15
        /**
         * 50400 s is 14 hours, the longterm data's lifetime used by updateExpired.
         */
        private const val EXPIRATION_AGE_SEC: Long = 50400L
    }
}
