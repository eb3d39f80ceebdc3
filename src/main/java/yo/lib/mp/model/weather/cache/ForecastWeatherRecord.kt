/*
 * Holds a forecast as a chain of timed weather intervals for one location, request and provider,
 * and converts it to and from JSON. readForecastJson and readNowcastingJson both go through
 * readWeatherJsonImpl, which takes metadata from one object and the interval array from a second.
 * It builds each WeatherInterval from a node and links neighbours so that each ends where the next
 * starts. Interval objects come from a private pool that is rewound on each read, so a new read
 * overwrites intervals handed out by the previous one.
 */
package yo.lib.mp.model.weather.cache

import app.core2.CrashReporter
import app.core2.logError
import json.jsonPrimitiveOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import app.time.DateTimeUtil
import time.TimeSpan
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoValue

class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {
    private var finishDateString: String? = null
    var link: WeatherLink? = null
    private var myUpdateTime: YoDate? = null
    var url: String? = null

    var intervals: List<WeatherInterval> = arrayListOf()

    private var timeRange: TimeSpan? = null

    var finish: Long = 0L

    /**
     * Pool of interval objects kept across reads; myForecastPointCacheTail counts how many have
     * been handed out in the current read.
     */
    private var myForecastIntervalCache: ArrayList<WeatherInterval> = arrayListOf()
    private var myForecastPointCacheTail = 0

    override fun createCopy(): WeatherCacheRecord {
        val copy = ForecastWeatherRecord(this.locationId, this.requestId, this.providerId)
        // The new lists still hold the same WeatherInterval objects, so the copy and this record
        // share them, including through the pool.
        copy.intervals = ArrayList(this.intervals)
        copy.sourceProviderId = this.sourceProviderId
        copy.link = this.link
        copy.url = this.url
        copy.myUpdateTime = this.myUpdateTime
        
        copy.finish = this.finish
        val tr = this.timeRange
        if (tr != null) {
            copy.timeRange = TimeSpan(tr.start, tr.end)
        }
        
        copy.myForecastPointCacheTail = this.myForecastPointCacheTail
        copy.myForecastIntervalCache = ArrayList(this.myForecastIntervalCache)
        copy.finishDateString = this.finishDateString
        
        return copy
    }

    override fun toString(): String {
        return super.toString() + ": location=" + this.locationId + ", request=" + this.requestId + ", provider=" + this.providerId + ", hasWeather=" + this.intervals.isNotEmpty()
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        // The id written here is providerId, not the sourceProviderId read from the JSON.
        JsonHelper.putObject(map, "provider", YoValue(this.providerId, "id").toJsonObject())
        val l = this.link
        if (l != null) {
            JsonHelper.putObject(map, "link", l.toJsonObject())
        }
        val time = this.myUpdateTime
        if (time != null) {
            JsonHelper.putObject(map, "updateTime", time.toJsonObject())
        }
        JsonHelper.putString(map, "format", "intervals")
        val intervalList = arrayListOf<JsonElement>()
        this.pointsToJsonList(intervalList)
        val intervalsJson = mutableMapOf<String, JsonElement>()
        JsonHelper.putArray(intervalsJson, "interval", JsonArray(intervalList))
        // The finish string appears on the intervals object and, through pointsToJsonList, on the
        // last interval, the two places readWeatherJsonImpl reads it from.
        JsonHelper.putString(intervalsJson, "finish", this.finishDateString)
        JsonHelper.putObject(map, "intervals", JsonObject(intervalsJson))
        JsonHelper.putString(map, "url", this.url)
    }

    private fun pointsToJsonList(result: MutableList<JsonElement>) {
        val size = this.intervals.size
        for (i in 0..<size) {
            val p = this.intervals[i]
            val intervalJson = mutableMapOf<String, JsonElement>()
            JsonHelper.putString(intervalJson, "start", DateTimeUtil.formatDateTime(p.start))
            p.weather.writeJson(intervalJson)
            if (i == size - 1) {
                JsonHelper.putString(intervalJson, "finish", this.finishDateString)
            }
            result.add(JsonObject(intervalJson))
        }
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        readForecastJson(json)
    }

    fun getUpdateTime(): Long {
        val time = this.myUpdateTime
        return time?.value ?: 0L
    }

    fun readForecastJson(json: JsonObject?) {
        readWeatherJsonImpl(json, json)
    }

    fun readNowcastingJson(json: JsonObject?, render: JsonObject?) {
        // Metadata such as url, provider and update time always come from json; the interval array
        // comes from render when given, otherwise from json too.
        readWeatherJsonImpl(json, render ?: json)
    }

    private fun readWeatherJsonImpl(json: JsonObject?, intervalsJson: JsonObject?) {
        if (json == null) return
        val urlPrimitive = json["url"]?.jsonPrimitiveOrNull()
        this.url = urlPrimitive?.content

        val provider = JsonHelper.getObject(json, "provider")
        this.sourceProviderId = JsonHelper.getStringOrNull(provider, "id")

        val link = JsonHelper.getObject(json, "link")
        val weatherLink = WeatherLink()
        weatherLink.readJson(link)
        this.link = weatherLink

        val updateTimeObj = JsonHelper.getObject(json, "updateTime")
        val updateTime = YoDate()
        updateTime.reflectJson(updateTimeObj)
        this.myUpdateTime = updateTime

        val intervalsV = JsonHelper.getObject(intervalsJson, "intervals")
        // Without an interval array the metadata above is already updated, but intervals, time
        // range and the loaded flag stay as they were.
        val intervalArray = JsonHelper.getArray(intervalsV, "interval") ?: return
        // Rewinding the pool makes the intervals built below reuse the objects of the last read,
        // in order.
        this.myForecastPointCacheTail = 0

        val intervals = arrayListOf<WeatherInterval>()
        var prevInterval: WeatherInterval? = null
        var isFirst = true
        val arraySize = intervalArray.size

        // Each interval ends where the next one starts
        for (pos in 0 until arraySize) {
            val n = intervalArray[pos] as JsonObject
            // Nodes carrying an unknown field are skipped before taking a pool slot, so the
            // previous kept interval extends to the next kept start.
            if (JsonHelper.getStringOrNull(n, "unknown") != null) continue

            val interval = this.requestForecastIntervalFromNode(n)
            interval.requestId = this.requestId
            interval.updateTime = this.myUpdateTime?.value ?: 0L
            // An interval with an empty start has already used a pool slot but is dropped and not
            // linked to its neighbours.
            if (DateTimeUtil.isEmpty(interval.start)) continue
            
            val prevInterval0 = prevInterval
            if (prevInterval0 != null) {
                val d = interval.start - prevInterval0.start
                // 24 * 60 * 60 * 1000 is 86,400,000, a day in milliseconds; a longer gap is
                // reported, except for provider id owm, but the interval is still kept.
                if (d > 24 * 60 * 60 * 1000 && this.providerId != "owm") {
                    CrashReporter.setString("url", this.url)
                    CrashReporter.setString("interval.start", DateTimeUtil.toDisplayString(interval.start))
                    CrashReporter.setString("prevInterval.start", DateTimeUtil.toDisplayString(prevInterval0.start))
                    CrashReporter.setString("location", this.locationId)
                    CrashReporter.setString("provider", this.providerId)
                    CrashReporter.recordException(IllegalStateException("unexpectedly long interval"))
                }

                // For example, starts of 10:00, 11:00 and 12:00 give the first two intervals ends
                // of 11:00 and 12:00; the last end comes from the finish string below.
                prevInterval0.end = interval.start
                if (isFirst) {
                    isFirst = false
                }
                
                // A start earlier than the previous one makes the previous interval negative; it
                // is removed from the list and reported, its next link is still set, and reading
                // goes on.
                if (prevInterval0.end < prevInterval0.start) {
                    intervals.remove(prevInterval0)
                    CrashReporter.setString("url", this.url)
                    CrashReporter.setString("json", JsonHelper.encodePretty(json))
                    CrashReporter.setInt("index", pos)
                    CrashReporter.setString("provider", this.providerId)
                    CrashReporter.setString("from", DateTimeUtil.toDisplayString(prevInterval0.start))
                    CrashReporter.setString("to", DateTimeUtil.toDisplayString(prevInterval0.end))
                    CrashReporter.recordException(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                }
                prevInterval0.next = interval
            }
            intervals.add(interval)
            prevInterval = interval
        }

        // Nothing to keep when every node was skipped.
        if (intervals.isEmpty()) return

        val lastNode = intervalArray[arraySize - 1] as JsonObject
        val first = intervals[0]
        val last = prevInterval ?: first

        if (prevInterval != null) {
            last.end = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(lastNode, "finish"))
        }

        // Intervals are stored before the check below, so a missing start or end still replaces
        // the list but leaves timeRange, finish and isWeatherLoaded unchanged.
        this.intervals = intervals
        if (DateTimeUtil.isEmpty(first.start) || DateTimeUtil.isEmpty(last.end)) {
            logError("ForecastWeather.update(), start or end time is missing")
            return
        }
        this.timeRange = TimeSpan(first.start, last.end)

        // finish comes from the intervals object's own finish field, separate from the last node's
        // finish used for last.end.
        this.finishDateString = JsonHelper.getStringOrNull(intervalsV, "finish")
        this.finish = DateTimeUtil.parseDateLocal(this.finishDateString)
        this.isWeatherLoaded = true
    }

    private fun requestForecastIntervalFromNode(json: JsonObject): WeatherInterval {
        val interval = this.requestForecastInterval()
        // A node without start throws, ending the whole read after url, provider, link and update
        // time were already replaced and with the pool tail already advanced.
        val start = JsonHelper.getStringOrNull(json, "start") ?: throw RuntimeException("start missing, n...\n${JsonHelper.encodePretty(json)}")
        interval.start = DateTimeUtil.parseDateLocal(start)
        interval.weather.readJson(json)
        val p = JsonHelper.getObject(json, "sky/precipitation")
        if (p != null) {
            val precipitation = interval.weather.sky.precipitation
            val valueNode = JsonHelper.getObject(p, "amount")
            // Presence is checked as a string first, and a NaN rate is ignored, leaving rate and
            // intensity as readJson set them.
            if (valueNode != null && JsonHelper.getStringOrNull(valueNode, "value") != null) {
                val rate = JsonHelper.getFloat(valueNode, "value")
                if (!rate.isNaN()) {
                    // An intensity already read from the JSON is kept; only a missing one is
                    // derived from the rate.
                    if (precipitation.intensity == null) {
                        precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate)
                    }
                    precipitation.rate = rate
                }
            }
        }

        interval.weather.apply()
        return interval
    }

    private fun requestForecastInterval(): WeatherInterval {
        val result: WeatherInterval

        // While the pool has unused objects, one is reused and its next link cleared so no link
        // from the previous read survives; otherwise a new object is created and added to the
        // pool, which only grows.
        if (this.myForecastPointCacheTail < this.myForecastIntervalCache.size) {
            result = this.myForecastIntervalCache[this.myForecastPointCacheTail]
            result.next = null
        } else {
            result = WeatherInterval()
            this.myForecastIntervalCache.add(result)
        }
        this.myForecastPointCacheTail++
        return result
    }
}
