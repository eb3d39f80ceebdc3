/*
 * Wraps one location and its moment model: construction applies the debug season and weather,
 * turns weather auto-update on and starts live astro tracking, and release disposes the moment
 * model before its location.
 */
package app.window

import app.core2.Config
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

class WeatherModel(clientItem: String) {
    val location = Location(YoModel.locationManager, clientItem)
    val momentModel = MomentModel(location, "main moment model")
    init {
        momentModel.day.setDebugSeasonId(YoModel.debugSeasonId)
        momentModel.weatherController.setDebugWeather(YoModel.debugWeather)
        setWeatherAutoUpdate(true)

        momentModel.astro.isLiveTracking = true
    }

    fun release() {
        momentModel.dispose()
        location.dispose()
    }

    fun dispose() = release()

    /**
     * Disable auto-update in case of verbose build
     */
    fun setWeatherAutoUpdate(value: Boolean) {
        // A verbose build forces auto-update off for both current weather and forecast, whatever
        // the caller passes.
        val value = if (Config.verboseEnabled) false else value
        val weather = location.weather
        weather.current.isAutoUpdate = value
        weather.forecast.setAutoUpdate(value)
    }
}
