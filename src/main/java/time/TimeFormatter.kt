package time

import app.time.TimeFormat

/** Formats a local time in ms with a given time format. */
object TimeFormatter {
    /**
     * The time as hours and minutes (with seconds and the AM/PM mark when asked), or only the hour
     * and its AM/PM mark when hourOnly.
     */
    fun formatTime(format: TimeFormat, ms: Long, seconds: Boolean, amPm: Boolean, hourOnly: Boolean): String {
        if (hourOnly) return format.getHourText(ms) + " " + format.getAmPm(ms)
        return format.formatTime(ms, seconds, amPm)
    }
}
