package timeranges

/**
 * Neighbouring time ranges taken together.
 */
class TimeRangeList {
    private val ranges = ArrayList<TimeRange>()

    fun addRange(range: TimeRange) {
        ranges.add(range)
    }

    /**
     * The time at an axis point inside one of the ranges, or -1 outside them all.
     */
    fun getTime(point: Float): Long {
        for (range in ranges) {
            val time = range.getTime(point)
            if (time != -1L) return time
        }
        return -1
    }
}
