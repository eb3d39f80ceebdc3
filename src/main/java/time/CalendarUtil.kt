package time

import java.util.Calendar
import java.util.TimeZone

object CalendarUtil {
    /** A calendar in UTC; the callers convert local times themselves. */
    @JvmStatic
    fun createCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
}
