/*
 * When the nowcasting cache load finishes, stores a clone of its record, if there is one, on the
 * forecast task. It then calls mainRecordsReady in every case, so a missing nowcasting record does
 * not stall the task.
 */
package yo.lib.mp.model.location.weather

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

class ForecastWeatherNowcastingRecordCallback internal constructor(private val cacheLoadTask: WeatherCacheRecordLoadTask, private val task: ForecastWeather.CacheRecordsTask) : Task2.OnFinishCallback {
	override fun onFinish(event: TaskEvent) {
		val nowcastingRecord = cacheLoadTask.record
		if (nowcastingRecord != null) {
			task.nowcastingRecord = WeatherCacheRecord.clone(nowcastingRecord)
		}
		task.mainRecordsReady()
	}
}
