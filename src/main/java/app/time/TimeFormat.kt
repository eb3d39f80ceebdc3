package app.time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A clock format made from a pattern such as "H:mm:ss" (24 hours) or "h:mm:ss" (12 hours).
 * Times are local times in ms, read as GMT like the rest of DateTimeUtil.
 */
class TimeFormat private constructor(val pattern: String) {

    fun is24Hour(): Boolean = pattern.contains('H')

    private fun formatPattern(p: String, ms: Long): String {
        val f = SimpleDateFormat(p, Locale.ENGLISH)
        f.timeZone = TimeZone.getTimeZone("GMT")
        return f.format(ms)
    }

    /**
     * The time as hours and minutes, with seconds and the AM/PM mark when asked (the mark only in
     * 12 hour format).
     */
    fun formatTime(ms: Long, seconds: Boolean, amPm: Boolean): String {
        var p = if (is24Hour()) "H:mm" else "h:mm"
        if (seconds) p += ":ss"
        val s = formatPattern(p, ms)
        return if (amPm && !is24Hour()) s + " " + getAmPm(ms) else s
    }

    fun format(ms: Long, seconds: Boolean, amPm: Boolean): String = formatTime(ms, seconds, amPm)

    /**
     * The text that the format puts beside the clock digits: the AM/PM mark, empty in 24 hour
     * format.
     */
    fun format(ms: Long): String = if (is24Hour()) "" else getAmPm(ms)

    fun formatHourMinute(ms: Long): String = formatTime(ms, false, false)

    fun getHourText(ms: Long): String = formatPattern(if (is24Hour()) "H" else "h", ms)

    fun getAmPm(ms: Long): String = formatPattern("a", ms)

    fun formatAmPm(ms: Long): String = format(ms)

    companion object {
        @JvmStatic
        fun create(pattern: String): TimeFormat = TimeFormat(pattern)
    }
}
