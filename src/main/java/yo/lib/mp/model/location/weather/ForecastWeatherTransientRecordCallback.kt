/*
 * Receives the best transient record for a forecast task. When there is none, it falls back to an
 * async cache request handled by ForecastWeatherLongtermRecordCallback; otherwise it passes the
 * record to onLongtermRecordReady.
 */
package yo.lib.mp.model.location.weather

import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class ForecastWeatherTransientRecordCallback internal constructor(private val weatherCache: WeatherCache, private val task: ForecastWeather.CacheRecordsTask): WeatherCacheRecord.Callback {
	override fun run(currentRecord: WeatherCacheRecord?) {
		if (currentRecord == null) {
			weatherCache.asyncRequestRecord(task.request, ForecastWeatherLongtermRecordCallback(task))
			return
		}
		task.onLongtermRecordReady(currentRecord)	
	}
}
