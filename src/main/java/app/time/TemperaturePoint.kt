package app.time

/**
 * A temperature at a time.
 */
class TemperaturePoint(@JvmField var time: Long, @JvmField var temperature: Float) {
    override fun toString(): String {
        return "time=${DateTimeUtil.formatDateTime(time)}, temperature=$temperature"
    }
}
