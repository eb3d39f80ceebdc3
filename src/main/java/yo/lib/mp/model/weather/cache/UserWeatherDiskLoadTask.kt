package yo.lib.mp.model.weather.cache

import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/**
 * Start-up step: the home location's current weather is read from the disk cache, so the first
 * screen shows the weather last known. It runs beside the model's load: while the locations are
 * not read yet, the home is not known and there is nothing to read.
 */
class UserWeatherDiskLoadTask : Task2() {
    override fun doStart() {
        val locationManager = YoModel.locationManager
        if (LocationInfoCollection.getOrNull(locationManager.resolveHomeId()) == null) {
            done()
            return
        }
        val request = locationManager.createWeatherRequest("#home", "current")
        WeatherManager.getCache().asyncRequestRecord(request) { done() }
    }
}
