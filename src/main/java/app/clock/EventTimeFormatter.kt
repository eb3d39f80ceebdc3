/*
 * Finds the event with the earliest begin among the results of CalendarEvent.query. It formats
 * that event's start as weekday plus time, following the device's 12- or 24-hour setting and the
 * default locale. instance exposes the object to Java callers.
 */
package app.clock

import android.content.Context
import android.text.format.DateFormat
import calendar.CalendarEvent
import java.util.Date
import java.util.Locale

object EventTimeFormatter {
    @JvmField val instance = this

    private fun formatTime(context: Context, time: Long): String =
        DateFormat.format(mHourFormat(context), Date(time)).toString()

    /**
     * The skeleton is turned into a locale-ordered pattern. Examples are "EE H:mm" for 24-hour and
     * "EE h:mm a" for 12-hour.
     */
    private fun mHourFormat(context: Context): String =
        if (DateFormat.is24HourFormat(context))
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm")
        else
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a")

    /**
     * @return formatted time of the earliest event, or null if there is none.
     */
    fun getEarliestEventTime(context: Context): String? {
        val cr = context.contentResolver
        val localEvent: List<CalendarEvent>? = CalendarEvent.query(cr, null, arrayOf(null))
        // Returns null both for a null result and for an empty list.
        if (localEvent.isNullOrEmpty()) return null
        var event: CalendarEvent? = null
        // Linear scan for the minimum begin. Because before is strict, the first of several equal
        // begins wins.
        for (first in localEvent) {
            if (event == null || first.begin.before(event.begin)) {
                event = first
            }
        }
        return event?.run { formatTime(context, begin.timeInMillis) }
    }
}
