package yo.lib.mp.model.location

import app.core2.logInfo
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Passes the record found among the visited geo-locations on, adding an optional trace log.
 */
class LocationManagerVisitedSearchCallback(
    private val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            logInfo("visited geo-locations searched, record...\n$record")
        }
        callback.run(record)
    }
}
