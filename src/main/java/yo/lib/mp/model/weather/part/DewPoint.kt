/*
 * Derives a dew point from a temperature and a relative humidity using the Magnus formula with
 * constants 17.271 and 237.7.
 */
package yo.lib.mp.model.weather.part

import kotlin.math.ln
import yo.lib.mp.model.yodata.YoNumber

class DewPoint(private val myTemperature: YoNumber, private val myHumidity: YoNumber) : YoNumber() {
    
    /**
     * Marks the result as missing first, so a failed input leaves it missing. The source is taken
     * from the temperature.
     */
    fun validate() {
        error = "notProvided"
        if (myTemperature.error != null) return
        if (myHumidity.error != null) return
        value = computeDewPoint(myTemperature.value, myHumidity.value)
        error = null
        source = myTemperature.source
    }
    
    /**
     * Humidity must be a fraction above zero, since ln(0) is negative infinity.
     */
    private fun computeDewPoint(tem: Float, relativeHumidity: Float): Float {
        val a = 17.271f
        val b = 237.7f
        //RH: relative humidity as a fraction, where 1 = 100%
        val temp = (a * tem / (b + tem) + ln(relativeHumidity.toDouble())).toFloat()
        return b * temp / (a - temp)
    }
}
