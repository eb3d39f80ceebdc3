/*
 * Posted action that hands a finished CacheRecordsTask to ForecastWeather.cacheRecordsReady unless
 * the weather has been disposed.
 */
package yo.lib.mp.model.location.weather

internal class ForecastWeatherCacheRecordsReadyAction(private val weather: ForecastWeather, private val task: ForecastWeather.CacheRecordsTask): Function0<Unit> {
	override fun invoke() {
		if (weather.isDisposed) return
		weather.cacheRecordsReady(task)	
	}
}
