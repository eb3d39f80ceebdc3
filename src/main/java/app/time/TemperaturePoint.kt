/*
 * Pairs a temperature with a time; both fields are mutable.
 */
package app.time

/**
 * A temperature at a time.
 */
class TemperaturePoint(@JvmField var time: Long, @JvmField var temperature: Float) {
    /**
     * A read-only alias of temperature.
     */
    val value: Float
        get() = temperature

    override fun toString(): String {
        return "time=${DateTimeUtil.formatDateTime(time)}, temperature=$temperature"
    }
}
