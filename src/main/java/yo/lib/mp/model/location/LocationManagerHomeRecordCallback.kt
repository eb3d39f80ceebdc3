/*
 * Wraps another weather cache record callback: it logs the resolved home record when the
 * recent-weather-search trace flag is on, then forwards the record unchanged.
 */
package yo.lib.mp.model.location

import app.core2.logInfo
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerHomeRecordCallback(
    private val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            logInfo("resolved home, record...\n$record")
        }
        callback.run(record)
    }
}
