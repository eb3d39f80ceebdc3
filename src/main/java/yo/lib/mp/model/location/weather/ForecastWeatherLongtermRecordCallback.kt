package yo.lib.mp.model.location.weather

import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Hands the cache record read for the task's own request on as its long-term record.
 */
class ForecastWeatherLongtermRecordCallback internal constructor(private val task: ForecastWeather.CacheRecordsTask) : WeatherCacheRecord.Callback {
	override fun run(record: WeatherCacheRecord?) {
		task.onLongtermRecordReady(record)
	}
}
