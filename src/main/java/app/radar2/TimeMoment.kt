/*
 * A point in time in milliseconds, with a formatted label, a layer and a mutable now flag;
 * equality and hash use millis only.
 */
package app.radar2

import app.time.DateTimeUtil

class TimeMoment @JvmOverloads constructor(val millis: Long, val api: RadarLayer = RadarLayer.FORECA_PRECIP_FORECAST, var isNow: Boolean = false) {
    val label = checkNotNull(DateTimeUtil.formatDateTime(millis))


    override fun equals(other: Any?): Boolean {
        check(other is TimeMoment)
        return millis == other.millis
    }

    override fun hashCode(): Int = millis.toInt()

    override fun toString(): String {
        return "$label, isNow=$isNow"
    }
}
