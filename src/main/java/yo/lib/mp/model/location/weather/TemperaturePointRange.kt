package yo.lib.mp.model.location.weather

import app.time.DateTimeUtil
import app.time.TemperaturePoint

class TemperaturePointRange(
    @JvmField
    var min: TemperaturePoint?,

    @JvmField
    var max: TemperaturePoint?
) {
    /**
     * Make min and max of the range certainly covers provide temperature point.
     *
     * @param time - timestamp of the temperature point
     * @param temperature - temperature
     */
    fun expand(time: Long, temperature: Float) {
        // NaN is ignored because every comparison with it is false, and it would otherwise become
        // the first min or max.
        if (temperature.isNaN()) return
        val min = min
        // The first point fills both min and max with separate objects, so later edits to one
        // leave the other alone.
        if (min == null) {
            this.min = TemperaturePoint(time, temperature)
        } else if (temperature < min.temperature) {
            min.time = time
            min.temperature = temperature
        }
        val max = max
        if (max == null) {
            this.max = TemperaturePoint(time, temperature)
        } else if (temperature > max.temperature) {
            max.time = time
            max.temperature = temperature
        }
    }

    /**
     * Converts min and max time to local time
     */
    fun toLocalTime(timeZone: Float) {
        // When min and max are the same object, the second conversion is
        // skipped, which avoids shifting that time twice.
        min?.let { it.time = DateTimeUtil.toLocal(it.time, timeZone) }
        if (max !== min) {
            max?.let { it.time = DateTimeUtil.toLocal(it.time, timeZone) }
        }
    }

    override fun toString(): String {
        return "min...\n${min}\nmax....\n${max}"
    }
}
