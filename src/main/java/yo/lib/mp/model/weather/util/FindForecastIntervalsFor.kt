package yo.lib.mp.model.weather.util

import yo.lib.mp.model.weather.WeatherInterval

/**
 * The intervals that overlap the time range [startGmt, endGmt), in their order.
 */
fun findForecastIntervalsFor(intervals: List<WeatherInterval>, startGmt: Long, endGmt: Long): List<WeatherInterval> {
    return intervals.filter { it.end > startGmt && it.start < endGmt }
}
