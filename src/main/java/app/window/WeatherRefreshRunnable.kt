package app.window

import app.core2.getWorkerThread
import yo.lib.mp.model.location.weather.LocationWeather

/**
 * Loads the window's weather again and again while the window lives.
 */
class WeatherRefreshRunnable(private val weather: LocationWeather, private val window: AppWindow) : Runnable {
    override fun run() {
        if (window.disposing) return
        weather.loadWeather(true, 0L, true)
        getWorkerThread().runWithDelay({ run() }, PERIOD_MS)
    }

    companion object {
        const val PERIOD_MS = 15 * 60 * 1000L
    }
}
