package yo.lib.gl.town.street

import landscape.LandscapeContext

/**
 * How busy the street is now, from 0 (nobody) to 1: by the local hour (quiet at night, busiest in
 * the morning and the evening), less in rain and in hard frost.
 */
class MenDensityController(private val context: LandscapeContext) {
    private var debugDensity = Float.NaN

    /**
     * A fixed density for shots and tests; NaN goes back to the live one.
     */
    fun setDebugDensity(value: Float) {
        debugDensity = value
    }

    fun findCurrentDensity(): Float {
        if (!debugDensity.isNaN()) return debugDensity
        var density = densityForHour(context.moment.localRealHour)
        val weather = context.weather
        val precipitation = weather.sky.precipitation
        if (precipitation.isRain() || precipitation.isHail) density *= 0.5f
        val t = weather.feelsLikeTemperature.safeValue
        if (!t.isNaN() && t < -20) density *= 0.5f
        return density
    }

    private fun densityForHour(hour: Float): Float {
        if (hour.isNaN()) return 0f
        var i = 1
        while (i < HOURS.size - 1 && HOURS[i] < hour) i++
        val h0 = HOURS[i - 1]
        val h1 = HOURS[i]
        val t = ((hour - h0) / (h1 - h0)).coerceIn(0f, 1f)
        return DENSITY[i - 1] + (DENSITY[i] - DENSITY[i - 1]) * t
    }

    private companion object {
        val HOURS = floatArrayOf(0f, 5f, 7f, 8f, 10f, 13f, 17f, 19f, 22f, 24f)
        val DENSITY = floatArrayOf(0.1f, 0.05f, 0.6f, 1f, 0.5f, 0.7f, 1f, 0.8f, 0.3f, 0.1f)
    }
}
