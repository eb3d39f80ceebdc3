package yo.lib.mp.model.weather.cache

import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager

/**
 * Start-up step: the home location's current weather is read from the disk cache, so the first
 * screen shows the weather last known.
 */
class UserWeatherDiskLoadTask : Task2() {
    override fun doStart() {
        val request = YoModel.locationManager.createWeatherRequest("#home", "current")
        WeatherManager.getCache().asyncRequestRecord(request) { done() }
    }
}
