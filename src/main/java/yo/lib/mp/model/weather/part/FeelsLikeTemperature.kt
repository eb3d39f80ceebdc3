/*
 * Computes a feels-like temperature from temperature, humidity and wind. It uses wind chill at or
 * below 10 degrees, the heat index at or above 20, and the plain temperature in between. In
 * validate, a provided customValue overrides the computation. safeValue keeps the plain
 * temperature when validate stops early because the wind or humidity it needs is missing.
 */
package yo.lib.mp.model.weather.part

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import yo.lib.mp.model.yodata.YoNumber

class FeelsLikeTemperature(private val temperature: YoNumber, private val humidity: YoNumber, private val wind: Wind) : YoNumber() { 
    @JvmField
    var safeValue = Float.NaN
    val customValue = YoNumber()

    /**
     * Humidity arrives as a fraction and is scaled to a percentage, and below 40 percent the
     * temperature is returned unchanged. Under 27 degrees a simpler vapour-pressure expression is
     * used. From 27 up, the temperature is converted to Fahrenheit, the heat index regression
     * polynomial is applied, and the result is converted back to Celsius.
     */
    private fun computeHeatIndex(): Float {
        val temperature = temperature.value
        val f = humidity.value
        val rh = f * 100
        if (temperature < MIN_HEAT_INDEX_TEM) return temperature
        if (rh < MIN_HUMIDITY_PERCENT) return temperature
        if (temperature < 27) {
            val result = 0.567 * temperature + (6.105 * f * exp(17.27 * temperature / (237.7 + temperature))).toFloat() * 0.393 + 3.94
            return result.toFloat()
        }
        val temperatureF = (temperature * 1.8 + 32).toFloat().toDouble()
        val result = 2.04901523 * temperatureF - 42.379 + 10.14333127 * rh - 0.22475541 * temperatureF * rh - 6.83783 * 10.toDouble().pow(-3.0) * temperatureF.pow(2.0) - 5.481717 * 10.toDouble().pow(-2.0) * rh.toDouble().pow(2.0) + 1.22874 * 10.toDouble().pow(-3.0) * temperatureF.pow(2.0) * rh + 8.5282 * 10.toDouble().pow(-4.0) * temperatureF * rh.toDouble().pow(2.0) - 1.99 * 10.toDouble().pow(-6.0) * temperatureF.pow(2.0) * rh.toDouble().pow(2.0)
        return ((result.toFloat() - 32) / 1.8).toFloat()
    }


    /**
     * Gust speed is preferred over mean speed when it is a number. Converting from metres per
     * second multiplies by 3.6, so 5 m/s becomes 18 km/h. Below 4.8 km/h the temperature is
     * returned unchanged, and otherwise the standard wind chill index with exponent 0.16 applies.
     */
    private fun computeWindChill(): Float {
        val temperature = temperature.value
        var wind = wind.gustsSpeed.value
        if (wind.isNaN()) {
            wind = this.wind.speed.value //in meters per second
        }
        val windChill = abs(wind) / 1000 * 3600;   //in kilometers per hour
        var result = temperature
        if (temperature > MAX_WIND_CHILL_TEM) return result
        if (!(windChill <= MIN_WIND_CHILL_WIND_SPEED_KPH)) {
            result = (13.12 + 0.6215 * temperature - 11.37 * windChill.toDouble().pow(0.16) + 0.3965 * temperature * windChill.toDouble().pow(0.16)).toFloat()
        }
        return result
    }
    
    override fun clear() {
        super.clear()
        customValue.clear()
    }

    /**
     * Copies both the base number and the custom override.
     */
    fun setContent(p: FeelsLikeTemperature) {
        super.setNumber(p)
        customValue.setNumber(p.customValue)
    }

    fun validate() {
        // Starts as missing with a NaN value, so every early return leaves it unset.
        error = "notProvided"
        value = Float.NaN
        if (customValue.isProvided) {
            value = customValue.value
            error = customValue.error
            this.source = customValue.source
            return
        }
        if (temperature.error != null) return
        var result = temperature.value
        // Storing the raw temperature here keeps safeValue usable when a needed input is missing
        // and value stays NaN.
        safeValue = result
        if (result <= MAX_WIND_CHILL_TEM) { //wind chill
            if (wind.speed.error != null) { //we must have wind speed
                return
            }
            result = computeWindChill()
        } else if (result >= MIN_HEAT_INDEX_TEM) { // heat index
            if (humidity.error != null) { //we must have humidity
                return
            }
            result = computeHeatIndex()
        }
        value = result
        safeValue = result
        error = null
    }
    
    companion object {
        private const val MAX_WIND_CHILL_TEM = 10f
        private const val MIN_HEAT_INDEX_TEM = 20f
        private const val MIN_HUMIDITY_PERCENT = 40f
        private const val MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8f
    }
    
}
