/*
 * Holds one weather time span: start and end millis, the MomentWeather for that span, and an
 * optional link to the following interval, with text dumps for debugging.
 */
package yo.lib.mp.model.weather

import app.time.DateTimeUtil
import app.util2.TextUtils2

class WeatherInterval {
    /**
     * Interval start millis
     */
    var start: Long = 0

    /**
     * Interval end millis
     */
    var end: Long = 0

    @JvmField
    var next: WeatherInterval? = null

    val weather: MomentWeather

    @JvmField
    var updateTime: Long = 0
    @JvmField
    var requestId: String? = null

    constructor() {
        weather = MomentWeather()
    }

    /**
     * Copy constructor. Does not clone the weather object, just links to it
     */
    constructor(source: WeatherInterval) {
        // Copies start, end and next, and shares the same MomentWeather instance, so changes to it
        // show in both intervals.
        start = source.start
        end = source.end
        next = source.next
        weather = source.weather
    }

    fun dispose() {}

    override fun toString(): String {
        // Only the directly linked next interval is printed, shallowly, so a long chain is not
        // walked.
        var text = toStringShallow()
        if (next != null) {
            text += "\nnext...\n" + TextUtils2.indentText(next!!.toStringShallow())
        }
        return text
    }

    fun toStringShallow(): String {
        var text = "start=${DateTimeUtil.toDisplayString(start)}"
        text += "\nend=${DateTimeUtil.toDisplayString(end)}"
        text += "\nweather...\n" + TextUtils2.indentText(weather.toString())
        return text
    }
}
