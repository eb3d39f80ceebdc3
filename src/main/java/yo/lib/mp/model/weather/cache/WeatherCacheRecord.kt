/*
 * Holds one cached weather result for a location, request kind and provider, plus the timing and
 * error data that decide when it must be fetched again. Subclasses supply the weather payload
 * through doReadWeatherJson, writeWeatherJson and createCopy. readJson and toJson wrap that
 * payload under the "weather" key next to the metadata keys. Download times are stored as
 * formatted strings and parsed back to milliseconds by DateTimeUtil whenever expiry or the next
 * download time is computed. Both download-time setters pass values through correctDownloadTime,
 * so a stored time is never more than about one second later than the moment it was set.
 */
package yo.lib.mp.model.weather.cache

import app.core2.CrashReporter
import app.core2.RsErrorJson
import app.time.DateTimeUtil
import json.JsonCasts
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Cached weather record: weather json plus download metadata
 */
abstract class WeatherCacheRecord(locationId: String, requestId: String, providerId: String) {

    fun interface Callback {
        fun run(record: WeatherCacheRecord?)
    }

    companion object {
        private const val DEFAULT_LOCATION_ID = ""

        private const val DEFAULT_REQUEST_ID = ""

        private const val DEFAULT_DOWNLOAD_INTERVAL_SEC = 1800 // 0.5 hours

        // added to the expire age to get the next download interval
        private const val HTTP_CACHE_CAP_SEC = 65

        /**
         * Age after which a record is considered expired
         */
        private const val CURRENT_WEATHER_AGE_EXPIRED_MS = 1 * 60 * 60 * 1000L // 1 hour in ms
        private const val FORECAST_WEATHER_AGE_EXPIRED_MS = 8 * 60 * 60 * 1000L // 8 hours in ms

        private const val KEY_LOCATION_ID = "locationId"
        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_DOWNLOAD_TIME = "downloadTime"
        private const val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"
        private const val KEY_EXPIRE_AGE_SEC = "expireAgeSec"
        protected const val KEY_WEATHER = "weather"
        private const val KEY_ERROR = "error"
        private const val KEY_STATION_ID = "stationId"

        @JvmStatic
        fun downloadTimeToString(time: Long): String? {
            return DateTimeUtil.formatDateTime(time)
        }

        /**
         * Null in gives null out; otherwise this delegates to the instance clone and casts the
         * result back.
         */
        fun clone(record: WeatherCacheRecord?): WeatherCacheRecord? {
            if (record == null) return null
            return record.clone() as WeatherCacheRecord
        }
    }

    var locationId: String
        set

    var requestId: String

    /**
     * Every value goes through correctDownloadTime in the private setter, so setDownloadTime and
     * readJson both get future times clamped; expiry checks do not read this field.
     */
    var downloadTime: String? = null
        private set(value) {
            field = correctDownloadTime(value)
        }

    /**
     * Only this time, not downloadTime, drives isExpired, isUpdated and the next download moment.
     */
    private var successfulDownloadTime: String? = null

    val providerId: String

    /**
     * Base for the next download interval; -1 selects the 1800 s default, and readJson stores 0
     * when the key is missing.
     */
    @JvmField
    var expireAgeSec: Long = 0

    var sourceProviderId: String? = null
    /**
     * Download error, if any
     */
    @JvmField
    var error: RsError? = null
    /**
     * Weather station id, if any
     */
    @JvmField
    var stationId: String? = null
    /**
     * Used to mark weather data that not yet saved
     */
    @JvmField
    var isSavePending = false
    /**
     * True when the record holds weather json.
     */
    @JvmField
    var isWeatherLoaded: Boolean = false

    init {
        this.locationId = locationId
        this.requestId = requestId
        this.providerId = providerId
    }

    /**
     * Returns date 0 if no download time
     */
    val downloadTimeAsDate: Long
        get() {
            val s = downloadTime
            return if (s == null || s == "") 0 else DateTimeUtil.parseDateLocal(downloadTime)
        }

    /**
     * Interval until the next download, in seconds
     */
    val nextDownloadIntervalSec: Long
        get() = findNextDownloadIntervalSec(this.expireAgeSec)

    /**
     * True if there is no successful download time or it is older than the age limit of the request type
     * @return boolean true if is expired
     */
    val isExpired: Boolean
        get() {
            // Example: a "forecast" record that last succeeded 9 hours ago gives 9h > 8h, so it is
            // expired; at exactly 8 hours it is not, because the test is strict. A requestId other
            // than the three handled ones throws.
            val now = DateTimeUtil.now()
            val time = successfulDownloadTimeAsDate
            if (time == 0L) {
                return true
            } else {
                var expireInterval = 0L
                // A "nowcasting" record, which readJson accepts, uses the "current" age limit.
                when (requestId) {
                    "current", "nowcasting" -> expireInterval = CURRENT_WEATHER_AGE_EXPIRED_MS
                    "forecast" -> expireInterval = FORECAST_WEATHER_AGE_EXPIRED_MS
                    else -> throw IllegalStateException("Unexpected requestId=" + requestId)
                }
                return now - time > expireInterval
            }
        }

    val isUpdated: Boolean
        get() {
            // If expireAgeSec is -1, isUpdated substitutes the same -1, and
            // findNextDownloadIntervalSec then falls back to the default interval.
            val processingInterval = this.expireAgeSec
            return isUpdated(processingInterval)
        }

    private val successfulDownloadTimeAsDate: Long
        get() {
            val downloadTime = this.successfulDownloadTime
            return if (downloadTime == null || downloadTime == "") 0 else DateTimeUtil.parseDateLocal(downloadTime)
        }

    /**
     * Next download time
     */
    private fun findNextDownloadGmt(processingInterval: Long): Long {
        // A null time yields 0, which isUpdated treats as having no download. Example: success at
        // T with interval 600 gives T + 665000 ms.
        val downloadTime = this.successfulDownloadTime
        if (downloadTime == null) return 0
        return DateTimeUtil.parseDateLocal(downloadTime) +
                findNextDownloadIntervalSec(processingInterval) * 1000L
    }

    private val nextDownloadGmt: Long
        get() = findNextDownloadGmt(this.expireAgeSec)

    private fun correctDownloadTime(value: String?): String? {
        val now = DateTimeUtil.now()
        // restore time from value if was given
        val downloadTimeAsDate = if (value != null && value != "") DateTimeUtil.parseDateLocal(value) else 0
        var result = value
        // a download time in the future is replaced by now
        if (downloadTimeAsDate != 0L && downloadTimeAsDate > now + 1000) {
            result = DateTimeUtil.formatDateTime(now)
        }
        return result
    }

    private fun setSuccessfulDownloadTime(value: String?) {
        successfulDownloadTime = correctDownloadTime(value)
    }

    private fun writeMeta(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, KEY_LOCATION_ID, locationId)
        JsonHelper.putString(map, KEY_REQUEST_ID, requestId)
        JsonHelper.putString(map, KEY_SUCCESSFUL_DOWNLOAD_TIME, successfulDownloadTime)
        JsonHelper.putString(map, KEY_DOWNLOAD_TIME, downloadTime)
        JsonHelper.putLong(map, KEY_EXPIRE_AGE_SEC, expireAgeSec)
        val error = this.error
        // The error is written as a nested object, and only when one is set.
        val errorJson = if (error != null) {
            val errorJson = LinkedHashMap<String, JsonElement>()
            RsErrorJson.writeError(error, errorJson)
            JsonObject(errorJson)
        } else {
            null
        }
        if (errorJson != null) {
            map.put(KEY_ERROR, errorJson)
        }
        JsonHelper.putString(map, KEY_STATION_ID, stationId)
    }

    private fun writeJson(map: MutableMap<String, JsonElement>) {
        // put weather model
        if (this.isWeatherLoaded) {
            val weatherJson = LinkedHashMap<String, JsonElement>()
            writeWeatherJson(weatherJson)
            map.put(WeatherCacheRecord.Companion.KEY_WEATHER, JsonObject(weatherJson))
        }
        writeMeta(map)
    }

    protected abstract fun doReadWeatherJson(json: JsonObject?)

    fun readWeatherJson(json: JsonObject?) {
        doReadWeatherJson(json)
    }

    abstract fun writeWeatherJson(map: MutableMap<String, JsonElement>)
    /**
     * Weather record cloning. Shallow copy.
     */
    fun clone(): Any {
        // createCopy builds the instance with its ids, and the shared metadata is copied here. The
        // successful time goes through the setter again, so the future-time clamp is reapplied
        // against the current clock. The error object is shared, not copied.
        val result = createCopy()
        result.downloadTime = this.downloadTime
        result.setSuccessfulDownloadTime(this.successfulDownloadTime)
        result.expireAgeSec = this.expireAgeSec
        result.error = this.error
        result.stationId = this.stationId
        result.isWeatherLoaded = this.isWeatherLoaded
        return result
    }

    /**
     * Implemented by subclasses.
     * Makes a new record; the shared fields are copied by clone()
     */
    protected abstract fun createCopy(): WeatherCacheRecord

    /**
     * locationId and requestId are overwritten first. An unexpected requestId is reported to
     * CrashReporter and the method returns there, so the payload, times, error and stationId keep
     * their previous values.
     */
    fun readJson(json: JsonObject) {
        var s: String?
        this.locationId = JsonHelper.getStringOr(json, KEY_LOCATION_ID, DEFAULT_LOCATION_ID)
        this.requestId = JsonHelper.getStringOr(json, KEY_REQUEST_ID, DEFAULT_REQUEST_ID)
        val isCurrent = "current" == this.requestId
        val isForecast = "forecast" == this.requestId
        val isNowcasting = "nowcasting" == this.requestId
        if (!isCurrent && !isForecast && !isNowcasting) {
            val cr = CrashReporter
            cr.setString("requestId", this.requestId)
            cr.recordException(IllegalStateException("unexpected requestId"))
            return
        }

        // When "weather" yields no object, the "weatherModel" key is tried instead.
        var weatherJson = (json["weather"])?.let { JsonCasts.asJsonObject(it) }
        if (weatherJson == null) {
            val wm = (json["weatherModel"])
            if (wm != null) {
                weatherJson = JsonCasts.asJsonObject(wm)
            }
        }

        isWeatherLoaded = weatherJson != null
        if (this.isWeatherLoaded) {
            doReadWeatherJson(weatherJson!!)
        }

        // Both times pass through correctDownloadTime, so a stored future time is clamped to the
        // current time on load.
        s = JsonHelper.getStringOrNull(json, KEY_SUCCESSFUL_DOWNLOAD_TIME)
        setSuccessfulDownloadTime(s)
        s = JsonHelper.getStringOrNull(json, KEY_DOWNLOAD_TIME)
        downloadTime = s
        expireAgeSec = JsonHelper.getIntOr(json, KEY_EXPIRE_AGE_SEC, 0).toLong()
        // The error is replaced only when the key is present; without it, any error already on the
        // record stays.
        var errorJson = JsonHelper.getObject(json, KEY_ERROR)
        if (errorJson != null) {
            error = RsErrorJson.parseError(errorJson)
        }
        stationId = JsonHelper.getStringOrNull(json, KEY_STATION_ID)
    }
    /**
     * Write record as json
     */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }
    /**
     * True while the next download time has not passed
     */
    fun isUpdated(processingInterval: Long): Boolean {
        // -1 means the record's own expireAgeSec is used. Example: a success 10 minutes ago with
        // expireAgeSec 600 gives a next download after 665 s, so the record still counts as
        // updated.
        var interval = processingInterval
        if (interval == -1L) {
            interval = this.expireAgeSec
        }
        val expireMillis = findNextDownloadGmt(interval)
        if (DateTimeUtil.isEmpty(expireMillis)) {
            // no download time
            return true
        }
        val now = DateTimeUtil.now()
        return if (now > expireMillis) {
            // expired by date
            false
        } else {
            // non expired by date
            true
        }
    }

    /**
     * Example: -1 gives 1800, and 3600 gives 3665, because the 65 s cap is added.
     */
    fun findNextDownloadIntervalSec(processingInterval: Long): Long {
        if (processingInterval == -1L) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        return if (processingInterval == -1L) {
            DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        } else {
            processingInterval + HTTP_CACHE_CAP_SEC
        }

    }

    /**
     * The milliseconds are formatted first, then the property setter clamps a future time.
     */
    fun setDownloadTime(value: Long) {
        val downloadTime = DateTimeUtil.formatDateTime(value)
        this.downloadTime = downloadTime
    }

    fun setSuccessfulDownloadTime(value: Long) {
        val downloadTime = downloadTimeToString(value)
        setSuccessfulDownloadTime(downloadTime)
    }
}
