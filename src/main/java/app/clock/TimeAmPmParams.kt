package app.clock

/**
 * Time and AM/PM sizing params for the small clock.
 */
open class TimeAmPmParams(val timeParams: TextBounds, val amPmParams: TextBounds) {
    /**
     * Debug description of both bound sets.
     */
    override fun toString(): String = "timeParams=$timeParams, amPm=$amPmParams"
}
