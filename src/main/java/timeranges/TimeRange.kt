package timeranges

import app.radar2.TimeMoment

/**
 * The span between two forecast moments, laid on a 0..1 axis from start to end.
 */
class TimeRange {
    lateinit var startTime: TimeMoment
    lateinit var endTime: TimeMoment
    var start = 0f
    var end = 0f

    /**
     * True when the axis span from a to b shares more than a point with this range.
     */
    fun overlaps(a: Float, b: Float): Boolean = a < end && b > start

    /**
     * The time at an axis point inside the range, or -1 outside it.
     */
    fun getTime(point: Float): Long {
        if (point < start || point > end || end == start) return -1
        val fraction = (point - start) / (end - start)
        return startTime.millis + ((endTime.millis - startTime.millis) * fraction).toLong()
    }
}
