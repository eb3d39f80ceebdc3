/*
 * Keeps the app-wide weather provider settings and tracks weather loading tasks, all meant to run
 * on the worker thread. Provider ids are resolved in a fixed order: an explicit per-request
 * choice, then the first-home providers when firstHomeProviderIsDefault is set, then the static
 * defaults. Setters mark the state invalid with invalidate(), and apply() then sends onChange
 * once. Load tasks go into taskPool when launched and come out when they finish. Download tasks
 * are checked and passed to the cache, and successful URLs are kept for one minute so that
 * repeated automatic downloads get reported to CrashReporter.
 */
package yo.lib.mp.model.weather

import app.core2.CrashReporter
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.time.DateTimeUtil
import app.util2.TextUtils2
import app.util2.UrlParams
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import json.JsonObjectHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.NewTaskEvent
import yo.lib.mp.model.weather.cache.WeatherCache

object WeatherManager {
    /**
     * Display names keyed by provider id; getProviderName returns null for ids not listed here,
     * such as "aeris" or "pws".
     */
    private val ourProviderIdToName: HashMap<String, String> by lazy {
        hashMapOf(
            "metar" to "METAR",
            "yrno" to "met.no",
            "owm" to "Open Weather Map",
            "nws" to "National Weather Service",
            "foreca" to "Foreca",
            "foreca-nowcasting" to "Nowcasting",
        )
    }

    /**
     * Short names exist only for owm and nws; getShortProviderName uses the full name for every
     * other id.
     */
    private val ourProviderIdToShortName: HashMap<String, String> by lazy {
        hashMapOf(
            "owm" to "OWM",
            "nws" to "NWS",
        )
    }

    const val MAX_AGE: String = "maxAge"
    /**
     * Fallback current provider when neither an explicit nor a first-home provider applies.
     */
    const val CURRENT_PROVIDER_DEFAULT: String = WeatherRequest.PROVIDER_METAR
    @JvmField
    val CURRENT_PROVIDERS: Array<String> = arrayOf(
        WeatherRequest.PROVIDER_METAR,
        WeatherRequest.PROVIDER_FORECA_NOWCASTING,
        WeatherRequest.PROVIDER_FORECA,
        WeatherRequest.PROVIDER_METNO,
        WeatherRequest.PROVIDER_OWM,
    )
    /**
     * Fallback for every request id other than CURRENT, so nowcasting lookups through
     * getDefaultProviderId also get met.no.
     */
    const val FORECAST_PROVIDER_DEFAULT: String = WeatherRequest.PROVIDER_METNO
    @JvmField
    val DEBUG_FORECAST_PROVIDERS: Array<String> = arrayOf(
        WeatherRequest.PROVIDER_METNO,
        WeatherRequest.PROVIDER_FORECA,
        WeatherRequest.PROVIDER_OWM,
    )
    @JvmField
    val FORECAST_PROVIDERS: Array<String> = arrayOf(
        WeatherRequest.PROVIDER_METNO,
        WeatherRequest.PROVIDER_FORECA,
        WeatherRequest.PROVIDER_OWM,
    )

    var onNewTask: EventSignal<Event> = EventSignal()


    /**
     * Invalidated if user changes default provider
     */
    @JvmField
    var onChange: EventSignal<Event> = EventSignal()
    /**
     * Sent from handleWeatherTaskFinish after the task leaves the pool, but not for cancelled
     * tasks.
     */
    @JvmField
    var onWeatherTaskFinish: EventSignal<Event> = EventSignal()
    /**
     * When true, the first-home providers are used ahead of the static defaults in
     * resolveDefaultProviderId and isClientDictatesProvider.
     */
    @JvmField
    var firstHomeProviderIsDefault = true

    /**
     * Load tasks that are currently running; handleWeatherTaskLaunch adds to it,
     * handleWeatherTaskFinish removes from it, and findWeatherTask searches it.
     */
    private val taskPool: MutableList<WeatherLoadTask> = mutableListOf()
    /**
     * Set by invalidate() and cleared by apply(), so several changes in a row produce a single
     * onChange.
     */
    private var isInvalid = false
    val weatherCachePath: String = StorageLocations.filesDirPath + "/weather"
    internal val cache = WeatherCache(weatherCachePath)
    @JvmField
    val userWeather = UserWeather()
    /**
     * Null means no explicit choice; readJson turns an empty string into null, and setProviderId
     * does the same for "default".
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set
    /**
     * Has its own setter and is not written by writeJson.
     */
    private var usaForecastProviderId = WeatherRequest.PROVIDER_NWS

    /**
     * Successful requests of the last minute, used to detect duplicate requests.
     */
    private val successfulServerRequestHistory: MutableList<ServerRequestHistoryItem> = mutableListOf<ServerRequestHistoryItem>()
    /**
     * A change in user weather marks the cache as pending and then sends onChange at once through
     * invalidate followed by apply.
     */
    private val onUserWeatherChange: EventListener<UserWeather> = object : EventListener<UserWeather> {
        override fun onEvent(weather: UserWeather) {
            getCache().userWeatherPending()
            invalidate()
            apply()
        }
    }

    init {
        userWeather.onChange.addListener(onUserWeatherChange)
    }

    /**
     * Reports when the same normalized URL succeeded again within 60 seconds. The scan also
     * removes expired history entries as it goes.
     */
    private fun checkDuplicateAutoDownload(url: String) {
        val citem = UrlParams.getUrlParam(url, "citem")
        // The no-cache and "citem" parameters are stripped, so URLs that differ only in those
        // still count as duplicates.
        val cutUrl = TextUtils2.removeUrlParam(TextUtils2.removeNoCacheParam(url), "citem")
        val gmtNow = DateTimeUtil.now()
        val iterator = successfulServerRequestHistory.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Example: an entry stamped at 1000 ms is dropped once now reaches 61001 ms.
            if (gmtNow - item.timestamp > 60000) {
                iterator.remove()
                continue
            }
            // URLs that contain "manual" are never reported, so repeated downloads the user asked
            // for are allowed.
            if (cutUrl == item.url && cutUrl.indexOf("manual") == -1) {
                val crashReporter = CrashReporter
                crashReporter.setString("prev.timestamp", DateTimeUtil.toDisplayString(item.timestamp))
                crashReporter.setString("prev.url", item.url)
                crashReporter.setString("prev.citem", item.citem)
                crashReporter.setString("url", cutUrl)
                crashReporter.setString("citem", citem)
                crashReporter.setString("gmtNow", DateTimeUtil.toDisplayString(gmtNow))
                val exception = IllegalStateException("WeatherManager duplicate successful requests within 1 minute")
                crashReporter.recordException(exception)
            }
        }
    }

    @JvmStatic
    fun getCache(): WeatherCache {
        getWorkerThread().checkThread()
        return cache
    }

    @JvmStatic
    fun getProviderId(requestId: String): String? {
        getWorkerThread().checkThread()
        // Nowcasting always uses the fixed Foreca nowcasting provider. Any request id other than
        // the three listed throws.
        val v = when (requestId) {
            WeatherRequest.CURRENT -> currentProviderId
            WeatherRequest.FORECAST -> forecastProviderId
            WeatherRequest.NOWCASTING -> WeatherRequest.PROVIDER_FORECA_NOWCASTING
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        return v
    }

    @JvmStatic
    fun getProviderName(id: String): String? {
        val v = ourProviderIdToName.get(id)
        if(v == null) return null
        return v
    }

    /**
     * Uses the given provider's name if it is known; otherwise it falls back to the static default
     * for requestId and ignores first-home providers.
     */
    @JvmStatic
    fun getProviderName(requestId: String, providerId: String?): String? {
        var name: String? = null
        if (providerId != null) {
            name = getProviderName(providerId)
            if (name != null) return name
        }
        return getProviderName(getDefaultProviderId(requestId))
    }

    @JvmStatic
    fun getShortProviderName(id: String): String? {
        val v = ourProviderIdToShortName.get(id)
        if (v == null) return getProviderName(id)
        return v
    }

    /**
     * Example: CURRENT gives "metar", while FORECAST or NOWCASTING gives "yrno".
     */
    fun getDefaultProviderId(requestId: String): String {
        return if (requestId == WeatherRequest.CURRENT) CURRENT_PROVIDER_DEFAULT else FORECAST_PROVIDER_DEFAULT
    }


    @JvmStatic
    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        getWorkerThread().checkThread()
        return findWeatherTask(locationId, requestId, providerId) != null
    }

    /**
     * Example: with no first-home providers set, FORECAST resolves to "yrno".
     */
    @JvmStatic
    fun resolveDefaultProviderId(requestId: String): String {
        if (firstHomeProviderIsDefault) {
            val firstHomeProviders = firstHomeWeatherProviders
            if (firstHomeProviders != null) {
                val providerId = firstHomeProviders.getProvider(requestId)
                if (providerId != null) return providerId
            }
        }
        return getDefaultProviderId(requestId)
    }

    /**
     * Never returns null: an explicit provider wins, otherwise resolveDefaultProviderId supplies
     * one.
     */
    @JvmStatic
    fun resolveProviderId(requestId: String): String {
        getWorkerThread().checkThread()
        var providerId = getProviderId(requestId)
        if (providerId == null) {
            providerId = resolveDefaultProviderId(requestId)
        }
        return providerId
    }

    /**
     * Set provider Id.
     * "default" clears preference for the 'requestId'.
     */
    @JvmStatic
    fun setProviderId(requestId: String, inputId: String?) {
        // Passing "default" clears the choice, so that resolution falls back to the defaults. An
        // empty id is rejected by require before the thread check runs.
        var id: String? = inputId
        require(id != "") { "id cannot be an empty String" }
        if (id == "default" || id == "") {
            id = null
        }
        getWorkerThread().checkThread()
        // Setting the value it already holds returns early, so no onChange is sent. Only CURRENT
        // and FORECAST can be set here.
        if (requestId == WeatherRequest.CURRENT) {
            if (currentProviderId == id) return
            currentProviderId = id
        } else if (requestId == WeatherRequest.FORECAST) {
            if (forecastProviderId == id) return
            forecastProviderId = id
        } else {
            throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }
        invalidate()
        apply()
    }

    /**
     * Validate and warn on unexpected responses
     */
    private fun validateDownloadTaskInput(task: WeatherDownloadTask): Boolean {
        // Failed downloads pass without being checked. A successful one must have JSON with a
        // "weather" object.
        if (!task.isSuccess) return true
        val data = checkNotNull(task.json)
        val json = JsonObjectHelper.toObject(data)
        // If crash reporting is enabled the exception is thrown; otherwise it is recorded and
        // false makes the caller skip the cache update.
        val weather = JsonHelper.getObject(json, "weather") ?: run {
            val crashReporter = CrashReporter
            crashReporter.setString("json", json.toString())
            crashReporter.setString("response.data", task.debugGetData())
            crashReporter.setString("url", task.url)
            val exception = IllegalStateException("weather is null")
            if (Config.crashReportingEnabled) {
                throw exception
            }
            crashReporter.recordException(exception)
            return false
        }
        val url = task.url
        val path = task.request.requestId

        // Strict checks for forecasts only: every interval's cloud and precipitation-intensity
        // values must come from a fixed set, or a RuntimeException that includes the URL is
        // thrown.
        if (Config.crashReportingEnabled) {
            if (WeatherRequest.FORECAST == path) {
                val intervals = JsonHelper.getArray(JsonHelper.getObject(weather, "intervals"), "interval")
                if (intervals != null) {
                    for (i in intervals.indices) {
                        val iv = intervals[i] as JsonObject
                        val cloudsValue = JsonHelper.getStringOrNull(JsonHelper.getObject(iv, "sky/clouds"), "value")
                        if (cloudsValue != null && cloudsValue != "clear" && cloudsValue != "fair" && cloudsValue != "partlyCloudy" && cloudsValue != "mostlyCloudy" && cloudsValue != "overcast") {
                            throw RuntimeException("unexpected cloud value, value=\"" + cloudsValue + "\"\nurl=" + url)
                        }
                        val sky = JsonHelper.getObject(iv, "sky/precipitation")
                        if (sky != null) {
                            val intensity = JsonHelper.getStringOrNull(sky, "intensity")
                            if (intensity != null && intensity != "unknown" && intensity != "heavy" && intensity != "regular" && intensity != "light") {
                                throw RuntimeException("unexpected intensity value, value=\"" + intensity + "\"\nurl=" + url)
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Does nothing unless invalidate() was called since the last apply.
     */
    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(null)
    }

    /**
     * Replaces the first-home providers and only marks the state invalid, so callers must call
     * apply() to send onChange.
     */
    fun createFirstHomeWeatherProviders(firstHomePrivderId: String?): FirstHomeWeatherProviders {
        val result = FirstHomeWeatherProviders(this, firstHomePrivderId)
        this.firstHomeWeatherProviders = result
        invalidate()
        return result
    }

    /**
     * Matches location, request and provider exactly, so a null providerId only matches a task
     * whose request also has a null provider.
     */
    fun findWeatherTask(locationId: String, requestId: String, requestProviderId: String?): WeatherLoadTask? {
        getWorkerThread().checkThread()
        for (task in taskPool) {
            val request = task.request
            if (request.locationId == locationId
                && request.requestId == requestId
                && requestProviderId == request.providerId) {
                return task
            }
        }
        return null
    }

    fun getUsaForecastProviderId(): String {
        getWorkerThread().checkThread()
        return usaForecastProviderId
    }

    /**
     * Cancelled tasks and tasks that fail validation never reach the cache or the history.
     */
    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        if (task.isCancelled) return

        if (!validateDownloadTaskInput(task)) return
        getCache().afterWeatherDownload(task)
        val url = task.url
        val citem = UrlParams.getUrlParam(url, "citem")
        val urlNoCache = TextUtils2.removeNoCacheParam(url)
        val cutUrl = TextUtils2.removeUrlParam(urlNoCache, "citem")
        // The stored URL is normalized the same way as in checkDuplicateAutoDownload, so later
        // comparisons match.
        if (task.isSuccess) {
            val item = ServerRequestHistoryItem()
            item.timestamp = DateTimeUtil.now()
            item.url = cutUrl
            item.citem = citem
            successfulServerRequestHistory.add(item)

        } else if (task.error != null) {
            // On error, all history entries for this URL are removed, so a retry is not reported
            // as a duplicate.
            val iterator = successfulServerRequestHistory.iterator()
            while (iterator.hasNext()) {
                if (cutUrl == iterator.next().url) {
                    iterator.remove()
                }
            }
        }
    }

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        checkDuplicateAutoDownload(task.url)
    }

    /**
     * The task is removed from the pool before the cancellation check, so even cancelled tasks
     * leave taskPool.
     */
    fun handleWeatherTaskFinish(e: TaskEvent) {
        getWorkerThread().checkThread()
        val task = e.task as WeatherLoadTask
        // remove from task pool
        val index = taskPool.indexOf(task)
        if (index != -1) {
            taskPool.removeAt(index)
        } else {
            logError("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (task.isCancelled) return
        if (task.error != null) {
            logInfo("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }
        onWeatherTaskFinish.dispatch(e)
    }

    /**
     * Add to the pool before dispatching, so listeners of onNewTask can already find the task with
     * findWeatherTask.
     */
    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        getWorkerThread().checkThread()
        // add to task pool
        taskPool.add(task)
        val e = NewTaskEvent(task)
        onNewTask.dispatch(e)
    }

    /**
     * True when an explicit or a first-home provider is set; the static defaults do not count.
     */
    fun isClientDictatesProvider(requestId: String): Boolean {
        var providerId = getProviderId(requestId)
        if (providerId == null && WeatherManager.firstHomeProviderIsDefault) {
            val firstHomeProviders = firstHomeWeatherProviders
            if (firstHomeProviders != null) providerId = firstHomeProviders.getProvider(requestId)
        }
        return providerId != null
    }

    /**
     * Restores settings without calling invalidate or apply, so no onChange is sent.
     */
    fun readJson(json: JsonObject?) {
        currentProviderId = JsonHelper.getStringOrNull(json, "currentProviderId")
        if(currentProviderId == "") currentProviderId = null
        forecastProviderId = JsonHelper.getStringOrNull(json, "forecastProviderId")
        if(forecastProviderId == "") forecastProviderId = null
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonHelper.getObject(json, "firstHomeProviders"))
    }

    /**
     * Forecast provider used for locations in the USA
     */
    fun setUsaForecastProviderId(value: String) {
        // A value equal to the current one returns early; otherwise onChange is sent at once.
        getWorkerThread().checkThread()
        if (usaForecastProviderId == value) return
        usaForecastProviderId = value
        invalidate()
        apply()
    }

    /**
     * Writes the two explicit provider ids, plus a nested "firstHomeProviders" object when
     * first-home providers exist.
     */
    fun writeJson(json: MutableMap<String, JsonElement>) {
        JsonHelper.putString(json, "currentProviderId", currentProviderId)
        JsonHelper.putString(json, "forecastProviderId", forecastProviderId)
        val firstHome = firstHomeWeatherProviders
        if (firstHome != null) {
            val firstHomeJson = mutableMapOf<String, JsonElement>()
            JsonHelper.putObject(json, "firstHomeProviders", JsonObject(firstHomeJson))
            firstHome.writeJson(firstHomeJson)
        }
    }

    fun invalidate() {
        isInvalid = true
    }

    /**
     * One successful download: its URL with the no-cache and "citem" parameters removed, the
     * removed citem, and the time of success.
     */
    class ServerRequestHistoryItem {
        var citem: String? = null
        var timestamp: Long = 0
        var url: String? = null
    }
}
