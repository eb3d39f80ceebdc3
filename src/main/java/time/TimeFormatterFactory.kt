package time

import app.time.TimeFormat
import app.time.ViewItem

/**
 * Gives the formatter of the time format the app shows times in.
 */
object TimeFormatterFactory {
    fun getFormatter(): TimeFormatter = TimeFormatter(ViewItem.getCurrent())

    class TimeFormatter(private val timeFormat: TimeFormat) {
        /**
         * True for the 24-hour format, where whole hours keep their minutes.
         */
        val isDefault: Boolean
            get() = timeFormat.is24Hour()

        /**
         * A whole hour as the hour and the AM/PM mark, e.g. "5 PM".
         */
        fun formatShort(ms: Long): String = timeFormat.getHourText(ms) + " " + timeFormat.getAmPm(ms)

        fun format(ms: Long, seconds: Boolean, amPm: Boolean): String = timeFormat.format(ms, seconds, amPm)
    }
}
