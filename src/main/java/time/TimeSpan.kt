package time

/**
 * A time range from start to end, in millis.
 */
class TimeSpan(@JvmField var start: Long, @JvmField var end: Long) {
    override fun toString(): String = "[$start, $end]"
}
