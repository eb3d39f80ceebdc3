/*
 * Provides the cached weather record for one request, taken from the in-memory WeatherCache when
 * present and otherwise loaded from its JSON file on disk. The constructor already performs the
 * memory lookup, so doNeed returns false when the record is there. doStart repeats the lookup; on
 * a miss it loads the file, builds the matching record type, fills it with readJson, puts it into
 * the cache and finishes. If the file is missing, the task finishes with record null.
 */
package yo.lib.mp.model.weather.cache

import app.core2.getWorkerThread
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task2() {

    var record: WeatherCacheRecord? = null
        private set

    init {
        threadController = getWorkerThread()
        name = "WeatherLoadFromCacheTask, request=" + request.requestId
        label = "Updating weather"
        record = WeatherManager.getCache().getRecord(request, false)
    }

    companion object {
        fun buildCacheRecord(request: WeatherRequest): WeatherCacheRecord {
            val locationId = request.locationId
            val requestId = request.requestId
            var weatherId = request.resolveProviderId()
            var record: WeatherCacheRecord
            // "forecast" and "nowcasting" share ForecastWeatherRecord; any other id throws.
            when (request.requestId) {
                "current" -> {
                    record = CurrentWeatherRecord(locationId, requestId, weatherId)
                }

                "forecast", "nowcasting" -> {
                    record = ForecastWeatherRecord(locationId, requestId, weatherId)
                }

                else -> throw IllegalArgumentException("Unknown request id " + request.requestId)
            }
            return record
        }
    }

    fun onRecordTaskFinish() {
        // A cancelled task never calls done once the disk load finishes.
        if (this.isCancelled) return
        done()
    }

    override fun doStart() {
        val cache = WeatherManager.getCache()
        // does cache contain requested weather?
        record = cache.getRecord(request, false)
        if (record != null) {
            done()
            return
        }

        // not in memory, load the record from the disk cache
        val path = "cache://weather/" + WeatherCache.createCacheFileName(
            request.locationId,
            request.requestId,
            request.resolveProviderId()
        )
        val task = JsonDiskLoadTask(path)
        task.setNoFileOk(true)
        task.onFinishSignal.add { e: Event? ->
            val json = task.mpJson
            if (json == null) {
                onRecordTaskFinish()
                return@add
            }
            val record = buildCacheRecord(request)
            record.readJson(json)
            cache.putRecord(record)
            this.record = record
            onRecordTaskFinish()
        }
        task.start()
    }

    override fun doNeed(): Boolean {
        return record == null
    }
}
