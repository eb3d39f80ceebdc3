/*
 * Holds weather records in memory, keyed by location, request type and provider, fills them from
 * finished downloads and writes changed records to JSON files. A download result enters through
 * afterWeatherDownload, is turned into records and stored, and each stored record is flagged
 * isSavePending. Storing also schedules validateAction, which on the worker thread first purges
 * expired records and then saves. Only one SaveTask runs at a time: a save asked for during a
 * running one sets a pending flag, and onSaveTaskFinish starts the follow-up. The methods that
 * touch the record map check that they run on the worker thread.
 */
package yo.lib.mp.model.weather.cache

import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logDebug
import app.core2.logError
import app.core2.logInfo
import app.core2.nowMillis
import app.core2.reportAssert
import app.core2.writeLog
import app.core2.logWarning
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.FileTasks
import rs.lib.mp.file.TextSaveTask as WriteTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.DelayedAction
import app.time.DateTimeUtil
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCache(val weatherCachePath: String) {
    /**
     * Dispatched with a WeatherChangeEvent after a download result is stored, and when a record is
     * put with notification.
     */
    var onWeatherChange = EventSignal<Event>()
    /**
     * Dispatched from SaveTask.doStart with a START_EVENT whose target is the save task, before
     * the CompositeTask starts its file writes.
     */
    @JvmField
    var onSaveTaskLaunch = EventSignal<Event>()
    /**
     * Insertion-ordered, so purge and findRecordsToSave walk records in the order they were first
     * added; keys come from createCacheKey.
     */
    private val recordMap: MutableMap<String, WeatherCacheRecord> = LinkedHashMap()
    /**
     * Set when save() is called while a SaveTask is running; onSaveTaskFinish consumes it to start
     * exactly one follow-up save.
     */
    private var isSavePending = false
    /**
     * Non-null while a save is in progress; this is what stops two SaveTasks from running at once.
     */
    private var runningSaveTask: Task2? = null
    /**
     * Starts at 0, so the first purge always runs; afterwards purges happen at most once per
     * CURRENT_WEATHER_EXPIRATION_MS.
     */
    private var lastPurgeGmt = 0L

    /**
     * Purging runs before saving, so a record that is both expired and pending is removed from the
     * map and never written.
     */
    private val onValidate: Callback2 = object : Callback2 {
        override fun run() {
            purgeRecords()
            save()
        }
    }

    private val validateAction = DelayedAction(onValidate, "WeatherCache.validate", getWorkerThread())
    /**
     * Detaches itself from the finished task. If a save was requested meanwhile, it builds a new
     * SaveTask from the records flagged since and reattaches itself; otherwise it clears
     * runningSaveTask so the next save() starts directly.
     */
    private val onSaveTaskFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            runningSaveTask?.onFinishSignal?.removeListener(this)
            if (isSavePending) {
                isSavePending = false
                logInfo("restarting save task ...")
                val t = SaveTask(findRecordsToSave())
                t.name = "myRunningSaveTask"
                t.onFinishSignal.listen(this)
                runningSaveTask = t
                runningSaveTask?.start()
            } else {
                runningSaveTask = null
            }
        }
    }

    /**
     * Clears each record's flag as it is collected, so a change is written by one SaveTask only; a
     * record changed later is flagged again and picked up next time. With no flagged records the
     * list is empty and the SaveTask writes at most the user weather file.
     */
    private fun findRecordsToSave(): List<WeatherCacheRecord> {
        val result: MutableList<WeatherCacheRecord> = ArrayList(recordMap.size)
        for (key: String in recordMap.keys) {
            val record: WeatherCacheRecord = recordMap[key] as WeatherCacheRecord
            if (record.isSavePending) {
                result.add(recordMap[key] as WeatherCacheRecord)
                record.isSavePending = false
            }
        }
        return result
    }

    /**
     * Uses getRecord with create=true, so a failed download still leaves a record carrying the
     * error, download time and station, marked for saving. The event carries the request's own
     * providerId, which may be null.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val r: WeatherRequest = task.request
        val error: RsError? = task.error
        val gmt = DateTimeUtil.now()
        val record: WeatherCacheRecord? = getRecord(r, true)
        if (record != null) {
            record.error = error
            record.setDownloadTime(gmt)
            record.stationId = r.stationId
            record.isSavePending = true
        }
        validateAction.schedule()
        val event =
            WeatherChangeEvent(r.locationId, r.requestId, r.providerId)
        onWeatherChange.dispatch(event)
    }

    /**
     * Builds a record whose type depends on requestId, stores it through updateCache, updates the
     * location's server info, then schedules validation and notifies listeners.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val r: WeatherRequest = task.request
        // Throws IllegalStateException when the task finished without a JSON object.
        val json: JsonObject = checkNotNull(task.json?.jsonObject)
        val requestId: String = r.requestId
        val locationId: String = r.locationId
        val jsonWeather: JsonObject? = json["weather"]?.jsonObject
        val gnLocationId: String = LocationId.normalizeIdNotNull(r.locationId)


        var record: WeatherCacheRecord
        var request: WeatherRequest
        val serverProviderId = JsonHelper.getStringOrNull(
            JsonHelper.getObject(jsonWeather, "provider"),
            "id"
        )
        // The request text is attached to the crash report before throwing, so a response without
        // weather.provider.id stores nothing.
        if (serverProviderId == null) {
            CrashReporter.setString("request", r.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        if (Config.logEnabled) {
            logInfo("WeatherCache.onWeatherDownloadSuccess(), url=" + task.url)
        }

        // The resolved id names the stored records and the event, while r.providerId may be null.
        val resolvedProviderId: String = r.resolveProviderId()
        // Only for requests naming foreca-nowcasting: a different provider reported by the server
        // is recorded as an exception, but processing continues.
        if (r.providerId == "foreca-nowcasting") {
            if (r.providerId != serverProviderId) {
                CrashReporter.setString("serverProviderId", serverProviderId)
                CrashReporter.setString("url", task.url)
                CrashReporter.recordException(IllegalStateException("requested foreca-nowcasting mismatch"))
            }
        }
        // A current response may also carry a nowcasting block; it is stored as a separate
        // ForecastWeatherRecord under request id "nowcasting", keyed through a new WeatherRequest
        // that keeps the original providerId.
        if (requestId == "current") {
            record = CurrentWeatherRecord(gnLocationId, requestId, resolvedProviderId)
            record.readWeatherJson(jsonWeather)
            updateCache(r, json, record)
            val jsonNowcasting: JsonObject? =
                JsonHelper.getObject(json, "nowcasting")
            if (jsonNowcasting != null) {
                request = WeatherRequest(
                    locationId,
                    "nowcasting",
                    r.providerId
                )
                record = ForecastWeatherRecord(gnLocationId, "nowcasting", resolvedProviderId)
                record.readNowcastingJson(jsonWeather, jsonNowcasting)
                updateCache(request, json, record)
            }
        } else if (requestId == "forecast") {
            record = ForecastWeatherRecord(gnLocationId, requestId, resolvedProviderId)
            record.readForecastJson(jsonWeather)
            record.url = task.url
            val t: Long = record.getUpdateTime()
            val gmt = DateTimeUtil.now()
            // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days; an older forecast only logs a
            // warning and is still cached.
            if (gmt - t > 2 * 24 * 3600 * 1000) {
                logWarning("ForecastWeatherRecord update time is older than 2 days, updateTime=" + t + ", gmt=" + gmt)
            }
            updateCache(r, json, record)
        } else {
            // Thrown before anything is stored, so unknown request types leave the cache
            // untouched.
            throw IllegalArgumentException("Unknown request type $requestId")
        }
        updateServerLocationInfo(task)
        validateAction.schedule()
        val event =
            WeatherChangeEvent(r.locationId, requestId, resolvedProviderId)
        onWeatherChange.dispatch(event)
    }

    /**
     * Forecast records expire five days after their download time and all others after one day.
     * For example, a forecast downloaded three days ago stays, while a current record downloaded
     * 25 hours ago is removed.
     */
    private fun purgeRecords() {
        getWorkerThread().checkThread()
        if (nowMillis() - lastPurgeGmt < CURRENT_WEATHER_EXPIRATION_MS) return
        var count = 0
        val it: MutableIterator<Map.Entry<String, WeatherCacheRecord>> =
            recordMap.entries.iterator()
        while (it.hasNext()) {
            val entry: Map.Entry<String, WeatherCacheRecord> = it.next()
            val record: WeatherCacheRecord = recordMap[entry.key] as WeatherCacheRecord
            val expiration =
                if (record.requestId == "forecast") FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
            // Error records get a download time in onWeatherDownloadError, so they age out the
            // same way as successful ones.
            if (nowMillis() - record.downloadTimeAsDate < expiration) continue
            it.remove()
            count++
        }
        // Stamped even when nothing was purged, which keeps the next full pass a day away.
        lastPurgeGmt = nowMillis()
        if (count == 0) return
        writeLog(LOG_TAG, "purgeRecords: purged $count. Record count ${recordMap.size}")
    }

    /**
     * When a save is running, findRecordsToSave is not called, so the records keep their flags
     * until the follow-up save collects them.
     */
    private fun save() {
        writeLog(LOG_TAG, "WeatherCache.save()")
        getWorkerThread().checkThread()
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        val t = SaveTask(findRecordsToSave())
        t.name = "myRunningSaveTask"
        t.onFinishSignal.listen(onSaveTaskFinish)
        runningSaveTask = t
        runningSaveTask?.start()
    }

    /**
     * Reads maxAge from httpHeaders as seconds, caps it at one day and stamps the success and
     * download times. Missing httpHeaders logs an error and returns without storing the record.
     */
    private fun updateCache(request: WeatherRequest, json: JsonObject, record: WeatherCacheRecord) {
        val now = DateTimeUtil.now()

        val jsonHttpHeaders = json["httpHeaders"]?.jsonObject
        if (jsonHttpHeaders == null) {
            logError("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // stays null when the maxAge header is missing
        var un: Unit? = null
        // Keeps -1 when the header is missing or not a number, and -1 is then stored as
        // expireAgeSec.
        var maxAgeSec = -1
        val maxAge = jsonHttpHeaders["maxAge"]?.jsonPrimitive?.content
        if (maxAge != null) {
            try {
                // For example "600" gives 600; a non-numeric value is reported and keeps -1, and
                // un is still set, so no missing-header report follows.
                maxAgeSec = maxAge.toInt()
            } catch (t: NumberFormatException) {
                CrashReporter.recordException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
            un = Unit
        }
        if (un == null) CrashReporter.recordException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))

        // For example maxAge 172800 (two days) is reported and clamped to 86400.
        if (maxAgeSec > 24 * 3600) {
            reportAssert(
                "WeatherCache, maxAgeSec is too large",
                "maxAgeSec=$maxAgeSec"
            )
            maxAgeSec = 24 * 3600
        }

        record.error = null
        record.setSuccessfulDownloadTime(now)
        record.setDownloadTime(now)
        record.expireAgeSec = maxAgeSec.toLong()
        record.stationId = request.stationId
        // The flag is set here directly, and putRecord is told not to schedule or notify, because
        // onWeatherDownloadSuccess schedules validation and dispatches the event itself.
        record.isSavePending = true
        putRecord(request, record, markSavePending = false, notifyChange = false)
    }

    /**
     * Copies the server's choices into the location's serverInfo only where the request left them
     * open: the provider when r.providerId is null, and for current requests the station when
     * r.stationId is null.
     */
    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        val r: WeatherRequest = task.request
        val json: JsonObject = checkNotNull(task.json?.jsonObject)
        val requestId: String = r.requestId
        val locationId: String = r.locationId
        val providerId: String? = r.resolveProviderId()
        val jsonWeather: JsonObject? = json["weather"]?.jsonObject
        var stationInfo: StationInfo? = null
        if (requestId == "current") {
            val jsonStation: JsonObject? = JsonHelper.getObject(jsonWeather, "station")
            stationInfo = StationInfo.fromJson(jsonStation)
        }
        // An unknown location id only logs a warning; nothing is updated.
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info == null) {
            logWarning("WeatherManager.updateLocationInfo(), info missing, id=$locationId")
            return
        }
        val serverInfo = info.serverInfo
        if (requestId == "current") {
            if (r.providerId == null) serverInfo.setProviderId(
                "current",
                providerId
            )
            if (r.stationId == null) serverInfo.setStationInfo(stationInfo)
        } else if (requestId == "forecast") {
            if (r.providerId == null) serverInfo.setProviderId(
                "forecast",
                providerId
            )
        }
        // Only an invalid serverInfo is applied, with the server part of the info's delta marked
        // before info.apply().
        if (serverInfo.isInvalid) {
            serverInfo.apply()
            info.requestDelta().server = true
            info.apply()
        }
    }

    /**
     * Entry point for finished downloads on the worker thread; a task with an error goes to the
     * error path, any other task to the success path.
     */
    fun afterWeatherDownload(task: WeatherDownloadTask) {
        getWorkerThread().checkThread()
        if (task.error != null) {
            onWeatherDownloadError(task)
            return
        }
        onWeatherDownloadSuccess(task)
    }

    /**
     * Loads a record through WeatherCacheRecordLoadTask and passes task.record, which may be null,
     * to the callback; this path neither checks the thread nor puts the record into recordMap.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val task: WeatherCacheRecordLoadTask = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val record: WeatherCacheRecord? = task.record
                callback?.run(record)
            }
        }
        task.start()
    }

    /**
     * With create=false a miss returns null; with create=true a record is built by
     * WeatherCacheRecordLoadTask.buildCacheRecord and inserted under the request's key.
     */
    fun getRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? {
        val providerId: String? = request.resolveProviderId()
        getWorkerThread().checkThread()
        var key: String = createCacheKey(request.locationId, request.requestId, providerId)
        if (recordMap.containsKey(key)) return recordMap[key]
        var result: WeatherCacheRecord? = recordMap[key]
        if (result == null && create) {
            result = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            key = createCacheKey(request.locationId, request.requestId, providerId)
            recordMap[key] = result
        }
        return result
    }

    /**
     * Replaces any record already stored under the key. The provider part comes from the request,
     * falling back to the record's own providerId when the request has none.
     */
    fun putRecord(
        request: WeatherRequest,
        record: WeatherCacheRecord,
        markSavePending: Boolean,
        notifyChange: Boolean
    ): WeatherCacheRecord {
        getWorkerThread().checkThread()
        val providerId: String? =
            if (request.providerId != null) request.providerId else record.providerId
        val normalizedLocationId: String = LocationId.normalizeIdNotNull(request.locationId)
        val cacheKey: String = createCacheKey(normalizedLocationId, request.requestId, providerId)
        recordMap[cacheKey] = record
        if (markSavePending) {
            record.isSavePending = true
            validateAction.schedule()
        }

        if (notifyChange) {
            val event =
                WeatherChangeEvent(normalizedLocationId, request.requestId, providerId)
            onWeatherChange.dispatch(event)
        }
        return record
    }

    /**
     * Keys the record by its own fields, always notifies listeners and never schedules a save.
     */
    fun putRecord(record: WeatherCacheRecord) {
        getWorkerThread().checkThread()
        val cacheKey: String = createCacheKey(
            LocationId.normalizeIdNotNull(record.locationId),
            record.requestId,
            record.providerId
        )
        recordMap[cacheKey] = record
        val event =
            WeatherChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatch(event)
    }

    private fun log(message: String) {
        logDebug(LOG_TAG, message)
    }

    /**
     * Schedules validation so the next save writes the user weather file if
     * UserWeather.isSavePending is set.
     */
    fun userWeatherPending() {
        validateAction.schedule()
    }

    /**
     * All write subtasks are created in init, one per record plus the user weather file when it is
     * pending; CompositeTask runs them once the task is started.
     */
    private inner class SaveTask(records: List<WeatherCacheRecord>) : CompositeTask() {
        override fun doStart() {
            val e = TaskEvent(TaskEvent.START_EVENT)
            e.target = this
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }

        init {
            val n: Int = records.size
            for (i in 0 until n) {
                val record: WeatherCacheRecord = records[i]

                // The cache directory is created before each record's write path is built.
                val dir = FileLocation(weatherCachePath)
                dir.mkdirs()
                val fl = FileLocation("$weatherCachePath/${createCacheFileName(record)}")

                // convert to json
                val json: String? = JsonHelper.encodeJson(record.toJson())

                // write into file
                val l = fl.path
                // Write errors are only logged; the record's flag was already cleared, so a failed
                // write is not retried unless the record is flagged again.
                val t: WriteTask = FileTasks.write(l, json)
                t.onFinishCallback = object : Task2.OnFinishCallback {
                    override fun onFinish(event: TaskEvent) {
                        val error: RsError? = t.error
                        if (error != null) {
                            logError("WeatherCache.SaveTask, error...\n$error")
                        }
                    }

                }
                add(t)
            }
            // The user weather flag is cleared when the task is built, not when its write
            // finishes.
            val userWeather: UserWeather = WeatherManager.userWeather
            if (userWeather.isSavePending) {
                userWeather.isSavePending = false
                val path = "$weatherCachePath/$USER_WEATHER_FILE_NAME"
                val json: String = JsonHelper.encodeJson(userWeather.toJson())
                add(FileTasks.write(path, json))
            }
        }
    }

    class WeatherChangeEvent(locationId: String, requestId: String, providerId: String?) :
        Event("change") {
        var locationId: String
        var requestId: String
        var providerId: String? = null

        init {
            this.locationId = locationId
            this.requestId = requestId
            this.providerId = providerId
        }
    }

    companion object {
        const val CACHE_FILE_EXTENSION: String = ".json"
        private const val LOG_TAG = "WeatherCache"
        const val USER_WEATHER_FILE_NAME: String = "user_weather.json"
        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(
                record.locationId,
                record.requestId,
                record.providerId
            )
        }

        /**
         * Appends the request type and, when present, the provider to the stripped location id:
         * for example, location L with "forecast" and provider "p" gives "L_forecast_p", and with
         * a null provider "L_forecast".
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            var normalizedId: String = LocationId.stripGn(locationId)
            normalizedId = normalizedId + "_" + requestId
            if (providerId != null) normalizedId += "_$providerId"
            return normalizedId
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            var normalizedId: String = createCacheKey(locationId, requestId, providerId)
            if (normalizedId.startsWith("gn:")) normalizedId =
                normalizedId.replace("gn:", "") + CACHE_FILE_EXTENSION else normalizedId += CACHE_FILE_EXTENSION
            return normalizedId
        }

        // 1 day
        private const val CURRENT_WEATHER_EXPIRATION_MS = 1000L * 3600 * 24
        /**
         * 86,400,000 ms / 1000 = 86,400 seconds, the same one-day limit.
         */
        private const val MAX_AGE_LIMIT_SEC = CURRENT_WEATHER_EXPIRATION_MS.toInt() / 1000

        // 5 days
        private const val FORECAST_WEATHER_EXPIRATION_MS = 1000L * 3600 * 24 * 5
    }
}
